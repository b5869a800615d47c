#!/bin/sh
# Run by exec-maven-plugin in generate-sources, from the project dir, after maven-dependency-plugin
# copied every AAR (all scopes) to target/aar/. Puts AAR classes into target/classes, and builds
# target/generated-sources/r/**/R.java (app + one R per AAR package) and target/resources.ap_.
set -e
mkdir -p target/classes target/generated-sources/r
res= pkgs=
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir "$d"
  (cd "$d" && jar xf "../${a##*/}")
  (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
# aapt 1 + API-29 framework-res: no <id name=""/> shorthand, no format= on android: attrs, no android:lStar
# (API 31; an app attr "android_lStar" keeps the R.styleable.*_android_lStar field that androidx.core reads)
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/resources.ap_
