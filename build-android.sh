#!/usr/bin/env bash
# Android build step that Gradle would do, run by Maven (antrun) at generate-sources:
# unpack the AARs that maven-dependency-plugin copied to target/aar-libs, put their classes
# in target/classes, and let aapt build the R classes and target/resources.ap_ for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar-libs/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # classes (META-INF included: Kotlin needs the *.kotlin_module files)
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 10 cannot read the <id name=".."/> shorthand nor android:lStar
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar" ?\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# Robolectric's merged manifest: the app's plus ui-test-manifest's activity (for createComposeRule)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  -M target/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
