#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that dependency:copy-dependencies put in
# target/dependency, puts their classes in target/classes, makes R for the app and for them with Debian's
# aapt and tells Robolectric where the manifest and the linked resources are.
set -eu
t=target; rm -rf $t/aar $t/r; mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $t/dependency/*.aar; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes; fi
  if [ -d $d/res ]; then
    # aapt v1 knows no <id name="x"/> shorthand
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
