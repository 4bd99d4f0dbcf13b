#!/bin/bash
# setup.sh UID GID TZ (as root): base packages, the user telvidex, the timezone.
set -e
echo ">> Ставлю пакеты Ubuntu"
export DEBIAN_FRONTEND=noninteractive
ln -sf "/usr/share/zoneinfo/$3" /etc/localtime; echo "$3" > /etc/timezone
apt-get update
apt-get install -y --no-install-recommends ca-certificates curl git xz-utils python3 tzdata sudo
getent group telvidex >/dev/null || groupadd -g "$2" telvidex
id telvidex >/dev/null 2>&1 || useradd -m -u "$1" -g "$2" -s /bin/bash telvidex
echo ">> Пакеты Ubuntu готовы"
