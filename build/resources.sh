#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar: their classes go into
# target/classes, their resources go to aapt together with the app's own, which writes R for the
# app and for each library package, and the resource table that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
	dir="$out/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		# exit code 11: the jar holds nothing beside META-INF (support-v4 only gathers others)
		unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-F target/resources.ap_
