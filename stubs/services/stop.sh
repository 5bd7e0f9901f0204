#!/usr/bin/env bash
# Stops the stand-in servers that start.sh started (by the pids it wrote in .state/run/).
set -uo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="${STANDINS_STATE:-$HERE/.state}"

shopt -s nullglob
for pidfile in "$STATE"/run/*.pid; do
  name="$(basename "$pidfile" .pid)"
  pid="$(cat "$pidfile")"
  if kill -0 "$pid" 2>/dev/null; then
    kill -TERM "$pid" 2>/dev/null
    for _ in $(seq 1 50); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.1
    done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid" 2>/dev/null
    echo "stop.sh: stopped $name (pid $pid)"
  fi
  rm -f "$pidfile" "$STATE/run/$name.ready"
done
