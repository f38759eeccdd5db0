#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts each AAR's classes on the class paths,
# links the app's and the AARs' resources with Debian's aapt (against its framework-res.apk), writes
# R for the app and every library package, and tells Robolectric where the linked resources are.
# Maven runs it in generate-sources, after copy-dependencies has put the AARs in target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=com.brararix.smartnotepad
STAMP=$T/android-prepare.stamp

if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml scripts "$T/aars" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

unpack() { # zip dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r" "$T/rtxt"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/rtxt"
RES=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  unpack "$aar" "$d"
  case $name in
    monitor-*|espresso-*) out=$T/test-classes ;;  # the androidx.test AARs that Robolectric brings
    *) out=$T/classes ;;
  esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unpack "$jar" "$out"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads no aapt2-era syntax: rewrite it in the unpacked copy
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[A-Za-z]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[A-Za-z]+")#<attr \1#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

ASSETS=$BASE/src/main/assets
[ -d "$ASSETS" ] || { ASSETS=$T/assets; mkdir -p "$ASSETS"; }
# --extra-packages: the fingerprint dialog in src/main/java (com.galdazo.easyfingerprint) reads R of its own package
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages com.galdazo.easyfingerprint \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"

# Each library package gets an R with the symbols of its own R.txt, valued as the app's R.txt has them
for d in "$X"/*/; do
  [ -s "$d/R.txt" ] || continue
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$lib" ] && [ "$lib" != "$PKG" ] || continue
  dir=$T/generated-sources/r/${lib//.//}
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$lib" '
    FNR == NR { app[$2 " " $3] = $0; next }
    {
      k = $2 " " $3
      if (!(k in app) || seen[k]++) next
      line = app[k]; split(line, f, " "); v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      if (f[1] == "int[]") { decl = "final int[] "; v = "new int[] " v } else decl = "final int "
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static " decl $3 " = " v ";\n"
    }
    END {
      print "package " pkg ";"; print "public final class R {"
      for (i = 1; i <= n; i++) { t = order[i]; print "  public static final class " t " {"; printf "%s", body[t]; print "  }" }
      print "}"
    }' "$T/rtxt/R.txt" "$d/R.txt" > "$dir/R.java"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$PKG
PROPS
touch "$STAMP"
