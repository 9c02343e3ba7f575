// Stand-in for the app's REST backend (PUT /backend/public/v1/...), its S3 object store and its DynamoDB
// feedback table, in one Node.js process with built-in modules only. State lives in stubs/run/.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');
const { execFile } = require('child_process');

const PORT = +(process.env.BACKEND_PORT || 8090);
const RUN = path.join(__dirname, 'run'), CFG = path.join(__dirname, 'prosody.cfg.lua');
const STATE = path.join(RUN, 'backend-state.json'), S3 = path.join(RUN, 's3'), DDB = path.join(RUN, 'dynamodb');
const XMPP = 'localhost', PUBSUB = 'pubsub.localhost', BUCKET = 'media', ENDPOINT = `http://127.0.0.1:${PORT}`;
const ID = /^[a-z0-9]+$/;

let st = { users: {}, cognito: {}, groups: {}, objects: {}, localDocs: {} };
try { st = Object.assign(st, JSON.parse(fs.readFileSync(STATE, 'utf8'))); } catch (e) { /* first run */ }
const save = () => { fs.writeFileSync(STATE + '.tmp', JSON.stringify(st, null, 1)); fs.renameSync(STATE + '.tmp', STATE); };
const rnd = (n) => crypto.randomBytes(n).toString('hex');
const digits = (n) => Array.from(crypto.randomBytes(n), (b) => b % 10).join('');
const phoneKey = (p) => '+' + String(p).replace(/\D/g, '');
const md5 = (b) => crypto.createHash('md5').update(b).digest();

class HttpError extends Error { constructor(code, msg) { super(msg); this.code = code; } }

function prosodyctl(args) {
  return new Promise((resolve, reject) => execFile('prosodyctl', ['--config', CFG, ...args], { timeout: 30000 },
    (err, out, errOut) => err ? reject(new Error(`prosodyctl ${args[0]} failed: ${errOut || out || err.message}`)) : resolve(out)));
}

// One admin-shell call: creates the node (if asked) and makes each member a subscribed publisher.
async function pubsub(node, jids, create) {
  if (!ID.test(node) || !jids.every((j) => /^[a-z0-9]+@localhost$/.test(j))) throw new HttpError(400, 'bad id');
  const q = JSON.stringify;
  let lua = `>local s = prosody.hosts[${q(PUBSUB)}].modules.pubsub.service; ` +
    'local function c(ok, e) if not ok and e ~= "conflict" then error(tostring(e)) end end; ';
  if (create) lua += `c(s:create(${q(node)}, true, {notification_type='normal', persist_items=true, max_items=1000})); `;
  for (const j of jids) lua += `c(s:set_affiliation(${q(node)}, true, ${q(j)}, 'publisher')); c(s:add_subscription(${q(node)}, true, ${q(j)})); `;
  const out = await prosodyctl(['shell', lua + 'return "pubsub-ok"']);
  if (!out.includes('pubsub-ok')) throw new Error('pubsub shell: ' + out);
}

function userOf(body) {
  const u = st.users[st.cognito[body.cognitoId]];
  const si = body.signatureInfo || {}, keys = si.signature_params || [];
  if (!u || keys[0] !== 'cognitoId' || keys[1] !== 'timeStamp' || typeof si.signature !== 'string') throw new HttpError(403, 'not signed');
  const data = keys.map((k) => (body[k] === null || body[k] === undefined ? 'null' : String(body[k]))).join('');
  const want = crypto.createHmac('sha1', u.securityToken).update(data, 'utf8').digest();
  const got = Buffer.from(si.signature, 'base64');
  if (got.length !== want.length || !crypto.timingSafeEqual(got, want)) throw new HttpError(403, 'bad signature');
  return u;
}

const info = (g) => ({ communicationId: g.communicationId, displayName: g.displayName,
  memberCommunicationIds: g.memberCommunicationIds, ownerCommunicationId: g.ownerCommunicationId });
