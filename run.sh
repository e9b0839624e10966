#!/bin/sh
# Starts the stand-in server (stubs/ProductServer.java) and the app pointed at it; stops the stand-in when
# the app exits. Arguments go to the app (e.g. --screen=goals). Under Xvfb: xvfb-run -a ./run.sh
# Data: target/run/data (XDG_DATA_HOME); what the stand-in received: target/run/records/requests.jsonl.
set -e
cd "$(dirname "$0")"
RUN="$PWD/target/run"
PORT="${PORT:-8787}"
mkdir -p "$RUN/data"
# The update feed is taken only over https: a certificate for the stand-in, trusted by this run alone.
[ -f "$RUN/stand-in.p12" ] || keytool -genkeypair -alias stand-in -keyalg EC -dname CN=127.0.0.1 \
    -ext SAN=dns:dl.vendor.example,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
    -keystore "$RUN/stand-in.p12" -storepass changeit
# The release download's pinned host is reached on this machine.
printf '127.0.0.1 dl.vendor.example\n127.0.0.1 localhost\n' > "$RUN/hosts"
java -Dstub.keystore="$RUN/stand-in.p12" stubs/ProductServer.java "$PORT" "$RUN/records" &
STAND_IN=$!
trap 'kill $STAND_IN 2>/dev/null' EXIT INT TERM
SERVER="http://127.0.0.1:$PORT"
XDG_DATA_HOME="$RUN/data" mvn -B -q compile exec:exec -Dapp.args="$*" -Dapp.jvm="-Dtelvovia.server=$SERVER \
 -Dtelvovia.reportUrl=$SERVER/api/report -Dtelvovia.updateFeed=https://127.0.0.1:$((PORT + 1))/appcast.xml \
 -Djavax.net.ssl.trustStore=$RUN/stand-in.p12 -Djavax.net.ssl.trustStorePassword=changeit \
 -Djdk.net.hosts.file=$RUN/hosts"
