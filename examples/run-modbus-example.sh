#!/usr/bin/env bash
# Runs examples/ModbusExample.java against the Modbus device stand-in, joined by a socat
# pseudo-terminal pair standing for the serial cable.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
dir=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null; rm -rf "$dir"' EXIT
socat pty,raw,echo=0,link="$dir/device" pty,raw,echo=0,link="$dir/host" &
while [ ! -e "$dir/device" ] || [ ! -e "$dir/host" ]; do sleep 0.1; done
java stubs/ModbusDeviceStub.java "$dir/device" DCW20 > "$dir/device.log" &
until grep -q . "$dir/device.log"; do sleep 0.1; done
timeout 120 java -cp "target/classes:$(cat target/classpath.txt)" examples/ModbusExample.java "$dir/host" | grep -v '^\(Found dirty byte\|linux\)$'
