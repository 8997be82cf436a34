#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes onto the class paths, compiles the resources of the app and of every
# AAR with Debian's aapt, writes the libraries' R classes, checks the hand-written R.java against
# aapt's ids, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.obdetro.lordsnotifier
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
W=$T/android
mkdir -p "$T/classes" "$T/test-classes" "$GEN" "$W"

main_aars=$(ls "$T"/aars/main/*.aar | sort)
test_aars=$(comm -13 <(ls "$T"/aars/main/*.aar | xargs -n1 basename | sort) \
                     <(ls "$T"/aars/all/*.aar | xargs -n1 basename | sort) | sed "s|^|$T/aars/all/|")

# 1. AAR classes (stamped: unzipping never overwrites, so a changed AAR set needs fresh folders)
stamp=$(printf '%s\n' v3 $main_aars $test_aars | md5sum | cut -c1-32)
if [ "$(cat "$W/aars.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$W/aar" "$T/classes" "$T/test-classes"
  mkdir -p "$T/classes" "$T/test-classes"
  unpack() {  # unpack AAR... into folder $1
    local out=$1 aar d jar; shift
    for aar in "$@"; do
      d="$W/aar/$(basename "$aar" .aar)"
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qn "$jar" -d "$out"; fi
      done
    done
  }
  unpack "$T/classes" $main_aars
  unpack "$T/test-classes" $test_aars
  echo "$stamp" > "$W/aars.stamp"
fi

# 2. Resources: aapt 10 reads neither aapt2's <id name=".."/> nor android:lStar
inputs=$( { echo "$stamp"; find src/main/res src/main/AndroidManifest.xml $(ls -d src/main/assets 2>/dev/null) -type f -print0 | sort -z | xargs -0 md5sum; } | md5sum | cut -c1-32)
if [ "$(cat "$W/res.stamp" 2>/dev/null)" = "$inputs" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then exit 0; fi

if [ ! -f "$W/lstar.apk" ]; then
  mkdir -p "$W/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$W/lstar/res/values/attrs.xml"
  aapt package -f -x -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -F "$W/lstar.apk"
fi

res_args=(-S src/main/res)
pkgs=()
for aar in $main_aars $test_aars; do
  d="$W/aar/$(basename "$aar" .aar)"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd:)
assets=src/main/assets
[ -d "$assets" ] || { assets=$W/no-assets; mkdir -p "$assets"; }

rm -rf "$W/r" "$W/resources.apk" && mkdir -p "$W/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$W/lstar.apk" -A "$assets" --extra-packages "$extra" \
  -J "$W/r" -F "$W/resources.apk" 2>&1 | grep -vE 'beyond type entryCount|entry count inconsistent' >&2 || true
[ -f "$W/resources.apk" ] && [ -f "$W/r/${PKG//.//}/R.java" ] || { echo "aapt failed" >&2; exit 1; }

# 3. The app keeps its hand-written R.java: every id it names must be aapt's
ids() { grep -oE 'class [a-z_]+|int [A-Za-z0-9_]+ *= *0x[0-9a-f]+' "$1" | awk '/^class/{c=$2;next}{gsub(/ /,"");sub(/^int/,"");print c"."$0}'; }
mine=src/main/java/${PKG//.//}/R.java
bad=$(comm -23 <(ids "$mine" | sort) <(ids "$W/r/${PKG//.//}/R.java" | sort))
if [ -n "$bad" ]; then echo "R.java ids differ from aapt's:" >&2; echo "$bad" >&2; exit 1; fi
rm "$W/r/${PKG//.//}/R.java"
rm -rf "$GEN" && mkdir -p "$GEN" && cp -r "$W/r/." "$GEN/"

# 4. Robolectric (binary resource mode): merged manifest and test_config.properties
root=$(pwd)
python3 - "$W/AndroidManifest.xml" src/main/AndroidManifest.xml $W/aar/*/AndroidManifest.xml <<'PY'
import re, sys
app = open(sys.argv[2]).read()
acts = [a for m in sys.argv[3:] for a in re.findall(r'<activity\b[^>]*?/>|<activity\b.*?</activity>', open(m).read(), re.S)]
open(sys.argv[1], 'w').write(app.replace('</application>', '\n'.join(acts) + '\n</application>'))
PY
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$W/resources.apk
android_merged_manifest=$root/$W/AndroidManifest.xml
android_merged_assets=$root/$assets
android_custom_package=$PKG
PROPS
echo "$inputs" > "$W/res.stamp"
