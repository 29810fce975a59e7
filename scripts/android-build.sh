#!/usr/bin/env bash
# Does for Maven what the Android build would: puts each AAR's classes on the class path, and makes
# the R classes and the resource apk with Debian's aapt (packages aapt, android-framework-res).
# Robolectric finds the manifest and the apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar/exploded" "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$target/aar/exploded/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 lacks the <id name="x"/> shorthand, and lStar (API 31) is past the API 29 framework.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.surusraporu
PROPS
