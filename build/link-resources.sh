#!/usr/bin/env bash
# Compiles and links src/main/res, src/main/assets and the manifest with Debian's aapt2, holding
# every id to the committed R.java, and tells Robolectric where the linked package is.
# Usage: build/link-resources.sh BUILD_DIR MAVEN_REPO
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
repo=$2
mkdir -p "$out/android-test-config/com/android/tools"

awk '/public static final class/ {t=$5} /=0x/ {split($5,a,"="); sub(";","",a[2]); print "com.mitemex.android.in.bibleis:" t "/" a[1] " = " a[2]}' \
    src/main/java/com/mitemex/android/in/bibleis/R.java > "$out/stable-ids.txt"

rm -f "$out/res.zip"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -o "$out/app.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" \
    -A src/main/assets "$out/res.zip"

cat > "$out/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitemex.android.in.bibleis
PROPS

# Robolectric's androidx.test monitor comes as an AAR, which Maven leaves off the class path.
if [ ! -f "$out/androidx-test-monitor.jar" ]; then
    unzip -p "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar > "$out/androidx-test-monitor.jar"
fi
