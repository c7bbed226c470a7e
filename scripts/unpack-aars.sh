#!/usr/bin/env bash
# Unpacks every library AAR that Maven copied into target/aar: its classes go into target/classes,
# its res/ folder and package feed aapt, which makes R for the app and for each library.
set -euo pipefail
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res_args=() packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$out/$name"
  if [ -f "$out/$name/classes.jar" ]; then
    unzip -q -o "$out/$name/classes.jar" -d target/classes
  fi
  for jar in "$out/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    res_args+=(-S "$out/$name/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
