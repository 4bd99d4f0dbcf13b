#!/bin/bash
# google-access.sh on|off: the assistant's Google mode in .env (everything or strict).
set -e
INSTANCE=~/.telvidex/instances/default
case "$1" in on) MODE=everything ;; off) MODE=strict ;; *) echo "usage: $0 on|off" >&2; exit 2 ;; esac
grep -v '^GOOGLE_ACCESS=' "$INSTANCE/.env" > "$INSTANCE/.env.google-new" || true
echo "GOOGLE_ACCESS=\"$MODE\"" >> "$INSTANCE/.env.google-new"
chmod 600 "$INSTANCE/.env.google-new"; mv "$INSTANCE/.env.google-new" "$INSTANCE/.env"
