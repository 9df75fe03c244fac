#!/usr/bin/env bash
# Étape generate-sources du build (pom.xml) : déballe les AAR copiés dans target/aar, met leurs
# classes dans target/classes, puis lie src/main/res et leurs res/ avec l'aapt de Debian en
# target/app.ap_, avec une classe R par paquet d'AAR dans target/generated-sources/r. La R de
# l'application reste src/main/java/com/peltarix/telechargeur/R.java, fixée par values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf aar-x generated-sources/r lstar
mkdir -p aar-x classes generated-sources/r lstar/res/values
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 ne lit pas <id name="x"/> dans les valeurs.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

# androidx.core 1.9 utilise android:lStar (API 31), absent du framework-res (API 29) de Debian :
# un petit paquet « android » le déclare à son numéro public.
cat > lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > lstar/res/values/public.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk

aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$fw" -I lstar/lstar.apk --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J generated-sources/r -F app.ap_ 2>&1 | sed '/0x01010647, entry index/d'
rm generated-sources/r/com/peltarix/telechargeur/R.java
