// Stand-in for Amazon Cognito: the user pools (cognito-idp, "AWSCognitoIdentityProviderService.*")
// and the identity pools (cognito-identity, "AWSCognitoIdentityService.*"), both on one port.
// A sign-in service, so a plain stand-in: it keeps users, their attributes, devices and codes in
// the state folder (cognito.json) and sends no mail: every confirmation or reset code is printed
// and appended to cognito-messages.jsonl (GET /_standin/messages lists them). A sign-up code also
// comes with a verification link, as the user pool's link message has: opening it (GET /confirmUser)
// confirms the user; a wrong or used code is refused.
//
// Sign-in follows the AWS Android SDK's own exchange (USER_SRP_AUTH -> PASSWORD_VERIFIER, then
// DEVICE_SRP_AUTH -> DEVICE_PASSWORD_VERIFIER for a remembered device): the server keeps only a
// salt and an SRP verifier per user, so the password is checked by the SRP proof. A wrong password
// gives NotAuthorizedException, an unknown user UserNotFoundException and an unconfirmed one
// UserNotConfirmedException. Tokens are JWTs (HS256 with a key kept in the state folder).
// App clients and pool ids come from schema.json (the pool id is needed to check the proof).
// The identity pool accepts any pool id and hands out the credentials of schema.json, which the
// S3 stand-in knows.
'use strict';

const crypto = require('crypto');
const http = require('http');
const {
  schema, log, readBody, JsonStore, appendJsonLine, readJsonLines, AwsError, sendJson, sendAwsJsonError,
  markReady, listen,
} = require('./lib');

const SERVICE = 'cognito';
const cfg = schema.cognito;
const region = schema.region;
const store = new JsonStore('cognito.json', { pools: {}, refreshTokens: {}, identities: {}, signingKey: null });
if (!store.data.signingKey) {
  store.data.signingKey = crypto.randomBytes(32).toString('base64');
  store.save();
}

// ---------------------------------------------------------------------------------------------
// SRP-6a as the SDK computes it (3072-bit group, g = 2, SHA-256, Java BigInteger byte forms).

const N = BigInt('0x'
  + 'FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF');
const g = 2n;

// java.math.BigInteger.toByteArray() of a non-negative number: big-endian with a sign byte.
function toByteArray(value) {
  let hex = value.toString(16);
  if (hex.length % 2) hex = '0' + hex;
  if (parseInt(hex.slice(0, 2), 16) >= 0x80) hex = '00' + hex;
  return Buffer.from(hex, 'hex');
}

function fromBytes(buf) {
  return buf.length ? BigInt('0x' + buf.toString('hex')) : 0n;
}

function sha256(...parts) {
  const h = crypto.createHash('sha256');
  for (const p of parts) h.update(p);
  return h.digest();
}

function modPow(base, exp, mod) {
  let result = 1n;
  let b = ((base % mod) + mod) % mod;
  let e = exp;
  while (e > 0n) {
    if (e & 1n) result = (result * b) % mod;
    b = (b * b) % mod;
    e >>= 1n;
  }
  return result;
}

const k = fromBytes(sha256(toByteArray(N), toByteArray(g)));

// x = H(salt | H(poolName | userId | ":" | password)); v = g^x
function verifierFor(poolName, userId, password, salt) {
  const inner = sha256(Buffer.from(poolName + userId + ':' + password, 'utf8'));
  const x = fromBytes(sha256(toByteArray(salt), inner));
  return modPow(g, x, N);
}

function newSalt() {
  return fromBytes(crypto.randomBytes(16));
}

// Server side of one exchange: B = k*v + g^b.
function srpStart(verifier) {
  const b = fromBytes(crypto.randomBytes(128)) % N;
  const B = (k * verifier + modPow(g, b, N)) % N;
  return { b, B };
}

