#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies (Maven cannot put them on a class path) and runs
# Debian's aapt to make R for the app and for each library that has resources.
# Usage: android-res.sh <folder with the copied .aar/.apklib files> <target folder>
set -euo pipefail
aars=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for archive in "$aars"/*.aar "$aars"/*.apklib; do
  dir=${archive%.*}
  rm -rf "$dir"
  unzip -q -o "$archive" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    case $(basename "$dir") in
      androidx.test*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
      *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
    esac
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
packages+=(com.github.zaldavex.kchartlib)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra"
