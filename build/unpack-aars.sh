#!/bin/sh
# Run by Maven in build/aars: unpacks each AAR that Maven copied to target/aar-files, its classes
# (and libs/*.jar) into target/classes, the module's output, and its res/, assets/ and manifest
# into target/aars/<name>, for aapt (build/android.sh).
set -e
mkdir -p target/classes target/aars
for file in target/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  dir=target/aars/$name
  [ "$dir/.done" -nt "$file" ] && continue
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$file" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt reads ids declared as <item type="id">, not the shorter <id> that newer AARs use,
    find "$dir/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # and it refuses a layout's reference to an id that no file has declared yet.
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # Debian's framework-res (API 29) lacks android:lStar (API 31), which core's
    # ColorStateListItem names; it is dropped here, and build/android.sh aliases its R index.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  fi
  touch "$dir/.done"
done
