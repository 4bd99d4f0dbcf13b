#!/bin/bash
# abilities-root.sh (as root): the programs for voice and documents.
set -e
echo ">> Ставлю программы для голоса и документов"
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends ffmpeg poppler-utils pandoc
