#!/usr/bin/env bash
# Puts the androidx AARs (copied to target/aars by maven-dependency-plugin) where Maven's compilers
# and Robolectric see them, and compiles the resources with Debian's aapt:
#  - every classes.jar and libs/*.jar is unpacked into target/classes;
#  - src/main/res and the libraries' res become target/resources.ap_, and the libraries' R classes
#    go to target/generated-sources/r (the app keeps its committed R.java);
#  - Robolectric finds the manifest and the resources through test_config.properties.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt1 reads neither <id name="x"/> nor core's android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$T"/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA}
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm -rf "$T/generated-sources/r/com/dorlarex"
# core reads ColorStateListItem_android_lStar and falls back to ColorStateListItem_lStar.
sed -i 's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' \
  "$T/generated-sources/r/androidx/core/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorlarex.epdsettings\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
