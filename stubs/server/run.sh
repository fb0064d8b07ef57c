#!/bin/bash
# Starts the stand-in e-form server (see README.md): run.sh [port (default 8765)] [data folder (default: data/ beside this script)]
set -e
here="$(cd "$(dirname "$0")" && pwd)"
gson="${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}"
out=/tmp/eform-stub-server-classes
rm -rf "$out"
javac -nowarn -encoding UTF-8 -d "$out" -cp "$gson" "$here"/src/stub/server/*.java
exec java -cp "$out:$gson" stub.server.Main "${1:-8765}" "${2:-$here/data}"
