#!/usr/bin/env bash
# Assembles the app's assets in $1: src/main/assets plus what comes from packages through the build
# (nothing of it committed): mdcscript/ejs.min.js of the npm package ejs (the HTML panels render
# their templates with it), taken with npm pack (npm's cache keeps it for offline builds) and
# checked against the registry's integrity.
set -euo pipefail
out=$1
ejs=ejs@3.1.10
integrity=sha512-UeJmFfOrAQS8OJWPZ4qtgHyWExa088/MtK5UEyoJGFH67cDEXkZSviOiKRCZ4Xij0zxI3JECgYs3oKx+AizQBA==
npmdir=$(dirname "$out")/npm
rm -rf "$out"; mkdir -p "$out" "$npmdir"
cp -r src/main/assets/. "$out"/
tgz="$npmdir/ejs-3.1.10.tgz"
[ -f "$tgz" ] || (cd "$npmdir" && npm pack "$ejs" --prefer-offline --silent >/dev/null)
[ "sha512-$(openssl dgst -sha512 -binary "$tgz" | base64 -w0)" = "$integrity" ] || { echo "$tgz: integrity mismatch" >&2; exit 1; }
mkdir -p "$out/mdcscript"
tar -xzf "$tgz" -O "$(tar -tzf "$tgz" | grep -m1 '^[^/]*/ejs.min.js$')" > "$out/mdcscript/ejs.min.js"
