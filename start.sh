#!/usr/bin/env bash
# Starts the update server stand-in and the project's Karaf (built by: mvn -B verify).
# Usage: ./start.sh [stop]
set -e
cd "$(dirname "$0")"
KARAF_DIR=$PWD/assembly/target/assembly
PORT=${UPDATE_SERVER_PORT:-8000}
if [ "$1" = "stop" ]; then
    "$KARAF_DIR/bin/stop" || true
    kill "$(cat "$KARAF_DIR/data/update-server.pid")" 2>/dev/null || true
    exit 0
fi
[ -x "$KARAF_DIR/bin/karaf" ] || { echo "Build first: mvn -B verify" >&2; exit 1; }
mkdir -p "$KARAF_DIR/data/log"
(cd stubs/update-server && exec python3 -m http.server "$PORT" --bind 127.0.0.1) \
    > "$KARAF_DIR/data/log/update-server.log" 2>&1 &
echo $! > "$KARAF_DIR/data/update-server.pid"
export sarsURL="http://localhost:$PORT/SubmissionChannel/call"
export PATH="$PWD/stubs/windows:$PATH"
# bin/karaf changes into Karaf's home, where bin\runAsAdmin.vbs is looked for.
nohup "$KARAF_DIR/bin/karaf" server > "$KARAF_DIR/data/log/karaf.out" 2>&1 &
echo "Karaf is starting: REST at http://localhost:8181/cxf/kbm"
echo "Logs: $KARAF_DIR/data/log/karaf.log (bundle start and stop lines: karaf.out beside it)"
