#!/usr/bin/env bash
# Builds target/app.ap_ (resources and assets, for Robolectric) with Debian's aapt, and the R
# classes of the AARs in $1 into $2. The app's own R.java is hand-written: aapt's copy is dropped.
set -euo pipefail
aars=$1 gen=$2
mkdir -p target/aapt "$gen"
# Debian's framework (API 29) lacks dataExtractionRules: aapt reads a copy without it.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qq "$aar" -d "$dir"
  if [ -d "$dir/res" ]; then
    # aapt2 forms that aapt v1 can't read: <id name=../>, and API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m -M target/aapt/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --auto-add-overlay -A target/assets -F target/app.ap_ \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --non-constant-id
# Each id of the hand-written R.java must be one that aapt gave (res/values/public.xml pins them).
for id in $(sed -n 's/.*= \([0-9]*\);/\1/p' src/main/java/net/bravenia/wordthicket/R.java); do
  grep -q "$(printf '0x%08x' "$id")" "$gen/net/bravenia/wordthicket/R.java" || { echo "R.java id $id not pinned" >&2; exit 1; }
done
rm "$gen/net/bravenia/wordthicket/R.java"
