#!/usr/bin/env bash
# Runs examples/java/com/meldara/examples/ReceiverSessionExample under Robolectric (the host's
# Android stand-in), with the test class path Maven builds. MVN_OPTS="-o" works offline.
set -euo pipefail
cd "$(dirname "$0")/.."
B="${BUILD_DIR:-$PWD/target}"
mvn -B -q ${MVN_OPTS:-} -DbuildDir="$B" -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$B/example.cp"
CP="$B/classes:$B/test-classes:$B/aar/monitor/classes.jar:$(cat "$B/example.cp")"
mkdir -p "$B/example-classes"
javac -nowarn -d "$B/example-classes" -cp "$CP" examples/java/com/meldara/examples/ReceiverSessionExample.java
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$B/native" \
    -cp "$B/example-classes:$CP" org.junit.runner.JUnitCore com.meldara.examples.ReceiverSessionExample
