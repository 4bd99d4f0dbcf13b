#!/bin/bash
# setup-owner.sh ID: the owner's Telegram id in .env and the owner's note in the instance.
set -e
INSTANCE=~/.telvidex/instances/default
[[ "$1" =~ ^[0-9]+$ ]] || { echo "bad id" >&2; exit 2; }
grep -v '^OWNER_TELEGRAM_USER_IDS=' "$INSTANCE/.env" > "$INSTANCE/.env.owner-new" || true
echo "OWNER_TELEGRAM_USER_IDS=\"$1\"" >> "$INSTANCE/.env.owner-new"
chmod 600 "$INSTANCE/.env.owner-new"; mv "$INSTANCE/.env.owner-new" "$INSTANCE/.env"
cp /opt/telvidex/owner-prompt.txt "$INSTANCE/owner-prompt.txt"