// Checks PASSWORD_CLAIM_SIGNATURE = HMAC(HKDF(S, u), poolName | userId | secretBlock | timestamp).
function srpCheck({ A, B, b, verifier, poolName, userId, secretBlock, timestamp, signature }) {
  const u = fromBytes(sha256(toByteArray(A), toByteArray(B)));
  if (u === 0n) return false;
  const S = modPow((A * modPow(verifier, u, N)) % N, b, N);
  const key = Buffer.from(crypto.hkdfSync('sha256', toByteArray(S), toByteArray(u), Buffer.from('Caldera Derived Key'), 16));
  const expected = crypto.createHmac('sha256', key)
    .update(Buffer.from(poolName, 'utf8'))
    .update(Buffer.from(userId, 'utf8'))
    .update(Buffer.from(secretBlock, 'base64'))
    .update(Buffer.from(timestamp, 'utf8'))
    .digest('base64');
  const given = Buffer.from(signature || '', 'utf8');
  const want = Buffer.from(expected, 'utf8');
  return given.length === want.length && crypto.timingSafeEqual(given, want);
}

// Pending exchanges, keyed by SECRET_BLOCK or Session; they live for five minutes.
const exchanges = new Map();
function keepExchange(key, state) {
  exchanges.set(key, { ...state, created: Date.now() });
  for (const [k2, s] of exchanges) if (Date.now() - s.created > 5 * 60 * 1000) exchanges.delete(k2);
}
function takeExchange(key) {
  const state = exchanges.get(key);
  exchanges.delete(key);
  if (!state || Date.now() - state.created > 5 * 60 * 1000) {
    throw new AwsError('NotAuthorizedException', 'Invalid session for the user, session is expired.');
  }
  return state;
}

// ---------------------------------------------------------------------------------------------
// Pools, clients, users

function clientById(clientId) {
  for (const pool of cfg.userPools) {
    const client = pool.clients.find((c) => c.id === clientId);
    if (client) return { pool, client };
  }
  throw new AwsError('ResourceNotFoundException', `User pool client ${clientId} does not exist.`);
}

function poolData(poolId) {
  if (!store.data.pools[poolId]) store.data.pools[poolId] = { users: {} };
  return store.data.pools[poolId];
}

function poolName(poolId) {
  return poolId.includes('_') ? poolId.split('_').slice(1).join('_') : poolId;
}

function checkSecretHash(client, username, secretHash) {
  if (!client.secret) return;
  const expected = crypto.createHmac('sha256', client.secret).update(username + client.id).digest('base64');
  if (secretHash !== expected) {
    throw new AwsError('NotAuthorizedException', `Unable to verify secret hash for client ${client.id}`);
  }
}

function findUser(poolId, username, required = true) {
  const user = username ? poolData(poolId).users[String(username).toLowerCase()] : undefined;
  if (!user && required) throw new AwsError('UserNotFoundException', 'User does not exist.');
  return user;
}

function attributeList(user) {
  return Object.entries(user.attributes).map(([Name, Value]) => ({ Name, Value }));
}

function checkPassword(password) {
  if (typeof password !== 'string' || password.length < cfg.passwordMinimumLength) {
    throw new AwsError('InvalidPasswordException', 'Password did not conform with policy: Password not long enough');
  }
}

function checkAttributes(list) {
  const attrs = {};
  for (const { Name, Value } of list || []) {
    const custom = Name.startsWith('custom:') && cfg.customAttributes.includes(Name.slice(7));
    if (!custom && !cfg.standardAttributes.includes(Name)) {
      throw new AwsError('InvalidParameterException', `Attributes did not conform to the schema: Type for attribute {${Name}} could not be determined`);
    }
    if (Name === 'email' && !/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(Value)) {
      throw new AwsError('InvalidParameterException', 'Invalid email address format.');
    }
    if (Name === 'phone_number' && !/^\+[1-9]\d{1,14}$/.test(Value)) {
      throw new AwsError('InvalidParameterException', 'Invalid phone number format.');
    }
    attrs[Name] = String(Value);
  }
  return attrs;
}

function mask(email) {
  const [name, domain = ''] = String(email).split('@');
  const [host, ...rest] = domain.split('.');
  return `${name.charAt(0)}***@${host.charAt(0)}***${rest.length ? '.' + rest.join('.') : ''}`;
}

// The verification link of a sign-up message: a plain address on this stand-in.
function confirmLink(poolId, user, code) {
  const query = new URLSearchParams({ pool: poolId, user_name: user.username, confirmation_code: code });
  return `http://127.0.0.1:${schema.ports.cognito}/confirmUser?${query}`;
}

