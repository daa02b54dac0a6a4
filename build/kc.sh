#!/usr/bin/env bash
# For developers: compiles main and test code, one build at a time, and prints the compiler's errors.
# Optional argument: a pattern; only error lines matching it are shown (e.g. build/kc.sh widgets/).
cd "$(dirname "$0")/.." && mkdir -p target
exec 9>/tmp/visu-build.lock && flock 9
VISU_SKIP_LINK=1 mvn -o -B test-compile > target/kc.log 2>&1; rc=$?
grep -E "^\[ERROR\] (file:|/)|^e: |BUILD|ERROR.*(prepare|exec|javac|\.java)" target/kc.log | sed "s#file://$PWD/##" | sort -u | grep -E -- "${1:-.}" | head -${MAX:-400}
echo "build rc=$rc (full log: target/kc.log)"
