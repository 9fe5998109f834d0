#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars that maven-dependency-plugin copied to target/aar,
# puts their classes into target/classes, makes R and the resources apk with Debian's aapt, and tells
# Robolectric where they are (com/android/tools/test_config.properties on the test classpath).
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
resources=(-S src/main/res)
packages=()
rm -rf "$target/aar-unpacked"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${resources[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gtuexam.exam
EOF
