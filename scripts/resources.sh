#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. Unpacks the support library AARs that
# maven-dependency-plugin copied to <build>/aar: their classes go onto the class path (target/classes,
# or target/test-classes for the androidx.test AARs that Robolectric brings), their res/ go to aapt.
# Debian's aapt then writes R for the app, for com.torsavo.hybridinverterlib and for each AAR's
# package, and the resource APK that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

rm -rf "$build/aar-unpacked" "$build/generated-sources/r"
mkdir -p "$build/aar-unpacked" "$build/generated-sources/r" "$build/classes" "$build/test-classes/com/android/tools"
res_dirs=()
packages=com.torsavo.hybridinverterlib
for aar in "$build"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$build/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$build/classes
    case $name in androidx.test*) classes=$build/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages=$packages:$package
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.ap_" \
    --extra-packages "$packages"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.torsavo.hybridinverter
PROPS
