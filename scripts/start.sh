#!/usr/bin/env bash
# The program's start: builds, then runs MainActivity under Robolectric on a TV screen and reads
# remote-control steps from the file given (or standard input when none). See README.md.
set -euo pipefail
cd "$(dirname "$0")/.."
steps=$(realpath "${1:--}" 2>/dev/null || echo -)
[ "${1:--}" = - ] && steps=-
# The device's ping, as in .ci/run (it needs the right to create /system/bin).
[ -e /system/bin/ping ] || { mkdir -p /system/bin && ln -s "$PWD/stubs/device/ping" /system/bin/ping; } || true
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2
args=$(sed -n 's/.*<argLine>\(.*\)<\/argLine>.*/\1/p' pom.xml | sed "s#\${project.basedir}#$PWD#g; s#\${stubs.out}#$PWD/target/stubs#g")
# shellcheck disable=SC2086
exec java $args -Dtrackdrop.steps="$steps" -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  org.junit.runner.JUnitCore com.lanrovex.trackdrop.TrackDropStart
