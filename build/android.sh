#!/usr/bin/env bash
# Android build steps that Maven lacks: puts each AAR's classes where javac and surefire see them,
# links all resources with Debian's aapt into one resource apk (R classes for every package), and
# tells Robolectric where the apk and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$work/aar/$name
  [ -d "$out" ] && continue
  unzip -q -o "$aar" -d "$out"
  classes=$target/classes
  case "$aar" in */aar/test/*) classes=$target/test-classes ;; esac
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  case "$aar" in */aar/test/*) continue ;; esac
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # aapt v1 rejects the <id name=".."/> shorthand; <item type="id" .../> is the same resource.
    find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$out/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  fi
done

# androidx.core declares android:lStar (API 31), which this framework-res (API 29) lacks: a
# one-attribute package gives it its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$capacitor/assets" \
  -I "$framework" -I "$work/lstar.apk" -J "$target/generated-sources/r" -F "$target/app.apk" \
  2> "$work/aapt.log" || { cat "$work/aapt.log"; exit 1; }
# R.java of the app is kept in the sources; aapt's own copy is not compiled.
rm -f "$target/generated-sources/r/com/telvilor/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.apk
android_custom_package=com.telvilor.app
PROPS

# Test set-up: a certificate for updates.example, which the test's HTTPS server presents and the
# JVM trusts through javax.net.ssl.trustStore (see the surefire argLine).
if [ ! -f "$target/ota/updates.p12" ]; then
  mkdir -p "$target/ota"
  keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example -storetype PKCS12 -keystore "$target/ota/updates.p12" \
    -storepass changeit -keypass changeit 2> /dev/null
fi
