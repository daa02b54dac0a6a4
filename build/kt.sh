#!/usr/bin/env bash
# For developers: runs the named tests (e.g. build/kt.sh SettingsManagerTest), one build at a time.
cd "$(dirname "$0")/.." && mkdir -p target
exec 9>/tmp/visu-build.lock && flock 9
mvn -o -B test -Dsurefire.timeout=${TIMEOUT:-600} -Dtest="${1:-*}" -Dsurefire.failIfNoSpecifiedTests=false > target/kt.log 2>&1; rc=$?
grep -E "Tests run|FAIL|ERROR\]|Exception|expected" target/kt.log | head -${MAX:-120}
echo "test rc=$rc (full log: target/kt.log)"
