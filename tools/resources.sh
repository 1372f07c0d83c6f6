#!/usr/bin/env bash
# Builds what the Android build tools would: unpacks the AAR libraries that Maven copied to
# target/aar (their classes go to target/classes), compiles the resources with Debian's aapt
# into target/resources.ap_ and R.java files, writes Robolectric's test_config.properties and
# makes the localhost certificate of the content server stand-in (stubs/server).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked
mkdir -p $T/aar-unpacked $T/classes $T/test-classes/com/android/tools $T/stubs

res_dirs="-S src/main/res"
asset_dirs=""
packages=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$dir/res" ] && res_dirs="$res_dirs -S $dir/res"
    [ -d "$dir/assets" ] && asset_dirs="$asset_dirs -A $dir/assets"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$package" != "androidx.cardview" ] && packages="$packages:$package"
done
rm -rf $T/aar

# aapt v1 does not read three forms that aapt2 writes in the libraries' resources.
python3 - $T/aar-unpacked <<'PY'
import glob, re, sys
for path in glob.glob(sys.argv[1] + "/*/res/*/*.xml"):
    text = original = open(path, encoding="utf-8").read()
    if "/values" in path:
        text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda tag: re.sub(r'\s*format="[^"]*"', '', tag.group(0)), text)
    else:
        text = text.replace('"@id/', '"@+id/')
    if text != original:
        open(path, "w", encoding="utf-8").write(text)
PY

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res_dirs $asset_dirs \
    -F $T/resources.ap_ -J $T/generated-sources/r -m --extra-packages "${packages#:}"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tech.buzen.medicalchineseapp
PROPS

if [ ! -f $T/stubs/truststore.p12 ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/stubs/localhost.p12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias localhost -keystore $T/stubs/localhost.p12 -storepass changeit \
        -file $T/stubs/localhost.cer
    keytool -importcert -noprompt -alias localhost -file $T/stubs/localhost.cer -storetype PKCS12 \
        -keystore $T/stubs/truststore.p12 -storepass changeit
fi
