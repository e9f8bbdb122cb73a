#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR libraries that Maven copied
# to target/aars, puts their classes on the class path (target/classes, or target/test-classes for
# test-only ones) and makes R for the app and each library with Debian's aapt.
# Usage: resources.sh BASEDIR TARGET FRAMEWORK_RES_APK
set -euo pipefail
basedir=$1
target=$2
framework=$3

res=()
packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target"/aars/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$kind" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$target/aar/$name
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        [ "$kind" = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview.R is committed in src/main/java, so aapt makes no second one.
        [ "$package" = androidx.cardview ] || packages+=("$package")
    done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$basedir/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