// No mail is sent: the code (and a sign-up's link) is printed and kept in the outbox file.
function sendCode(poolId, user, purpose, attribute = 'email') {
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  user.codes = user.codes || {};
  user.codes[purpose] = { code, expires: Date.now() + cfg.codeValidityMinutes * 60 * 1000 };
  const to = user.attributes[attribute];
  const link = purpose === 'signUp' ? confirmLink(poolId, user, code) : undefined;
  appendJsonLine('cognito-messages.jsonl', { time: new Date().toISOString(), pool: poolId, username: user.username, to, purpose, code, link });
  log(SERVICE, `CODE for ${user.username} (${purpose}, to ${to}): ${code}${link ? ` or open ${link}` : ''}`);
  return { Destination: mask(to), DeliveryMedium: 'EMAIL', AttributeName: attribute };
}

function useCode(user, purpose, given) {
  const entry = (user.codes || {})[purpose];
  if (!entry || entry.code !== String(given).trim()) {
    throw new AwsError('CodeMismatchException', 'Invalid verification code provided, please try again.');
  }
  if (Date.now() > entry.expires) {
    throw new AwsError('ExpiredCodeException', 'Invalid code provided, please request a code again.');
  }
  delete user.codes[purpose];
}

function setPassword(poolId, user, password) {
  const salt = newSalt();
  user.salt = salt.toString(16);
  user.verifier = verifierFor(poolName(poolId), user.username, password, salt).toString(16);
}

function passwordMatches(poolId, user, password) {
  const v = verifierFor(poolName(poolId), user.username, password, BigInt('0x' + user.salt));
  return v.toString(16) === user.verifier;
}

// ---------------------------------------------------------------------------------------------
// Tokens

function b64url(buf) {
  return Buffer.from(buf).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
}

function signJwt(payload) {
  const head = b64url(JSON.stringify({ kid: 'standin', alg: 'HS256' }));
  const body = b64url(JSON.stringify(payload));
  const sig = crypto.createHmac('sha256', Buffer.from(store.data.signingKey, 'base64')).update(`${head}.${body}`).digest();
  return `${head}.${body}.${b64url(sig)}`;
}

function readJwt(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) throw new AwsError('NotAuthorizedException', 'Invalid Access Token');
  const sig = crypto.createHmac('sha256', Buffer.from(store.data.signingKey, 'base64')).update(`${parts[0]}.${parts[1]}`).digest();
  if (b64url(sig) !== parts[2]) throw new AwsError('NotAuthorizedException', 'Invalid Access Token');
  return JSON.parse(Buffer.from(parts[1].replace(/-/g, '+').replace(/_/g, '/'), 'base64').toString('utf8'));
}

function issuer(poolId) {
  return `https://cognito-idp.${region}.amazonaws.com/${poolId}`;
}

function tokensFor(poolId, client, user, deviceKey, withRefresh = true) {
  const now = Math.floor(Date.now() / 1000);
  const exp = now + cfg.accessTokenValiditySeconds;
  const originJti = crypto.randomUUID();
  const common = { sub: user.sub, iss: issuer(poolId), event_id: crypto.randomUUID(), auth_time: now, iat: now, exp, origin_jti: originJti };
  const attrs = { ...user.attributes };
  for (const flag of ['email_verified', 'phone_number_verified']) {
    if (flag in attrs) attrs[flag] = attrs[flag] === 'true';
  }
  const idToken = signJwt({ ...attrs, ...common, aud: client.id, token_use: 'id', 'cognito:username': user.username, jti: crypto.randomUUID() });
  const accessToken = signJwt({
    ...common, ...(deviceKey ? { device_key: deviceKey } : {}), client_id: client.id, token_use: 'access',
    scope: 'aws.cognito.signin.user.admin', username: user.username, jti: crypto.randomUUID(),
  });
  const result = { AccessToken: accessToken, IdToken: idToken, ExpiresIn: cfg.accessTokenValiditySeconds, TokenType: 'Bearer' };
  if (withRefresh) {
    const refresh = `standin-refresh.${crypto.randomBytes(48).toString('base64url')}`;
    store.data.refreshTokens[refresh] = { poolId, clientId: client.id, username: user.username.toLowerCase(), deviceKey, issued: now };
    result.RefreshToken = refresh;
  }
  user.lastSignIn = new Date().toISOString();
  return result;
}