const creds = () => ({ awsAccessKey: 'AK' + rnd(8).toUpperCase(), awsSecretKey: rnd(20), sessionToken: rnd(32) });
const objectReply = (o) => ({ docid: o.docid, awsSessionCredentials: creds(), s3Endpoint: ENDPOINT, bucketName: o.bucket, objectKey: o.key });
const s3file = (bucket, key) => path.join(S3, 'data', bucket, key.replace(/[^A-Za-z0-9_-]/g, (c) => '%' + c.charCodeAt(0).toString(16)));
const groupOf = (id) => { const g = st.groups[id]; if (!g) throw new HttpError(404, 'no such group'); return g; };
const ids = (list) => [...new Set((list || []).map(String))].filter((i) => {
  if (!ID.test(i) || !Object.values(st.users).some((u) => u.communicationId === i)) throw new HttpError(400, 'unknown id ' + i);
  return true;
});

const api = {
  async createUser(b) {
    if (!b.openIdLoginId || !b.cognitoId) return { success: false, failureMessage: 'openIdLoginId and cognitoId required' };
    const phone = phoneKey(b.openIdLoginId);
    let u = st.users[phone];
    if (!u) {
      let cid; do cid = 'u' + rnd(6); while (Object.values(st.users).some((x) => x.communicationId === cid));
      const nu = { phone, communicationId: cid, communicationPassword: rnd(12), securityToken: rnd(20) };
      await prosodyctl(['register', cid, XMPP, nu.communicationPassword]);
      u = st.users[phone] = nu;
    }
    st.cognito[b.cognitoId] = phone; save();
    return { success: true, failureMessage: null, communicationId: u.communicationId,
      communicationPassword: u.communicationPassword, securityToken: u.securityToken, debugMessage: null };
  },
  async friendFinderDigits(b) {
    userOf(b);
    const map = {};
    for (const p of b.friendsPhoneNumbers || []) { const u = st.users[phoneKey(p)]; if (u) map[p] = u.communicationId; }
    return { loginIdToCommunicationIdMap: map, loginOpenidProvider: 'www.digits.com' };
  },
  async createGroup(b) {
    const u = userOf(b), gi = b.info || {};
    const members = ids([...(gi.memberCommunicationIds || []), u.communicationId]);
    let gid; do gid = 'g' + Date.now() + digits(4); while (st.groups[gid]);
    await pubsub(gid, members.map((m) => `${m}@${XMPP}`), true);
    const g = st.groups[gid] = { communicationId: gid, displayName: gi.displayName || null, memberCommunicationIds: members,
      ownerCommunicationId: u.communicationId, keepHistory: !!b.keepHistory, token: null };
    save();
    return { success: true, errorMessage: null, groupFullInfo: info(g) };
  },
  async getGroupJoinToken(b) {
    const u = userOf(b), g = groupOf(b.groupCommunicationId);
    if (!g.memberCommunicationIds.includes(u.communicationId)) return { success: false, errorMessage: 'not a member', token: null };
    g.token = b.disallow ? null : (g.token || rnd(16)); save();
    return { success: true, errorMessage: null, token: g.token };
  },
  async subscribeToGroup(b) {
    const u = userOf(b), g = st.groups[b.groupCommunicationId];
    if (!g || !g.token || g.token !== b.joinToken) return { success: false, errorMessage: 'invalid group or join token' };
    await pubsub(g.communicationId, [`${u.communicationId}@${XMPP}`], false);
    if (!g.memberCommunicationIds.includes(u.communicationId)) g.memberCommunicationIds.push(u.communicationId);
    save();
    return { success: true, errorMessage: null };
  },
  async getGroupDetails(b) {
    userOf(b);
    const g = st.groups[b.groupCommunicationId];
    return g ? { success: true, errorMessage: null, info: info(g) } : { success: false, errorMessage: 'no such group', info: null };
  },
  async getGroupsForUser(b) {
    const u = userOf(b);
    const groups = Object.values(st.groups).filter((g) => g.memberCommunicationIds.includes(u.communicationId)).map(info);
    return { success: true, errorMessage: null, groups };
  },
  async addGroupMembers(b) {
    const u = userOf(b), gi = b.groupFullInfo || {}, g = st.groups[gi.communicationId];
    if (!g || !g.memberCommunicationIds.includes(u.communicationId)) return { success: false, errorMessage: 'no such group or not a member', groupFullInfo: null };
    const added = ids(gi.memberCommunicationIds).filter((m) => !g.memberCommunicationIds.includes(m));
    if (added.length) await pubsub(g.communicationId, added.map((m) => `${m}@${XMPP}`), false);
    g.memberCommunicationIds.push(...added); save();
    return { success: true, errorMessage: null, groupFullInfo: Object.assign(info(g), { memberCommunicationIds: added }) };
  },
  async addObject(b) {
    const u = userOf(b);
    if (typeof b.localDocid !== 'string' || !b.localDocid) throw new HttpError(400, 'localDocid required');
    const ext = /^[A-Za-z0-9]{1,10}$/.test(b.fileExtension || '') ? b.fileExtension : 'bin';
    const lk = u.communicationId + ':' + b.localDocid + ':' + ext;
    let o = st.objects[st.localDocs[lk]];
    if (!o) {
      const docid = 'd' + rnd(12);
      o = st.objects[docid] = { docid, owner: u.communicationId, bucket: BUCKET, key: `${docid}.${ext}`, readACL: [] };
      st.localDocs[lk] = docid; save();
    }
    return Object.assign(objectReply(o), { objectAlreadyUploaded: fs.existsSync(s3file(o.bucket, o.key)) });
  },
  async appendReadACL(b) {
    const u = userOf(b), o = st.objects[b.docid];
    if (!o || o.owner !== u.communicationId) return { success: false, errorMessage: 'no such object of this user' };
    for (const id of b.readACLCommunicationIds || []) if (!o.readACL.includes(String(id))) o.readACL.push(String(id));
    save();
    return { success: true, errorMessage: null };
  },
  async getObject(b) {
    const u = userOf(b), o = st.objects[b.docid], me = u.communicationId;
    if (!o) throw new HttpError(404, 'no such object');
    const ok = o.owner === me || o.readACL.some((id) => id === me || (st.groups[id] && st.groups[id].memberCommunicationIds.includes(me)));
    if (!ok) throw new HttpError(403, 'not readable by this user');
    return Object.assign({ success: true, errorMessage: null }, objectReply(o));
  },
};

