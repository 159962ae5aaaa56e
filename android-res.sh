#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/dependency, puts their classes on the class path (target/classes), and runs Debian's aapt
# over the app's resources and theirs, writing R.java for every package to target/gen and the
# resource table Robolectric reads to target/res.apk.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes gen aar
res=() pkgs=()
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J gen -F res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
