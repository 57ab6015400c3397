#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into target/classes),
# then links the app's manifest and resources with theirs through Debian's aapt: R sources for the app and
# each AAR's package, and target/app.ap_, the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/r
mkdir -p "$out" target/classes target/aar
res=(-S src/main/res)
pkgs=com.gallaria.webview
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
