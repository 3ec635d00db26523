#!/bin/bash
# Build step run by Maven at generate-sources (see pom.xml):
# unpacks the AARs onto the class path, runs Debian's aapt over src/main/res and the AARs' res,
# writes an R for every package that imports one, and points Robolectric at the aapt package.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.rani.android
mkdir -p $T/classes $T/test-classes $T/aar-x $T/aapt

unpack() { # $1: folder of copied AARs, $2: class output
  for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    mode=-n
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      mode=-o; rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      # Debian's aapt (v1) does not know the <id name=".."/> shorthand of newer AARs
      [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
      touch "$dir/.done"
    fi
    # -n: only what is missing (an incremental javac run may have removed classes it did not write); -o: a new AAR
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q $mode "$jar" -d "$2" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 2>/dev/null
    done
    echo "$dir"
  done
}
MAIN_AARS=$(unpack $T/aars $T/classes)
unpack $T/test-aars $T/test-classes >/dev/null

RES_ARGS=(-S src/main/res)
PACKAGES=()
for dir in $MAIN_AARS; do
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done

GEN=$T/generated-sources/r.new
rm -rf $GEN; mkdir -p $GEN
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J $GEN -F $T/aapt/resources.ap_

APP_R=$GEN/${APP_PACKAGE//.//}/R.java
sed -i 's/public static final class/public static class/' "$APP_R"
KINDS=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$APP_R")

# Packages of this project that use an R of their own name, then the libraries'.
while read -r pkg; do [ -n "$pkg" ] && PACKAGES+=("$pkg"); done < scripts/r-packages.txt
for pkg in $(printf '%s\n' "${PACKAGES[@]}" | sort -u); do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for k in $KINDS; do echo "  public static final class $k extends $APP_PACKAGE.R.$k {}"; done
    echo "}"
  } > "$out"
done

rm -rf $T/generated-sources/r; mv $GEN $T/generated-sources/r

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS

# The stand-in for the native PDF engine (stubs/native), on java.library.path for tests and the start command.
if ls stubs/native/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p $T/native
  if [ ! -f $T/native/libodyssey.so ] || [ -n "$(find stubs/native -newer $T/native/libodyssey.so)" ]; then
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libodyssey.so stubs/native/*.c -lz
  fi
fi
