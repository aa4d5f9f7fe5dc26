#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs that
# Maven leaves off the class path, and has Debian's aapt build R and resources.ap_.
set -euo pipefail
target=$(realpath -m "${1:-target}")
cd "$(dirname "$0")"
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

# Packages whose R the code reads (besides the manifest's own).
packages=gr.selvoro.citrongo.enterprise.client.basic
packages+=:gr.selvoro.citrongo.enterprise.client.basic.core.storage.fipssupport
packages+=:gr.selvoro.citrongo.enterprise.client.basic.chat
packages+=:gr.selvoro.citrongo.enterprise.client.basic.groups
packages+=:gr.selvoro.citrongo.enterprise.client.basic.notes
packages+=:gr.selvoro.citrongo.enterprise.client.basic.smartoffice
packages+=:gr.selvoro.testfra

res=(-S src/main/res)
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # Test-only AARs (Robolectric's androidx.test) go to the test class path.
  case "$(basename "$aar")" in androidx.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  case "$(basename "$aar")" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=:$pkg
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"

# The stand-in native library of the document engine (and the no-GPU driver its tests use).
bash stubs/native/build.sh "$target/native"