// The user behind an access token (checked: signature, expiry, revocation, user still there).
function userOfAccessToken(token) {
  const claims = readJwt(token);
  if (claims.token_use !== 'access') throw new AwsError('NotAuthorizedException', 'Invalid Access Token');
  if (claims.exp * 1000 < Date.now()) throw new AwsError('NotAuthorizedException', 'Access Token has expired');
  const poolId = claims.iss.split('/').pop();
  const user = findUser(poolId, claims.username, false);
  if (!user) throw new AwsError('NotAuthorizedException', 'Invalid Access Token');
  if (user.tokensValidAfter && claims.iat < user.tokensValidAfter) {
    throw new AwsError('NotAuthorizedException', 'Access Token has been revoked');
  }
  return { poolId, user, claims };
}

// ---------------------------------------------------------------------------------------------
// Sign-in

function newDeviceMetadata(user) {
  const deviceKey = `${region}_${crypto.randomUUID()}`;
  const groupKey = '-' + crypto.randomBytes(7).toString('base64').replace(/[^A-Za-z0-9]/g, 'x');
  user.devices = user.devices || {};
  user.devices[deviceKey] = { groupKey, confirmed: false };
  return { DeviceKey: deviceKey, DeviceGroupKey: groupKey };
}

function touchDevice(device) {
  const now = Date.now() / 1000;
  device.lastAuthenticated = now;
  device.lastModified = now;
}

// After the password proof: a remembered device gets its own proof, a new one is handed out.
function afterPassword(poolId, client, user, deviceKey) {
  if (user.status !== 'CONFIRMED') throw new AwsError('UserNotConfirmedException', 'User is not confirmed.');
  const device = deviceKey && user.devices && user.devices[deviceKey];
  if (device && device.confirmed) {
    const session = crypto.randomBytes(48).toString('base64');
    keepExchange(session, { step: 'DEVICE_SRP_AUTH', poolId, clientId: client.id, username: user.username });
    return { ChallengeName: 'DEVICE_SRP_AUTH', Session: session, ChallengeParameters: { USERNAME: user.username } };
  }
  const result = tokensFor(poolId, client, user, null);
  result.NewDeviceMetadata = newDeviceMetadata(user);
  store.save();
  log(SERVICE, `signed in ${user.username} (new device ${result.NewDeviceMetadata.DeviceKey})`);
  return { ChallengeParameters: {}, AuthenticationResult: result };
}

function initiateAuth(req) {
  const { pool, client } = clientById(req.ClientId);
  const params = req.AuthParameters || {};
  switch (req.AuthFlow) {
    case 'USER_SRP_AUTH': {
      if (!params.USERNAME) throw new AwsError('InvalidParameterException', 'Missing required parameter USERNAME');
      if (!params.SRP_A) throw new AwsError('InvalidParameterException', 'Missing required parameter SRP_A');
      checkSecretHash(client, params.USERNAME, params.SECRET_HASH);
      const user = findUser(pool.id, params.USERNAME);
      const A = BigInt('0x' + params.SRP_A);
      if (A % N === 0n) throw new AwsError('InvalidParameterException', 'Invalid SRP_A');
      const salt = BigInt('0x' + user.salt);
      const { b, B } = srpStart(BigInt('0x' + user.verifier));
      const secretBlock = crypto.randomBytes(64).toString('base64');
      keepExchange(secretBlock, {
        step: 'PASSWORD_VERIFIER', poolId: pool.id, clientId: client.id, username: user.username,
        A, B, b, deviceKey: params.DEVICE_KEY,
      });
      return {
        ChallengeName: 'PASSWORD_VERIFIER',
        ChallengeParameters: {
          USER_ID_FOR_SRP: user.username, USERNAME: user.username,
          SALT: salt.toString(16), SRP_B: B.toString(16), SECRET_BLOCK: secretBlock,
        },
      };
    }
    case 'USER_PASSWORD_AUTH': {
      checkSecretHash(client, params.USERNAME, params.SECRET_HASH);
      const user = findUser(pool.id, params.USERNAME);
      if (!passwordMatches(pool.id, user, params.PASSWORD || '')) {
        throw new AwsError('NotAuthorizedException', 'Incorrect username or password.');
      }
      return afterPassword(pool.id, client, user, params.DEVICE_KEY);
    }
    case 'REFRESH_TOKEN_AUTH':
    case 'REFRESH_TOKEN': {
      const entry = store.data.refreshTokens[params.REFRESH_TOKEN];
      if (!entry || entry.clientId !== client.id) throw new AwsError('NotAuthorizedException', 'Invalid Refresh Token');
      const user = findUser(entry.poolId, entry.username, false);
      if (!user || (user.tokensValidAfter && entry.issued < user.tokensValidAfter)) {
        throw new AwsError('NotAuthorizedException', 'Refresh Token has been revoked');
      }
      const result = tokensFor(entry.poolId, client, user, entry.deviceKey, false);
      store.save();
      return { ChallengeParameters: {}, AuthenticationResult: result };
    }
    default:
      throw new AwsError('InvalidParameterException', `Unsupported auth flow ${req.AuthFlow}`);
  }
}

