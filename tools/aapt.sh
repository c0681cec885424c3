#!/bin/bash
# Runs Debian's aapt over src/main/res, the stand-ins' res and every unpacked AAR's res/:
# writes the R classes of the app and of each library package, and the resource package Robolectric reads.
# usage: aapt.sh FRAMEWORK_RES_APK AAR_UNPACKED_DIR R_JAVA_OUT_DIR RESOURCE_APK_OUT
set -euo pipefail
framework=$1 aars=$2 rdir=$3 apk=$4
# the left-most -S wins: the app first, then dependents before their dependencies
order="design appcompat-v7 recyclerview-v7 cardview-v7 gridlayout-v7 coordinatorlayout transition support-media-compat support-compat"
res_args=() pkgs=()
add_res() {   # $1 = res dir, $2 = its package
  [ -d "$1" ] && [ -n "$(find "$1" -type f -print -quit)" ] || return 0
  for a in "${res_args[@]:-}"; do [ "$a" = "$1" ] && return 0; done
  res_args+=(-S "$1"); pkgs+=("$2")
}
for m in stubs/res/*/AndroidManifest.xml; do
  [ -f "$m" ] && add_res "$(dirname "$m")/res" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
done
for n in $order ""; do
  for d in "$aars"/*."$n"*; do
    [ -d "$d" ] && add_res "$d/res" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  done
done
mkdir -p "$rdir" "$(dirname "$apk")"
extra=$(IFS=:; echo "${pkgs[*]}")
[ -d src/main/assets ] && assets=(-A src/main/assets) || assets=()
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$rdir" -F "$apk"
