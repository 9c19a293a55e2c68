#!/usr/bin/env bash
# Links src/main/res with the res folders of all AARs (unpacked by antrun into target/aar-res/<name>/)
# using Debian's aapt v1 against the API 29 framework, and writes:
#   target/resources.ap_                 compiled resources + binary manifest (Robolectric's android_resource_apk)
#   target/generated-sources/r/**/R.java the app's R, plus an R for every AAR package whose R class AAR bytecode uses
# Usage: aapt-link.sh <src/main> <target> [used|all]     (all = every AAR whose R.txt is non-empty)
set -euo pipefail
MAIN=$1; TARGET=$2; MODE=${3:-used}
AARRES=$TARGET/aar-res
GEN=$TARGET/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] \
  || { echo "aapt-link: needs aapt and $FRAMEWORK (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

# aapt v1 fixups of AAR res (written for aapt2):
# - the API 29 framework has no android:lStar (API 31), which androidx.core declares and uses: drop it;
# - aapt v1 knows no <id name="x"/> (androidx.activity, lifecycle, savedstate use it): write <item type="id" name="x"/>.
grep -rlE 'android:lStar|<id name=' "$AARRES" --include='*.xml' | xargs -r sed -i -E \
  -e 's#<attr name="android:lStar"[[:space:]]*/>##g' -e 's#[[:space:]]*android:lStar="[^"]*"##g' \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# R classes that the AAR classes (unzipped into target/classes) refer to; R classes compiled by an
# earlier build are skipped so that they do not count as references to themselves
refs=$(mktemp); trap 'rm -f "$refs"' EXIT
grep -rhoaE --exclude='R.class' --exclude='R$*.class' '[A-Za-z0-9_/]+/R\$' "$TARGET/classes" | sort -u > "$refs" || true

pkgs=(); resdirs=()
for d in "$AARRES"/*/; do
  [ -d "$d/res" ] && resdirs+=(-S "${d%/}/res")
  pkg=$(sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  if [ "$MODE" = all ]; then
    [ -s "$d/R.txt" ] && pkgs+=("$pkg")
  else
    grep -qF "${pkg//.//}/R\$" "$refs" && pkgs+=("$pkg")
  fi
done
# MusicService (com.example.android.uamp.media) reads R from its own package
pkgs+=(com.example.android.uamp.media)
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
args=(package -f -m --auto-add-overlay --non-constant-id -J "$GEN" -M "$MAIN/AndroidManifest.xml"
      -I "$FRAMEWORK" -F "$TARGET/resources.ap_" -S "$MAIN/res" "${resdirs[@]}")
[ -d "$MAIN/assets" ] && args+=(-A "$MAIN/assets")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
echo "aapt-link: ${#pkgs[@]} extra R packages ($MODE): $extra"
aapt "${args[@]}"
