#!/bin/sh
# The start (README): builds, then boots the app under Robolectric with standard input for its messages.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath </dev/null >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" dev.wyvern.vpn.stubs.StartKt
