#!/usr/bin/env bash
# Unpacks the AARs copied to target/aar, runs Debian's aapt once over the app's and the libraries'
# resources (R for every package, and target/resources.ap_ for Robolectric), and puts the AARs'
# classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes
RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${EXTRA:+--extra-packages $EXTRA} \
  -J $T/generated-sources/r -F $T/resources.ap_
