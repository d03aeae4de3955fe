#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), puts their classes on the
# class path, and links the app's resources with theirs through Debian's aapt: R goes to
# target/generated-sources/r, the resource APK that Robolectric reads to target/resources.ap_.
set -euo pipefail
cd target
unpack() { # $1: folder of AARs, $2: where their classes go
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    d="${f%.aar}"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$f")")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "../$j"); fi
    done
  done
}
unpack aar classes
if [ -d aar-test ]; then unpack aar-test test-classes; fi
res=(); packages=()
for d in aar/*/; do
  # aapt v1 reads neither <id name=...> nor a format given to an android: attribute
  if [ -d "$d/res/values" ]; then
    sed -i -E 's/<id name=/<item type="id" name=/; s/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d"/res/values/*.xml
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/r --custom-package ralnonex.mon_e_badge \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
