#!/usr/bin/env bash
# Starts the program with the stand-ins of this folder: the request server (server.py) on
# 127.0.0.1:$PORT (default 8765) with the sample data in data/, the card reader (pcscd with
# vsmartcard-vpcd) and the smart card (a SoftHSM2 token, token.sh). Signed files that the
# program uploads land in target/server/. A missing config.properties is written pointing at
# the server.
set -e
cd "$(dirname "$0")/.."
. stubs/token.sh
PORT=${PORT:-8765}
rm -rf target/server && mkdir -p target/server
python3 stubs/server.py "$PORT" stubs/data target/server 2> target/server.log &
SERVER_PID=$!
trap 'kill $SERVER_PID' EXIT
[ -f config.properties ] || printf 'server.url=http://127.0.0.1:%s/api/\nserver.timeout=0\nlicenza.rag=Organizzazione di prova\n' "$PORT" > config.properties
mvn -q -B compile exec:exec
