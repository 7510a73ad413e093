#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to target/aar (main) and target/aar-test
# (test-only) to use, since Maven puts no AAR on a class path:
#  - each AAR is unpacked next to itself; its classes.jar and libs/*.jar are unpacked into
#    target/classes (main AARs: on the compile and test class paths) or target/test-classes;
#  - aapt (1) links src/main/res with every main AAR's res into R.java files, the app's own and
#    one per library package (so each library finds its R class), and into a resource apk,
#    target/resources.ap_, that Robolectric loads (see test_config.properties).
# Firebase 20 / Play services 17 bring AndroidX 1.0.0, the renamed twin of support 28.0.0, with
# the same resource names, whose attrs aapt rejects ("already defined with incompatible format").
# So an androidx.* AAR adds classes only when the R.txt files of the support-library AARs linked
# before it already hold every symbol of its own R.txt (androidx.core, androidx.coordinatorlayout).
# Usage: android-prep.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 out=$2 framework=$3
gen=$out/generated-sources/r
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }
shopt -s nullglob

# unpack AAR $1 beside itself and its jars into class directory $2
unpack() {
  local d=${1%.aar} j
  rm -rf "$d" && unzip -qqo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qqo "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
}

mkdir -p "$out/classes" "$out/test-classes"
for a in "$out"/aar-test/*.aar; do unpack "$a" "$out/test-classes"; done

all=("$out"/aar/*.aar) ordered=() res=() pkgs=()
for a in "${all[@]}"; do [[ $(basename "$a") == androidx.* ]] || ordered+=("$a"); done
for a in "${all[@]}"; do [[ $(basename "$a") == androidx.* ]] && ordered+=("$a"); done
symbols=$(mktemp); trap 'rm -f "$symbols"' EXIT
for a in "${ordered[@]}"; do
  unpack "$a" "$out/classes"
  d=${a%.aar}
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  if [[ $(basename "$d") == androidx.* ]] && [ -s "$d/R.txt" ] && [ -s "$symbols" ] &&
     [ -z "$(awk '{print $2, $3}' "$d/R.txt" | sort -u | comm -23 - "$symbols")" ]; then
    echo "android-prep: $(basename "$d"): res already linked from its support-library twin, skipped"
    continue
  fi
  res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && awk '{print $2, $3}' "$d/R.txt" | sort -u -o "$symbols" - "$symbols"
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$gen" \
  -F "$out/resources.ap_"
# the project keeps its own in.beltafen.Manifest (its custom permission names)
rm -f "$gen/in/beltafen/Manifest.java"
