#!/usr/bin/env bash
# Starts the app against the stand-ins: builds it (which also makes the stand-in hosts' key, target/tls/portal.p12),
# starts the stand-in HTTPS server on 127.0.0.1:443, runs the launcher under Robolectric (stubs/run/.../AppHost.kt,
# the hosts file and trust store set in the pom's argLine), then stops the server.
set -e
cd "$(dirname "$0")/.."
sh scripts/install-deps.sh
mvn -B -q clean test-compile
java stubs/server/StandInServer.java target/tls/portal.p12 changeit &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
mvn -B surefire:test -Dtest=AppHost
