#!/usr/bin/env bash
# Part of the update server stand-in: makes a small APK of this app's package with Debian's aapt
# and apksigner, signed with the stand-in's own key, and the stand-in's self-signed TLS key for
# localhost (both made once with keytool).
# Usage: make-update-apk.sh FOLDER VERSION_NAME VERSION_CODE
set -euo pipefail
folder=$1 version=$2 code=$3
keys="$folder/keys"
mkdir -p "$keys" "$folder/files"
if [ ! -f "$keys/signer.p12" ]; then
    keytool -genkeypair -keystore "$keys/signer.p12" -storetype PKCS12 -storepass standin -alias signer \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Update stand-in signer" >/dev/null 2>&1
fi
if [ ! -f "$keys/tls.p12" ]; then
    keytool -genkeypair -keystore "$keys/tls.p12" -storetype PKCS12 -storepass standin -alias tls \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
fi
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
cat > "$build/AndroidManifest.xml" <<MANIFEST
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="de.rallarix.gedaechtnistraining" android:versionCode="$code" android:versionName="$version">
    <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="34" />
    <application android:hasCode="false" android:label="Rho $version" />
</manifest>
MANIFEST
aapt package -f -M "$build/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$build/unsigned.apk"
rm -f "$folder"/files/*.apk
apksigner sign --ks "$keys/signer.p12" --ks-pass pass:standin --ks-key-alias signer \
    --out "$folder/files/update-$version-$code.apk" "$build/unsigned.apk"
rm -f "$folder/files/update-$version-$code.apk.idsig"
