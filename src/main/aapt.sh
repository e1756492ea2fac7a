#!/bin/sh
# Makes R (the app's and each AAR's) and the resource APK that Robolectric loads.
# Arguments: project dir, unpacked AAR dir, R source output dir, build dir, framework-res.apk.
set -e
base=$1; aars=$2; gen=$3; build=$4; framework=$5
res="-S $base/src/main/res"
packages=""
for d in "$aars"/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" $res -A "$base/src/main/assets" \
    -I "$framework" -J "$gen" -F "$build/resources.ap_"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.obtera.ds.tytanbt
PROPS
