#!/usr/bin/env node
// Seed data for the stand-ins (no outside service of its own): from its command-line input it
// writes a project record (DynamoDB table Project), optionally a licence record (License) and flag
// categories and types (FlagCategory, FlagType), and the project's files in the S3 stand-in:
//   projectIndex.csv                                   (bucket root; the project's row added or replaced)
//   <project>/Project Files/alignmentIndex.csv         lat, lon, station (feet), alignment, type
//   <project>/Project Files/mapIndex.csv               layer URL, layer name
//   <project>/Project Files/indexVersion.csv           only with --flurry-code
//   <project>/Project Library/<folder>/<sheet>.pdf     a plan sheet drawn from the alignments
// The stand-ins must be running (start.sh). Run with --help for the options.
'use strict';

const { schema, signedRequest } = require('./lib');

const USAGE = `Usage: node stubs/services/seed.js --project NAME --code N --alignment SPEC [options]

  --project NAME          the project's full name (also its folder in S3)
  --code N                the project's access code (a whole number)
  --short NAME            short name in projectIndex.csv (default: the initials of NAME)
  --project-id N          hash key of the Project record (default: the code)
  --licensed Y|N          Project.license (default Y)
  --alignment SPEC        NAME[/TYPE]=LAT,LON;LAT,LON[;...][@START]   (repeatable)
                          a polyline; points are laid every --interval feet, stations in feet
                          from START (default 0); TYPE is the 5th CSV column (default CL)
  --interval FEET         spacing of the alignment points (default 50)
  --map-layer LABEL=URL   a row of mapIndex.csv (repeatable; default: one "Stationing" layer)
  --plan FOLDER/SHEET     a plan sheet PDF in the Project Library (repeatable; default Plans/General Plan)
  --plan-pages N          pages in each plan sheet PDF (default 1); with more than one, the PDF has an
                          outline with an entry per page ("<sheet>, page N")
  --flurry-code CODE      writes indexVersion.csv with CODE,Android
  --flag-type CAT:TYPE    a flag category and type (repeatable; ids follow the existing rows)
  --licence-code CODE     writes a License record with this code, and:
    --licence-seats N       currentQuantity (default 1)
    --licence-used N        assignedQuantity (default 0)
    --licence-expires DATE  expirationDate, ISO 8601 (default one year from today)
    --licence-id ID         subscriptionID (default sub_<CODE>)
    --licence-company NAME, --licence-email EMAIL, --licence-first NAME, --licence-last NAME,
    --licence-customer ID
    --licence-field KEY=VALUE  any further attribute (repeatable; a number is stored as N)
`;

// ---------------------------------------------------------------------------------------------
// Command line

function parseArgs(argv) {
  const multi = new Set(['alignment', 'map-layer', 'plan', 'flag-type', 'licence-field']);
  const out = { alignment: [], 'map-layer': [], plan: [], 'flag-type': [], 'licence-field': [] };
  for (let i = 0; i < argv.length; i++) {
    const arg = argv[i];
    if (arg === '--help' || arg === '-h') { console.log(USAGE); process.exit(0); }
    if (!arg.startsWith('--')) fail(`unexpected argument: ${arg}`);
    const eq = arg.indexOf('=');
    const name = eq > 0 ? arg.slice(2, eq) : arg.slice(2);
    const value = eq > 0 ? arg.slice(eq + 1) : argv[++i];
    if (value === undefined) fail(`--${name} needs a value`);
    if (multi.has(name)) out[name].push(value);
    else out[name] = value;
  }
  return out;
}

function fail(message) {
  console.error(`seed.js: ${message}\n\n${USAGE}`);
  process.exit(2);
}

function wholeNumber(text, name) {
  if (!/^-?\d+$/.test(String(text))) fail(`--${name} must be a whole number: ${text}`);
  return Number(text);
}

function csvField(text, name) {
  if (/[,\r\n"]/.test(text)) fail(`${name} may not hold a comma, quote or line break (the app splits its CSV rows on commas): ${text}`);
  return text;
}

// ---------------------------------------------------------------------------------------------
// Alignments: points along a polyline, stations in feet

const EARTH_RADIUS_M = 6371008.8;
const FEET_PER_METRE = 3.280839895013123;

function distanceFeet(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b.lat - a.lat) * rad;
  const dLon = (b.lon - a.lon) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h)) * FEET_PER_METRE;
}

