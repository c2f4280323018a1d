#!/usr/bin/env bash
# Starts the picture depot stand-in (PictureDepot.java) on 127.0.0.1:443 in the background, with a
# self-signed certificate for www.picture-depot.example. It writes, under target/depot/, the hosts file
# and the trust store that the tests' JVM is pointed at (pom.xml, surefire's argLine).
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/depot
mkdir -p "$dir"
echo "127.0.0.1 www.picture-depot.example" > "$dir/hosts"
if [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/depot.p12" "$dir/depot.crt"
  keytool -genkeypair -keystore "$dir/depot.p12" -storetype PKCS12 -storepass depotpass -alias depot \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.picture-depot.example \
    -ext SAN=dns:www.picture-depot.example -noprompt
  keytool -exportcert -rfc -keystore "$dir/depot.p12" -storepass depotpass -alias depot -file "$dir/depot.crt"
  keytool -importcert -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass depotpass -alias depot \
    -file "$dir/depot.crt" -noprompt
fi
pkill -f "stubs/depot/PictureDepot.java" && sleep 1 || true
nohup java stubs/depot/PictureDepot.java "$dir/depot.p12" depotpass > "$dir/depot.log" 2>&1 &
for _ in $(seq 1 60); do grep -q "picture depot on" "$dir/depot.log" && exit 0; sleep 0.5; done
cat "$dir/depot.log"; exit 1