function respondToAuthChallenge(req) {
  const { pool, client } = clientById(req.ClientId);
  const answers = req.ChallengeResponses || {};
  switch (req.ChallengeName) {
    case 'PASSWORD_VERIFIER': {
      const state = takeExchange(answers.PASSWORD_CLAIM_SECRET_BLOCK);
      if (state.step !== 'PASSWORD_VERIFIER' || state.clientId !== client.id) {
        throw new AwsError('NotAuthorizedException', 'Invalid session for the user.');
      }
      checkSecretHash(client, answers.USERNAME, answers.SECRET_HASH);
      const user = findUser(pool.id, state.username);
      const ok = srpCheck({
        A: state.A, B: state.B, b: state.b, verifier: BigInt('0x' + user.verifier),
        poolName: poolName(pool.id), userId: user.username, secretBlock: answers.PASSWORD_CLAIM_SECRET_BLOCK,
        timestamp: answers.TIMESTAMP || '', signature: answers.PASSWORD_CLAIM_SIGNATURE,
      });
      if (!ok) {
        log(SERVICE, `sign-in of ${user.username}: wrong password`);
        throw new AwsError('NotAuthorizedException', 'Incorrect username or password.');
      }
      return afterPassword(pool.id, client, user, answers.DEVICE_KEY || state.deviceKey);
    }
    case 'DEVICE_SRP_AUTH': {
      const state = takeExchange(req.Session);
      if (state.step !== 'DEVICE_SRP_AUTH') throw new AwsError('NotAuthorizedException', 'Invalid session for the user.');
      checkSecretHash(client, answers.USERNAME, answers.SECRET_HASH);
      const user = findUser(pool.id, state.username);
      const device = (user.devices || {})[answers.DEVICE_KEY];
      if (!device || !device.confirmed) throw new AwsError('ResourceNotFoundException', 'Device does not exist.');
      const A = BigInt('0x' + answers.SRP_A);
      const { b, B } = srpStart(BigInt('0x' + device.verifier));
      const secretBlock = crypto.randomBytes(64).toString('base64');
      const session = crypto.randomBytes(48).toString('base64');
      keepExchange(session, {
        step: 'DEVICE_PASSWORD_VERIFIER', poolId: pool.id, clientId: client.id, username: user.username,
        deviceKey: answers.DEVICE_KEY, A, B, b, secretBlock,
      });
      return {
        ChallengeName: 'DEVICE_PASSWORD_VERIFIER', Session: session,
        ChallengeParameters: { USERNAME: user.username, SRP_B: B.toString(16), SALT: device.salt, SECRET_BLOCK: secretBlock },
      };
    }
    case 'DEVICE_PASSWORD_VERIFIER': {
      const state = takeExchange(req.Session);
      if (state.step !== 'DEVICE_PASSWORD_VERIFIER') throw new AwsError('NotAuthorizedException', 'Invalid session for the user.');
      checkSecretHash(client, answers.USERNAME, answers.SECRET_HASH);
      const user = findUser(pool.id, state.username);
      const device = user.devices[state.deviceKey];
      const ok = srpCheck({
        A: state.A, B: state.B, b: state.b, verifier: BigInt('0x' + device.verifier),
        poolName: device.groupKey, userId: state.deviceKey, secretBlock: answers.PASSWORD_CLAIM_SECRET_BLOCK,
        timestamp: answers.TIMESTAMP || '', signature: answers.PASSWORD_CLAIM_SIGNATURE,
      });
      if (!ok || answers.PASSWORD_CLAIM_SECRET_BLOCK !== state.secretBlock) {
        throw new AwsError('NotAuthorizedException', 'Incorrect username or password.');
      }
      touchDevice(device);
      const result = tokensFor(pool.id, client, user, state.deviceKey);
      store.save();
      log(SERVICE, `signed in ${user.username} (remembered device ${state.deviceKey})`);
      return { ChallengeParameters: {}, AuthenticationResult: result };
    }
    default:
      throw new AwsError('InvalidParameterException', `Unsupported challenge ${req.ChallengeName}`);
  }
}

