#!/usr/bin/env bash
# Run by the build in target/. Maven puts no AAR on a class path, so their classes go into the
# output; aapt makes R for the ids that ComponentActivity sets as view tags.
set -e
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
done
# Debian's aapt refuses <id name="x"/>.
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    -S aar/activity-1*/res -S aar/lifecycle-runtime-2*/res -S aar/lifecycle-viewmodel-2*/res -S aar/savedstate-1*/res \
    --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
