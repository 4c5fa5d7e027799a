#!/usr/bin/env bash
# Android's part of the Maven build, run by pom.xml in generate-sources:
# 1. unpacks each AAR (copied by maven-dependency-plugin) and its classes into target/classes
#    (test-only AARs into target/test-classes), where the compilers and surefire find them;
# 2. merges the app's manifest with the libraries' ones (Android's manifest merger);
# 3. compiles the app's and the AARs' res with aapt into a resource APK for Robolectric, writes an
#    R class for each AAR package, keeps R.java's ids (public.xml) and fails when an id differs;
# 4. points Robolectric at the results (com/android/tools/test_config.properties).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
package=it.draroza.car2
t=target
gen=$t/generated-sources/r

stamp=$t/classes/META-INF/car2-aars-unpacked
if [ ! -f $stamp ]; then
    mkdir -p $t/classes/META-INF $t/test-classes $t/aar/x
    for scope in main all; do
        out=$t/classes; [ $scope = all ] && out=$t/test-classes
        for aar in $t/aar/$scope/*.aar; do
            d=$t/aar/x/$(basename "$aar" .aar)
            [ -d "$d" ] && [ $scope = all ] && [ -f "$t/aar/main/$(basename "$aar")" ] && continue
            if [ ! -d "$d" ]; then
                unzip -q -o "$aar" -d "$d"
                # aapt v1 reads neither <id> tags in values files nor API 31's android:lStar.
                find "$d/res" -path '*/values*/*.xml' -exec sed -i \
                    -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
                    -e '/<attr name="android:lStar"/d' {} + 2>/dev/null || true
            fi
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d $out
            done
        done
    done
    touch $stamp
fi

# Manifest merger's class path, resolved once.
if [ ! -s $t/merger.cp ]; then
    mvn -B -q -f build/manifest-merger.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$t/merger.cp"
fi
libs=$(find $t/aar/x -maxdepth 2 -name AndroidManifest.xml | sort | paste -sd:)
mkdir -p $t/merged
java -cp "$(cat $t/merger.cp)" com.android.manifmerger.Merger \
    --main src/main/AndroidManifest.xml --libs "$libs" --out $t/merged/AndroidManifest.xml \
    --property PACKAGE=$package > $t/merged/merger.log 2>&1 \
    || { cat $t/merged/merger.log; exit 1; }

# public.xml from R.java, so that aapt gives R.java's ids.
mkdir -p $t/public-res/values
python3 - src/main/java/it/draroza/car2/R.java $t/public-res/values/public.xml <<'PY'
import re, sys
src = open(sys.argv[1]).read()
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', src, re.S):
    for name, rid in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
        name = name.replace('_', '.') if cls == 'style' else name
        out.append(f'    <public type="{cls}" name="{name}" id="{rid}"/>')
open(sys.argv[2], 'w').write('\n'.join(out + ['</resources>', '']))
PY

res=(-S $t/public-res -S src/main/res)
pkgs=()
for d in $t/aar/x/*; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/merged/AndroidManifest.xml \
    -I "$framework" "${res[@]}" -F $t/resources.ap_ -J $gen \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

# R.java stays the app's one R: its ids must be aapt's.
python3 - src/main/java/it/draroza/car2/R.java $gen/it/draroza/car2/R.java <<'PY'
import re, sys
def ids(path, pattern):
    src, found = open(path).read(), {}
    for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n\s*\}', src, re.S):
        for name, rid in re.findall(pattern, body):
            found[(cls, name)] = int(rid, 16)
    return found
mine = ids(sys.argv[1], r'int (\w+) = (0x[0-9a-f]+);')
aapt = ids(sys.argv[2], r'final int (\w+)=(0x[0-9a-f]+);')
bad = [f'R.{c}.{n}: R.java {v:#x}, aapt {aapt.get((c, n), 0):#x}' for (c, n), v in mine.items() if aapt.get((c, n)) != v]
if bad:
    sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
PY
rm $gen/it/draroza/car2/R.java

mkdir -p $t/test-classes/com/android/tools $t/assets
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$t/merged/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=$package
PROPS
