#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied every AAR
# (main and test scope) to target/aar. Does what the Android Gradle plugin would, with the JDK and Debian's aapt:
#   target/aar-classes/  classes.jar (+ libs/*.jar) of every AAR, the androidx libraries' R classes, and
#                        com/android/tools/test_config.properties, which tells Robolectric where manifest and resources are
#   target/app-res.apk   binary resources (resources.arsc, compiled manifest, res files) of the app and of every AAR
# usage: android-prep.sh <project basedir> <build directory>
set -euo pipefail
base=$1 target=$2
aars=$target/aar x=$target/aar-x cls=$target/aar-classes gen=$target/generated-r work=$target/aapt
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
stamp=$target/android-prep.stamp

if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-prep: installing Debian's aapt and android-framework-res" >&2
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res; } >&2
  fi
  command -v aapt >/dev/null && [ -f "$fw" ] || { echo "android-prep: needs aapt and $fw: apt-get install -y aapt android-framework-res" >&2; exit 1; }
fi

# nothing changed since the last run: keep the outputs
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars" "$0" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi

unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

rm -rf "$x" "$cls" "$gen" "$work"; mkdir -p "$x" "$cls" "$gen" "$work"

# Debian's aapt links against Android 10 (API 29): drop android: attributes it does not know (android:lStar is API 31,
# android:dataExtractionRules API 31, ...): as XML attributes, as <attr> of a <declare-styleable>, as style <item>s.
aapt dump resources "$fw" 2>/dev/null | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$work/framework-attrs.txt"
drop_new_android_attrs() {
  local files unknown a
  files=$(grep -rlE 'android:[A-Za-z_]+' --include='*.xml' "$@" || true)
  [ -n "$files" ] || return 0
  unknown=$(grep -ohE 'android:[A-Za-z_]+[="]' $files | sed -E 's/android:([A-Za-z_]+).*/\1/' | sort -u | comm -23 - "$work/framework-attrs.txt")
  for a in $unknown; do
    sed -i -E -e "s/[[:space:]]*android:$a=\"[^\"]*\"//g" -e "s#<attr name=\"android:$a\"[^>]*/>##g" \
      -e "s#<item name=\"android:$a\">[^<]*</item>##g" $files
  done
}

res_args=() pkgs=()
for f in "$aars"/*.aar; do
  d=$x/$(basename "$f" .aar); mkdir -p "$d"; unz "$f" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$cls"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$cls"; done
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    drop_new_android_attrs "$d/res"
    # aapt v1 knows no <id name=".."/> shorthand (aapt2 does)
    { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
  fi
  # an R class for each library whose R.txt lists resources (its own or its dependencies')
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$cls/META-INF/MANIFEST.MF"

# the app's manifest and res as aapt sees them (the sources stay as they are; Robolectric reads the real manifest)
cp -r "$base/src/main/res" "$work/res"
cp "$base/src/main/AndroidManifest.xml" "$work/AndroidManifest.xml"
drop_new_android_attrs "$work/res" "$work/AndroidManifest.xml"

# One resource table for app + libraries; the app's ids come from res/values/public.xml (= the hand-written R.java).
# R classes: --custom-package names the first library and --extra-packages the others, so aapt writes no
# com.example.humantechnology.R (the app keeps its own); -m puts each R.java in its package directory.
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$work/AndroidManifest.xml" \
  -S "$work/res" "${res_args[@]}" \
  -I "$fw" \
  --min-sdk-version 24 --target-sdk-version 34 \
  -F "$target/app-res.apk" \
  -m -J "$gen" --custom-package "${pkgs[0]}" --extra-packages "$extra"

javac -nowarn -encoding UTF-8 -d "$cls" $(find "$gen" -name R.java)

mkdir -p "$cls/com/android/tools"
cat > "$cls/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app-res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.humantechnology
PROPS
touch "$stamp"
echo "android-prep: $(ls "$aars" | wc -l) AARs, ${#pkgs[@]} library R classes, $target/app-res.apk"
