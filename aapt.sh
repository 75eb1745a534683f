#!/bin/bash
# Android resources with Debian's aapt (framework-res.apk = API 29); run by Maven (exec) in generate-sources.
# In:  src/main/{AndroidManifest.xml,res,assets}; target/aars/<scope>/*.aar (copied by maven-dependency-plugin)
# Out: target/classes + target/test-classes (AAR classes), target/generated-sources/r (R.java),
#      target/resources.ap_ (binary resources + manifest + assets, loaded by Robolectric)
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
APP_EXTRA_PACKAGES=com.fennomex.lib.android   # app-side packages that share the app's R
T=target; A=$T/aar; W=$T/aapt; GEN=$T/generated-sources/r
trap 'rm -rf $T/aars' EXIT                # copy-dependencies never prunes: take a fresh copy each build
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main pom.xml "$0" -newer $T/resources.ap_ ! -path 'src/main/java*' | head -1)" ]; then
  exit 0                                  # up to date
fi
rm -rf $A $W $GEN; mkdir -p $A $W $GEN $T/classes $T/test-classes

# 0. Unpack AARs; their classes.jar go to the class output dirs (Maven never puts an AAR on a class path)
for f in $T/aars/compile/*.aar $T/aars/runtime/*.aar; do
  [ -f "$f" ] || continue
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done
for f in $T/aars/test/*.aar; do           # androidx.test:monitor etc., brought by Robolectric
  unzip -p "$f" classes.jar > $W/t.jar && unzip -qo $W/t.jar -d $T/test-classes
done

# 1. Make AAR resources digestible for aapt 1 linking against API 29
#    a) drop resources qualified for API 30+ (they use attrs/colors that API 29 lacks)
find $A -path '*/res/*' -type d -regex '.*-v[3-9][0-9]' -prune -exec rm -rf {} +
#    b) aapt2-only syntax: <macro> (inline it), <id name>, fractions in <dimen>,
#       format= on android: attrs in declare-styleable, forward @id/ references in layouts
{ grep -rhoE '<macro name="[^"]*">[^<]*</macro>' --include='*.xml' $A || true; } |
  sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > $W/macros.sed
find $A -path '*/res/*.xml' -print0 | xargs -0 sed -i -E -f $W/macros.sed -e '/<macro name=/d'
find $A -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
find $A -path '*/res/*/*.xml' ! -path '*/res/values*' -print0 | xargs -0 sed -i -e 's#"@id/#"@+id/#g'

# 2. androidx.core declares <attr name="android:lStar"/> (API 31): give aapt a stub "android"
#    package holding just that public attr, with its real id (android.R.attr.lStar = 0x01010647)
mkdir -p $W/stub/res/values
echo '<manifest package="android"/>' > $W/stub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $W/stub/res/values/public.xml
aapt package -f -x -M $W/stub/AndroidManifest.xml -S $W/stub/res -F $W/android-stub.apk

# 3. One resource table: app res first (wins), then each AAR's res as an overlay. R.java for the app,
#    com.fennomex.lib.android and every AAR package that has resources (non-empty R.txt)
RES=(-S src/main/res); PKGS=$APP_EXTRA_PACKAGES
for d in $A/*/; do
  [ -d ${d}res ] && RES+=(-S ${d}res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml | head -1)
  [ -s ${d}R.txt ] && [ "$p" != androidx.cardview ] && PKGS+=:$p   # androidx.cardview.R is hand-written
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
CMD=(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $W/android-stub.apk
     "${RES[@]}" "${ASSETS[@]}" -J $GEN --extra-packages $PKGS -F $T/resources.ap_)
echo "${CMD[@]}" > $W/command.txt
"${CMD[@]}" 2>&1 | { grep -v -e '^ResourceType W' -e 'has no default translation' || true; }
