#!/bin/bash
# node-runtime.sh: Node.js 26 in /opt/telvidex/node, its version in .telvidex-version.
set -e
D=/opt/telvidex/node
if [ -x "$D/bin/node" ] && grep -q '^v26\.' "$D/.telvidex-version" 2>/dev/null; then exit 0; fi
echo ">> Скачиваю Node.js 26"
V=$(curl -fsSL https://nodejs.org/dist/latest-v26.x/SHASUMS256.txt | grep -o 'node-v26[^ ]*-linux-arm64.tar.xz' | head -1)
T=$(mktemp -d); curl -fsSL "https://nodejs.org/dist/latest-v26.x/$V" -o "$T/node.tar.xz"
rm -rf "$D.new"; mkdir -p "$D.new"; tar -xJf "$T/node.tar.xz" -C "$D.new" --strip-components=1; rm -rf "$T"
"$D.new/bin/node" --version > "$D.new/.telvidex-version"
rm -rf "$D"; mv "$D.new" "$D"
