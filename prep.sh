# Unpacks the AARs' classes, packages all resources for Robolectric and compiles the androidx R classes.
set -e
cd target/dependency
for a in *.aar; do unzip -qo $a -d $a-; unzip -qo $a-/classes.jar -d ../classes; done
sed -i -e 's/<id /<item type="id" /' -e /android:lStar/d */res/values/values.xml
# Debian's framework-res predates foregroundServiceType="specialUse" (API 34).
sed 's/ android:foregroundServiceType="[^"]*"//' ../../src/main/AndroidManifest.xml > ../AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M ../AndroidManifest.xml -S ../../src/main/res `printf ' -S %s' */res` \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages `sed -n 's/.*package="\([^"]*\).*/\1/p' */AndroidManifest.xml | paste -sd:` -J . -F ../app.ap_
javac -d ../classes `find androidx -name R.java`
