#!/usr/bin/env bash
# Does the Android build's resource step for Maven: unpacks the AARs that maven-dependency-plugin
# copied to target/aars (their classes into target/classes), links src/main/res with every AAR's res
# into target/resources.apk with Debian's aapt2 and the committed R.java's ids, writes the AARs'
# R classes, and writes the config that points Robolectric at the linked resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
overlays=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # androidx.core names android:lStar, which this framework-res (API 29) lacks; a local attr
  # keeps the R.styleable field that core's code reads.
  { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
    -e 's|android:lStar|android_lStar|g'
  aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  overlays+=(-R "$T/flat/$name.zip")
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# Every app resource gets the id that the committed R.java gives it.
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); printf "com.velrovel.app:%s/%s = 0x%08x\n", type, $4, $6 }' \
  src/main/java/com/velrovel/app/R.java > "$T/stable-ids.txt"

aapt2 link -o "$T/resources.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --stable-ids "$T/stable-ids.txt" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$T/generated-sources/r" \
  "${overlays[@]}" -R "$T/flat/app.zip"
# The committed R.java is compiled, not the one aapt2 wrote.
rm -rf "$T/generated-sources/r/com/velrovel"

aapt dump resources "$T/resources.apk" | awk '/ spec resource / { sub(":$", "", $4); print $4 " = " $3 }' > "$T/linked-ids.txt"
wrong=$(awk 'NR == FNR { linked[$1] = $3; next } ($1 in linked) && linked[$1] "" != $3 ""' "$T/linked-ids.txt" "$T/stable-ids.txt")
if [ -n "$wrong" ]; then
  echo "These resources are linked with another id than R.java's:" >&2
  echo "$wrong" >&2
  exit 1
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velrovel.app
PROPS
