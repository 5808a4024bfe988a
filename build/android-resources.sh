#!/usr/bin/env bash
# Turns the AAR dependencies and the app's resources into what javac and Robolectric need:
# the AARs' classes in target/classes (test-only ones in target/test-classes), R for the
# libraries' packages, the resources apk, the merged assets and Robolectric's test_config.
set -euo pipefail
CAPACITOR="$1"
ROOT="$(pwd)"
T="$ROOT/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

unpack() { # aar, folder the classes go to
  local dir="$T/aar/unpacked/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$2"
  done
  return 0
}

res=()
packages=""
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 against Android 10 needs three fixes to resources written for aapt2.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

cp -r "$CAPACITOR/assets/." "$T/assets/"
cp -r "$ROOT/src/main/assets/." "$T/assets/"

# The Android 10 framework that aapt links against has no "microphone" service type.
sed 's/android:foregroundServiceType="microphone"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" -S "$CAPACITOR/res" "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "${packages#:}" -F "$T/resources.ap_"

# Dropping android:lStar leaves ColorStateListItem_android_lStar out of R; androidx.core reads it.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static final int\) ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar=\2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=city.waffle.user
PROPS
