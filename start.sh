#!/bin/sh
# Builds the mod with the stand-in host and runs host.Example with its mixins applied.
set -e
cd "$(dirname "$0")"
B="${BUILD_DIR:-$PWD/target}"
mvn -q -DbuildDir="$B" -DskipTests compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$B/cp.txt" </dev/null >&2
exec java -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "$B/classes:$(cat "$B/cp.txt")" host.boot.Main "$@"
