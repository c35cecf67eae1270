#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the AARs (classes into target/classes), has
# Debian's aapt compile the app's, Capacitor's and the AARs' resources into the resource APK that
# Robolectric reads, with an R class for each library package, and makes the test host's files:
# Robolectric's test_config.properties, a hosts file pointing app.taskhost.example at this machine,
# and a TLS key for the export-server stand-in (stubs/).
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/r" "$t/assets" "$t/aapt"
mkdir -p "$t/aar" "$t/r" "$t/assets" "$t/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$dir/res" ]; then
        # aapt 1 takes <item type="id"> for aapt 2's <id>, and API 29's framework has no lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
# API 29's aapt does not know android:dataExtractionRules (API 31); Robolectric reads the real manifest.
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/aapt/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" --extra-packages "$packages" -F "$t/app.ap_"
# The first commit's R.java stays the app's R.
rm "$t/r/com/lorvinor/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.ap_
android_custom_package=com.lorvinor.app
PROPS
echo "127.0.0.1 app.taskhost.example localhost" > "$t/hosts"
[ -f "$t/taskhost.p12" ] || keytool -genkeypair -alias taskhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app.taskhost.example -ext SAN=dns:app.taskhost.example -storetype PKCS12 \
    -keystore "$t/taskhost.p12" -storepass changeit -keypass changeit 2>/dev/null
