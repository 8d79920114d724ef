# Run by Maven (generate-resources): unpacks the AARs in target/dependency into target/classes,
# then packages src/main/res with the AARs' resources into target/res.apk for Robolectric and
# compiles the R classes of the libraries that have resources.
set -e
cd target
rm -rf aar gen
mkdir -p aar classes gen
res= pkgs=
for a in dependency/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -s "$d/R.txt" ] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  [ -d "$d/res" ] || continue
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d"/res/values*/*.xml
  res="$res -S $d/res"
done
pkgs=${pkgs#:}
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen \
  --custom-package "${pkgs%%:*}" --extra-packages "${pkgs#*:}"
javac -d classes $(find gen -name R.java)
