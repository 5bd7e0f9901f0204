// Stand-in for Amazon SNS mobile push (a plain stand-in: nothing is sent to FCM or APNs).
// Answers the Query API calls the app makes: CreatePlatformEndpoint, SetEndpointAttributes,
// GetEndpointAttributes, Subscribe and Publish (to an endpoint, or to a topic's subscribed
// endpoints). Endpoints and subscriptions are kept in the state folder; every push is appended to
// sns-pushes.jsonl there and printed. GET /_standin/pushes lists the recorded pushes.
'use strict';

const crypto = require('crypto');
const http = require('http');
const { schema, log, readBody, JsonStore, appendJsonLine, readJsonLines, markReady, listen } = require('./lib');

const SERVICE = 'sns';
const NS = 'http://sns.amazonaws.com/doc/2010-03-31/';
const store = new JsonStore('sns.json', { endpoints: {}, subscriptions: {} });

class SnsError extends Error {
  constructor(code, message, status = 400) {
    super(message);
    this.code = code;
    this.status = status;
  }
}

function xmlEscape(text) {
  return String(text).replace(/[<>&'"]/g, (c) => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', "'": '&apos;', '"': '&quot;' }[c]));
}

function reply(res, action, resultXml) {
  const body = `<?xml version="1.0" encoding="UTF-8"?>\n<${action}Response xmlns="${NS}">`
    + (resultXml === null ? '' : `<${action}Result>${resultXml}</${action}Result>`)
    + `<ResponseMetadata><RequestId>${crypto.randomUUID()}</RequestId></ResponseMetadata></${action}Response>`;
  res.writeHead(200, { 'Content-Type': 'text/xml', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function replyError(res, err) {
  const body = `<?xml version="1.0" encoding="UTF-8"?>\n<ErrorResponse xmlns="${NS}"><Error><Type>Sender</Type>`
    + `<Code>${xmlEscape(err.code)}</Code><Message>${xmlEscape(err.message)}</Message></Error>`
    + `<RequestId>${crypto.randomUUID()}</RequestId></ErrorResponse>`;
  res.writeHead(err.status, { 'Content-Type': 'text/xml', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function required(params, name) {
  const value = params.get(name);
  if (value === null || value === '') throw new SnsError('InvalidParameter', `Invalid parameter: ${name}`);
  return value;
}

// Attributes.entry.N.key / Attributes.entry.N.value
function readAttributes(params) {
  const attributes = {};
  for (let i = 1; params.has(`Attributes.entry.${i}.key`); i++) {
    attributes[params.get(`Attributes.entry.${i}.key`)] = params.get(`Attributes.entry.${i}.value`);
  }
  return attributes;
}

// arn:aws:sns:<region>:<account>:app/<PLATFORM>/<name>
function parseApplicationArn(arn) {
  const match = /^arn:aws:sns:([^:]+):([^:]+):app\/([^/]+)\/(.+)$/.exec(arn);
  if (!match) throw new SnsError('InvalidParameter', 'Invalid parameter: PlatformApplicationArn Reason: not an application ARN');
  return { region: match[1], account: match[2], platform: match[3], name: match[4] };
}

function endpointOf(arn) {
  const endpoint = store.data.endpoints[arn];
  if (!endpoint) throw new SnsError('NotFound', 'Endpoint does not exist', 404);
  return endpoint;
}

function deliver(endpointArn, message, structure, subject, via) {
  const endpoint = endpointOf(endpointArn);
  if (endpoint.attributes.Enabled !== 'true') throw new SnsError('EndpointDisabled', 'Endpoint is disabled');
  let payload = message;
  if (structure === 'json') {
    let parsed;
    try { parsed = JSON.parse(message); } catch (e) {
      throw new SnsError('InvalidParameter', 'Invalid parameter: Message Structure - JSON message body failed to parse');
    }
    if (typeof parsed.default !== 'string') {
      throw new SnsError('InvalidParameter', 'Invalid parameter: Message Structure - No default entry in JSON message body');
    }
    payload = parsed[endpoint.platform] !== undefined ? parsed[endpoint.platform] : parsed.default;
  }
  let shown = payload;
  try { shown = JSON.parse(payload); } catch (e) { /* plain text push */ }
  const record = {
    time: new Date().toISOString(),
    messageId: crypto.randomUUID(),
    endpointArn,
    platform: endpoint.platform,
    token: endpoint.attributes.Token,
    subject: subject || undefined,
    via: via || undefined,
    payload: shown,
  };
  appendJsonLine('sns-pushes.jsonl', record);
  log(SERVICE, `PUSH ${endpoint.platform} to token ${endpoint.attributes.Token}: ${JSON.stringify(shown)}`);
  return record.messageId;
}

const actions = {
  CreatePlatformEndpoint(params) {
    const appArn = required(params, 'PlatformApplicationArn');
    const token = required(params, 'Token');
    const app = parseApplicationArn(appArn);
    const custom = params.get('CustomUserData');
    const given = readAttributes(params);
    const existing = Object.entries(store.data.endpoints)
      .find(([, e]) => e.applicationArn === appArn && e.attributes.Token === token);
    if (existing) {
      return `<EndpointArn>${xmlEscape(existing[0])}</EndpointArn>`;
    }
    const arn = `arn:aws:sns:${app.region}:${app.account}:endpoint/${app.platform}/${app.name}/${crypto.randomUUID()}`;
    store.data.endpoints[arn] = {
      applicationArn: appArn,
      platform: app.platform,
      attributes: { Enabled: 'true', ...given, Token: token, ...(custom ? { CustomUserData: custom } : {}) },
    };
    store.save();
    log(SERVICE, `endpoint ${arn} for token ${token}`);
    return `<EndpointArn>${xmlEscape(arn)}</EndpointArn>`;
  },

  SetEndpointAttributes(params) {
    const endpoint = endpointOf(required(params, 'EndpointArn'));
    Object.assign(endpoint.attributes, readAttributes(params));
    store.save();
    return null;
  },

  GetEndpointAttributes(params) {
    const endpoint = endpointOf(required(params, 'EndpointArn'));
    const entries = Object.entries(endpoint.attributes)
      .map(([k, v]) => `<entry><key>${xmlEscape(k)}</key><value>${xmlEscape(v)}</value></entry>`).join('');
    return `<Attributes>${entries}</Attributes>`;
  },

  DeleteEndpoint(params) {
    delete store.data.endpoints[required(params, 'EndpointArn')];
    store.save();
    return null;
  },

  Subscribe(params) {
    const topicArn = required(params, 'TopicArn');
    const protocol = required(params, 'Protocol');
    const endpoint = params.get('Endpoint');
    if (protocol === 'application') endpointOf(endpoint);
    const found = Object.entries(store.data.subscriptions)
      .find(([, s]) => s.topicArn === topicArn && s.protocol === protocol && s.endpoint === endpoint);
    const arn = found ? found[0] : `${topicArn}:${crypto.randomUUID()}`;
    if (!found) {
      store.data.subscriptions[arn] = { topicArn, protocol, endpoint };
      store.save();
      log(SERVICE, `subscription ${arn} (${protocol} ${endpoint})`);
    }
    return `<SubscriptionArn>${xmlEscape(arn)}</SubscriptionArn>`;
  },

  Publish(params) {
    const message = required(params, 'Message');
    const structure = params.get('MessageStructure');
    const subject = params.get('Subject');
    const target = params.get('TargetArn') || params.get('TopicArn');
    if (!target) throw new SnsError('InvalidParameter', 'Invalid parameter: TopicArn or TargetArn Reason: no value for required parameter');
    if (/:endpoint\//.test(target)) {
      return `<MessageId>${deliver(target, message, structure, subject)}</MessageId>`;
    }
    const subscribed = Object.values(store.data.subscriptions).filter((s) => s.topicArn === target && s.protocol === 'application');
    const ids = subscribed.map((s) => {
      try { return deliver(s.endpoint, message, structure, subject, target); } catch (e) {
        log(SERVICE, `topic ${target}: endpoint ${s.endpoint} skipped (${e.message})`);
        return null;
      }
    });
    log(SERVICE, `published to topic ${target}: ${ids.filter(Boolean).length} of ${subscribed.length} endpoints`);
    return `<MessageId>${crypto.randomUUID()}</MessageId>`;
  },
};

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'GET' && url.pathname === '/_standin/pushes') {
      const text = JSON.stringify(readJsonLines('sns-pushes.jsonl'), null, 1);
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(text);
      return;
    }
    const body = (await readBody(req)).toString('utf8');
    const params = new URLSearchParams(body || url.search);
    const action = params.get('Action');
    if (!actions[action]) throw new SnsError('InvalidAction', `The action ${action} is not valid for this endpoint.`);
    reply(res, action, actions[action](params));
  } catch (err) {
    if (!(err instanceof SnsError)) {
      log(SERVICE, `internal error: ${err.stack}`);
      err = new SnsError('InternalError', err.message, 500);
    }
    log(SERVICE, `error ${err.code}: ${err.message}`);
    replyError(res, err);
  }
});

listen(server, schema.ports.sns, SERVICE);
server.on('listening', () => markReady(SERVICE));
