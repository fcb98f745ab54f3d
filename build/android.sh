#!/bin/sh
# Run by Maven in generate-sources: aapt on the app's resources and the AARs' (unpacked by
# build/unpack-aars.sh): R.java for the app, its libraries and each AAR package, and the resource
# package that Robolectric loads in binary mode, with its config.
# Usage: sh build/android.sh /path/to/framework-res.apk
set -e
framework=$1
target=target
gen=$target/generated-sources/r
out=$target/android
mkdir -p "$gen" "$out/test-config/com/android/tools"

# The app's assets and the AARs' (Iconify's font, for one), merged as Android's build merges them.
rm -rf "$out/assets"
mkdir -p "$out/assets"
for dir in build/aars/target/aars/*/assets src/main/assets; do
  [ -d "$dir" ] && cp -r "$dir/." "$out/assets/"
done
assets="-A $out/assets"

# Data binding: the app's resources with each binding layout made plain, and the binding classes
# (build/databinding.py).
python3 build/databinding.py src/main/res

# The app's own resources come first, so that they win over the libraries', then those of the
# stand-ins in stubs/.
res="-S $out/res"
[ -d stubs/res ] && res="$res -S stubs/res"
# The project's libraries read their own R, as do the data-binding stand-in and each AAR with
# resources.
packages="uk.brinerix.multiplayerview:se.melravel.tvepg:androidx.databinding"
for dir in build/aars/target/aars/*/; do
  [ -d "${dir}res" ] || continue
  res="$res -S ${dir}res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done

# The merged manifest (build/manifest.py): Robolectric reads the one in the resource package.
python3 build/manifest.py src/main/AndroidManifest.xml "$out/AndroidManifest.xml" \
  build/aars/target/aars/*/AndroidManifest.xml

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" $res $assets \
  -I "$framework" -J "$gen" -F "$out/resources.ap_"

# Each other package's R extends the app's R class by class, so that its fields resolve to the
# app's ids without a copy of the whole table per package.
app_r=$gen/uk/brinerix/template/R.java
sed -i -e 's/public static final class /public static class /' \
  -e 's/^\(\s*\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$app_r"
kinds=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$app_r")
for package in $(echo "$packages" | tr : ' '); do
  dir=$gen/$(echo "$package" | tr . /)
  mkdir -p "$dir"
  {
    echo "package $package;"
    echo "public final class R {"
    for kind in $kinds; do
      echo "    public static final class $kind extends uk.brinerix.template.R.$kind {}"
    done
    echo "}"
  } > "$dir/R.java"
done

cat > "$out/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/$out/AndroidManifest.xml
android_merged_assets=$(pwd)/$out/assets
android_resource_apk=$(pwd)/$out/resources.ap_
android_custom_package=uk.brinerix.template
EOF
