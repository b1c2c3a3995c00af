#!/usr/bin/env bash
# Writes the staged manifest, has Debian's aapt make R (for the app's package, the extra packages the sources
# import and every AAR's package) and target/resources.ap_, which Robolectric reads through
# com/android/tools/test_config.properties, then generates the View Binding classes.
set -euo pipefail
framework="$1"
root=$(pwd)
aars="$root/target/aar"
gen="$root/target/generated-sources/r"
res_args=()
packages="cn.calnovo.karaoke.box:com.calnovo.sdk.ui:com.sabine.works:com.calnovo.ui.dialog:com.calnovo.sdk.util:com.sabinetek.swiss"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages:$pkg"
done
mkdir -p "$root/target/test-classes/com/android/tools"
python3 build/staged-manifest.py "$root"
cat > "$root/target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/target/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=cn.calnovo.karaoke.box.open
PROPS
stamp="$root/target/resources.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find src/main/res target/AndroidManifest.xml src/main/assets "$aars"/*.aar -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$gen" && mkdir -p "$gen"
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -J "$gen" -M target/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" --extra-packages "$packages" -F "$root/target/resources.ap_"
  touch "$stamp"
fi
# View Binding classes from the layouts, as the Android build makes them (again each build: which view classes are
# in the build changes with build/out-of-build.txt).
rm -rf "$gen/cn/calnovo/karaoke/box/databinding" "$gen/com/calnovo/ui/dialog/databinding"
python3 build/viewbinding.py "$gen"
