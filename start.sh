#!/usr/bin/env bash
# The app's start (see README): runs the device-service stand-in on port 443 of this machine,
# then MainActivity under Robolectric, which prints the texts on screen and writes
# target/start.png; the stand-in stops afterwards.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" tv.galvora.stubs.DeviceService \
  443 target/device-service/keystore.p12 changeit stubs/device-service/release.json &
service=$!
trap 'kill $service 2>/dev/null || true' EXIT
for attempt in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=Start
