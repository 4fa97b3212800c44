#!/usr/bin/env bash
# The build's resource step (run by Maven in generate-sources, see README.md):
#  1. unpacks the copied AARs and puts each classes.jar (and libs/*.jar) into target/classes;
#  2. compiles the libraries' res/ (folded down to what the API 29 framework-res can link) and the app's;
#  3. links them with Debian's aapt2 into target/resources.apk, with R classes for the libraries and the
#     ids of the committed com/zendavex/v2/R.java kept through --stable-ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT2=$(command -v aapt2)
CAP=node_modules/@capacitor/android/capacitor/src/main
GAUTH=node_modules/@codetrix-studio/capacitor-google-auth/android/src/main

mkdir -p "$T/classes" "$T/aar" "$T/flat" "$T/generated-sources/r"
stamp="$T/flat/.inputs"
inputs=$( (ls -l "$T"/aars "$T"/test-aars; find src/main/res src/main/AndroidManifest.xml src/main/java/com/zendavex/v2/R.java scripts -type f -exec ls -l {} +) | md5sum)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -f "$T/resources.apk" ]; then
  echo "resources up to date"; exit 0
fi
rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/generated-sources/r"

packages=(com.getcapacitor.android com.codetrixstudio.capacitor.GoogleAuth.capacitorgoogleauth com.syvinor.shake)
skip_packages=" coil.base com.google.android.play.corecommon com.getcapacitor.community.speechrecognition.speechrecognition com.zendavex.v2 "
res_dirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [[ "$skip_packages" != *" $pkg "* ]]; then packages+=("$pkg"); fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=("$dir/res")
done

# Test-only AARs (Robolectric's androidx.test) go to the test class path.
mkdir -p "$T/test-classes"
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aars/$(basename "$aar")" ] || continue
  unzip -q -o -j "$aar" classes.jar -d "$T/aar/test"
  unzip -q -o "$T/aar/test/classes.jar" -d "$T/test-classes"
done

# Fold a library res/ dir so that the API 29 framework can link it.
fold() {
  local src=$1 out=$2
  mkdir -p "$out"
  cp -r "$src"/. "$out"/
  for d in $(ls "$out" | awk -F-v '{print $NF" "$0}' | sort -n | cut -d" " -f2); do
    if [[ "$d" =~ ^(.*)-v([0-9]+)$ ]] && [ "${BASH_REMATCH[2]}" -ge 30 ]; then
      base=${BASH_REMATCH[1]}
      if [[ "$base" == values* ]]; then rm -rf "$out/$d"; continue; fi
      mkdir -p "$out/$base-v29"
      cp -r "$out/$d"/. "$out/$base-v29"/
      rm -rf "$out/$d"
    fi
  done
  grep -rlE '@android:[a-z]+/system_' "$out" | xargs -r rm -f || true
  grep -rl 'android:lStar' "$out" | xargs -r sed -i '/android:lStar/d' || true
}

i=0
overlays=()
for res in "${res_dirs[@]}" "$CAP/res" "$GAUTH/res"; do
  [ -d "$res" ] || continue
  i=$((i + 1))
  folded="$T/flat/res$i"
  fold "$res" "$folded"
  "$AAPT2" compile --dir "$folded" -o "$T/flat/lib$i.zip"
  overlays+=(-R "$T/flat/lib$i.zip")
done
"$AAPT2" compile --dir src/main/res -o "$T/flat/app.zip"
overlays+=(-R "$T/flat/app.zip")

# Every field of the committed R.java keeps its id: com.zendavex.v2:type/name = 0x7f...
python3 - src/main/java/com/zendavex/v2/R.java > "$T/flat/stable-ids.txt" <<'EOF'
import re, sys
kind = None
for line in open(sys.argv[1]):
    m = re.search(r'class (\w+) \{', line)
    if m and m.group(1) != 'R':
        kind = m.group(1)
        continue
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        print(f'com.zendavex.v2:{kind}/{name} = 0x{int(m.group(2)):08x}')
EOF

# The types R.java does not name get the free type ids, one resource of each pinned, so that aapt2
# gives no other type an id that R.java's types hold.
"$AAPT2" link -o "$T/flat/probe.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}"
"$AAPT2" dump resources "$T/flat/probe.apk" | python3 -c '
import re, sys
ids = open(sys.argv[1]).read()
taken = {int(m, 16) for m in re.findall(r"= 0x7f([0-9a-f]{2})", ids)}
named = set(re.findall(r":(\w+)/", ids))
first = {}
for line in sys.stdin:
    m = re.match(r"\s+resource 0x[0-9a-f]+ (\w+)/(\S+)", line)
    if m and m.group(1) not in named:
        first.setdefault(m.group(1), m.group(2))
free = (t for t in range(1, 0x80) if t not in taken)
with open(sys.argv[1], "a") as out:
    for kind in sorted(first):
        out.write(f"com.zendavex.v2:{kind}/{first[kind]} = 0x7f{next(free):02x}0000\n")
' "$T/flat/stable-ids.txt"

assets=(-A src/main/assets)
[ -d "$CAP/assets" ] && assets+=(-A "$CAP/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
"$AAPT2" link -o "$T/resources.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" "${assets[@]}" --stable-ids "$T/flat/stable-ids.txt" \
  --java "$T/generated-sources/r" --extra-packages "$extra" --no-version-vectors --warn-manifest-validation
rm -f "$T/generated-sources/r/com/zendavex/v2/R.java"
echo "$inputs" > "$stamp"
echo "linked $T/resources.apk"
