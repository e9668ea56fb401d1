#!/usr/bin/env bash
# Unpacks each AAR in $1, puts its classes into $2 (javac and the tests see them there),
# writes the merged manifest (application id com.belsaro.mdc.android.gui.smmob, as the code names
# it, beside the namespace com.belsaro.mdc.android.gui of R) next to $4, then runs aapt once over
# the app's and the AARs' resources: R for the app and each AAR package into $3, resources and the
# assets (assembled beside $4 by build/assets.sh) into $4.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
mkdir -p "$classes" "$gen"
pkgs=() res=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir "$d"; (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]; }  # 11: only META-INF
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
merged=$(dirname "$apk")/AndroidManifest.xml
sed -e 's/package="com.belsaro.mdc.android.gui"/package="com.belsaro.mdc.android.gui.smmob"/' \
    -e 's/android:name="\./android:name="com.belsaro.mdc.android.gui./' src/main/AndroidManifest.xml > "$merged"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" --custom-package com.belsaro.mdc.android.gui \
  -M "$merged" -S src/main/res "${res[@]}" -A "$(dirname "$apk")/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$apk"
