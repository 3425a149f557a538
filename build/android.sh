#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# has aapt build R and the resource apk, and builds the native scanner stand-in.
# Usage: build/android.sh JAVA_HOME
set -e
cd "$(dirname "$0")/.."
JAVA_HOME_DIR="$1"
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r" "$T/test-aar-classes"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-aar-classes" "$T/native"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(cd - >/dev/null && realpath "$aar")")
    # androidx.test (Robolectric's) is for the tests only: keep it out of the app's classes.
    dest="$T/classes"
    case "$name" in androidx.test.*) dest="$T/test-aar-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$dest" && jar xf "$(realpath "../../$dir/classes.jar")")
        rm -rf "$dest/META-INF"
    fi
    if [ "$dest" = "$T/classes" ]; then
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            RES_ARGS+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" \
    --extra-packages "$EXTRA" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.ap_"

for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    lib=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
        -o "$T/native/lib$lib.so" "$c" -lm
done
