#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the classes of each AAR in target/aar into
# target/aar-classes and links the app's and the libraries' resources with Debian's aapt
# into target/app.ap_ and R.java under target/gen, one R for each library that lists resources.
set -euo pipefail
t=target
mkdir -p $t/aar-x $t/aar-classes $t/gen
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/aar-classes -x 'META-INF/*' 2>/dev/null || true
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -F $t/app.ap_
