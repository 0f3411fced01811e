#!/bin/sh
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR
# to target/aar/<groupId>.<artifactId>.aar. Does what AGP would: AAR classes onto the classpath,
# resources of app + all AARs -> one resource apk + R classes for the app and every library package.
set -eu
cd "$(dirname "$0")"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] && command -v unzip >/dev/null ||
  { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
T=target; GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-manifest $GEN

S=""; PKGS=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  # 1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (= on the compile and test classpaths)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # 2. resource dirs, and the package of every library that has an R class
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"
done
# androidx.core declares <attr name="android:lStar"/> (API 31); Debian's framework-res is API 29: drop it here
# and alias the styleable index in R.java below so ColorStateListInflaterCompat still links.
sed -i '/name="android:lStar"/d' $T/aar/androidx.core.core/res/values/values.xml
# aapt2-only shorthand <id name="x"/> -> <item name="x" type="id"/> for the old aapt
find $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +

# The apk is only used by Robolectric, so compile the test manifest into it: app manifest + what AGP would merge
# in from ui-test-manifest for unit tests (ComponentActivity, needed by createComposeRule()). Robolectric reads the
# manifest compiled into the apk, not the android_merged_manifest text file.
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n  </application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml

rm -rf $GEN/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/test-manifest/AndroidManifest.xml -S src/main/res $S -A src/main/assets -I "$FW" \
  --custom-package cloud.norlabex.jobs -J $GEN --extra-packages "${PKGS#:}" -F $T/resources.ap_
find $GEN -name R.java -exec sed -i 's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $GEN -name R.java)
