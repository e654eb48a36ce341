#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied to target/aar/{main,all}:
# unpacks each AAR's classes, compiles the app's resources with Debian's aapt against the AARs'
# resources, writes an R class for each library package with the ids aapt gave, and points
# Robolectric at the compiled resources (see shared/BUILD-NOTES.md).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

resdirs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] || continue
  # aapt 1 rejects some of these resources as shipped.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  resdirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" -J "$T/aapt" --output-text-symbols "$T/aapt" -F "$T/resources.ap_"

# Each library's R class holds the symbols of its own R.txt, with the ids from the app's R.txt.
for dir in "$T"/aar/x/*; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && [ -f "$T/aar/main/$(basename "$dir").aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      kind = ($1 == "int") ? "final int" : "int[]"
      body[$2] = body[$2] "    public static " kind " " $3 " = " value ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$dir/R.txt" "$T/aapt/R.txt" > "$T/generated-sources/r/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telnenor.atronaut
PROPS
