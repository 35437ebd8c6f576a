#!/usr/bin/env bash
# Builds the resource APK (target/resources.ap_) and every R class with Debian's aapt, from the
# app's src/main/res and the res folders of the AARs that android-deps unzipped. The app's own R is
# the given R.java (res/values/public.xml pins its ids), so aapt's copy of it is dropped.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$app/..
target=$app/target
work=$target/aar-res
gen=$target/generated-r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen"
args=()
pkgs=()
for d in "$root"/android-deps/target/aars/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$work/$name"
    args+=(-S "$work/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# This aapt knows no <id name="x"/> in values files, nor framework attributes newer than API 29.
find "$work" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
  's#<id name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g;
   s#<item name="android:(lStar|windowSplashScreen\w*)">.*?</item>##gs;
   s#<attr name="android:lStar"\s*/>##g' {} +
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/peldatec/app/R.java"
cp -r "$gen"/. "$target/app-src/"
