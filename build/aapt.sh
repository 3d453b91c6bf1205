#!/usr/bin/env bash
# Builds the app's resources together with the AARs' with Debian's aapt: writes R.java for the
# libraries' packages into $GEN, the linked resources into $OUT/resources.ap_, and fails where
# aapt's ids differ from those of the hand-written src/main/java/gr/quaratra/tv/R.java.
# Usage: aapt.sh <project root> <exploded AARs dir> <target dir> <framework-res.apk>
set -euo pipefail
root=$1; exploded=$2; out=$3; framework=$4
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aapt-res"; mkdir -p "$gen" "$out/aapt-res"
args=(); packages=()
for dir in "$exploded"/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 can't read <id name=".."/>, nor the API 31 attribute android:lStar: work on a copy.
    cp -r "$dir/res" "$out/aapt-res/$name"
    { grep -rlE '<id name=|android:lStar' "$out/aapt-res/$name" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g; s#android:lStar=#app:lStar=#g' "$f"
      grep -q 'app:lStar=' "$f" && ! grep -q 'xmlns:app=' "$f" && sed -i -E '0,/<selector /s#<selector #<selector xmlns:app="http://schemas.android.com/apk/res-auto" #' "$f"
      true
    done
    args+=(-S "$out/aapt-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
# The app's own R stays hand-written: check aapt gave every one of its fields the same id.
generated=$gen/gr/quaratra/tv/R.java
status=0
while read -r type field value; do
  got=$(awk -v t="$type" -v f="$field" '$0 ~ "class "t" " {in_t=1} in_t && $0 ~ "int "f"=" {gsub(/.*=|;.*/,""); print; exit}' "$generated")
  if [ "${got,,}" != "${value,,}" ]; then echo "aapt gave R.$type.$field ${got:-no id}, R.java says $value" >&2; status=1; fi
done < <(awk '/class [a-z]+ /{match($0,/class [a-z]+ /); t=substr($0,RSTART+6,RLENGTH-7)} /int [A-Za-z_]+ = 0x/{for(i=1;i<=NF;i++) if($i=="int"){f=$(i+1); v=$(i+3); gsub(/;.*/,"",v); print t, f, v}}' "$root/src/main/java/gr/quaratra/tv/R.java")
rm "$generated"
exit $status
