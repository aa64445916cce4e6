#!/usr/bin/env bash
# STAND-IN, NOT A DEVICE: starts the stand-in serial device of stubs/DeviceStandIn.java behind a
# pseudo-terminal that socat links to the first free /dev/ttyUSB<n> (root is needed for /dev).
# Prints that port name once the device answers; Ctrl-C or SIGTERM ends socat and the stand-in.
# Usage: bash stubs/standin.sh simplex|torvator [key=value ...]   (keys: see DeviceStandIn.java)
set -u
kind=${1:?usage: standin.sh simplex|torvator [key=value ...]}
shift
here=$(cd "$(dirname "$0")" && pwd)
n=0
while [ -e /dev/ttyUSB$n ] || [ -L /dev/ttyUSB$n ]; do n=$((n + 1)); done
port=/dev/ttyUSB$n
side=$(mktemp -u /tmp/standin-XXXXXX)
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$side" &
socat_pid=$!
java_pid=
trap 'kill $socat_pid $java_pid 2>/dev/null; rm -f "$port" "$side"; exit 0' INT TERM
trap 'kill $socat_pid $java_pid 2>/dev/null; rm -f "$port" "$side"' EXIT
for _ in $(seq 50); do [ -e "$side" ] && [ -e "$port" ] && break; sleep 0.1; done
java "$here/DeviceStandIn.java" "$kind" "$side" "$port" "$@" &
java_pid=$!
wait $java_pid
