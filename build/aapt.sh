#!/usr/bin/env bash
# Builds R.java and the resources apk with aapt (v1) from the app's res and every AAR's res
# (extracted by build/prepare.py); writes Robolectric's test_config.properties. Skips when nothing changed.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
apk=target/resources.apk
framework=${ANDROID_FRAMEWORK:-${MAVEN_REPO:-$HOME/.m2/repository}/org/robolectric/android-all/14-robolectric-10818077/android-all-14-robolectric-10818077.jar}
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml target/aar/stamp -newer "$apk" -print -quit)" ]; then
  exit 0
fi
args=()
while read -r dir; do [ -n "$dir" ] && args+=(-S "$dir"); done < target/aar/res-dirs.txt
rm -rf "$out" && mkdir -p "$out" target/test-config/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${args[@]}" --extra-packages "$(cat target/aar/packages.txt)" -J "$out" -F "$apk"
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$apk
android_custom_package=com.ixvavo.orchestratus
PROPS
