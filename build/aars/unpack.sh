#!/bin/sh
# Turns each AAR in $1 into what build/app needs: all classes.jar merged into $1/../aar-classes.jar,
# each res/ folder under $1/res/<aar>, and the list of packages that have resources in $1/res-packages.
set -e
dir=$1
out=$dir/../aar-classes.jar
rm -rf "$dir/classes" "$dir/res"; mkdir -p "$dir/classes" "$dir/res"
: > "$dir/res-packages"
for aar in "$dir"/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$dir/x/$name; rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$dir/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dir/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "$dir/res/$name"
    # Debian's aapt is aapt1: it knows ids only as <item type="id">.
    # It links against API 29's framework, so the attributes of later APIs go.
    find "$dir/res/$name" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"/d' {} +
    find "$dir/res/$name" -name '*.xml' -exec sed -i 's/ android:lStar="[^"]*"//g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$dir/res-packages"
  fi
done
rm -rf "$dir/x" "$out"
(cd "$dir/classes" && jar cf "$out" .)
