#!/usr/bin/env bash
# Starts the stand-in game with the mod, and the web-service stand-in beside it on 127.0.0.1.
# Game arguments pass through: --gameDir DIR --width W --height H --scale N --username NAME
# --scene PNG --items JSON. JVM options (e.g. -Dfabric-api.datagen) go in JAVA_OPTS; API keys the
# web-service stand-in accepts besides "helloworld" go in WYNN_API_KEYS; its port in WYNN_PORT.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${WYNN_PORT:-8765}"

if ! command -v tesseract >/dev/null || ! command -v apertium >/dev/null || [ ! -d /usr/share/apertium/apertium-es-pt ]; then
    if [ "$(id -u)" = 0 ]; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tesseract-ocr apertium apertium-eng-spa apertium-es-pt >/dev/null
    else
        echo "OCR and translation need Debian's tesseract-ocr apertium apertium-eng-spa apertium-es-pt" >&2
    fi
fi

if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
    mvn -B -q -DskipTests compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
        -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
fi
CP="target/classes:$(cat target/classpath.txt)"

java -cp "$CP" standin.WebServices "$PORT" ${WYNN_API_KEYS:-} &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
URL="http://127.0.0.1:$PORT"
java ${JAVA_OPTS:-} -Dwynnpluslanguages.ocr_url="$URL/parse/image" \
    -Dwynnpluslanguages.google_url="$URL/translate_a/single" \
    -Dwynnpluslanguages.deepl_url="$URL/v2/translate" \
    -Dwynnpluslanguages.share_url="$URL/kv" \
    -cp "$CP" net.minecraft.client.main.Main "$@"
