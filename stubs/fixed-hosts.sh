#!/usr/bin/env bash
# Stand-in setup for the fixed https hosts maps.googleapis.com and api.dataforsyningen.dk (not the
# real services): makes a self-signed certificate for those names (target/stand-ins/stand-ins.p12,
# also the trust store) and a hosts file mapping them to 127.0.0.1, then starts stubs.FixedHosts on
# port 443 (needs root, or CAP_NET_BIND_SERVICE). Run from the project root after `mvn compile`.
# Give the program under try:
#   -Djdk.net.hosts.file=target/stand-ins/hosts
#   -Djavax.net.ssl.trustStore=target/stand-ins/stand-ins.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
dir=target/stand-ins
mkdir -p "$dir"
[ -f "$dir/stand-ins.p12" ] || "$JAVA_HOME/bin/keytool" -genkeypair -alias stand-ins -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=stand-ins -ext SAN=dns:maps.googleapis.com,dns:api.dataforsyningen.dk,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$dir/stand-ins.p12" -storepass changeit
echo "127.0.0.1 localhost maps.googleapis.com api.dataforsyningen.dk" > "$dir/hosts"
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
exec "$JAVA_HOME/bin/java" -cp "target/classes:$(cat target/cp.txt)" -Dstub.keystore="$dir/stand-ins.p12" stubs.FixedHosts "${1:-443}"