// ---------------------------------------------------------------------------------------------
// Operations

// ConfirmSignUp and the sign-up message's link.
function confirmSignUp(poolId, username, code) {
  if (!cfg.userPools.some((pool) => pool.id === poolId)) throw new AwsError('ResourceNotFoundException', `User pool ${poolId} does not exist.`);
  const user = findUser(poolId, username);
  if (user.status === 'CONFIRMED') throw new AwsError('NotAuthorizedException', 'User cannot be confirmed. Current status is CONFIRMED');
  useCode(user, 'signUp', code);
  user.status = 'CONFIRMED';
  user.attributes.email_verified = 'true';
  store.save();
  log(SERVICE, `confirmed ${user.username}`);
}

function deviceType(deviceKey, device) {
  return {
    DeviceKey: deviceKey,
    DeviceAttributes: [{ Name: 'device_name', Value: device.name || '' }],
    DeviceCreateDate: device.created,
    DeviceLastModifiedDate: device.lastModified,
    DeviceLastAuthenticatedDate: device.lastAuthenticated,
  };
}

const userPoolOps = {
  SignUp(req) {
    const { pool, client } = clientById(req.ClientId);
    if (!req.Username) throw new AwsError('InvalidParameterException', '1 validation error detected: Value at \'username\' failed to satisfy constraint: Member must not be null');
    checkSecretHash(client, req.Username, req.SecretHash);
    const users = poolData(pool.id).users;
    if (users[req.Username.toLowerCase()]) throw new AwsError('UsernameExistsException', 'User already exists');
    checkPassword(req.Password);
    const attributes = checkAttributes(req.UserAttributes);
    if (!attributes.email) throw new AwsError('InvalidParameterException', 'Attributes did not conform to the schema: email: The attribute is required');
    const sub = crypto.randomUUID();
    const user = {
      username: req.Username, sub, status: 'UNCONFIRMED', created: new Date().toISOString(),
      attributes: { sub, ...attributes, email_verified: 'false' },
    };
    setPassword(pool.id, user, req.Password);
    users[req.Username.toLowerCase()] = user;
    const delivery = sendCode(pool.id, user, 'signUp');
    store.save();
    log(SERVICE, `signed up ${user.username} in ${pool.id}: ${JSON.stringify(attributes)}`);
    return { UserConfirmed: false, UserSub: sub, CodeDeliveryDetails: delivery };
  },

  ConfirmSignUp(req) {
    const { pool, client } = clientById(req.ClientId);
    checkSecretHash(client, req.Username, req.SecretHash);
    confirmSignUp(pool.id, req.Username, req.ConfirmationCode);
    return {};
  },

  ResendConfirmationCode(req) {
    const { pool, client } = clientById(req.ClientId);
    checkSecretHash(client, req.Username, req.SecretHash);
    const user = findUser(pool.id, req.Username);
    if (user.status === 'CONFIRMED') throw new AwsError('InvalidParameterException', 'User is already confirmed.');
    const delivery = sendCode(pool.id, user, 'signUp');
    store.save();
    return { CodeDeliveryDetails: delivery };
  },

  ForgotPassword(req) {
    const { pool, client } = clientById(req.ClientId);
    checkSecretHash(client, req.Username, req.SecretHash);
    const user = findUser(pool.id, req.Username);
    if (user.attributes.email_verified !== 'true') {
      throw new AwsError('InvalidParameterException', 'Cannot reset password for the user as there is no registered/verified email or phone_number');
    }
    const delivery = sendCode(pool.id, user, 'forgotPassword');
    store.save();
    return { CodeDeliveryDetails: delivery };
  },

  ConfirmForgotPassword(req) {
    const { pool, client } = clientById(req.ClientId);
    checkSecretHash(client, req.Username, req.SecretHash);
    const user = findUser(pool.id, req.Username);
    checkPassword(req.Password);
    useCode(user, 'forgotPassword', req.ConfirmationCode);
    setPassword(pool.id, user, req.Password);
    store.save();
    log(SERVICE, `new password set for ${user.username}`);
    return {};
  },

  InitiateAuth: initiateAuth,
  RespondToAuthChallenge: respondToAuthChallenge,

  GetUser(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    return { Username: user.username, UserAttributes: attributeList(user), MFAOptions: [], UserMFASettingList: [] };
  },

  UpdateUserAttributes(req) {
    const { poolId, user } = userOfAccessToken(req.AccessToken);
    const given = checkAttributes(req.UserAttributes);
    delete given.sub;
    const deliveries = [];
    const emailChanged = given.email !== undefined && given.email !== user.attributes.email;
    Object.assign(user.attributes, given);
    if (emailChanged) {
      user.attributes.email_verified = 'false';
      deliveries.push(sendCode(poolId, user, 'verify:email'));
    }
    store.save();
    log(SERVICE, `attributes of ${user.username} updated: ${JSON.stringify(given)}`);
    return { CodeDeliveryDetailsList: deliveries };
  },

  GetUserAttributeVerificationCode(req) {
    const { poolId, user } = userOfAccessToken(req.AccessToken);
    const delivery = sendCode(poolId, user, `verify:${req.AttributeName}`, req.AttributeName);
    store.save();
    return { CodeDeliveryDetails: delivery };
  },

  VerifyUserAttribute(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    useCode(user, `verify:${req.AttributeName}`, req.Code);
    user.attributes[`${req.AttributeName}_verified`] = 'true';
    store.save();
    return {};
  },

  ChangePassword(req) {
    const { poolId, user } = userOfAccessToken(req.AccessToken);
    if (!passwordMatches(poolId, user, req.PreviousPassword || '')) {
      throw new AwsError('NotAuthorizedException', 'Incorrect username or password.');
    }
    checkPassword(req.ProposedPassword);
    setPassword(poolId, user, req.ProposedPassword);
    store.save();
    return {};
  },

  GlobalSignOut(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    user.tokensValidAfter = Math.floor(Date.now() / 1000) + 1;
    store.save();
    log(SERVICE, `global sign-out of ${user.username}`);
    return {};
  },

  RevokeToken(req) {
    const { client } = clientById(req.ClientId);
    const entry = store.data.refreshTokens[req.Token];
    if (entry && entry.clientId === client.id) {
      delete store.data.refreshTokens[req.Token];
      store.save();
    }
    return {};
  },

  ConfirmDevice(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    const device = (user.devices || {})[req.DeviceKey];
    if (!device) throw new AwsError('ResourceNotFoundException', 'Device does not exist.');
    const config = req.DeviceSecretVerifierConfig || {};
    device.verifier = fromBytes(Buffer.from(config.PasswordVerifier || '', 'base64')).toString(16);
    device.salt = Buffer.from(config.Salt || '', 'base64').toString('hex');
    device.name = req.DeviceName || '';
    device.confirmed = true;
    device.created = Date.now() / 1000;
    touchDevice(device);
    store.save();
    log(SERVICE, `device ${req.DeviceKey} (${device.name}) remembered for ${user.username}`);
    return { UserConfirmationNecessary: false };
  },

  ListDevices(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    const all = Object.entries(user.devices || {}).filter(([, d]) => d.confirmed)
      .sort((a, b) => b[1].lastModified - a[1].lastModified);
    const start = Number(req.PaginationToken || 0);
    const limit = Math.min(Number(req.Limit) || 60, 60);
    const page = all.slice(start, start + limit);
    const result = { Devices: page.map(([key, d]) => deviceType(key, d)) };
    if (start + limit < all.length) result.PaginationToken = String(start + limit);
    return result;
  },

  GetDevice(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    const device = (user.devices || {})[req.DeviceKey];
    if (!device || !device.confirmed) throw new AwsError('ResourceNotFoundException', 'Device does not exist.');
    return { Device: deviceType(req.DeviceKey, device) };
  },

  ForgetDevice(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    if (!(user.devices || {})[req.DeviceKey]) throw new AwsError('ResourceNotFoundException', 'Device does not exist.');
    delete user.devices[req.DeviceKey];
    store.save();
    return {};
  },

  UpdateDeviceStatus(req) {
    const { user } = userOfAccessToken(req.AccessToken);
    const device = (user.devices || {})[req.DeviceKey];
    if (!device) throw new AwsError('ResourceNotFoundException', 'Device does not exist.');
    device.rememberedStatus = req.DeviceRememberedStatus;
    device.lastModified = Date.now() / 1000;
    store.save();
    return {};
  },
};

