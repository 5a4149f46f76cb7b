#!/usr/bin/env bash
# Starts the stand-in server (stubs/server/standin.py) in the background for the tests and the
# app's start, and waits until it serves. Usage: bash stubs/server/start.sh [data folder]
# STANDIN_IP picks another loopback address (default 127.0.0.1).
set -eu
root=$(cd "$(dirname "$0")/../.." && pwd)
state="$root/.standin"
mkdir -p "$state"
rm -f "$state/ready"
if [ -f "$state/pid" ] && kill -0 "$(cat "$state/pid")" 2>/dev/null; then kill "$(cat "$state/pid")"; sleep 1; fi
python3 "$root/stubs/server/standin.py" --state "$state" --data "${1:-$root/stubs/data}" --ip "${STANDIN_IP:-127.0.0.1}" \
    >"$state/server.log" 2>&1 &
echo $! >"$state/pid"
for _ in $(seq 1 100); do [ -f "$state/ready" ] && exit 0; sleep 0.2; done
cat "$state/server.log" >&2
exit 1
