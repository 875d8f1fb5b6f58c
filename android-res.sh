#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  1. unzips every AAR to target/aar/x/<name>/
#  2. extracts its classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. compiles the app's res/ plus the AARs' res/ with aapt v1 into target/resources.ap_ and
#     R.java files (target/generated-sources/r) for the app and every library package whose classes read their R
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail

BASE=$(cd "$(dirname "$0")" && pwd)
T="$BASE/target"
APP_PKG=com.garbezo.iptvapp
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

unjar() { unzip -q -o "$1" -d "$2"; rm -f "$2/META-INF/MANIFEST.MF"; }

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$ASSETS"

res_args=()
pkgs=()
for scope in main test; do
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar/x/$name"
    unzip -q -o "$aar" -d "$dir"
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    if [ -f "$dir/classes.jar" ]; then
      unjar "$dir/classes.jar" "$dest"
    fi
    for jar in "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unjar "$jar" "$dest"; fi
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand that newer AARs use.
      grep -rlZ '<id ' "$dir/res" --include='*.xml' | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # an R class only for packages whose classes read their own R; the project holds androidx.recyclerview's
    if [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
      pkgs+=("$pkg")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: ${#res_args[@]} args of library res, R for $APP_PKG and: $extra"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"}

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
EOF
