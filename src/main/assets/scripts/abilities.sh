#!/bin/bash
# abilities.sh: voice, search and the memory by meaning; memory.choice gets MODEL and the search
# time in milliseconds, or the reason it is off (memory, storage, failed).
KIT=~/.local/share/telvidex-kit; mkdir -p "$KIT"
export PATH=/opt/telvidex/node/bin:$HOME/.local/bin:$PATH
echo ">> Ставлю память по смыслу"
ram=$(awk '/MemTotal/ {print int($2/1024)}' /proc/meminfo)
free=$(df -Pm ~ | awk 'NR==2 {print $4}')
if [ "$ram" -lt 4000 ]; then echo "none memory" > "$KIT/memory.choice"
elif [ "$free" -lt 1500 ]; then echo "none storage" > "$KIT/memory.choice"
elif ! npm install --prefix "$KIT/memory" @xenova/transformers; then echo "none failed" > "$KIT/memory.choice"
else
  start=$(date +%s%3N)
  node -e "import('$KIT/memory/node_modules/@xenova/transformers/src/transformers.js').then(t => t.pipeline('feature-extraction', 'Xenova/multilingual-e5-small')).then(p => p('query: проверка'))" || { echo "none failed" > "$KIT/memory.choice"; exit 0; }
  echo "local-e5 $(( $(date +%s%3N) - start ))" > "$KIT/memory.choice"
fi
echo ">> Способности готовы"
