#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aar-files, their classes.jar into the output folder (on the compile
# and test class paths). Links src/main/res over the AARs' res with aapt: writes the R classes of the module and of each AAR,
# the resource apk that Robolectric loads, and the test_config.properties through which Robolectric finds them.
# Usage: scripts/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$(cd "$1" && pwd); out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out/classes" "$out/aars"
for file in "$out"/aar-files/*.aar; do
  aar=$out/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -q -o "$file" -d "$aar"
    # aapt reads <item type="id"> but not the <id> shorthand of newer AARs
    [ -d "$aar/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$aar"/res/values/*.xml
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes" 2>/dev/null || true
    done
  fi
done
res=(-S "$base/src/main/res")
packages=ctrip.android.chat:ctrip.android.imlib:ctrip.business
for aar in "$out"/aars/*/; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  packages=$packages:$package
  # The support library's res clash with androidx's under aapt; its R classes take the same names from androidx's res.
  case $package in android.support.*|android.arch.*) continue ;; esac
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
done
mkdir -p "$out/generated-sources/r" "$out/aapt" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -J "$out/generated-sources/r" -F "$out/aapt/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/aapt/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=ctrip.android.imkit
PROPS
