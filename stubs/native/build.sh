#!/usr/bin/env bash
# Builds the document engine's stand-in native library (libpicsel.so) for this machine into OUTDIR.
set -euo pipefail
out=$(realpath -m "${1:?usage: build.sh OUTDIR}")
here=$(cd "$(dirname "$0")" && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}
mkdir -p "$out"
if [ ! -f "$out/libpicsel.so" ] || [ "$here/picsel.c" -nt "$out/libpicsel.so" ]; then
  ${CC:-cc} -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/libpicsel.so" "$here/picsel.c"
fi
