#!/usr/bin/env bash
# The start command: builds the app and its stand-ins, then starts MainActivity under Robolectric
# and reads page messages and commands from standard input (see stubs/HostConsole.kt), with the
# update server stand-in serving a new APK (UPDATE_VERSION, UPDATE_CODE; 1.1.0 and 2 by default).
# Usage: bash stubs/console.sh [folder to seed the app's files folder from]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
bash stubs/make-update-apk.sh target/update-server "${UPDATE_VERSION:-1.1.0}" "${UPDATE_CODE:-2}"
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drallarix.seed="${1:-}" -Drallarix.updateStandIn=target/update-server ${CONSOLE_JAVA_OPTS:-} \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore stubs.HostConsole
