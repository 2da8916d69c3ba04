#!/usr/bin/env bash
# The Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes, links every resource with aapt2 into target/resources.apk and the
# libraries' R classes, and points Robolectric at them. Usage: android-build.sh <capacitor dir>
set -euo pipefail
cd "$(dirname "$0")"
cap="$1"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/flat $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=()
packages=com.getcapacitor.android
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $t/flat/$(basename "$dir").zip
      res+=(-R $t/flat/$(basename "$dir").zip)
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done

aapt2 compile --dir "$cap/src/main/res" -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
cp -r "$cap/src/main/assets/." src/main/assets/. $t/assets/

# R.java is the app's R: its ids are kept by aapt2 and the R that aapt2 writes for the app is dropped.
awk '/static final class/ { type = $5 }
     /public static int/ { split($4, kv, "="); sub(/;/, "", kv[2]); name = kv[1];
       if (type == "style") gsub(/_/, ".", name);
       print "app.fenmevel.quran:" type "/" name " = " kv[2] }' \
  src/main/java/app/fenmevel/quran/R.java > $t/stable-ids.txt

# Debian's framework-res (API 29) has no "specialUse" service type: the linked copy leaves it out,
# Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt2 link -o $t/resources.apk -I $framework --manifest $t/AndroidManifest.xml \
  -A $t/assets --auto-add-overlay --java $t/generated-sources/r --extra-packages "$packages" \
  --stable-ids $t/stable-ids.txt "${res[@]}" -R $t/flat/capacitor.zip -R $t/flat/app.zip
rm -f $t/generated-sources/r/app/fenmevel/quran/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=app.fenmevel.quran
EOF
