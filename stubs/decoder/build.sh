#!/bin/sh
# Builds the decoder stand-in libSecubeDecoder_armv6.so into the folder given as $1.
set -e
here=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$here/decoder.c" \
    -o "$1/libSecubeDecoder_armv6.so" $(pkg-config --cflags --libs libavcodec libswscale libavutil)
