#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths and
# compiles all resources with Debian's aapt into target/resources.ap_ and R sources.
set -euo pipefail
target=$1
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "android-prep: $fw missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

# AARs: classes onto the class path, res/ and package names for aapt.
unpack() { # dir-of-aars classes-dir
  local from=$1 classes=$2
  mkdir -p "$classes" "$target/aar-x"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$from" != "$target/aar" ] && [ -e "$target/aar/$(basename "$aar")" ] && continue
    local x="$target/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"; unzip -qo "$aar" -d "$x"
      # aapt 10 rejects <id name="x"/> in values: write it the long way.
      find "$x/res" -name '*.xml' -path '*values*' -print0 2>/dev/null |
        xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$classes"
    done
    true
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=(); pkgs="com.prinoren.core.ui"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  x="$target/aar-x/$(basename "$aar" .aar)"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res_args+=(-S "$x/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done

mkdir -p "$target/generated-sources/r" src/main/assets
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$target/generated-sources/r" \
  --custom-package com.prinoren.ui --extra-packages "$pkgs" \
  -F "$target/resources.ap_"
