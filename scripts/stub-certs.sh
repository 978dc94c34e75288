#!/usr/bin/env bash
# Build step (generate-resources) for the stand-in server in stubs/: a self-signed certificate with one SAN per host
# in stubs/hosts (<target>/stubs/server.p12), the trust store the JVM is pointed at (<target>/stubs/truststore.p12),
# both PKCS12 with password "trackdrop", and the release the server offers (an APK that aapt packs from a manifest
# with the version in stubs/data/release.json, signed with the same key). Each is made only when missing. Usage: stub-certs.sh <target dir>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1/stubs
mkdir -p "$out"
if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.cer"
  san=$(grep -v '^#' "$base/stubs/hosts" | awk '{for (i = 2; i <= NF; i++) printf ",dns:%s", $i}')
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TrackDrop stand-in server" \
    -ext "SAN=ip:127.0.0.1$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass trackdrop -keypass trackdrop -noprompt
  keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass trackdrop -rfc -file "$out/server.cer"
  keytool -importcert -alias stubs -file "$out/server.cer" -storetype PKCS12 -keystore "$out/truststore.p12" -storepass trackdrop -noprompt
fi
release=$base/stubs/data/release.json
field() { sed -n "s/.*\"$1\": *\"\{0,1\}\([^\",}]*\)\"\{0,1\}.*/\1/p" "$release" | head -n 1; }
apk=$out/$(field file)
if [ ! -f "$apk" ]; then
  mkdir -p "$out/apk"
  cat > "$out/apk/AndroidManifest.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$(field packageName)"
    android:versionCode="$(field versionCode)" android:versionName="$(field versionName)">
  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/>
  <application android:label="TrackDrop" android:debuggable="false"/>
</manifest>
XML
  aapt package -f -M "$out/apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$apk.tmp"
  jarsigner -keystore "$out/server.p12" -storetype PKCS12 -storepass trackdrop "$apk.tmp" stubs >/dev/null
  mv "$apk.tmp" "$apk"
fi
