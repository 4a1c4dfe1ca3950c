#!/usr/bin/env bash
# Gradle's Android plugin's part, run by build/prepare/pom.xml. `prepare.sh REPO poms` writes POMs of
# build/libs.txt's AARs, main and test libraries to REPO: il.lansafen:field-aars|-libs|-test-libs:1.0.
# `prepare.sh REPO` installs aapt if missing, makes each AAR's jar (A-V.jar beside it), runs aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
REPO="${1:-$HOME/.m2/repository}" T=target FW=/usr/share/android-framework-res/framework-res.apk
KV=$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' build/app/pom.xml)
L=$(sed -e 's/#.*//' -e "s/[$]{kotlin.version}/$KV/" build/libs.txt | while read -r g v as; do
  case $g in '') ;; \[*) k="${g#[} ${v%]}" ;; *) for a in $as; do echo "$g $a $v $k"; done ;; esac; done)

if [ "${2:-}" = poms ]; then
  for p in "aars aar aar$" "libs jar main" "test-libs jar test"; do
    set -- $p; f="$REPO/il/lansafen/field-$1/1.0/field-$1-1.0.pom"; mkdir -p "${f%/*}"
    { echo "<project><modelVersion>4.0.0</modelVersion><groupId>il.lansafen</groupId><artifactId>field-$1</artifactId><version>1.0</version><packaging>pom</packaging><dependencies>"
      grep " $3" <<<"$L" | while read -r g a v _; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$2</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
      echo "</dependencies></project>"; } > "$f.$$"
    if cmp -s "$f.$$" "$f"; then rm "$f.$$"; else mv "$f.$$" "$f"; fi
  done; exit
fi

need=(); for t in aapt unzip perl; do command -v $t >/dev/null || need+=($t); done
[ -f $FW ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  echo "prepare: installing ${need[*]}"; S=; [ "$(id -u)" = 0 ] || S=sudo
  $S apt-get update -qq; $S env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

pk() { perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$1"; }
pkgs=(); res=(); declare -A seen=()
while read -r g a v scope _; do
  aar="$REPO/${g//.//}/$a/$v/$a-$v.aar" d="$T/aars/$g-$a-$v"; jar="${aar%.aar}.jar"
  [ -f "$aar" ] || { echo "prepare: missing $aar" >&2; exit 1; }
  if [ ! -f "$jar" ] || [ "$aar" -nt "$jar" ]; then
    tmp=$(mktemp -d); mkdir "$tmp/c"
    unzip -qq -o "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || [ -f "$tmp/classes.jar" ] || [ -d "$tmp/libs" ]
    if [ -d "$tmp/libs" ] || [ ! -f "$tmp/classes.jar" ]; then # several jars (emoji2) or none: one jar
      for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d "$tmp/c"; done
      jar cf "$jar.$$" -C "$tmp/c" .
    else cp "$tmp/classes.jar" "$jar.$$"; fi
    mv "$jar.$$" "$jar"; rm -rf "$tmp"
  fi
  [ "$scope" = main ] || continue
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qq -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
    # aapt v1: <id name="x"/> is unknown; attributes that framework-res.apk (API 29) lacks fail
    [ ! -d "$d/res" ] || find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
      s{<id\s+name="([^"]*)"\s*(?:/>|>\s*</id>)}{<item type="id" name="$1"/>}g;
      s{[ \t]*<item\s+name="android:lStar"\s*>[^<]*</item>[ \t]*\n?}{}g;
      s{[ \t]*<attr\s+name="android:lStar"\s*/>[ \t]*\n?}{}g;
      s{\s+android:lStar="[^"]*"}{}g;'
    touch "$d/.done"
  fi
  pkg=$(pk "$d/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ]; then
    seen[$pkg]=1 p=${pkg//.//}
    # a package whose R.java is in the sources keeps that one (androidx.car.app.projected)
    [ -f "src/main/java/$p/R.java" ] || [ -f "stubs/$p/R.java" ] || pkgs+=("$pkg")
  fi
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done < <(awk '$5=="aar"' <<<"$L")

# Robolectric reads the resource apk's manifest: the app's (${applicationId} filled) + ComponentActivity
M=src/main/AndroidManifest.xml R="$T/generated-sources/r"
app=$(pk $M)
mkdir -p "$T/test-manifest"
APP_ID=$app perl -0777 -pe '
  s/\$\{applicationId\}/$ENV{APP_ID}/g;
  my $a = qq{<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>};
  unless (/androidx\.activity\.ComponentActivity"/) {
    s{</application>}{    $a\n    </application>} or s{<application([^>]*?)/>}{<application$1>\n        $a\n    </application>} or s{</manifest>}{  <application>$a</application>\n</manifest>};
  }' $M > "$T/test-manifest/AndroidManifest.xml"

rm -rf "$R"; mkdir -p "$R"
own=(); [ ! -d src/main/res ] || own+=(-S src/main/res); [ ! -d src/main/assets ] || own+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/test-manifest/AndroidManifest.xml" \
  "${own[@]}" "${res[@]}" -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/field.ap_" -J "$R"
A=${app//.//}/R.java; [ ! -f src/main/java/$A ] || rm -f "$R/$A" # committed (ids in res/values/public.xml)
echo "prepare: aapt packaged $((${#res[@]} / 2)) library res dirs, R for ${#pkgs[@]} library packages"
