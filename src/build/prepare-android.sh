#!/usr/bin/env bash
# Explodes AARs copied by maven-dependency-plugin, puts their classes on the class path
# (by extracting classes.jar + libs/*.jar into target/classes or target/test-classes),
# runs aapt over app res + AAR res, and writes Robolectric's test_config.properties.
# Usage: prepare-android.sh <project.basedir> <project.build.directory> <app package> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FW=$4
AAR="$OUT/aar"; EXP="$OUT/aar-exploded"; GEN="$OUT/generated-sources/r"; AND="$OUT/android"
rm -rf "$EXP" "$GEN" "$AND"
mkdir -p "$EXP" "$GEN" "$AND" "$OUT/tmp" "$OUT/classes" "$OUT/test-classes/com/android/tools"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk not found at $FW" >&2; exit 1; }

explode() { # $1 = main|test, $2 = class output dir
  local f n d j
  for f in "$AAR/$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$EXP/$1/$n"
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode main "$OUT/classes"
explode test "$OUT/test-classes"

# aapt: first -S wins, so app res first, then library res (alphabetical = dependents-first here).
args=(package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW"
      -S "$BASE/src/main/res")
pkgs=(); lib_assets=()
for d in "$EXP"/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "${d}res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then lib_assets+=(-A "${d}assets"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  fi
done
if [ -d "$BASE/src/main/assets" ]; then args+=(-A "$BASE/src/main/assets"); fi
args+=("${lib_assets[@]}")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
if [ -n "$extra" ]; then args+=(--extra-packages "$extra"); fi
args+=(-J "$GEN" -F "$AND/resources.ap_" --output-text-symbols "$AND")
echo "aapt ${args[*]}"
aapt "${args[@]}"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_custom_package=$PKG
PROPS
echo "prepare-android: OK ($(find "$GEN" -name R.java | wc -l) R.java files)"
