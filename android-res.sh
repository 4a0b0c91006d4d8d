#!/bin/bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that it copied to target/aar so that
# their classes reach the class path, links their res and src/main/res with Debian's aapt2
# against Debian's framework-res.apk, compiles the R classes and points Robolectric at the APK.
set -e
t=$PWD/target
rm -rf $t/aarx $t/flat $t/r && mkdir -p $t/aarx $t/flat $t/r $t/classes/com/android/tools
packages=
for aar in $t/aar/*.aar; do
  d=$t/aarx/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $t/classes; done
  if [ -d $d/res ]; then
    aapt2 compile --dir $d/res -o $t/flat/$(basename $d).zip
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --extra-packages ${packages#:} $(printf -- '-R %s ' $t/flat/*.zip $t/app-res.zip) \
  --java $t/r -o $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.apk $PWD/src/main/AndroidManifest.xml \
  > $t/classes/com/android/tools/test_config.properties
