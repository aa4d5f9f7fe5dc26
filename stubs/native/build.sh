#!/usr/bin/env bash
# Builds for this machine, into OUTDIR, the document engine's stand-in native library (libpicsel.so) and
# the stand-in EGL/GL driver of a device without a GPU (libnogpu.so, used by the viewer's tests).
set -euo pipefail
out=$(realpath -m "${1:?usage: build.sh OUTDIR}")
here=$(cd "$(dirname "$0")" && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}
mkdir -p "$out"
for lib in picsel nogpu; do
  if [ ! -f "$out/lib$lib.so" ] || [ "$here/$lib.c" -nt "$out/lib$lib.so" ]; then
    ${CC:-cc} -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/lib$lib.so" "$here/$lib.c"
  fi
done
