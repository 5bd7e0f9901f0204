#!/usr/bin/env bash
# Starts the local stand-ins for the outside services the app talks to, all on 127.0.0.1:
#
#   port 9401  cognito.js   Amazon Cognito user pools (cognito-idp) and identity pools (cognito-identity)
#   port 9402  dynamodb.js  Amazon DynamoDB (npm dynalite; tables from schema.json)
#   port 9403  s3.js        Amazon S3 (npm s3rver; buckets from schema.json; path-style)
#   port 9404  sns.js       Amazon SNS mobile push (pushes recorded in .state/sns-pushes.jsonl)
#   port 9405  pubnub.js    PubNub (publish / subscribe / history / presence relay)
#
# The ports, tables, buckets, user pools and app clients are set in schema.json (the servers read
# them there). State (users, tables, files, messages, pushes) is kept in .state/ next to this file,
# or in $STANDINS_STATE; it survives a restart. Logs: .state/logs/<name>.log; pids: .state/run/.
#
#   stubs/services/start.sh           start what is not running yet, wait until all are ready
#   stubs/services/start.sh --fresh   stop them, wipe the state, start again
#   stubs/services/stop.sh            stop what start.sh started
#
# Needs Node.js (>= 18) and npm; runs `npm ci` here when node_modules is missing.
# Confirmation codes and sign-up verification links (no mail is sent): .state/cognito-messages.jsonl or
# http://127.0.0.1:9401/_standin/messages. Pushes: http://127.0.0.1:9404/_standin/pushes.
# Seed data (a project, its licence, flag types and its files in S3, all from the command line):
#   node stubs/services/seed.js --help
#
# The AWS clients reach these ports by plain http (endpoint http://127.0.0.1:<port>, path-style S3);
# the identity pool hands out the credentials of schema.json, which the S3 stand-in accepts.
# Cognito app clients: the pool ids, client ids and secrets listed in schema.json (the app's
# AWSClient placeholders and src/main/res/raw/awsconfiguration.json are both there).
# PubNub: PNConfiguration origin 127.0.0.1:9405 with secure = false.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="${STANDINS_STATE:-$HERE/.state}"
export STANDINS_STATE="$STATE"
SERVICES=(cognito dynamodb s3 sns pubnub)

if [[ "${1:-}" == "--fresh" ]]; then
  "$HERE/stop.sh" || true
  rm -rf "$STATE"
fi

command -v node >/dev/null || { echo "start.sh: node is not installed" >&2; exit 1; }
if [[ ! -d "$HERE/node_modules/dynalite" || ! -d "$HERE/node_modules/s3rver" ]]; then
  echo "start.sh: installing the npm packages (npm ci)"
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

mkdir -p "$STATE/logs" "$STATE/run"

alive() { [[ -f "$STATE/run/$1.pid" ]] && kill -0 "$(cat "$STATE/run/$1.pid")" 2>/dev/null; }

started=()
for name in "${SERVICES[@]}"; do
  if alive "$name"; then
    echo "start.sh: $name already running (pid $(cat "$STATE/run/$name.pid"))"
    continue
  fi
  rm -f "$STATE/run/$name.ready"
  # setsid: the servers outlive the shell that started them (stop.sh ends them by pid).
  setsid node "$HERE/$name.js" >>"$STATE/logs/$name.log" 2>&1 < /dev/null &
  echo $! > "$STATE/run/$name.pid"
  started+=("$name")
done

for name in "${started[@]}"; do
  for _ in $(seq 1 300); do
    [[ -f "$STATE/run/$name.ready" ]] && break
    if ! alive "$name"; then
      echo "start.sh: $name failed to start; last lines of $STATE/logs/$name.log:" >&2
      tail -n 20 "$STATE/logs/$name.log" >&2
      exit 1
    fi
    sleep 0.1
  done
  if [[ ! -f "$STATE/run/$name.ready" ]]; then
    echo "start.sh: $name did not get ready in 30 s (see $STATE/logs/$name.log)" >&2
    exit 1
  fi
  echo "start.sh: $name ready (pid $(cat "$STATE/run/$name.pid"))"
done

node -e '
const s = require(process.argv[1]).ports;
for (const [name, port] of Object.entries(s)) console.log(`  ${name.padEnd(9)} http://127.0.0.1:${port}`);
' "$HERE/schema.json"
