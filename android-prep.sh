#!/usr/bin/env bash
# The one build step Maven has no plugin for: unpack the AndroidX AARs onto the class paths,
# run Debian's aapt (v1) for the libraries' R classes and the resource APK Robolectric loads,
# check the hand-written R.java ids against that APK, and write Robolectric's test_config.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aar-x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(); pkgs=()
for aar in "$T"/aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  # test-only AARs (absent from the main copy) go to the test class path
  out=$T/classes; [ -f "$T/aar/$name.aar" ] || out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -f "$T/aar/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 quirks: aapt2-style ids, android:lStar (API 31) and the API 31+ system colours
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    find "$dir/res" -path '*values-v3[14]*' -name '*.xml' -exec sed -i '/@android:color\/system_/d' {} +
    res_args+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --non-constant-id --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -J "$GEN" -F "$T/cpuladder.apk"

# the app keeps its hand-written R.java; aapt's copy goes
rm -f "$GEN/com/wb/cpuladder/R.java"
# library bytecode links against the android:lStar styleable fields that aapt v1 can't make
find "$GEN" -name R.java -exec sed -i -E \
  's/^(\s*)public static int (\w+)_lStar\s*=\s*(\w+);/&\n\1public static int \2_android_lStar=\3;/' {} +

# the ids of src/main/java/com/wb/cpuladder/R.java must be the APK's
dump=$(aapt dump resources "$T/cpuladder.apk")
while read -r type name id; do
  grep -q "resource $id com.wb.cpuladder:$type/$name:" <<<"$dump" \
    || { echo "R.java: $type/$name $id is not in the resource APK" >&2; exit 1; }
done < <(awk '/static final class/ {t=$5} /public static int/ {gsub(/;/,""); n=$4; if (t=="style") gsub(/_/,".",n); print t, n, $6}' \
  src/main/java/com/wb/cpuladder/R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/cpuladder.apk
android_custom_package=com.wb.cpuladder
EOF
