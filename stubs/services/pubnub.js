// Stand-in for the PubNub network (a small own relay for the REST calls of pubnub-gson 4.x):
//   GET  /time/0                                               time (the SDK's reconnection check)
//   GET  /publish/{pub}/{sub}/0/{channel}/0/{message}         publish (also POST with a JSON body)
//   GET  /v2/subscribe/{sub}/{channels}/0?tt=&tr=&uuid=        subscribe: handshake, then long poll
//   GET  /v2/history/sub-key/{sub}/channel/{channel}           history (count, start, end, reverse,
//                                                               include_token, include_meta)
//   GET  /v3/history/sub-key/{sub}/channel/{channels}          fetch messages (max, start, end)
//   GET  /v2/presence/sub-key/{sub}/channel/{channels}/leave   unsubscribe
//   GET  /v2/presence/sub-key/{sub}/channel/{channels}/heartbeat
// Presence: subscribing to "<channel>-pnpres" delivers join / leave / timeout events.
// Messages published with storage on are kept in pubnub-history.jsonl in the state folder.
'use strict';

const http = require('http');
const { schema, log, readBody, appendJsonLine, readJsonLines, markReady, listen } = require('./lib');

const SERVICE = 'pubnub';
const REGION = 1;
const LONG_POLL_MS = 280 * 1000;
const EVENT_KEEP_MS = 10 * 60 * 1000;

// 17-digit timetokens (100 ns units), strictly increasing.
let lastToken = 0n;
function nextTimetoken() {
  let token = BigInt(Date.now()) * 10000n;
  if (token <= lastToken) token = lastToken + 1n;
  lastToken = token;
  return token;
}

// JSON with timetokens written as bare numbers (they do not fit a JavaScript number).
function jsonWithTokens(value) {
  return JSON.stringify(value, (k, v) => (typeof v === 'bigint' ? `\u0000TT${v}` : v))
    .replace(/"\\u0000TT(\d+)"/g, '$1');
}

function send(res, status, value) {
  const text = typeof value === 'string' ? value : jsonWithTokens(value);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=UTF-8',
    'Content-Length': Buffer.byteLength(text),
    'Access-Control-Allow-Origin': '*',
  });
  res.end(text);
}

// --- storage and live events ---

const history = new Map(); // "<subKey>/<channel>" -> [{ timetoken, message, meta, publisher }]
for (const entry of readJsonLines('pubnub-history.jsonl')) {
  const key = `${entry.subKey}/${entry.channel}`;
  if (!history.has(key)) history.set(key, []);
  history.get(key).push({ ...entry, timetoken: BigInt(entry.timetoken) });
  if (BigInt(entry.timetoken) > lastToken) lastToken = BigInt(entry.timetoken);
}

const events = []; // recent events for subscribers: { subKey, channel, timetoken, envelope }
const waiters = new Set(); // pending long polls: { subKey, channels: Set, after, done }
const presence = new Map(); // "<subKey>/<channel>" -> Map(uuid -> { lastSeen, timeoutSec })

function emit(subKey, channel, envelopeFields, timetoken) {
  const envelope = {
    a: '1', f: 0, k: subKey, c: channel, b: channel,
    p: { t: String(timetoken), r: REGION },
    ...envelopeFields,
  };
  events.push({ subKey, channel, timetoken, envelope });
  const cutoff = BigInt(Date.now() - EVENT_KEEP_MS) * 10000n;
  while (events.length && events[0].timetoken < cutoff) events.shift();
  for (const waiter of [...waiters]) {
    if (waiter.subKey === subKey && waiter.channels.has(channel)) waiter.done();
  }
}

function pendingFor(subKey, channels, after) {
  return events.filter((e) => e.subKey === subKey && channels.has(e.channel) && e.timetoken > after).slice(0, 100);
}

function presenceEvent(subKey, channel, action, uuid) {
  const key = `${subKey}/${channel}`;
  const members = presence.get(key) || new Map();
  log(SERVICE, `presence ${action} ${uuid} on ${channel} (occupancy ${members.size})`);
  emit(subKey, `${channel}-pnpres`, {
    i: uuid,
    d: { action, timestamp: Math.floor(Date.now() / 1000), uuid, occupancy: members.size },
  }, nextTimetoken());
}

