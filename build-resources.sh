#!/usr/bin/env bash
# Run by the Maven build: installs Capacitor from npm, unpacks the aars that Maven copied,
# compiles every res folder with Debian's aapt into one resource apk (with an R class for
# each library) and tells Robolectric where the manifest and that apk are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
npm ci --ignore-scripts --no-audit --no-fund
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="…"/> shorthand
    sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/resources.apk
rm $t/generated-sources/r/de/mirolio/iptvplayer/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=de.mirolio.iptvplayer
END
