#!/usr/bin/env bash
# Starts the stand-ins for a desktop run: a pty pair linked as /dev/ttyUSB9 (needs root), the
# device stand-in on its other end and on TCP 2000, the update server and the time server.
# Run from the project root after `mvn package`. Ctrl-C stops them all.
# Usage: stubs/start-standins.sh [UPDATE_FOLDER]   (default stubs/update-site)
set -u
CP=target/test-classes:target/classes
PTY=/tmp/cfm-standin-pty
SITE=${1:-stubs/update-site}
PIDS=()

stop_all() {
    echo "stopping ${PIDS[*]}"
    kill "${PIDS[@]}" 2>/dev/null
    wait
    exit 0
}
trap stop_all INT TERM

if [ ! -d "$SITE" ]; then
    java -cp "$CP" standin.PackageMaker "$SITE/updates/CFM" 1.2.3 || exit 1
fi

socat -d -d pty,raw,echo=0,link=/dev/ttyUSB9 pty,raw,echo=0,link=$PTY &
PIDS+=($!); echo "socat (pty pair /dev/ttyUSB9 <-> $PTY): pid $!"
for _ in $(seq 50); do [ -e /dev/ttyUSB9 ] && [ -e $PTY ] && break; sleep 0.1; done
[ -e $PTY ] || { echo "socat made no pty link"; stop_all; }

java -cp "$CP" standin.DeviceStandIn --pty $PTY --tcp 2000 &
PIDS+=($!); echo "device stand-in (serial $PTY, tcp 2000): pid $!"
java -cp "$CP" standin.UpdateServer "$SITE" &
PIDS+=($!); echo "update server ($SITE): pid $!"
java -cp "$CP" standin.TimeServer &
PIDS+=($!); echo "time server: pid $!"

echo "all started; Ctrl-C stops them"
wait
