#!/usr/bin/env bash
# The start command: launches PluginActivity under Robolectric and plays the script given as a file,
# or read from standard input, one bridge call a line (see src/test/java/com/callevex/plugin/Start.kt).
set -eu
cd "$(dirname "$0")/.."
script=$(mktemp)
trap 'rm -f "$script"' EXIT
cat "${1:-/dev/stdin}" > "$script"
mvn -B -q test-compile surefire:test@app-tests -Dtest=Start -Dscript="$script" ${LOG:+-Dlog=1} -DtrimStackTrace=true 2>/dev/null \
  | grep -v -e "^\[Robolectric\] WARN" -e "^WARNING: " -e "^Intent = " || true