function seen(subKey, channel, uuid, timeoutSec) {
  const key = `${subKey}/${channel}`;
  if (!presence.has(key)) presence.set(key, new Map());
  const members = presence.get(key);
  const isNew = !members.has(uuid);
  members.set(uuid, { lastSeen: Date.now(), timeoutSec });
  if (isNew) presenceEvent(subKey, channel, 'join', uuid);
}

function left(subKey, channel, uuid) {
  const members = presence.get(`${subKey}/${channel}`);
  if (members && members.delete(uuid)) presenceEvent(subKey, channel, 'leave', uuid);
}

setInterval(() => {
  const now = Date.now();
  for (const [key, members] of presence) {
    const [subKey, channel] = key.split(/\/(.*)/s);
    for (const [uuid, m] of members) {
      if (now - m.lastSeen > m.timeoutSec * 1000) {
        members.delete(uuid);
        presenceEvent(subKey, channel, 'timeout', uuid);
      }
    }
  }
}, 5000).unref();

// --- handlers ---

function splitChannels(text) {
  return decodeURIComponent(text).split(',').filter((c) => c && c !== ',');
}

function publish(subKey, channel, message, query) {
  const timetoken = nextTimetoken();
  const uuid = query.get('uuid') || '';
  let meta;
  if (query.get('meta')) {
    try { meta = JSON.parse(query.get('meta')); } catch (e) { meta = undefined; }
  }
  // store=0 keeps the message out of history; the default is to store it.
  if (query.get('store') !== '0') {
    const key = `${subKey}/${channel}`;
    if (!history.has(key)) history.set(key, []);
    const entry = { subKey, channel, timetoken, message, meta, publisher: uuid };
    history.get(key).push(entry);
    appendJsonLine('pubnub-history.jsonl', { ...entry, timetoken: String(timetoken) });
  }
  emit(subKey, channel, { i: uuid, d: message, ...(meta !== undefined ? { u: meta } : {}) }, timetoken);
  log(SERVICE, `publish ${channel} by ${uuid} at ${timetoken}: ${JSON.stringify(message)}`);
  return timetoken;
}

function subscribe(req, res, subKey, channelsText, query) {
  const channels = new Set(splitChannels(channelsText));
  const uuid = query.get('uuid') || '';
  const timeoutSec = Number(query.get('heartbeat')) || 300;
  const tt = query.get('tt');
  // The handshake's cursor comes before the join events, so the next poll delivers them.
  const cursor = !tt || tt === '0' ? nextTimetoken() : null;
  for (const channel of channels) {
    if (!channel.endsWith('-pnpres')) seen(subKey, channel, uuid, timeoutSec);
  }
  if (cursor !== null) {
    send(res, 200, { t: { t: String(cursor), r: REGION }, m: [] });
    return;
  }
  const after = BigInt(tt);
  const answer = () => {
    const found = pendingFor(subKey, channels, after);
    const cursor = found.length ? found[found.length - 1].timetoken : after;
    send(res, 200, { t: { t: String(cursor), r: REGION }, m: found.map((e) => e.envelope) });
  };
  if (pendingFor(subKey, channels, after).length) {
    answer();
    return;
  }
  const waiter = { subKey, channels, after };
  const timer = setTimeout(() => waiter.done(), LONG_POLL_MS);
  waiter.done = () => {
    clearTimeout(timer);
    waiters.delete(waiter);
    if (!res.writableEnded && !res.destroyed) answer();
  };
  waiters.add(waiter);
  req.on('close', () => {
    if (!res.writableEnded) {
      clearTimeout(timer);
      waiters.delete(waiter);
    }
  });
}

function historySlice(subKey, channel, { start, end, count, reverse }) {
  const all = history.get(`${subKey}/${channel}`) || [];
  const inRange = all.filter((m) => (start === null || m.timetoken < start) && (end === null || m.timetoken >= end));
  return reverse ? inRange.slice(0, count) : inRange.slice(Math.max(0, inRange.length - count));
}

function tokenParam(query, name) {
  const value = query.get(name);
  return value ? BigInt(value) : null;
}

