// Stand-in for Amazon S3 (project files, plan PDFs, chat photos and videos, the tour video).
// The work is done by the npm package s3rver (S3's REST API on the file system: buckets,
// ListObjectsV2 with prefix and continuation tokens, GET with Range, PUT, multipart uploads,
// presigned URLs). This file starts it on 127.0.0.1 with path-style addressing, creates the
// buckets listed in schema.json, lets in the credentials the identity-pool stand-in hands out,
// and decodes the "aws-chunked" bodies the AWS Android SDK sends for PutObject and UploadPart
// (s3rver would store them with their chunk signatures).
'use strict';

const crypto = require('crypto');
const http = require('http');
const { Transform } = require('stream');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');
const { schema, statePath, log, markReady, listen } = require('./lib');

const SERVICE = 's3';
const port = schema.ports.s3;

AWSAccount.DUMMY_ACCOUNT.createKeyPair(schema.credentials.accessKeyId, schema.credentials.secretKey);

// s3rver encrypts its ListObjectsV2 continuation tokens with DES, which OpenSSL 3 only has in its
// legacy provider; the tokens are opaque to clients, so AES-128 (key and IV doubled) stands in.
for (const name of ['createCipheriv', 'createDecipheriv']) {
  const original = crypto[name];
  crypto[name] = function (algorithm, key, iv, ...rest) {
    if (algorithm === 'des') {
      return original.call(crypto, 'aes-128-cbc', Buffer.concat([key, key]), Buffer.concat([iv, iv]), ...rest);
    }
    return original.call(crypto, algorithm, key, iv, ...rest);
  };
}

// Body framing: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... ending with a 0-size chunk.
class AwsChunkedDecoder extends Transform {
  constructor() {
    super();
    this.buffer = Buffer.alloc(0);
    this.remaining = -1; // bytes of data left in the current chunk; -1 = reading a header
    this.done = false;
  }

  _transform(chunk, encoding, callback) {
    this.buffer = Buffer.concat([this.buffer, chunk]);
    try {
      this.drain();
      callback();
    } catch (err) {
      callback(err);
    }
  }

  drain() {
    while (!this.done) {
      if (this.remaining < 0) {
        const eol = this.buffer.indexOf('\r\n');
        if (eol < 0) return;
        const header = this.buffer.slice(0, eol).toString('latin1');
        const size = parseInt(header.split(';')[0], 16);
        if (Number.isNaN(size)) throw new Error(`bad aws-chunked header: ${header}`);
        this.buffer = this.buffer.slice(eol + 2);
        if (size === 0) { this.done = true; return; }
        this.remaining = size;
      }
      const take = Math.min(this.remaining, this.buffer.length);
      if (take > 0) {
        this.push(this.buffer.slice(0, take));
        this.buffer = this.buffer.slice(take);
        this.remaining -= take;
      }
      if (this.remaining > 0) return;
      if (this.buffer.length < 2) return; // the CRLF after the data
      this.buffer = this.buffer.slice(2);
      this.remaining = -1;
    }
  }
}

async function decodeAwsChunked(ctx, next) {
  const headers = ctx.req.headers;
  const streaming = /^STREAMING-/.test(headers['x-amz-content-sha256'] || '');
  if (streaming && headers['x-amz-decoded-content-length'] !== undefined) {
    headers['content-length'] = headers['x-amz-decoded-content-length'];
    const encodings = (headers['content-encoding'] || '').split(',').map((e) => e.trim())
      .filter((e) => e && e !== 'aws-chunked');
    if (encodings.length) headers['content-encoding'] = encodings.join(',');
    else delete headers['content-encoding'];
    const original = ctx.req;
    const decoded = original.pipe(new AwsChunkedDecoder());
    decoded.headers = original.headers;
    ctx.req = decoded;
  }
  await next();
}

const s3rver = new S3rver({
  directory: statePath('s3'),
  configureBuckets: schema.s3.buckets.map((name) => ({ name })),
  vhostBuckets: false,
  silent: false,
});
s3rver.middleware.unshift(decodeAwsChunked);

const server = http.createServer(s3rver.callback());
s3rver.configureBuckets().then(() => {
  listen(server, port, SERVICE);
  server.on('listening', () => {
    log(SERVICE, `buckets: ${schema.s3.buckets.join(', ')} (files in ${statePath('s3')})`);
    markReady(SERVICE);
  });
}, (err) => {
  log(SERVICE, `bucket set-up failed: ${err.message}`);
  process.exit(1);
});
