#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths, packs the app's and the
# AARs' resources with aapt (R classes of the libraries, resources.ap_ for Robolectric) and writes
# Robolectric's test_config.properties. Usage: android-prepare.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-work
mkdir -p "$work" "$target/aar-res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes dir, name
  local dir=$work/$3
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2"
  done
  return 0
}

if [ ! -f "$work/.done" ]; then
  for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes" "$(basename "$aar" .aar)"; done
  for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$target/aars/main/$name.aar" ] || unpack "$aar" "$target/test-classes" "test-$name"
  done
  touch "$work/.done"
fi

# Library resources for aapt v1: drop API 31 attributes that Debian's framework (API 29) lacks and
# rewrite aapt2's short <id name="x"/> form.
resargs=() packages=()
for dir in "$work"/*/; do
  name=$(basename "$dir")
  case $name in test-*) continue ;; esac
  [ -d "$dir/res" ] || continue
  [ -s "$dir/R.txt" ] || continue
  fixed=$target/aar-res/$name
  if [ ! -d "$fixed" ]; then
    cp -r "$dir/res" "$fixed.tmp"
    find "$fixed.tmp" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    mv "$fixed.tmp" "$fixed"
  fi
  resargs+=(-S "$fixed")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen=$target/aapt-gen
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The first commit's own R classes (fixed ids, pinned by res/values/public.xml) are the ones compiled.
rm -f "$gen/com/lanrovex/trackdrop/R.java" "$gen/com/apple/android/sdk/authentication/R.java"
rm -rf "$target/generated-sources/r"; cp -r "$gen" "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanrovex.trackdrop
PROPS