function parseAlignment(spec) {
  const m = /^([^=]+)=([^@]+)(?:@(-?\d+(?:\.\d+)?))?$/.exec(spec);
  if (!m) fail(`--alignment must look like NAME[/TYPE]=LAT,LON;LAT,LON[@START]: ${spec}`);
  const [name, type = 'CL'] = m[1].split('/').map((s) => s.trim());
  const vertices = m[2].split(';').map((pair) => {
    const [lat, lon] = pair.split(',').map(Number);
    if (!Number.isFinite(lat) || !Number.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
      fail(`bad coordinate "${pair}" in --alignment ${spec}`);
    }
    return { lat, lon };
  });
  if (vertices.length < 2) fail(`--alignment needs at least two points: ${spec}`);
  return { name: csvField(name, 'an alignment name'), type: csvField(type, 'an alignment type'), vertices, start: Number(m[3] || 0) };
}

function layPoints(alignment, interval) {
  const points = [];
  let travelled = 0;
  for (let i = 0; i < alignment.vertices.length - 1; i++) {
    const a = alignment.vertices[i];
    const b = alignment.vertices[i + 1];
    const length = distanceFeet(a, b);
    const first = i === 0 ? 0 : interval - (travelled % interval || interval);
    for (let d = first; d < length; d += interval) {
      const t = length ? d / length : 0;
      points.push({ lat: a.lat + (b.lat - a.lat) * t, lon: a.lon + (b.lon - a.lon) * t, station: alignment.start + travelled + d });
    }
    travelled += length;
  }
  const last = alignment.vertices[alignment.vertices.length - 1];
  points.push({ lat: last.lat, lon: last.lon, station: alignment.start + travelled });
  return points;
}

function stationText(feet) {
  const whole = Math.round(feet);
  const hundreds = Math.trunc(whole / 100);
  const rest = Math.abs(whole - hundreds * 100);
  return `${hundreds}+${String(rest).padStart(2, '0')}`;
}

// ---------------------------------------------------------------------------------------------
// A PDF plan sheet (11x17 in, landscape, one page or more) drawn from the alignments

function pdfText(text) {
  return String(text).replace(/[^\x20-\x7e]/g, '?').replace(/([\\()])/g, '\\$1');
}

