#!/usr/bin/env bash
# Does for Maven what the Android Gradle plug-in would: unpacks the AARs' classes onto the class
# paths, links the app's and the AARs' resources with Debian's aapt (the app keeps R.java's ids),
# writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/app-res $T/r $T/generated-sources/r
for aar in $T/aars/all/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aar/$(basename "$aar" .aar)
  [ -f $T/aars/main/$n.aar ] && out=$T/classes || out=$T/test-classes
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    # aapt v1 reads no <id name="x"/> shorthand
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    touch "$d/.done"
  fi
done
[ -n "${VISU_SKIP_LINK:-}" ] && exit 0  # build/kc.sh: compiling needs no resources
# The framework attributes newer than Debian's framework-res (API 29), with their real ids.
aapt package -f -x -M build/android-stub/AndroidManifest.xml -S build/android-stub/res -F $T/android-stub.apk
rm -rf $T/app-res && cp -r src/main/res $T/app-res
python3 build/rgen.py public src/main/java/com/selravel/visu/R.java > $T/app-res/values/public.xml
libres=() ; for d in $T/aar/*/; do [ -d "$d/res" ] && libres+=(-S "$d/res"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $T/android-stub.apk -I $FW \
  -S $T/app-res "${libres[@]}" -m -J $T/r --output-text-symbols $T/r -F $T/resources.ap_
python3 build/rgen.py libs $T/r/R.txt $T/aar $T/generated-sources/r
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.selravel.visu\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
