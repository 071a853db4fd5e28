#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aar and makes R (app and libraries) with Debian's aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target/aar"
res=() pkgs=()
for aar in *.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then mkdir "$dir" && (cd "$dir" && jar xf "../$aar"); fi
  [ -d "$dir/res" ] && res+=(-S "$target/aar/$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/app.ap_" --extra-packages "$extra"
