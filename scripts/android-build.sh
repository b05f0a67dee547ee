#!/bin/bash
# Run by Maven at generate-sources, from the project's folder, with the JDK's home as $1:
# puts the AARs' classes in target/classes, merges their res/ with the app's into R classes and a
# resource apk (aapt), writes Robolectric's test config, and builds the JNI library native-lib.
set -e
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/native $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
rm -rf $t/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ai.syrizo.noise.reduction
END
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -Istubs/rnnoise \
    src/main/cpp/native-lib.c stubs/rnnoise/rnnoise.c -lspeexdsp -o $t/native/libnative-lib.so
