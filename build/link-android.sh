#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven has no AAR support) and links the app's resources with
# theirs through Debian's aapt into target/resources.ap_ (loaded by Robolectric) and R.java for
# the app and for every library package.
# Usage: build/link-android.sh TARGET_DIR
set -euo pipefail

target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
classes=$target/classes

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$unpacked" "$classes" "$gen"
# One link at a time: concurrent builds share target/.
exec 9>"$target/.link.lock"
flock 9

packages=()
res_dirs=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            res=$dir/res
            # aapt v1 against the API-29 framework rejects some newer resource forms: rewrite them.
            find "$res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
            find "$res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
            # <macro name="x">value</macro>: inline each use of @macro/x and drop the definitions.
            grep -rh '<macro ' "$res" | sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s\|@macro/\1\\([\"<]\\)\|\2\\1\|g|p' > "$dir/macros.sed" || true
            find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -f "$dir/macros.sed" -e '/<macro /d'
            # A percent <dimen> is a fraction for aapt v1.
            for pname in $(grep -rhoE '<dimen name="[^"]+">[^<]*%</dimen>' "$res" | sed 's/<dimen name="\([^"]*\)".*/\1/' | sort -u); do
                find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i \
                    -e "s|<dimen name=\"$pname\">\([^<]*%\)</dimen>|<item name=\"$pname\" type=\"fraction\">\1</item>|" \
                    -e "s|@dimen/$pname\([\"<]\)|@fraction/$pname\1|g"
            done
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# android:lStar (API 31) is missing from the API-29 framework: a tiny package "android" supplies it.
lstar=$target/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
    mkdir -p "$lstar/res/values"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$lstar/AndroidManifest.xml"
    printf '<resources>\n    <attr name="lStar" format="float"/>\n    <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n' > "$lstar/res/values/attrs.xml"
    aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.ixsarix\.xyzj$' | paste -sd: -)
# Linked into a fresh folder; only files that changed replace the ones a compile may be reading.
tmp=$(mktemp -d "$target/link.XXXXXX")
mkdir -p "$tmp/r"
aapt package -f -m --auto-add-overlay \
    -I "$framework" -I "$lstar/lstar.apk" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -J "$tmp/r" \
    -F "$tmp/resources.ap_" \
    --extra-packages "$extra" > "$target/aapt.log" 2>&1 || { grep -v '^ResourceType W' "$target/aapt.log" >&2; rm -rf "$tmp"; exit 1; }
(cd "$tmp/r" && find . -name R.java) | while read -r file; do
    if ! cmp -s "$tmp/r/$file" "$gen/$file"; then
        mkdir -p "$(dirname "$gen/$file")"
        mv "$tmp/r/$file" "$gen/$file"
    fi
done
cmp -s "$tmp/resources.ap_" "$target/resources.ap_" || mv "$tmp/resources.ap_" "$target/resources.ap_"
rm -rf "$tmp"
