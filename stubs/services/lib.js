// Shared helpers for the local stand-in servers in this folder (no outside service of its own):
// the schema file, the state folder, request bodies, logging, AWS-style errors and a small
// Signature V4 signer that seed.js uses to call the DynamoDB and S3 stand-ins.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const HERE = __dirname;
const schema = JSON.parse(fs.readFileSync(path.join(HERE, 'schema.json'), 'utf8'));
// STANDINS_STATE lets start.sh (and a test run) keep the state somewhere else.
const stateDir = process.env.STANDINS_STATE || path.join(HERE, '.state');
fs.mkdirSync(stateDir, { recursive: true });

function statePath(name) {
  return path.join(stateDir, name);
}

function log(service, ...parts) {
  const line = `${new Date().toISOString()} [${service}] ${parts.join(' ')}`;
  console.log(line);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// A JSON document kept in the state folder, written through a temporary file on each change.
class JsonStore {
  constructor(name, initial) {
    this.file = statePath(name);
    this.data = fs.existsSync(this.file) ? JSON.parse(fs.readFileSync(this.file, 'utf8')) : initial;
  }

  save() {
    const tmp = this.file + '.tmp';
    fs.writeFileSync(tmp, JSON.stringify(this.data, null, 1));
    fs.renameSync(tmp, this.file);
  }
}

function appendJsonLine(name, record) {
  fs.appendFileSync(statePath(name), JSON.stringify(record) + '\n');
}

function readJsonLines(name) {
  const file = statePath(name);
  if (!fs.existsSync(file)) return [];
  return fs.readFileSync(file, 'utf8').split('\n').filter((l) => l.trim()).map((l) => JSON.parse(l));
}

// Error of an AWS JSON-protocol service (Cognito, DynamoDB): the SDK reads __type and message.
class AwsError extends Error {
  constructor(type, message, status = 400) {
    super(message);
    this.type = type;
    this.status = status;
  }
}

function sendJson(res, status, body, contentType = 'application/x-amz-json-1.1') {
  const text = JSON.stringify(body);
  res.writeHead(status, {
    'Content-Type': contentType,
    'Content-Length': Buffer.byteLength(text),
    'x-amzn-RequestId': crypto.randomUUID(),
  });
  res.end(text);
}

function sendAwsJsonError(res, err) {
  res.setHeader('x-amzn-ErrorType', err.type);
  sendJson(res, err.status, { __type: err.type, message: err.message });
}

// Tells start.sh that the server is up and set up (it waits for run/<service>.ready).
function markReady(service) {
  fs.mkdirSync(statePath('run'), { recursive: true });
  fs.writeFileSync(statePath(`run/${service}.ready`), String(process.pid));
  log(service, 'ready');
}

// Listens on 127.0.0.1 only and stops cleanly on SIGTERM/SIGINT.
function listen(server, port, service, onClose) {
  server.listen(port, '127.0.0.1', () => log(service, `listening on http://127.0.0.1:${port}`));
  const stop = () => {
    log(service, 'stopping');
    if (onClose) onClose();
    server.close(() => process.exit(0));
    setTimeout(() => process.exit(0), 2000).unref();
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

// --- Signature V4 (for seed.js; the stand-ins themselves do not check signatures) ---

function hmac(key, text) {
  return crypto.createHmac('sha256', key).update(text).digest();
}

function sha256Hex(data) {
  return crypto.createHash('sha256').update(data).digest('hex');
}

function encodeRfc3986(text) {
  return encodeURIComponent(text).replace(/[!'()*]/g, (c) => '%' + c.charCodeAt(0).toString(16).toUpperCase());
}

// Signs and sends one request; resolves with { status, headers, body (Buffer) }.
function signedRequest({ service, method, port, path: rawPath, query = {}, headers = {}, body = Buffer.alloc(0) }) {
  const http = require('http');
  const { accessKeyId, secretKey, sessionToken } = schema.credentials;
  const region = schema.region;
  const now = new Date();
  const amzDate = now.toISOString().replace(/[:-]|\.\d{3}/g, '');
  const day = amzDate.slice(0, 8);
  const host = `127.0.0.1:${port}`;
  const payloadHash = sha256Hex(body);
  const allHeaders = {
    ...headers,
    host,
    'x-amz-date': amzDate,
    'x-amz-content-sha256': payloadHash,
    'x-amz-security-token': sessionToken,
  };
  const names = Object.keys(allHeaders).map((h) => h.toLowerCase()).sort();
  const lower = Object.fromEntries(Object.entries(allHeaders).map(([k, v]) => [k.toLowerCase(), String(v).trim()]));
  const canonicalPath = rawPath.split('/').map(encodeRfc3986).join('/');
  const canonicalQuery = Object.keys(query).sort()
    .map((k) => `${encodeRfc3986(k)}=${encodeRfc3986(String(query[k]))}`).join('&');
  const canonicalRequest = [
    method, canonicalPath, canonicalQuery,
    names.map((n) => `${n}:${lower[n]}\n`).join(''), names.join(';'), payloadHash,
  ].join('\n');
  const scope = `${day}/${region}/${service}/aws4_request`;
  const toSign = ['AWS4-HMAC-SHA256', amzDate, scope, sha256Hex(canonicalRequest)].join('\n');
  const key = hmac(hmac(hmac(hmac('AWS4' + secretKey, day), region), service), 'aws4_request');
  const signature = crypto.createHmac('sha256', key).update(toSign).digest('hex');
  lower.authorization = `AWS4-HMAC-SHA256 Credential=${accessKeyId}/${scope}, SignedHeaders=${names.join(';')}, Signature=${signature}`;
  lower['content-length'] = body.length;
  return new Promise((resolve, reject) => {
    const req = http.request({
      host: '127.0.0.1', port, method,
      path: canonicalPath + (canonicalQuery ? '?' + canonicalQuery : ''),
      headers: lower,
    }, (res) => {
      readBody(res).then((buf) => resolve({ status: res.statusCode, headers: res.headers, body: buf }), reject);
    });
    req.on('error', reject);
    req.end(body);
  });
}

module.exports = {
  schema, stateDir, statePath, log, readBody, JsonStore, appendJsonLine, readJsonLines,
  AwsError, sendJson, sendAwsJsonError, markReady, listen, signedRequest,
};