// Identity pools: an identity per GetId call (or per signed-in user when Logins are given).
function identityForLogins(poolId, logins) {
  const subs = Object.values(logins || {}).map((token) => {
    try { return readJwt(token).sub; } catch (e) { throw new AwsError('NotAuthorizedException', 'Invalid login token.'); }
  });
  if (subs.length) {
    const found = Object.entries(store.data.identities).find(([, i]) => i.poolId === poolId && i.sub === subs[0]);
    if (found) return found[0];
  }
  const id = `${region}:${crypto.randomUUID()}`;
  store.data.identities[id] = { poolId, sub: subs[0] || null, created: new Date().toISOString() };
  store.save();
  return id;
}

const identityOps = {
  GetId(req) {
    return { IdentityId: identityForLogins(req.IdentityPoolId, req.Logins) };
  },

  GetCredentialsForIdentity(req) {
    if (!/^[\w-]+:[0-9a-f-]+$/.test(req.IdentityId || '')) {
      throw new AwsError('ResourceNotFoundException', `Identity '${req.IdentityId}' not found.`);
    }
    const c = schema.credentials;
    return {
      IdentityId: req.IdentityId,
      Credentials: {
        AccessKeyId: c.accessKeyId, SecretKey: c.secretKey, SessionToken: c.sessionToken,
        Expiration: Math.floor(Date.now() / 1000) + c.validitySeconds,
      },
    };
  },

  GetOpenIdToken(req) {
    return {
      IdentityId: req.IdentityId,
      Token: signJwt({ sub: req.IdentityId, aud: 'standin', iss: 'https://cognito-identity.amazonaws.com', iat: Math.floor(Date.now() / 1000), exp: Math.floor(Date.now() / 1000) + 600 }),
    };
  },
};

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'GET' && url.pathname === '/_standin/messages') {
      sendJson(res, 200, readJsonLines('cognito-messages.jsonl'), 'application/json');
      return;
    }
    if (req.method === 'GET' && url.pathname === '/confirmUser') {
      confirmSignUp(url.searchParams.get('pool'), url.searchParams.get('user_name'), url.searchParams.get('confirmation_code'));
      res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
      res.end('Your registration has been confirmed.\n');
      return;
    }
    const target = String(req.headers['x-amz-target'] || '');
    const [prefix, op] = target.split('.');
    const ops = prefix === 'AWSCognitoIdentityProviderService' ? userPoolOps
      : prefix === 'AWSCognitoIdentityService' ? identityOps : null;
    if (!ops || !Object.prototype.hasOwnProperty.call(ops, op)) {
      throw new AwsError('UnknownOperationException', `Operation ${target} is not served by the stand-in`);
    }
    const body = JSON.parse((await readBody(req)).toString('utf8') || '{}');
    sendJson(res, 200, ops[op](body));
  } catch (err) {
    if (!(err instanceof AwsError)) {
      log(SERVICE, `internal error: ${err.stack}`);
      err = new AwsError('InternalErrorException', err.message, 500);
    }
    log(SERVICE, `${req.headers['x-amz-target'] || req.url}: ${err.type}: ${err.message}`);
    sendAwsJsonError(res, err);
  }
});

listen(server, schema.ports.cognito, SERVICE);
server.on('listening', () => markReady(SERVICE));
