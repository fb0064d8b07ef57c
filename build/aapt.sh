#!/bin/bash
# Unpacks the aars and the PullToRefresh apklib that Maven copied to target/aars, puts their classes on the
# compile (or, for androidx test aars, the test) classpath, and has Debian's aapt make R and the resources apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${T:-target}
A=${A:-$T/aars}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for aar in $A/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  out=$T/classes
  case "$(basename "$aar")" in androidx.*) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = "$T/test-classes" ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in $A/*.apklib; do
  d=$A/pulltorefresh
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$apklib" -d "$d"; }
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# the project keeps its own Manifest.java with the C2D permission name
rm -f $T/generated-sources/r/net/fenvedex/eform/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=net.fenvedex.eform
EOF
