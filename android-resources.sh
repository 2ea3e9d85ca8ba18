#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build directory as its argument, after the AARs are
# copied there: unpacks them, puts each AAR's classes on the compile (and monitor's on the test)
# class path, compiles src/main/res with every AAR's res into R classes and a resource .ap_ with
# Debian's aapt, and tells Robolectric where that .ap_ and the manifest are.
set -euo pipefail
target=$(cd "$1" && pwd)
main=$(cd "$(dirname "$0")/src/main" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for file in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    mkdir -p "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
done

res=() packages=()
for aar in "$target"/aars/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar")
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/test-aars/*/; do
    (cd "$target/test-classes" && jar xf "$aar/classes.jar")
done

aapt package -f -m -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.selroza.fivecarddialeretisalat
EOF
