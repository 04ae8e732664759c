#!/bin/sh
# Run by Maven at initialize: sh android-libs.sh LOCAL_REPOSITORY OFFLINE
# Maven puts no AAR on a class path, so this fetches the Android libraries listed in android-libs.txt
# (test-only ones after the line "test only:"), unpacks their classes into target/classes (test-only
# ones into target/test-classes), and makes the libraries' R classes and the resources apk
# target/app.ap_ with aapt.
set -e
t=target/libs
[ target/app.ap_ -nt android-libs.txt ] && [ target/app.ap_ -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf $t && mkdir -p $t/aar target/classes target/test-classes target/r
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  awk -F: '/^test only/ { s = "test"; next } NF { printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><scope>%s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3, $4 ? $4 : "aar", s ? s : "compile" }' android-libs.txt
  echo '</dependencies></project>'; } > $t/pom.xml
o=; [ "$2" = true ] && o=-o
mvn -q -B $o -f $t -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory=. -Dmdep.useSubDirectoryPerScope
res=; pkgs=
for f in $t/compile/* $t/test/*; do
  out=target/classes; case $f in $t/test/*) out=target/test-classes;; esac
  case $f in *.jar) unzip -qo "$f" -d $out; continue;; esac
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ $out = target/classes ] && [ -d "$d/res" ] || continue
  v=$d/res/values/values.xml
  [ -f "$v" ] && sed -i 's/<id name=/<item type="id" name=/; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$v"
  res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${pkgs#:}" -J target/r -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
