#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars and target/test-aars:
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), links the
# app's res with every library's res through Debian's aapt into target/resources.ap_, writes the
# libraries' R classes to target/generated-sources/r, and the config that Robolectric reads.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

res_args=() packages=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  dest=$T/classes
  [[ $aar == "$T"/test-aars/* ]] && dest=$T/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 can't read <id name="X"/>: write it as <item type="id" .../>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
for dest in "$T/classes" "$T/test-classes"; do
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/META-INF/versions" "$dest/module-info.class"
done
# The committed src/main/java/com/cyrevel/R.java is the app's R.
rm -f "$T/generated-sources/r/com/cyrevel/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.cyrevel
EOF
