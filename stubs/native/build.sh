#!/bin/bash
# Builds the native stand-ins (JNI libraries) into the folder given as $1; $2 is the JDK home.
set -e
out="$1"
jdk="$2"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
inc="-I$jdk/include -I$jdk/include/linux"
gcc -O2 -shared -fPIC $inc -o "$out/libopx64.so" "$here/opx64.c" -lopus
gcc -O2 -shared -fPIC $inc -o "$out/libmediaench2x64.so" "$here/mediaench2x64.c" -lspeexdsp
