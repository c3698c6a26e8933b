#!/usr/bin/env bash
# Android's build steps that Maven lacks: unzips the AARs' classes onto the class paths and runs
# Debian's aapt to make R and the resource package that Robolectric loads.
# Usage: scripts/android-res.sh <build dir> <framework-res.apk>
set -euo pipefail
T=$1; FRAMEWORK=$2
ROOT=$(pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aars"

unpack() {  # $1 = aar, $2 = where its classes go; echoes the unpacked folder
  local rel=${1#$T/aar/*/}; local d="$T/aars/${rel%.aar}"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
    done
    touch "$d/.done"
  fi
  echo "$d"
}

RES=(); PKGS=()
while read -r aar; do
  d=$(unpack "$aar" "$T/classes")
  case "$aar" in */androidx/*) ;; *)  # AndroidX res clash with the support library's
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res") ;;
  esac
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done < <(find "$T/aar/main" -name '*.aar' | sort)

# AARs that only the tests use (androidx.test's) go onto the test class path.
while read -r aar; do
  [ -f "$T/aar/main/${aar#$T/aar/test/}" ] || unpack "$aar" "$T/test-classes" > /dev/null
done < <(find "$T/aar/test" -name '*.aar' | sort)

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" -A src/main/assets -S src/main/res "${RES[@]}" \
  --extra-packages "$EXTRA"
rm -f "$T/generated-sources/r/com/sollatec/smartobd/Manifest.java"  # src/main/java has its own

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.sollatec.smartobd
PROPS
