#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AAR dependencies (their classes join the compiled
# output), builds the resource apk and the libraries' R classes with Debian's aapt, tells
# Robolectric where they are, and prepares the device-service stand-in's key store, trust store
# and hosts file.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
libraries="media3-ui recyclerview core customview-poolingcontainer lifecycle-runtime"

mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/classes"
done

# aapt v1 reads neither android:lStar nor <id name="x"/>, so it gets an edited copy.
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res"
overlays=()
for library in $libraries; do
  cp -r "$target/aar/$library/res" "$target/aar-res/$library"
  find "$target/aar-res/$library" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  overlays+=(-S "$target/aar-res/$library")
done

# MpvBackend hands mpv the machine's CA list from the app's assets.
mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp /etc/ssl/certs/ca-certificates.crt "$target/assets/cacert.pem"

aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${overlays[@]}" -A "$target/assets" -F "$target/resources.ap_" \
  -m -J "$target/generated-sources/aapt" --custom-package androidx.media3.ui \
  --extra-packages androidx.core:androidx.customview.poolingcontainer:androidx.lifecycle.runtime

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=tv.galvora.player
PROPERTIES

service=$target/device-service
if [ ! -f "$service/truststore.p12" ]; then
  rm -rf "$service" && mkdir -p "$service"
  keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.device-service.example \
    -ext SAN=dns:www.device-service.example,dns:tv.device-service.example \
    -storetype PKCS12 -keystore "$service/keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias service -keystore "$service/keystore.p12" -storepass changeit \
    -file "$service/service.crt"
  keytool -importcert -noprompt -alias service -file "$service/service.crt" \
    -storetype PKCS12 -keystore "$service/truststore.p12" -storepass changeit
fi
# A JVM hosts file replaces every name lookup, so it names localhost too.
echo "127.0.0.1 localhost www.device-service.example tv.device-service.example" > "$service/hosts"
