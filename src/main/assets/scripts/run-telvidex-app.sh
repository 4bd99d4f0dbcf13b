#!/bin/bash
# run-telvidex-app.sh: runs the assistant with its .env and restarts it when it ends, until SIGTERM.
echo $$ > ~/run-telvidex.pid
APP=~/.telvidex/app/telvidex-agent
INSTANCE=~/.telvidex/instances/default
export PATH=/opt/telvidex/node/bin:$HOME/.local/bin:$PATH
child=0
trap 'kill $child 2>/dev/null; rm -f ~/run-telvidex.pid; exit 0' TERM INT
while true; do
  (set -a; . "$INSTANCE/.env"; set +a; cd "$INSTANCE" && exec node "$APP/node_modules/telvidex-agent") &
  child=$!
  wait $child
  echo "=== Telvidex ended ($?), starting again in 5 s"
  sleep 5 & wait $!
done
