#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied (classes.jar onto the class path, res into aapt), makes R.java and the resource apk with
# Debian's aapt, and builds the native stand-in of bluetooth-reader-lib-btsdk14 with gcc.
# Arguments: the build directory, java.home, the resource apk to write.
set -euo pipefail
target=$1 java_home=$2 apk=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$target/native" "$target/tmp"

res_dirs=() packages=()
for aar in "$target"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        # Test-scope AARs (androidx.test) stay out of target/test-classes, where surefire would
        # take their Test* classes for tests.
        if [ "$scope" = test ]; then out="$target/aar-test-classes"; else out="$target/classes"; fi
        (cd "$out" && jar xf "$dir/classes.jar")
    fi
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id" .../>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$apk"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libbluetooth-reader-lib-btsdk14.so" "$root/stubs/native/btsdk14.c"
