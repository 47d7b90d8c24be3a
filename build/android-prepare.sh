#!/usr/bin/env bash
# Unpacks the Android AARs that Maven copied to target/aars (classes onto the class path, res/ for
# linking) and links the app's resources with Debian's aapt into the apk Robolectric reads.
set -euo pipefail
target=$1
address=${2:-127.0.0.1}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
unpacked=$target/aar
mkdir -p "$classes" "$unpacked" "$target/test-classes/com/android/tools"

# classes.jar and libs/*.jar of each AAR onto the class path
if [ ! -f "$unpacked/.stamp" ] || [ -n "$(find "$target/aars" -newer "$unpacked/.stamp" -name '*.aar')" ]; then
  rm -rf "$unpacked"; mkdir -p "$unpacked"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$unpacked/$name"
    for jar in "$unpacked/$name/classes.jar" "$unpacked/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
    # aapt1 reads neither <id name=""/> nor android:lStar (unknown to its framework)
    if [ -d "$unpacked/$name/res" ]; then
      find "$unpacked/$name/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
        -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    fi
  done
  rm -f "$classes"/module-info.class "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA
  touch "$unpacked/.stamp"
fi

# link: the app's res first, then each library's res as an overlay
overlays=() packages=()
for dir in "$unpacked"/*/; do
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then overlays+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rsources=$target/generated-sources/r
rm -rf "$rsources"; mkdir -p "$rsources"
extra=$(printf '%s\n' "${packages[@]}" androidx.compose.ui.graphics | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" \
  -F "$target/resources.ap_" -J "$rsources" --extra-packages "$extra"
# the app's own R.java is the hand-written one under src/main/java
rm -f "$rsources/com/example/alvoradatv/R.java"
# androidx.core looks this field up by name; it only matters below API 31
core=$rsources/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.alvoradatv
PROPS

# TLS key of the stand-in servers in stubs/ (made here, never committed), a trust store with its
# certificate, and a hosts file that sends the app's fixed hosts to this machine
if [ ! -f "$target/stub-trust.jks" ]; then
  rm -f "$target/stub-tls.jks"
  keytool -genkeypair -noprompt -keystore "$target/stub-tls.jks" -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext SAN=dns:pairing-panel.example,dns:updates.example,dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$target/stub-tls.jks" -storepass changeit -alias stub -file "$target/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$target/stub-trust.jks" -storepass changeit -alias stub -file "$target/stub.crt" 2>/dev/null
fi
printf '127.0.0.1 localhost\n%s pairing-panel.example updates.example\n' "$address" > "$target/stub-hosts"
