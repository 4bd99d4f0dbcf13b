#!/system/bin/sh
# enter.sh [--root] CMD...: runs CMD in the Ubuntu guest under proot.
echo $$ > "$TELVIDEX_PIDFILE"
F="$TELVIDEX_FILES"
if [ "$1" = "--root" ]; then shift; WHO="-0"; HOMEDIR=/root; else WHO="-i $(id -u):$(id -g)"; HOMEDIR=/home/telvidex; fi
export LD_LIBRARY_PATH="$F/proot/lib" PROOT_TMP_DIR="$F/tmp"
exec "$TELVIDEX_NATIVE/libproot.so" --kill-on-exit -r "$F/rootfs" $WHO -w "$HOMEDIR" \
  -b /dev -b /proc -b /sys -b "$F/tmp:/tmp" -b /storage/emulated/0:/sdcard \
  -b "$F/fake-proc/stat:/proc/stat" -b "$F/fake-proc/loadavg:/proc/loadavg" \
  -b "$F/fake-proc/uptime:/proc/uptime" -b "$F/fake-proc/version:/proc/version" \
  -b "$F/fake-proc/vmstat:/proc/vmstat" \
  -b "$F/fake-proc/sys/kernel/cap_last_cap:/proc/sys/kernel/cap_last_cap" \
  -b "$F/fake-proc/sys/fs/inotify/max_user_watches:/proc/sys/fs/inotify/max_user_watches" \
  -b "$F/fake-proc/sys/crypto/fips_enabled:/proc/sys/crypto/fips_enabled" \
  /usr/bin/env -i HOME="$HOMEDIR" USER="${WHO#-i *}" LANG=C.UTF-8 TZ="$(getprop persist.sys.timezone 2>/dev/null)" \
  PATH=/opt/telvidex/node/bin:/home/telvidex/.local/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin \
  "$@"
