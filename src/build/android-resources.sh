#!/usr/bin/env bash
# Builds what Robolectric needs from the app's res/ and the AARs that Maven resolved
# (maven-dependency-plugin:build-classpath lists them in target/aars/{main,test}.txt):
#   1. target/android/AndroidManifest.xml   merged manifest (adds the ui-test-manifest activity)
#   2. target/android/resources.ap_         binary resource table (aapt2) of app + AAR resources
#                                           and the app's assets,
#                                           app ids pinned by src/main/res/values/public.xml
#   3. target/generated-sources/aapt/       R.java of every AAR package that has resources
#   4. target/classes, target/test-classes  classes.jar (+ libs/*.jar) of main / test-only AARs
#   5. target/test-classes/com/android/tools/test_config.properties  read by Robolectric
# Usage: android-resources.sh <basedir> <builddir> <app package> <framework-res.apk> <local repo>
set -euo pipefail

base=$1 build=$2 pkg=$3 framework=$4 repo=$5
aars=$build/aars
out=$build/android
gen=$build/generated-sources/aapt
AAPT2=${AAPT2:-aapt2}

command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$out" "$gen" "$aars/main" "$aars/test"
mkdir -p "$out/compiled" "$gen" "$build/classes" "$build/test-classes/com/android/tools"

# Unpack each listed AAR to target/aars/{main,test}/<its path in the local repository>.
unpack_aars() { # $1 = main|test
  local f rel
  { tr ":" "\n" < "$aars/$1.txt"; echo; } | while read -r f; do
    [ -n "$f" ] || continue
    rel=${f#"$repo"/}; rel=${rel%.aar}
    mkdir -p "$aars/$1/$rel"
    # exit code 11: some of the names are not in this AAR
    unzip -qo "$f" 'AndroidManifest.xml' 'R.txt' 'classes.jar' 'libs/*' 'res/*' -d "$aars/$1/$rel" \
      2> >(grep -v 'filename not matched' >&2) || [ $? -eq 11 ]
  done
}
unpack_aars main
unpack_aars test
mapfile -t main_aars < <(cd "$aars/main" && find . -name AndroidManifest.xml -printf '%h\n' | cut -c3- | sort)
mapfile -t test_aars < <(cd "$aars/test" && find . -name AndroidManifest.xml -printf '%h\n' | cut -c3- | sort)
declare -A in_main=()
for d in "${main_aars[@]}"; do in_main[$d]=1; done

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# 1. Merged manifest: the app manifest plus, when ui-test-manifest is a test dependency,
#    the ComponentActivity it declares (createComposeRule() launches that activity).
manifest=$out/AndroidManifest.xml
extra_activity=
if [ -d "$aars/test/androidx/compose/ui/ui-test-manifest" ]; then
  extra_activity='        <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />'
fi
awk -v add="$extra_activity" '/<\/application>/ && add != "" { print add } { print }' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"
# aapt2 needs a package attribute (a Gradle project keeps it in build.gradle's namespace).
grep -q 'package="' "$manifest" || sed -i "0,/<manifest /s//<manifest package=\"$pkg\" /" "$manifest"

# 2./3. Compile every resource directory, then link them all at once.
link_args=()
extra_packages=()
n=0
compile_aar() { # $1 = unpacked AAR dir
  local dir=$1
  n=$((n + 1))
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's framework-res.apk is API 29: drop references to android:lStar (API 31),
    # which androidx.core declares in a <declare-styleable>.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/"android:lStar"/d; s/ android:lStar="[^"]*"//g'
    "$AAPT2" compile --dir "$dir/res" -o "$out/compiled/$(printf %03d $n).zip"
    link_args+=(-R "$out/compiled/$(printf %03d $n).zip")
  fi
  # Library code reads its own R class (e.g. androidx.core.R.id.tag_*), which an AAR does
  # not ship: generate one for each AAR that declares resources.
  if [ -s "$dir/R.txt" ]; then
    extra_packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
  fi
}
for d in "${main_aars[@]}"; do compile_aar "$aars/main/$d"; done
for d in "${test_aars[@]}"; do [ -n "${in_main[$d]:-}" ] || compile_aar "$aars/test/$d"; done

"$AAPT2" compile --dir "$base/src/main/res" -o "$out/compiled/app.zip"
link_args+=(-R "$out/compiled/app.zip")   # last = highest priority overlay
[ -d "$base/src/main/assets" ] && link_args+=(-A "$base/src/main/assets")

r_args=()
if [ ${#extra_packages[@]} -gt 0 ]; then
  # --custom-package keeps aapt2 from writing com/example/.../R.java (that one is hand-written).
  pkgs=$(printf '%s\n' "${extra_packages[@]}" | sort -u | paste -sd: -)
  r_args=(--java "$gen" --non-final-ids --custom-package "${pkgs%%:*}")
  [ "$pkgs" != "${pkgs%%:*}" ] && r_args+=(--extra-packages "${pkgs#*:}")
fi

"$AAPT2" link -o "$out/resources.ap_" -I "$framework" --manifest "$manifest" \
  --auto-add-overlay --emit-ids "$out/ids.txt" \
  "${r_args[@]}" "${link_args[@]}"

# Guard: a class in two AARs means two versions of one library (e.g. an old pre-multiplatform
# lifecycle-runtime AAR next to lifecycle-runtime-android): pin one version in the POM.
dups=$( { for d in "${main_aars[@]}"; do echo "$aars/main/$d"; done
          for d in "${test_aars[@]}"; do [ -n "${in_main[$d]:-}" ] || echo "$aars/test/$d"; done; } |
        while read -r d; do [ ! -f "$d/classes.jar" ] || unzip -Z1 "$d/classes.jar"; done |
        { grep '\.class$' || true; } | sort | uniq -d | head -n 20)
if [ -n "$dups" ]; then
  echo "android-resources: classes found in more than one AAR (pin one version of each library):" >&2
  echo "$dups" >&2
  exit 1
fi

# 4. Classes of the AARs, on the class path by way of the output directories.
unpack_classes() { # $1 = AAR dir, $2 = destination
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for d in "${main_aars[@]}"; do unpack_classes "$aars/main/$d" "$build/classes"; done
for d in "${test_aars[@]}"; do [ -n "${in_main[$d]:-}" ] || unpack_classes "$aars/test/$d" "$build/test-classes"; done

# 5. Where Robolectric finds the manifest and the resource table.
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "android-resources: ${#main_aars[@]} main AARs, ${#test_aars[@]} test AARs, R for ${#extra_packages[@]} packages"
