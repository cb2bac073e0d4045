#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes, and has aapt make R for the app and every library
# package and the resource package (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aar-x r classes
for aar in $(find aar -name '*.aar'); do
    dir=aar-x/$(dirname "${aar#aar/}" | tr / .)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d classes -x 'META-INF/*.kotlin_module'
    done
done
res=()
for dir in aar-x/*/res; do res+=(-S "$dir"); done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-x/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -J r -F resources.ap_ --extra-packages "$packages"
javac -nowarn -d classes $(find r -name '*.java')
