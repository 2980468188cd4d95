#!/usr/bin/env bash
# Stand-in for the download server: builds the stand-in launcher into bootstrap/launcher.jar,
# writes its MD5 as bootstrap/md5, and serves them on 127.0.0.1:PORT,
# so that http://127.0.0.1:PORT/bootstrap is a working base URL.
# Usage: stubs/download-server.sh PORT
set -euo pipefail
port=${1:?usage: $0 PORT}
here=$(cd "$(dirname "$0")" && pwd)
root=$(mktemp -d)
mkdir "$root/classes" "$root/bootstrap"
javac --release 8 -d "$root/classes" "$here/launcher/Launcher.java"
printf 'Main-Class: Launcher\n' > "$root/manifest.txt"
jar cfm "$root/bootstrap/launcher.jar" "$root/manifest.txt" -C "$root/classes" .
md5sum "$root/bootstrap/launcher.jar" | cut -d' ' -f1 > "$root/bootstrap/md5"
cd "$root"
exec python3 -m http.server "$port" --bind 127.0.0.1
