#!/bin/sh
# Unpacks the AARs listed by maven-dependency-plugin, puts their classes where javac and the
# tests find them, and runs Debian's aapt once over the app's resources and theirs.
set -e
cd "$(dirname "$0")"
out=target/aars
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=""
packages=""
sums=""
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        dir="$out/$(echo "$aar" | md5sum | cut -c1-16)"
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        [ -s "$dir/R.txt" ] || continue
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        [ -d "$dir/res" ] || continue
        # androidx and support libraries share byte-identical res folders: aapt takes each once
        sum=$(cd "$dir/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
        case "$sums" in *"$sum"*) continue ;; esac
        sums="$sums $sum"
        res="$res -S $dir/res"
    done
}
unpack target/aars.txt target/classes
unpack target/test-aars.txt target/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J target/generated-sources/r -F target/resources.ap_
