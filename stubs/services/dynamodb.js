// Stand-in for Amazon DynamoDB (the tables the app reaches through DynamoDBMapper).
// The work is done by the npm package dynalite (DynamoDB's JSON API on LevelDB); this file starts
// it on 127.0.0.1, keeps its data under the state folder and creates the tables listed in
// schema.json (one per @DynamoDBTable class of the app) that do not exist yet, with the items
// listed beside a table.
'use strict';

const http = require('http');
const path = require('path');
const dynalite = require('dynalite');
const { schema, statePath, log, markReady, listen } = require('./lib');

const SERVICE = 'dynamodb';
const port = schema.ports.dynamodb;

const server = dynalite({ path: statePath('dynamodb'), createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 });

function call(target, body) {
  return new Promise((resolve, reject) => {
    const text = JSON.stringify(body);
    const req = http.request({
      host: '127.0.0.1', port, method: 'POST', path: '/',
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': `DynamoDB_20120810.${target}`,
        // dynalite wants a well-formed Signature V4 header; it does not check the signature.
        Authorization: `AWS4-HMAC-SHA256 Credential=${schema.credentials.accessKeyId}/20200101/${schema.region}/dynamodb/aws4_request, SignedHeaders=host;x-amz-date, Signature=0`,
        'X-Amz-Date': '20200101T000000Z',
        'Content-Length': Buffer.byteLength(text),
      },
    }, (res) => {
      let data = '';
      res.on('data', (c) => { data += c; });
      res.on('end', () => (res.statusCode === 200 ? resolve(JSON.parse(data)) : reject(new Error(`${target}: ${data}`))));
    });
    req.on('error', reject);
    req.end(text);
  });
}

async function createTables() {
  const existing = new Set((await call('ListTables', {})).TableNames);
  for (const table of schema.dynamodb.tables) {
    if (existing.has(table.name)) continue;
    await call('CreateTable', {
      TableName: table.name,
      AttributeDefinitions: [{ AttributeName: table.hashKey, AttributeType: table.type }],
      KeySchema: [{ AttributeName: table.hashKey, KeyType: 'HASH' }],
      ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 },
    });
    log(SERVICE, `created table ${table.name} (hash key ${table.hashKey}, ${table.type})`);
    // dynalite takes writes only once the new table is ACTIVE.
    while ((await call('DescribeTable', { TableName: table.name })).Table.TableStatus !== 'ACTIVE') {
      await new Promise((resolve) => setTimeout(resolve, 10));
    }
    for (const item of table.items || []) await call('PutItem', { TableName: table.name, Item: item });
  }
  log(SERVICE, `tables ready: ${schema.dynamodb.tables.map((t) => t.name).join(', ')} (data in ${path.relative(process.cwd(), statePath('dynamodb'))})`);
}

listen(server, port, SERVICE);
server.on('listening', () => {
  createTables().then(
    () => markReady(SERVICE),
    (err) => { log(SERVICE, `table creation failed: ${err.message}`); process.exit(1); },
  );
});
