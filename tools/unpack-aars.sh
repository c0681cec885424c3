#!/bin/bash
# usage: unpack-aars.sh AAR_DIR UNPACK_DIR CLASSES_DIR
# Maven puts no AAR on a class path: unpack each AAR_DIR/*.aar to UNPACK_DIR/<name>/ (its res/ feeds aapt)
# and merge its classes.jar and libs/*.jar into CLASSES_DIR.
set -euo pipefail
aars=$1 unpacked=$2 classes=$3
mkdir -p "$unpacked" "$classes"
shopt -s nullglob
for f in "$aars"/*.aar; do
  d="$unpacked/$(basename "$f" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    rc=0; unzip -qo "$j" -x 'META-INF/*' -d "$classes" || rc=$?
    [ $rc -eq 0 ] || [ $rc -eq 11 ]   # 11: nothing under META-INF/ to leave out
  done
done
