#!/usr/bin/env bash
# The start command: builds the app and its stand-ins, then starts MainActivity under Robolectric
# and reads page messages and commands from standard input (see stubs/HostConsole.kt).
# Usage: bash stubs/console.sh [folder to seed the app's files folder from]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drallarix.seed="${1:-}" ${CONSOLE_JAVA_OPTS:-} \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore stubs.HostConsole
