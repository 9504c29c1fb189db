#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes; test-only ones from
# target/aar-test into target/test-classes) and runs aapt over src/main/res and every AAR's res
# (appcompat-v7's aside: its R comes from androidx appcompat's, whose older copy it is, and clashes):
# R for br.wyden.mobile and each AAR package, and target/resources.ap_ (with src/main/assets).
set -euo pipefail
target=$1 framework=$2
base=$(dirname "$target")
cd "$target"
unpack() { # aar, classes dir
  local dir=${1%.aar}
  [ -d "$dir" ] && return
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  # aapt v1 knows no <id name=.../>
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
  fi
}
for aar in aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" test-classes; done
packages=() res=()
for aar in aar/*.aar; do
  unpack "$aar" classes
  dir=${aar%.aar}
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [[ $dir != aar/appcompat-v7-* ]]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
