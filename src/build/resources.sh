#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that copy-dependencies left in
# target/aar on the class paths, and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_ and the R sources that the code compiles against.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
t=target
link() { aapt package -f "$@" > $t/aapt.log 2>&1 || { cat $t/aapt.log >&2; exit 1; }; }
rm -rf $t/aars $t/lstar
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/lstar/res/values
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  unzip -qo "$aar" -d "$dir"
  case $name in monitor-*|espresso-idling-resource-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ]; then
    # aapt (v1) reads aapt2's <id name="x"/> only as <item name="x" type="id"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# framework-res is API 29; androidx.core needs android:lStar (API 31), which this package supplies.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
link -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
link --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I $fw -I $t/lstar.apk --extra-packages "$packages" -m -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyvodex.mobile\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
