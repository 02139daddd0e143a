#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# puts each AAR's classes.jar on the class path, compiles and links src/main/res and the
# AARs' res/ with Debian's aapt2, generates R (ids pinned by the given R.java files), and
# writes the test_config.properties through which Robolectric finds the manifest, the
# linked resources and the assets.
set -euo pipefail
base=$(cd "$1" && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
aars="$t/aar" compiled="$t/res-compiled" gen="$t/generated-sources/r"
rm -rf "$compiled" "$gen" && mkdir -p "$compiled" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

overlays=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir="$aars/${name}"
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  dest="$t/classes"
  case "$name" in monitor-*|espresso-*) dest="$t/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qqo "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$compiled/$name.zip"
    overlays+=(-R "$compiled/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$compiled/app.zip"
packages+=(com.norlatix.ucashier com.xiaomi.mitv.tvpush.tvpushsdk)

# The given R classes name the ids every existing resource keeps.
python3 - "$t/stable-ids.txt" "$base/src/main/java/com/xiaomi/mitv/shop2/R.java" \
    "$base/src/main/java/com/norlatix/ucashier/R.java" <<'PY'
import re, sys
ids = {}
for path in sys.argv[2:]:
    kind = None
    for line in open(path):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'int (\w+)\s*=\s*(0x7f[0-9a-fA-F]{6})', line)
        if m and kind != 'styleable':
            ids.setdefault(f'com.xiaomi.mitv.shop2:{kind}/{m.group(1)}', m.group(2))
open(sys.argv[1], 'w').write(''.join(f'{k} = {v}\n' for k, v in sorted(ids.items())))
PY

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt2 link -o "$t/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$gen" --stable-ids "$t/stable-ids.txt" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --auto-add-overlay "${assets[@]}" "${overlays[@]}" -R "$compiled/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.xiaomi.mitv.shop2
PROPS
