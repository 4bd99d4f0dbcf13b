#!/bin/bash
# install-telvidex.sh install NAME | migrate-node NAME | upgrade | check-runtime
set -e
APP=~/.telvidex/app/telvidex-agent
INSTANCE=~/.telvidex/instances/default
export PATH=/opt/telvidex/node/bin:$HOME/.local/bin:$PATH NPM_CONFIG_PREFIX=$HOME/.local
case "$1" in
  check-runtime) exec node -e "require('$APP/package.json')" ;;
  install|migrate-node)
    bash /opt/telvidex/node-runtime.sh
    echo ">> Ставлю Codex"
    npm install -g @openai/codex
    mkdir -p ~/.local/share/telvidex-kit && touch ~/.local/share/telvidex-kit/codex-ready
    if [ "$1" = install ]; then
      echo ">> Ставлю Скуби"
      mkdir -p "$APP" "$INSTANCE"
      npm install --prefix "$APP" telvidex-agent
      cp "$APP/node_modules/telvidex-agent/package.json" "$APP/package.json"
      [ -f "$INSTANCE/.env" ] || printf 'ASSISTANT_NAME="%s"\n' "$2" > "$INSTANCE/.env"
      chmod 600 "$INSTANCE/.env"
    else
      echo ">> Пересобираю Скуби под новый Node.js"
      npm rebuild --prefix "$APP"
    fi ;;
  upgrade)
    echo ">> Обновляю Скуби"
    npm update --prefix "$APP" telvidex-agent
    cp "$APP/node_modules/telvidex-agent/package.json" "$APP/package.json" ;;
  *) echo "usage: $0 install NAME | migrate-node NAME | upgrade | check-runtime" >&2; exit 2 ;;
esac
