#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the
# dependency plugin copied, puts their classes in the output folders that javac and the tests
# already read, and links the app's, Capacitor's and the AARs' resources with aapt into
# resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.
# Usage: android-res.sh <target dir> <Capacitor's src/main>
set -euo pipefail
target=$1 cap=$2
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
rm -rf "$target/aar-x" "$gen"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=() pkgs=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# Test-only AARs (androidx.test:monitor, which Robolectric needs) give their classes alone.
for aar in "$target"/aar-test/*.aar; do
    unzip -qo "$aar" classes.jar -d "$target/aar-x/test"
    unzip -qo "$target/aar-x/test/classes.jar" -d "$target/test-classes"
done
# aapt 1 reads no <id name=.../> (it does <item type="id" .../>), and neither it nor the API 29
# framework knows android:lStar: a local float attribute named android_lStar keeps the R field's name.
find "$target/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" -S "$cap/res" "${res[@]}" -A "$cap/assets" \
    -m -J "$gen" --extra-packages "$pkgs" -F "$target/resources.ap_"
# R.java in src/ stays the app's R: the one aapt writes for the app's package is dropped.
rm -f "$gen/vip/xiaomo/youxianyuan/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$target/resources.ap_" "$root/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
