#!/usr/bin/env bash
# Run by the pom in target/ (generate-sources): unpacks the support library AARs onto the class paths, makes R and
# the resource table with Debian's aapt, tells Robolectric where they are, and gives the JVM Debian's OpenCV
# library under the name MainActivity loads.
set -e
main=$1/src/main
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r native
res=()
packages=()
for aar in $(find aar -name '*.aar'); do
  d=aar-x/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)
  unzip -qo "$aar" -d "$d"
  out=classes
  case $aar in aar/androidx/test/*) out=test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$out"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$2" -S "$main/res" "${res[@]}" \
  -A "$main/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.ixdavik.posba\n' \
  "$main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
ln -sf /usr/lib/jni/libopencv_java460.so native/libopencv_java3.so
