#!/usr/bin/env bash
# Prepares the sources and resources that Maven compiles, run by Maven in generate-sources:
# 1. copies src/main/java to target/src-main, leaving out the files named in build/left-out.txt;
# 2. unpacks the androidx AARs (copied to target/aars by maven-dependency-plugin): classes into
#    target/classes, resources into target/aar/NAME/res; the test-only AARs (target/aars-test) into
#    target/test-aar-classes, which surefire adds to the test class path;
# 3. runs Debian's aapt over src/main/res and the AARs' resources: R.java for the program's three
#    packages and the AARs' packages, and the linked resources that Robolectric loads;
# 4. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
cd "$root"

# 1. sources
rm -rf "$target/src-main"
mkdir -p "$target/src-main"
grep -v '^[[:space:]]*\(#\|$\)' build/left-out.txt > "$target/left-out.patterns" || true
tar -cf - --exclude-from="$target/left-out.patterns" --anchored src/main/java \
  | tar -xf - -C "$target/src-main" --strip-components=3

# 2. AARs (the program's, from target/aars)
mkdir -p "$target/classes" "$target/aar"
packages="com.syvonix.lib.applet:com.syvonix.mop.plugins"
res_args=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    # aapt 1 does not know the <id name="x"/> tag of newer AARs
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

# test-only AARs (in target/aars-test but not in target/aars): classes into target/test-aar-classes
mkdir -p "$target/test-aar-classes"
for aar in "$target"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$target/aars/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > "$target/test-aar.jar" && \
    unzip -q -o "$target/test-aar.jar" -d "$target/test-aar-classes" -x 'META-INF/*'
  rm -f "$target/test-aar.jar"
done

# 3. resources
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# 4. Robolectric's test config
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.yhkj.ixy
PROPS
