#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that Maven copied to TARGET/aar-files:
# their classes go into the output folders (main AARs to classes, test-only ones to test-classes),
# and Debian's aapt makes R for the app and for each library package with resources, plus the
# resource apk that Robolectric loads. The AndroidX AARs' resources clash with the support
# library's in aapt, so only their classes are used.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
unpack() { # $1: folder of .aar files, $2: class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
  done
}
unpack "$target/aar-files/main" "$target/classes"
unpack "$target/aar-files/test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

res=() packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  [[ -d $dir/res && -e $target/aar-files/main/$name.aar ]] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [[ $package == androidx.* ]] && continue
  res+=(-S "$dir/res")
  packages+=("$package")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app-resources.apk" \
  -S "$base/src/main/res" "${res[@]}"
