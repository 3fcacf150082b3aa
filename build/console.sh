#!/usr/bin/env bash
# Starts the app under Robolectric with the console of src/test/java/com/telvilor/app/AppConsole.java.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/resources/ota-hosts \
  -Djavax.net.ssl.trustStore=target/ota/updates.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.telvilor.app.AppConsole "$@"
