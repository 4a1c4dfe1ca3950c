#!/usr/bin/env bash
# Run by Maven (exec:exec in `initialize` of build/prepare/pom.xml, the reactor's first module)
# after dependency:copy has fetched every AAR of that pom's list into the local repository.
# Does the part of an Android build that Gradle's Android plugin would do:
#   1. installs Debian's aapt and android-framework-res (and unzip, perl) if missing;
#   2. for every AAR of the list: writes its classes.jar (with libs/*.jar folded in) as A-V.jar beside
#      it in the local repository, the jar build/app/pom.xml depends on; for the main (non-test)
#      ones, extracts res/ and the manifest package into target/aars/ (cached) and mends the res
#      for aapt v1;
#   3. writes target/test-manifest/AndroidManifest.xml: the app manifest with ${applicationId}
#      replaced by the package, plus androidx.activity.ComponentActivity (what ui-test-manifest
#      adds), for createAndroidComposeRule<ComponentActivity>();
#   4. runs aapt over that manifest, src/main/res (+ src/main/assets) and every main AAR's res:
#      target/field.ap_ (the resource apk Robolectric loads, manifest included) and the libraries'
#      R classes in target/generated-sources/r. The app's own R is the committed
#      src/main/java/<package>/R.java (ids pinned by res/values/public.xml), so the generated one
#      is deleted.
# Usage: bash build/prepare.sh [local-repository]   (from anywhere; works in the project root)
set -euo pipefail
cd "$(dirname "$0")/.."
REPO="${1:-$HOME/.m2/repository}"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml

# 1. tools
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$FW" ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v perl >/dev/null 2>&1 || need+=(perl)
if [ ${#need[@]} -gt 0 ]; then
  echo "prepare: installing ${need[*]}"
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq "${need[@]}" >/dev/null
fi

# 2. jars and library res
mkdir -p "$T/aars"
pkgs=(); resargs=()
declare -A seen=()
while read -r g a v kind; do
  aar="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  jar="${aar%.aar}.jar"
  [ -f "$aar" ] || { echo "prepare: missing $aar (dependency:copy should have fetched it)" >&2; exit 1; }
  if [ ! -f "$jar" ] || [ "$aar" -nt "$jar" ]; then
    tmp=$(mktemp -d)
    unzip -qq -o "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || [ -f "$tmp/classes.jar" ] || [ -d "$tmp/libs" ]
    mkdir "$tmp/c"
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$tmp/c"; fi; done
    if [ -d "$tmp/libs" ] || [ ! -f "$tmp/classes.jar" ]; then
      # several jars (emoji2's libs/repackaged.jar) or none (resource-only): one jar of them all
      jar cf "$jar.tmp" -C "$tmp/c" .
    else
      cp "$tmp/classes.jar" "$jar.tmp"
    fi
    mv "$jar.tmp" "$jar"; rm -rf "$tmp"
  fi
  if [ "$kind" = test ]; then continue; fi
  d="$T/aars/$g-$a-$v"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qq -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
    if [ -d "$d/res" ]; then
      # aapt v1: <id name="x"/> is unknown; attributes that framework-res.apk (API 29) lacks fail
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
        s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{[ \t]*<item\s+name="android:(lStar)"\s*>[^<]*</item>[ \t]*\n?}{}g;
        s{[ \t]*<attr\s+name="android:(lStar)"\s*/>[ \t]*\n?}{}g;
        s{\s+android:(lStar)="[^"]*"}{}g;
      '
    fi
    touch "$d/.done"
  fi
  pkg=$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ]; then
    seen[$pkg]=1
    # a package whose R.java is in the sources keeps that one (androidx.car.app.projected)
    [ -f "src/main/java/${pkg//.//}/R.java" ] || [ -f "stubs/${pkg//.//}/R.java" ] || pkgs+=("$pkg")
  fi
  if [ -d "$d/res" ]; then resargs+=(-S "$d/res"); fi
done < <(grep "<type>aar</type>" build/prepare/pom.xml |
         sed -E -e 's#.*<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>.*<!--test-->.*#\1 \2 \3 test#' \
                -e 's#.*<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>.*#\1 \2 \3 main#')

# 3. the manifest aapt packages: the app's plus the test activity of ui-test-manifest. Robolectric
# reads the package (activities, ...) from the resource apk's manifest, and the apk is only for tests.
mkdir -p "$T/test-manifest"
APP_ID="$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$MANIFEST")" perl -0777 -pe '
  s/\$\{applicationId\}/$ENV{APP_ID}/g;     # the Gradle manifest placeholder
  my $a = qq{<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>};
  unless (/androidx\.activity\.ComponentActivity"/) {
    s{</application>}{    $a\n    </application>} or s{<application([^>]*?)/>}{<application$1>\n        $a\n    </application>} or s{</manifest>}{  <application>$a</application>\n</manifest>};
  }' "$MANIFEST" > "$T/test-manifest/AndroidManifest.xml"

# 4. aapt
app=$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$MANIFEST")
R="$T/generated-sources/r"
rm -rf "$R"; mkdir -p "$R"
own=()
[ -d src/main/res ] && own+=(-S src/main/res)
[ -d src/main/assets ] && own+=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/test-manifest/AndroidManifest.xml" "${own[@]}" "${resargs[@]}" \
  -I "$FW" --extra-packages "$extra" \
  -F "$T/field.ap_" -J "$R"
if [ -f "src/main/java/${app//.//}/R.java" ]; then rm -f "$R/${app//.//}/R.java"; fi

echo "prepare: aapt packaged $((${#resargs[@]} / 2)) library res dirs, R for ${#pkgs[@]} library packages"
