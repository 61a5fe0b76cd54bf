#!/usr/bin/env bash
# Builds the Cocos2d-x JNI stand-in (stubs/cocos2dx) with gcc and the JDK's headers, then runs the Cocos2d-x example.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o target/libomotenashi_cocos2dx.so stubs/cocos2dx/omotenashi_cocos2dx.c
mvn -B -q test -Dtest=Cocos2dxExample
