#!/usr/bin/env bash
# Run by the pom before compiling: puts the AARs' classes on the class path (Maven leaves AARs
# off it), writes each AAR's R class from its R.txt (Debian's aapt can't compile the AARs' res),
# links the app's own resources into an apk with aapt, tells Robolectric where they are, and makes
# the site stand-in's certificate.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/aar-r
rm -rf "$generated" "$target/aar-unpacked"
mkdir -p "$target/classes" "$generated" "$target/aar-unpacked" "$target/test-classes/com/android/tools"

# Each id distinct, at or above 0x7f000000 (View.setTag refuses lower keys) and clear of the
# app's own resource types.
next_id=$((0x7f200000))
for aar in "$target"/aars/*.aar; do
    unpacked=$target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$unpacked" 2>/dev/null || true
    [ -f "$unpacked/classes.jar" ] && unzip -q -o "$unpacked/classes.jar" -d "$target/classes"
    [ -s "$unpacked/R.txt" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)
    mkdir -p "$generated/${package//.//}"
    awk -v package="$package" -v next_id="$next_id" '
        $1 == "int" && $2 != "styleable" { fields[$2] = fields[$2] sprintf("        public static int %s = 0x%x;\n", $3, next_id++) }
        $1 == "int" && $2 == "styleable" { fields[$2] = fields[$2] sprintf("        public static int %s = %s;\n", $3, $4) }
        $1 == "int[]" { values = $0; sub(/^[^{]*/, "", values)
                        fields[$2] = fields[$2] sprintf("        public static int[] %s = new int[] %s;\n", $3, values) }
        END {
            printf "package %s;\n\npublic final class R {\n", package
            for (type in fields) printf "    public static final class %s {\n%s    }\n", type, fields[type]
            print "}"
            print next_id > "/dev/stderr"
        }' "$unpacked/R.txt" > "$generated/${package//.//}/R.java" 2> "$target/aar-next-id"
    next_id=$(cat "$target/aar-next-id")
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F "$target/wordy-resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/wordy-resources.apk
android_custom_package=kz.soltalor.wordy
PROPERTIES

# The site stand-in's own certificate for reader.example, and a trust store holding it.
standin=$target/stand-in
if [ ! -f "$standin/trust.p12" ]; then
    mkdir -p "$standin"
    keytool -genkeypair -alias reader.example -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=reader.example -ext SAN=dns:reader.example \
        -storetype PKCS12 -keystore "$standin/site.p12" -storepass standin -keypass standin
    keytool -exportcert -alias reader.example -keystore "$standin/site.p12" -storepass standin -file "$standin/site.crt"
    keytool -importcert -noprompt -alias reader.example -file "$standin/site.crt" \
        -storetype PKCS12 -keystore "$standin/trust.p12" -storepass standin
fi