function historyV2(res, subKey, channel, query) {
  const count = Math.min(Number(query.get('count')) || 100, 100);
  const slice = historySlice(subKey, channel, {
    start: tokenParam(query, 'start'), end: tokenParam(query, 'end'), count,
    reverse: query.get('reverse') === 'true',
  });
  const withToken = query.get('include_token') === 'true';
  const withMeta = query.get('include_meta') === 'true';
  const items = slice.map((m) => {
    if (!withToken && !withMeta) return m.message;
    const item = { message: m.message };
    if (withToken) item.timetoken = m.timetoken;
    if (withMeta) item.meta = m.meta === undefined ? '' : m.meta;
    return item;
  });
  const first = slice.length ? slice[0].timetoken : 0n;
  const last = slice.length ? slice[slice.length - 1].timetoken : 0n;
  send(res, 200, [items, first, last]);
}

function fetchV3(res, subKey, channelsText, query) {
  const channels = splitChannels(channelsText);
  const max = Math.min(Number(query.get('max')) || (channels.length > 1 ? 25 : 100), 100);
  const result = {};
  for (const channel of channels) {
    const slice = historySlice(subKey, channel, {
      start: tokenParam(query, 'start'), end: tokenParam(query, 'end'), count: max, reverse: false,
    });
    result[channel] = slice.map((m) => ({
      message: m.message,
      timetoken: String(m.timetoken),
      ...(query.get('include_meta') === 'true' ? { meta: m.meta === undefined ? '' : m.meta } : {}),
    }));
  }
  send(res, 200, { status: 200, error: false, error_message: '', channels: result });
}

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    const query = url.searchParams;
    const parts = url.pathname.split('/').slice(1); // raw (still encoded) segments
    let m;
    if (parts[0] === 'time' && parts[1] === '0') {
      send(res, 200, [nextTimetoken()]);
    } else if (parts[0] === 'publish' && parts.length >= 6) {
      const [, , subKey, , channelEnc] = parts;
      const channel = decodeURIComponent(channelEnc);
      let text;
      if (req.method === 'POST') text = (await readBody(req)).toString('utf8');
      else text = decodeURIComponent(parts.slice(6).join('/'));
      let message;
      try { message = JSON.parse(text); } catch (e) {
        send(res, 400, [0, 'Invalid JSON', String(nextTimetoken())]);
        return;
      }
      const timetoken = publish(decodeURIComponent(subKey), channel, message, query);
      send(res, 200, `[1,"Sent","${timetoken}"]`);
    } else if (parts[0] === 'v2' && parts[1] === 'subscribe' && parts.length >= 4) {
      subscribe(req, res, decodeURIComponent(parts[2]), parts[3], query);
    } else if ((m = /^\/v2\/history\/sub-key\/([^/]+)\/channel\/([^/]+)$/.exec(url.pathname))) {
      historyV2(res, decodeURIComponent(m[1]), decodeURIComponent(m[2]), query);
    } else if ((m = /^\/v3\/history(?:-with-actions)?\/sub-key\/([^/]+)\/channel\/([^/]+)$/.exec(url.pathname))) {
      fetchV3(res, decodeURIComponent(m[1]), m[2], query);
    } else if ((m = /^\/v2\/presence\/sub[-_]key\/([^/]+)\/channel\/([^/]+)\/(leave|heartbeat)$/.exec(url.pathname))) {
      const subKey = decodeURIComponent(m[1]);
      const uuid = query.get('uuid') || '';
      for (const channel of splitChannels(m[2])) {
        if (m[3] === 'leave') left(subKey, channel, uuid);
        else seen(subKey, channel, uuid, Number(query.get('heartbeat')) || 300);
      }
      send(res, 200, { status: 200, message: 'OK', ...(m[3] === 'leave' ? { action: 'leave' } : {}), service: 'Presence' });
    } else {
      log(SERVICE, `not served: ${req.method} ${url.pathname}`);
      send(res, 404, { status: 404, error: true, message: 'Not served by the stand-in', service: 'PubNub stand-in' });
    }
  } catch (err) {
    log(SERVICE, `error: ${err.stack}`);
    send(res, 500, { status: 500, error: true, message: err.message });
  }
});
server.keepAliveTimeout = 0; // idle connections stay open: closing them raced the SDK reusing them
server.requestTimeout = 0;

listen(server, schema.ports.pubnub, SERVICE);
server.on('listening', () => markReady(SERVICE));