// ---- S3 ----
const xmlEsc = (s) => String(s).replace(/[<>&"']/g, (c) => `&#${c.charCodeAt(0)};`);
const XMLNS = 'xmlns="http://s3.amazonaws.com/doc/2006-03-01/"';
const xml = (res, code, body) => { res.writeHead(code, { 'Content-Type': 'application/xml' }); res.end('<?xml version="1.0" encoding="UTF-8"?>\n' + body); };
const s3err = (res, code, name) => xml(res, code, `<Error><Code>${name}</Code><Message>${name}</Message></Error>`);

function decodeBody(req, buf) {
  const sha = req.headers['x-amz-content-sha256'] || '', enc = req.headers['content-encoding'] || '';
  if (!sha.startsWith('STREAMING-') && !enc.includes('aws-chunked')) return buf;
  const parts = [];
  for (let pos = 0; pos < buf.length;) {
    const eol = buf.indexOf('\r\n', pos);
    if (eol < 0) break;
    const size = parseInt(buf.toString('latin1', pos, eol).split(';')[0], 16);
    if (!(size > 0)) break;
    parts.push(buf.subarray(eol + 2, eol + 2 + size));
    pos = eol + 2 + size + 2;
  }
  return Buffer.concat(parts);
}

function storeObject(bucket, key, data, etag, type) {
  const f = s3file(bucket, key);
  fs.mkdirSync(path.dirname(f), { recursive: true });
  fs.writeFileSync(f + '.tmp', data); fs.renameSync(f + '.tmp', f);
  fs.writeFileSync(f + '.meta', JSON.stringify({ etag, type: type || 'application/octet-stream' }));
}

async function s3(req, res, url, body) {
  const [, bucket, ...rest] = url.pathname.split('/'), key = decodeURIComponent(rest.join('/')), q = url.searchParams;
  if (!/^[a-z0-9][a-z0-9.-]{1,62}$/.test(bucket || '') || bucket.includes('..')) return s3err(res, 400, 'InvalidBucketName');
  if (!key) {
    if (q.has('location')) return xml(res, 200, `<LocationConstraint ${XMLNS}/>`);
    res.writeHead(200, { 'x-amz-bucket-region': 'us-east-1' }); return res.end();
  }
  const f = s3file(bucket, key), upDir = (id) => path.join(S3, 'uploads', id.replace(/[^a-f0-9]/g, ''));
  const m = req.method;
  if (m === 'POST' && q.has('uploads')) {
    const id = rnd(16);
    fs.mkdirSync(upDir(id), { recursive: true });
    fs.writeFileSync(path.join(upDir(id), 'meta'), JSON.stringify({ type: req.headers['content-type'] }));
    return xml(res, 200, `<InitiateMultipartUploadResult ${XMLNS}><Bucket>${xmlEsc(bucket)}</Bucket><Key>${xmlEsc(key)}</Key><UploadId>${id}</UploadId></InitiateMultipartUploadResult>`);
  }
  if (q.has('uploadId')) {
    const dir = upDir(q.get('uploadId'));
    if (!fs.existsSync(dir)) return s3err(res, 404, 'NoSuchUpload');
    if (m === 'DELETE') { fs.rmSync(dir, { recursive: true, force: true }); res.writeHead(204); return res.end(); }
    if (m === 'PUT') {
      const n = parseInt(q.get('partNumber'), 10), data = decodeBody(req, body);
      if (!(n >= 1 && n <= 10000)) return s3err(res, 400, 'InvalidArgument');
      fs.writeFileSync(path.join(dir, 'part' + n), data);
      res.writeHead(200, { ETag: `"${md5(data).toString('hex')}"` }); return res.end();
    }
    if (m === 'POST') {
      let nums = [...body.toString('utf8').matchAll(/<PartNumber>\s*(\d+)\s*<\/PartNumber>/g)].map((x) => +x[1]);
      if (!nums.length) nums = fs.readdirSync(dir).filter((x) => x.startsWith('part')).map((x) => +x.slice(4)).sort((a, b) => a - b);
      const parts = [];
      for (const n of nums) { const p = path.join(dir, 'part' + n); if (!fs.existsSync(p)) return s3err(res, 400, 'InvalidPart'); parts.push(fs.readFileSync(p)); }
      const etag = `"${md5(Buffer.concat(parts.map(md5))).toString('hex')}-${parts.length}"`;
      storeObject(bucket, key, Buffer.concat(parts), etag, JSON.parse(fs.readFileSync(path.join(dir, 'meta'), 'utf8')).type);
      fs.rmSync(dir, { recursive: true, force: true });
      return xml(res, 200, `<CompleteMultipartUploadResult ${XMLNS}><Location>${ENDPOINT}/${xmlEsc(bucket)}/${xmlEsc(key)}</Location><Bucket>${xmlEsc(bucket)}</Bucket><Key>${xmlEsc(key)}</Key><ETag>${xmlEsc(etag)}</ETag></CompleteMultipartUploadResult>`);
    }
  }
  if (m === 'PUT') {
    const data = decodeBody(req, body), etag = `"${md5(data).toString('hex')}"`;
    storeObject(bucket, key, data, etag, req.headers['content-type']);
    res.writeHead(200, { ETag: etag }); return res.end();
  }
  if (m === 'DELETE') { fs.rmSync(f, { force: true }); fs.rmSync(f + '.meta', { force: true }); res.writeHead(204); return res.end(); }
  if (m !== 'GET' && m !== 'HEAD') return s3err(res, 405, 'MethodNotAllowed');
  if (!fs.existsSync(f)) { if (m === 'HEAD') { res.writeHead(404); return res.end(); } return s3err(res, 404, 'NoSuchKey'); }
  const size = fs.statSync(f).size, meta = JSON.parse(fs.readFileSync(f + '.meta', 'utf8'));
  const h = { ETag: meta.etag, 'Content-Type': meta.type, 'Last-Modified': fs.statSync(f).mtime.toUTCString(), 'Accept-Ranges': 'bytes' };
  let start = 0, end = size - 1, code = 200;
  const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (r && m === 'GET' && (r[1] || r[2])) {
    if (r[1]) { start = +r[1]; if (r[2]) end = Math.min(+r[2], size - 1); } else start = Math.max(0, size - +r[2]);
    if (start >= size || start > end) { res.writeHead(416, { 'Content-Range': `bytes */${size}` }); return res.end(); }
    code = 206; h['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  h['Content-Length'] = size ? end - start + 1 : 0;
  res.writeHead(code, h);
  if (m === 'HEAD' || !size) return res.end();
  fs.createReadStream(f, { start, end }).pipe(res);
}

// ---- DynamoDB stand-in table ----
const tableFile = (t) => { if (!/^[A-Za-z0-9_.-]{1,255}$/.test(t || '')) throw new HttpError(400, 'bad table name'); return path.join(DDB, t + '.json'); };
const readTable = (t) => { try { return JSON.parse(fs.readFileSync(tableFile(t), 'utf8')); } catch (e) { if (e.code === 'ENOENT') return []; throw e; } };

const json = (res, code, obj) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(obj)); };

http.createServer((req, res) => {
  const chunks = []; let len = 0;
  req.on('data', (c) => { len += c.length; if (len > 80e6) req.destroy(); else chunks.push(c); });
  req.on('end', async () => {
    const url = new URL(req.url, ENDPOINT), body = Buffer.concat(chunks);
    try {
      const p = url.pathname, am = /^\/backend\/public\/v1\/(\w+)$/.exec(p);
      if (am || p.startsWith('/backend/')) {
        if (!am || req.method !== 'PUT' || !Object.hasOwn(api, am[1])) throw new HttpError(404, 'no such endpoint');
        let b; try { b = JSON.parse(body.toString('utf8')); } catch (e) { throw new HttpError(400, 'bad JSON'); }
        if (!b || typeof b !== 'object') throw new HttpError(400, 'bad JSON');
        return json(res, 200, await api[am[1]](b));
      }
      if (p === '/dynamodb/putItem' && req.method === 'PUT') {
        const b = JSON.parse(body.toString('utf8')), rows = readTable(b.tableName);
        fs.mkdirSync(DDB, { recursive: true });
        rows.push(b.item); fs.writeFileSync(tableFile(b.tableName), JSON.stringify(rows, null, 1));
        return json(res, 200, { success: true });
      }
      if (p === '/dynamodb/items' && req.method === 'GET') return json(res, 200, readTable(url.searchParams.get('table')));
      await s3(req, res, url, body);
    } catch (e) {
      console.error(new Date().toISOString(), req.method, url.pathname, e.message);
      if (!res.headersSent) json(res, e.code >= 400 && e.code < 600 ? e.code : 500, { success: false, errorMessage: e.message });
    }
  });
}).listen(PORT, '127.0.0.1', () => console.log(`backend stand-in on ${ENDPOINT}`));
