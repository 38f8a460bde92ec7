#!/usr/bin/env bash
# Unpacks the AARs and links src/main/res with the AARs' res/ through Debian's aapt: writes R.java for com.eldabex and for
# each library package, the resource apk that Robolectric reads, its test config, and the stand-in
# server's TLS key and trust stores.
set -euo pipefail
classes="$1"
framework_res="$2"
out=target
# Each AAR is unpacked once; its classes go where compile and test see them.
for f in "$out"/aar-files/*.aar; do
  dir="$out/aar/$(basename "$f" .aar)"
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -q -o "$f" -d "$dir"
  # aapt1 knows ids only as <item type="id">
  [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions through its module file
    unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  done
done
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$out"/aar/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$aar/res" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I "$framework_res" -J "$gen" -F "$out/app.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.eldabex
PROPS
if [ ! -f "$out/stand-in.jks" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1,dns:localhost -keystore "$out/stand-in-keys.jks" -storepass stand-in -keypass stand-in
  keytool -exportcert -alias stand-in -keystore "$out/stand-in-keys.jks" -storepass stand-in -file "$out/stand-in.crt"
  keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.crt" -keystore "$out/stand-in.jks" -storepass stand-in
fi