function planPdf({ project, code, sheet, alignments, pages = 1 }) {
  const W = 1224;
  const H = 792;
  const ops = [];
  const text = (x, y, size, s) => ops.push(`BT /F1 ${size} Tf ${x.toFixed(1)} ${y.toFixed(1)} Td (${pdfText(s)}) Tj ET`);
  ops.push('1 w 0 0 0 RG 0 0 0 rg');
  ops.push(`36 36 ${W - 72} ${H - 72} re S`);
  ops.push(`36 36 ${W - 72} 90 re S`);
  text(50, 96, 20, project);
  text(50, 72, 12, `Sheet: ${sheet}    Project code: ${code}`);
  text(50, 52, 10, `Drawn ${new Date().toISOString().slice(0, 10)} from ${alignments.length} alignment(s); stations in feet`);

  // Equirectangular projection around the centre of all points, scaled into the drawing area.
  const all = alignments.flatMap((a) => a.points);
  const lat0 = all.reduce((s, p) => s + p.lat, 0) / all.length;
  const k = Math.cos((lat0 * Math.PI) / 180);
  const xy = (p) => ({ x: p.lon * k, y: p.lat });
  const xs = all.map((p) => xy(p).x);
  const ys = all.map((p) => xy(p).y);
  const [minX, maxX, minY, maxY] = [Math.min(...xs), Math.max(...xs), Math.min(...ys), Math.max(...ys)];
  const area = { x: 80, y: 170, w: W - 160, h: H - 250 };
  const scale = Math.min(area.w / (maxX - minX || 1e-9), area.h / (maxY - minY || 1e-9));
  const page = (p) => {
    const q = xy(p);
    return { x: area.x + (q.x - minX) * scale + (area.w - (maxX - minX) * scale) / 2, y: area.y + (q.y - minY) * scale + (area.h - (maxY - minY) * scale) / 2 };
  };
  const feetPerPoint = distanceFeet({ lat: lat0, lon: 0 }, { lat: lat0, lon: 1 / scale / k });
  ops.push('2 w');
  for (const a of alignments) {
    const pts = a.points.map(page);
    ops.push(`${pts[0].x.toFixed(2)} ${pts[0].y.toFixed(2)} m ` + pts.slice(1).map((p) => `${p.x.toFixed(2)} ${p.y.toFixed(2)} l`).join(' ') + ' S');
    text(pts[0].x + 6, pts[0].y + 14, 12, `${a.name} (${a.type})`);
    let next = Math.ceil(a.start / 100) * 100;
    for (let i = 0; i < a.points.length; i++) {
      const p = a.points[i];
      if (p.station + 1e-6 < next && i !== a.points.length - 1) continue;
      const q = pts[i];
      ops.push(`1 w ${q.x.toFixed(2)} ${(q.y - 5).toFixed(2)} m ${q.x.toFixed(2)} ${(q.y + 5).toFixed(2)} l S 2 w`);
      text(q.x + 3, q.y - 14, 7, stationText(p.station));
      next = Math.floor(p.station / 100) * 100 + 100;
    }
  }
  // Scale bar
  const barFeet = [50, 100, 200, 500, 1000, 2000, 5000].find((f) => f / feetPerPoint > 80) || 10000;
  const barLen = barFeet / feetPerPoint;
  ops.push(`1 w ${W - 80 - barLen} 150 m ${W - 80} 150 l S`);
  text(W - 80 - barLen, 136, 9, `${barFeet} ft`);

  // Objects: 1 catalog, 2 page tree, 3 font, 4 info, then each page and its content, then the outline.
  const pageRef = (k) => `${5 + 2 * k} 0 R`;
  const outline = 5 + 2 * pages;
  const objects = [
    `<< /Type /Catalog /Pages 2 0 R${pages > 1 ? ` /Outlines ${outline} 0 R /PageMode /UseOutlines` : ''} >>`,
    `<< /Type /Pages /Kids [${Array.from({ length: pages }, (_, k) => pageRef(k)).join(' ')}] /Count ${pages} >>`,
    '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>',
    `<< /Title (${pdfText(`${project} - ${sheet}`)}) /Producer (OnStation stand-in seed) >>`,
  ];
  for (let k = 0; k < pages; k++) {
    const content = ops.join('\n') + `\nBT /F1 12 Tf ${W - 200} 72 Td (Page ${k + 1} of ${pages}) Tj ET`;
    objects.push(`<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${W} ${H}] /Contents ${6 + 2 * k} 0 R /Resources << /Font << /F1 3 0 R >> >> >>`);
    objects.push(`<< /Length ${Buffer.byteLength(content, 'latin1')} >>\nstream\n${content}\nendstream`);
  }
  if (pages > 1) {
    const item = (k) => outline + 1 + k;
    objects.push(`<< /Type /Outlines /First ${item(0)} 0 R /Last ${item(pages - 1)} 0 R /Count ${pages} >>`);
    for (let k = 0; k < pages; k++) {
      objects.push(`<< /Title (${pdfText(`${sheet}, page ${k + 1}`)}) /Parent ${outline} 0 R /Dest [${pageRef(k)} /Fit]`
        + `${k > 0 ? ` /Prev ${item(k - 1)} 0 R` : ''}${k < pages - 1 ? ` /Next ${item(k + 1)} 0 R` : ''} >>`);
    }
  }
  let pdf = '%PDF-1.4\n';
  const offsets = [];
  objects.forEach((body, i) => {
    offsets.push(Buffer.byteLength(pdf, 'latin1'));
    pdf += `${i + 1} 0 obj\n${body}\nendobj\n`;
  });
  const xref = Buffer.byteLength(pdf, 'latin1');
  pdf += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`;
  pdf += offsets.map((o) => `${String(o).padStart(10, '0')} 00000 n \n`).join('');
  pdf += `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R /Info 4 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(pdf, 'latin1');
}

// ---------------------------------------------------------------------------------------------
// Calls to the stand-ins

async function dynamo(target, body) {
  const res = await signedRequest({
    service: 'dynamodb', method: 'POST', port: schema.ports.dynamodb, path: '/',
    headers: { 'content-type': 'application/x-amz-json-1.0', 'x-amz-target': `DynamoDB_20120810.${target}` },
    body: Buffer.from(JSON.stringify(body)),
  });
  if (res.status !== 200) throw new Error(`DynamoDB ${target}: ${res.status} ${res.body}`);
  return JSON.parse(res.body.toString('utf8'));
}

async function scanAll(table) {
  const items = [];
  let start;
  do {
    const page = await dynamo('Scan', { TableName: table, ...(start ? { ExclusiveStartKey: start } : {}) });
    items.push(...page.Items);
    start = page.LastEvaluatedKey;
  } while (start);
  return items;
}

