#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it in generate-sources):
#  1. each AAR's classes.jar and libs/*.jar unpacked into target/classes (test-only AARs into
#     target/test-classes), since Maven puts no AAR on a class path;
#  2. one aapt run over the app's res and every AAR's res: R.java for the app and each library
#     package (same ids), and target/resources.ap_ for Robolectric;
#  3. the sources copied to target/main-src, less the files that the pom's build.excluded names.
# Argument 1: the build directory (target). Argument 2: the excluded paths, below src/main/java, separated by white space.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aar/.done ] || [ pom.xml -nt $T/aar/.done ]; then
  rm -rf $T/aarx && mkdir -p $T/aarx $T/classes $T/test-classes
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aarx/$name
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes && touch "$x/.main"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x META-INF/MANIFEST.MF module-info.class 2>/dev/null && true
    done
    if [ -d "$x/res" ]; then
      # aapt1 can't read <id name=".."/> nor link android:lStar (API 31) against API 29.
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' \
        -e 's#<attr name="android:lStar"( format="[^"]*")? ?/>##g' \
        -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
    fi
  done
  touch $T/aar/.done
fi

# The manifest that Robolectric reads: the app's, merged with ui-test-manifest's activity.
mkdir -p $T/manifest
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml.new
cmp -s $T/manifest/AndroidManifest.xml.new $T/manifest/AndroidManifest.xml || mv $T/manifest/AndroidManifest.xml.new $T/manifest/AndroidManifest.xml
if [ ! -f $T/resources.ap_ ] || [ $T/manifest/AndroidManifest.xml -nt $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ 2>/dev/null)" ] || [ $T/aar/.done -nt $T/resources.ap_ ]; then
  args=(-S src/main/res)
  pkgs=()
  for x in $T/aarx/*/; do
    [ -f "$x/.main" ] || continue
    [ -d "$x/res" ] && args+=(-S "$x/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -f "$x/R.txt" ] && pkgs+=("$p")
  done
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/manifest/AndroidManifest.xml -I $FW \
    "${args[@]}" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ >/dev/null
  # androidx.core reads R.styleable.*_android_lStar at run time: put the attribute (0x01010647)
  # back into the styleables that stripping took it from.
  python3 build/lstar.py $T/generated-sources/r $T/aarx
fi

# Robolectric's binary resources.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(cd "$T" && pwd)/manifest/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.veldetec.baton
EOF

# The sources that compile.
rm -rf $T/main-src && cp -r src/main/java $T/main-src
for f in ${2:-}; do rm -f "$T/main-src/$f"; done
