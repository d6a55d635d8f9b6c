#!/usr/bin/env bash
# Called by pom.xml: puts the classes of the AARs (copied to target/aars) into the class output,
# then builds with Debian's aapt the resource apk that Robolectric reads and the R classes of
# Capacitor and of each AAR. The app's own R class is src/main/java/ru/garvinex/app/R.java.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
for file in target/aars/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$aar/res" ] || continue
    # aapt (v1) takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    [ -f "$aar/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' "$aar/res/values/values.xml"
    res+=(-S "$aar/res")
    packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
mkdir -p target/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --extra-packages "$packages" -J target/r -F target/app.apk
rm target/r/ru/garvinex/app/R.java
