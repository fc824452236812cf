#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources): puts the AARs' classes on the class path,
# generates R with aapt from the app's and the AARs' resources, packs the built-in applets into the
# assets, builds the LAME JNI glue, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$1
ROOT=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/native"

# 1. AAR classes: main ones into target/classes, test-scope ones into target/test-classes.
unpack() { # dir-of-aars class-output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x="$T/aar/x/$name"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"; unzip -qo "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
      done
    fi
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# 2. R classes from the app's and the AARs' resources (aapt v1 against the API 29 framework).
res_args=(); packages=()
for aar in "$T"/aar/main/*.aar; do
  x="$T/aar/x/$(basename "$aar" .aar)"
  if [ -d "$x/res" ]; then
    fixed="$T/aar/res/$(basename "$x")"
    if [ ! -d "$fixed" ]; then
      mkdir -p "$fixed"; cp -r "$x/res/." "$fixed/"
      find "$fixed" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    fi
    res_args+=(-S "$fixed")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "com.tortezo.hyydy.media${packages[*]:+:${packages[*]}}")

# Assets: the committed ones plus each built-in applet folder zipped as applets/<id>.zip.
rm -rf "$T/assets"; mkdir -p "$T/assets/applets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
if [ -d src/main/applets ]; then
  for dir in src/main/applets/*/; do
    id=$(basename "$dir")
    (cd "$dir" && zip -qrX "$T/assets/applets/$id.zip" .)
  done
fi

mkdir -p "$T/generated-sources/aapt" "$T/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -A "$T/assets" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -F "$T/aapt/resources.ap_"

# 3. The LAME JNI glue (liblame.so) over Debian's libmp3lame, for the machine's own architecture.
if [ -d src/main/cpp ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/cpp/*.c -lmp3lame -o "$T/native/liblame.so"
fi

# 4. Where Robolectric finds the merged manifest, assets and compiled resources.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=com.tortezo.ydy
PROPS
