#!/usr/bin/env bash
# Maven's generate-sources step: puts every library AAR's classes on the class path (target/classes),
# links the app's and the libraries' resources with Debian's aapt v1 into target/resources.ap_,
# writes the libraries' R classes and tells Robolectric where the linked resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
gen=$target/generated-sources/r
mkdir -p "$target/classes/com/android/tools" "$gen" "$target/aar"
libraries=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt v1 reads neither aapt2's <id name="x"/> nor the android:lStar attribute.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
  fi
  if [ -d "$dir/res" ]; then libraries+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ] && [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libraries[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# The checked-in R of the app is the one compiled; aapt's must give every one of its ids the same value.
ids() { awk '/class [a-z]+ /{for(i=1;i<=NF;i++)if($i=="class")c=$(i+1)} /static (final )?int [A-Za-z_]+ ?=/{
  sub(/.*int /,""); sub(/;.*/,""); gsub(/ /,""); split($0,p,"="); print c, p[1], p[2]}' "$1" |
  while read -r type name value; do echo "$type.$name=$((value))"; done | sort; }
missing=$(comm -23 <(ids "$base/src/main/java/za/zenletor/app/R.java") <(ids "$gen/za/zenletor/app/R.java"))
rm -f "$gen/za/zenletor/app/R.java"
if [ -n "$missing" ]; then echo "aapt's ids differ from the checked-in R: $missing" >&2; exit 1; fi
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=za.zenletor.app
PROPS
