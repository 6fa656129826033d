#!/bin/sh
# Makes R.java (the app's and each library's with resources) and the resource APK with Debian's aapt,
# from $1/AndroidManifest.xml, $1/res and the AARs' res/ under $2/res; writes Robolectric's test_config.properties.
set -e
main=$1; aar=$2; target=$3
mkdir -p "$target/src" "$target/test-classes/com/android/tools"
res="-S $main/res"
for d in "$aar"/res/*; do [ -d "$d" ] && res="$res -S $d"; done
# The SDK's own code reads its resources through com.ixletor.vstb7.player.R.
pkgs=$( (grep -v '^$' "$aar/res-packages"; echo com.ixletor.vstb7.player) | sort -u | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$target/src" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$main/res
android_resource_apk=$target/resources.ap_
P
