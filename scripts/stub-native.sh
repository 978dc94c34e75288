#!/usr/bin/env bash
# Build step (generate-resources): builds the stand-in native libraries, one lib<name>.so for each
# stubs/native/<name>.c, with gcc against the JDK's JNI headers into <target dir>/stubs/native
# (the tests' java.library.path). Usage: stub-native.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/stubs/native
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for src in "$base"/stubs/native/*.c; do
  lib=$out/lib$(basename "$src" .c).so
  [ "$lib" -nt "$src" ] && continue
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$src"
done
