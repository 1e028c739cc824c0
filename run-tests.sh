#!/usr/bin/env bash
# Installs VictoriaLogs if it is missing, starts it on 127.0.0.1:19428 with a throw-away data
# folder, builds the starter and runs its tests against it, then stops it.
set -euo pipefail
cd "$(dirname "$0")"
vl="$(go env GOPATH)/bin/victoria-logs"
[ -x "$vl" ] || go install github.com/VictoriaMetrics/VictoriaLogs/app/victoria-logs@v1.52.2
data=$(mktemp -d)
"$vl" -httpListenAddr=127.0.0.1:19428 -storageDataPath="$data" >"$data.log" 2>&1 &
pid=$!
trap 'kill $pid; wait $pid 2>/dev/null || true; rm -rf "$data" "$data.log"' EXIT
for _ in $(seq 100); do
  curl -sf http://127.0.0.1:19428/health >/dev/null && break
  sleep 0.1
done
mvn -B install
