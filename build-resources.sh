#!/usr/bin/env bash
# Puts the AARs' classes on the class path (unzipped into target/classes) and makes R and the
# resources apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r-java && mkdir -p aar classes generated-sources/r lstar/res/values
sources=(-S ../src/main/res)
packages=()
for file in aars/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 does not read <id name="…"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id /<item type="id" /g' {} +
    sources+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is the project's own file (src/main/java/androidx/cardview/R.java).
  [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done
# framework-res.apk (API 29) lacks android:lStar, which androidx.core 1.7+ declares.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
  -J generated-sources/r -F resources.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 \
  | { grep -v "^ResourceType W" || true; }
