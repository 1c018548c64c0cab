#!/usr/bin/env bash
# Prepares the Android libraries for Maven (run by pom.xml in generate-sources): downloads the flat
# list in android-libs.txt, unpacks their classes into target/classes (test ones into
# target/test-classes) and has Debian's aapt build the resource package and the R classes.
# $1 is Maven's local repository.
set -eu
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

# AndroidX POMs can't be resolved by Maven (ranges, AARs without type): copy the flat list instead.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId><version>1</version><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  while read -r kind coords; do
    IFS=: read -r g a v t <<< "$coords"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><outputDirectory>\${basedir}/android-libs/$kind</outputDirectory></artifactItem>"
  done < android-libs.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $T/android-libs.xml
mvn -q -B -f $T/android-libs.xml -Dmaven.repo.local="$1" dependency:copy

for kind in main test; do
  [ $kind = main ] && out=$T/classes || out=$T/test-classes
  for f in $T/android-libs/$kind/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar) d=$T/aar/$(basename "$f" .aar)
             rm -rf "$d"; unzip -qo "$f" -d "$d"
             for j in "$d"/classes.jar "$d"/libs/*.jar; do
               if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
             done ;;
    esac
  done
done

# Debian's aapt (AAPT 1, API 29) rejects AAPT2's <id name=".."/> and the attr android:lStar.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +

# ... and API 30's foregroundServiceType "microphone", which Robolectric doesn't read: drop it there.
sed 's# android:foregroundServiceType="microphone"##' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
libres=""; pkgs=""
for d in $T/aar/*; do
  [ -s "$d/R.txt" ] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  if [ -d "$d/res" ]; then libres="$libres -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res $libres \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
