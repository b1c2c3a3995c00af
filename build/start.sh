#!/usr/bin/env bash
# The start command: builds the app, starts the local server (stubs/server) on 127.0.0.1 and runs the app under
# Robolectric as a TV would (stubs/launcher): type remote keys (up down left right ok back menu 0-9), `wait N`,
# `shot FILE.png`, `push JSON`, `voice JSON`, `headset play|next` or `quit`, one a line, on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${KARAOKE_PORT:-8090}
[ -d target/aar ] || mvn -B -q -f build/aars/pom.xml
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$cp" server.LocalServer "$port" > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dkaraoke.server="http://127.0.0.1:$port/" -Drobolectric.usePreinstrumentedJars=false -cp "$cp" tv.Tv