function attr(value) {
  return typeof value === 'number' ? { N: String(value) } : { S: String(value) };
}

function item(fields) {
  return Object.fromEntries(Object.entries(fields).filter(([, v]) => v !== undefined && v !== '').map(([k, v]) => [k, attr(v)]));
}

const BUCKET = schema.s3.buckets[0];

async function s3Put(key, body, contentType) {
  const res = await signedRequest({
    service: 's3', method: 'PUT', port: schema.ports.s3, path: `/${BUCKET}/${key}`,
    headers: { 'content-type': contentType }, body,
  });
  if (res.status !== 200) throw new Error(`S3 PUT ${key}: ${res.status} ${res.body}`);
  console.log(`  s3://${BUCKET}/${key} (${body.length} bytes)`);
}

async function s3Get(key) {
  const res = await signedRequest({ service: 's3', method: 'GET', port: schema.ports.s3, path: `/${BUCKET}/${key}` });
  if (res.status === 404) return null;
  if (res.status !== 200) throw new Error(`S3 GET ${key}: ${res.status} ${res.body}`);
  return res.body;
}

// ---------------------------------------------------------------------------------------------

async function main() {
  const args = parseArgs(process.argv.slice(2));
  if (!args.project) fail('--project is required');
  if (args.code === undefined) fail('--code is required');
  if (!args.alignment.length) fail('at least one --alignment is required (the alignment CSV is made from it)');
  const project = csvField(args.project.trim(), '--project');
  if (project.includes('/')) fail('--project may not hold a "/" (it is a folder name)');
  const code = wholeNumber(args.code, 'code');
  const short = csvField((args.short || project.split(/\s+/).map((w) => w[0]).join('').toUpperCase()).trim(), '--short');
  const projectId = wholeNumber(args['project-id'] || code, 'project-id');
  const licensed = (args.licensed || 'Y').toUpperCase();
  if (!['Y', 'N'].includes(licensed)) fail('--licensed must be Y or N');
  const interval = Number(args.interval || 50);
  if (!(interval > 0)) fail('--interval must be a positive number of feet');

  console.log(`Seeding project "${project}" (code ${code})`);

  // Project record
  await dynamo('PutItem', { TableName: 'Project', Item: item({ projectId, code: String(code), name: project, license: licensed }) });
  console.log(`  DynamoDB Project: projectId ${projectId}, code "${code}", name "${project}", license ${licensed}`);

  // Licence record
  if (args['licence-code']) {
    const expires = args['licence-expires']
      ? new Date(args['licence-expires'])
      : new Date(Date.now() + 365 * 24 * 3600 * 1000);
    if (Number.isNaN(expires.getTime())) fail(`--licence-expires is not a date: ${args['licence-expires']}`);
    const extra = {};
    for (const pair of args['licence-field']) {
      const eq = pair.indexOf('=');
      if (eq < 1) fail(`--licence-field must be KEY=VALUE: ${pair}`);
      const value = pair.slice(eq + 1);
      extra[pair.slice(0, eq)] = /^-?\d+(\.\d+)?$/.test(value) ? Number(value) : value;
    }
    const licence = {
      subscriptionID: args['licence-id'] || `sub_${args['licence-code']}`,
      licenseCode: args['licence-code'],
      currentQuantity: wholeNumber(args['licence-seats'] || 1, 'licence-seats'),
      assignedQuantity: wholeNumber(args['licence-used'] || 0, 'licence-used'),
      expirationDate: expires.toISOString(),
      renewDate: expires.toISOString(),
      purchaseDate: new Date().toISOString(),
      companyName: args['licence-company'],
      customerEmail: args['licence-email'],
      customerID: args['licence-customer'],
      firstName: args['licence-first'],
      lastName: args['licence-last'],
      ...extra,
    };
    await dynamo('PutItem', { TableName: 'License', Item: item(licence) });
    console.log(`  DynamoDB License: ${JSON.stringify(licence)}`);
  }

  // Flag categories and types
  if (args['flag-type'].length) {
    const categories = (await scanAll('FlagCategory')).map((i) => ({ id: Number(i.categoryId.N), name: i.name && i.name.S }));
    const types = (await scanAll('FlagType')).map((i) => ({ id: Number(i.typeId.N), categoryId: Number(i.categoryId && i.categoryId.N), name: i.name && i.name.S }));
    let nextCategory = Math.max(0, ...categories.map((c) => c.id)) + 1;
    let nextType = Math.max(0, ...types.map((t) => t.id)) + 1;
    for (const spec of args['flag-type']) {
      const colon = spec.indexOf(':');
      if (colon < 1 || colon === spec.length - 1) fail(`--flag-type must be CATEGORY:TYPE: ${spec}`);
      const catName = spec.slice(0, colon).trim();
      const typeName = spec.slice(colon + 1).trim();
      let category = categories.find((c) => c.name === catName);
      if (!category) {
        category = { id: nextCategory++, name: catName };
        categories.push(category);
        await dynamo('PutItem', { TableName: 'FlagCategory', Item: item({ categoryId: category.id, name: catName }) });
        console.log(`  DynamoDB FlagCategory ${category.id}: ${catName}`);
      }
      if (!types.find((t) => t.categoryId === category.id && t.name === typeName)) {
        const type = { id: nextType++, categoryId: category.id, name: typeName };
        types.push(type);
        await dynamo('PutItem', { TableName: 'FlagType', Item: item({ typeId: type.id, categoryId: category.id, name: typeName }) });
        console.log(`  DynamoDB FlagType ${type.id}: ${typeName} (category ${category.id})`);
      }
    }
  }

  // projectIndex.csv: this project's row added or replaced
  const old = await s3Get('projectIndex.csv');
  const rows = (old ? old.toString('utf8').split(/\r?\n/) : []).filter((l) => l.trim())
    .filter((l) => (l.split(',')[2] || '').trim() !== String(code));
  rows.push(`${project},${short},${code}`);
  await s3Put('projectIndex.csv', Buffer.from(rows.join('\n') + '\n'), 'text/csv');

  // Alignment index
  const alignments = args.alignment.map(parseAlignment).map((a) => ({ ...a, points: layPoints(a, interval) }));
  const alignmentCsv = alignments.flatMap((a) => a.points.map((p) => `${p.lat.toFixed(7)},${p.lon.toFixed(7)},${p.station.toFixed(2)},${a.name},${a.type}`));
  await s3Put(`${project}/Project Files/alignmentIndex.csv`, Buffer.from(alignmentCsv.join('\n') + '\n'), 'text/csv');
  for (const a of alignments) {
    console.log(`    ${a.name}: ${a.points.length} points, stations ${stationText(a.points[0].station)} to ${stationText(a.points[a.points.length - 1].station)}`);
  }

  // Map index
  const layers = args['map-layer'].length
    ? args['map-layer'].map((spec) => {
      const eq = spec.indexOf('=');
      if (eq < 1) fail(`--map-layer must be LABEL=URL: ${spec}`);
      return { label: csvField(spec.slice(0, eq).trim(), 'a layer label'), url: csvField(spec.slice(eq + 1).trim(), 'a layer URL') };
    })
    : [{ label: 'Stationing', url: `https://gis.invalid/arcgis/rest/services/${encodeURIComponent(short)}/Stationing/FeatureServer/0` }];
  await s3Put(`${project}/Project Files/mapIndex.csv`, Buffer.from(layers.map((l) => `${l.url},${l.label}`).join('\n') + '\n'), 'text/csv');

  if (args['flurry-code']) {
    await s3Put(`${project}/Project Files/indexVersion.csv`, Buffer.from(`${csvField(args['flurry-code'], '--flurry-code')},Android\n`), 'text/csv');
  }

  // Plan sheets
  const plans = args.plan.length ? args.plan : ['Plans/General Plan'];
  const pages = wholeNumber(args['plan-pages'] || 1, 'plan-pages');
  if (pages < 1) fail('--plan-pages must be 1 or more');
  for (const plan of plans) {
    const clean = plan.replace(/\.pdf$/i, '').replace(/^\/+|\/+$/g, '');
    const sheet = clean.split('/').pop();
    if (sheet.includes('.')) fail(`--plan sheet names may not hold a "." (the app cuts names at the first dot): ${plan}`);
    const folder = clean.includes('/') ? clean.slice(0, clean.lastIndexOf('/')) : 'Plans';
    await s3Put(`${project}/Project Library/${folder}/${sheet}.pdf`, planPdf({ project, code, sheet, alignments, pages }), 'application/pdf');
  }
  console.log('Done.');
}

main().catch((err) => {
  console.error(`seed.js: ${err.message}`);
  if (/ECONNREFUSED/.test(err.message) || err.code === 'ECONNREFUSED') console.error('Are the stand-ins running? stubs/services/start.sh');
  process.exit(1);
});
