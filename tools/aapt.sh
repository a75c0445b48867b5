#!/usr/bin/env bash
# 1) unzips every AAR copied by maven-dependency-plugin (target/aar/{main,test}-files/*.aar)
#    into target/aar/{main,test}/<name>/ and extracts its classes.jar (+ libs/*.jar) into
#    target/classes (main) or target/test-classes (test);
# 2) runs Debian's aapt (v1) over the app's res/ plus every AAR's res/, giving
#      OUT/r/**/R.java     R for the app package and every library package (same ids everywhere)
#      OUT/resources.ap_   compiled resources + binary manifest (Robolectric binary resource mode)
# 3) writes TEST_CLASSES/com/android/tools/test_config.properties for Robolectric.
# usage: aapt.sh PACKAGE MANIFEST APP_RES AAR_ROOT OUT CLASSES TEST_CLASSES [TEST_MANIFEST]
#   TEST_MANIFEST (optional, if the file exists): the manifest Robolectric reads in tests, e.g. the app's
#   manifest + test-only activities such as androidx.activity.ComponentActivity for createComposeRule().
#   Robolectric (binary resources) takes activities from the manifest compiled INTO resources.ap_, so that
#   is the one aapt compiles; resources.ap_ is only used by tests (Maven builds no APK).
set -euo pipefail
pkg=$1 manifest=$2 appres=$3 aarroot=$4 out=$5 classes=$6 testcls=$7
TEST_MANIFEST=${8:-}; [ -n "$TEST_MANIFEST" ] && [ ! -f "$TEST_MANIFEST" ] && TEST_MANIFEST=
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAR=${JAR:-jar}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # zip destdir   (unzip is much faster than one JVM per archive; jar is the fallback)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}

for kind in main test; do
  dest=$classes; [ $kind = test ] && dest=$testcls
  rm -rf "$aarroot/$kind"; mkdir -p "$aarroot/$kind" "$dest"
  for f in "$aarroot/$kind-files"/*.aar; do
    [ -e "$f" ] || continue
    d="$aarroot/$kind/$(basename "$f" .aar)"
    extract "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

rm -rf "$out"
mkdir -p "$out/r" "$out/libres"
resargs=(-S "$appres")
extra=()
for d in "$aarroot"/main/*/ "$aarroot"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    name=$(basename "$d")
    cp -r "$d/res" "$out/libres/$name"
    resargs+=(-S "$out/libres/$name")
  fi
done

# AAR resources are written for aapt2 and compiled against a recent android.jar; two things trip aapt v1
# with the API 29 framework-res.apk:
#  - aapt2 short form <id name="x"/>  ->  rewrite to <item type="id" name="x"/>
#  - framework attributes newer than API 29 (androidx.core uses android:lStar, API 31). Rather than deleting
#    them (androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar),
#    build a tiny "framework extension" package (package android, id 0x01) that declares just those attrs
#    with their real public ids (from android.R$attr of android-all 35) and pass it as a second -I.
find "$out/libres" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

mkdir -p "$out/fwext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/fwext/AndroidManifest.xml"
cat > "$out/fwext/res/values/public.xml" <<'XML'
<resources>
  <!-- framework attrs newer than API 29 that AndroidX resources reference; ids = android.R.attr values -->
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$out/fwext/AndroidManifest.xml" -S "$out/fwext/res" -F "$out/fwext.apk"

extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

# API 29's framework-res knows no foregroundServiceType "specialUse" (API 34): aapt v1 compiles a copy without it.
sed -E 's/[[:space:]]android:foregroundServiceType="specialUse"//' "${TEST_MANIFEST:-$manifest}" > "$out/AndroidManifest.xml"

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" "${resargs[@]}" \
  -I "$FRAMEWORK" -I "$out/fwext.apk" \
  --custom-package "$pkg" --extra-packages "$extra_csv" \
  -J "$out/r" -F "$out/resources.ap_" \
  2> >(grep -vE 'beyond type entryCount|entry count inconsistent' >&2)

mkdir -p "$testcls/com/android/tools"
cat > "$testcls/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=${TEST_MANIFEST:-$manifest}
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
