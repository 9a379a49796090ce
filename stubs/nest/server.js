// Stand-in for the Nest cloud (a Firebase realtime database): the npm firebase-server, which speaks
// the Firebase client's wire protocol v5 over ws://, seeded with the devices and structures of
// seed/nest.json (or nest.json in the folder that STUBS_SEED names) and keeping them in memory.
// A client must authenticate with a custom token, a JWT (HS256) signed with the seed's secret and
// valid in time; every read and write needs that auth.
// The REST API (<path>.json?auth=<token>) on the same port reads and writes the same data.
//   node nest/server.js <port>        (from stubs/)
const fs = require('fs');
const path = require('path');
const url = require('url');
const FirebaseServer = require('firebase-server');

const port = Number(process.argv[2] || 18087);
const folder = process.env.STUBS_SEED || path.join(__dirname, '..', 'seed');
const seed = JSON.parse(fs.readFileSync(path.join(folder, 'nest.json'), 'utf8'));

// The name is what the handshake announces as the host, so the client reconnects here.
const server = new FirebaseServer({ port: port, address: '127.0.0.1', rest: true }, '127.0.0.1:' + port, seed.data);
server.setAuthSecret(seed.secret);
server.setRules({ rules: { '.read': 'auth != null', '.write': 'auth != null' } });
// firebase-server keeps the rules database a write returns, which carries the writer's auth, so a
// later request without a token would pass as that writer (as(null) keeps it). Store a copy
// without auth instead.
let rulesDatabase = server.targaryen;
Object.defineProperty(server, 'targaryen', {
  get: function () { return rulesDatabase; },
  set: function (database) {
    rulesDatabase = new database.constructor({
      rules: database.rules, data: database.root, now: database.timestamp, debug: database.debug
    });
  }
});

// firebase-server's REST API checks no token; it answers here only to a valid auth parameter.
const rest = server.https.listeners('request')[0];
server.https.removeAllListeners('request');
server.https.on('request', function (request, response) {
  try {
    server.tokenValidator.decode(url.parse(request.url, true).query.auth || '');
  } catch (e) {
    response.writeHead(401, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify({ error: 'Could not parse auth token.' }));
    return;
  }
  rest(request, response);
});

server.wss.on('listening', function () {
  console.log('nest ready on 127.0.0.1:' + port);
});
