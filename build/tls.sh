#!/usr/bin/env bash
# Makes the server stand-in's TLS certificate for the hosts the app names, a trust store holding
# it, and a hosts file (read through -Djdk.net.hosts.file) that points those names at this machine.
set -euo pipefail
dir=$1
hosts="apps.station.example www.station.example updates.example tv-session.station.example hd-stream.station.example s3.yesstreaming.net"
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  san=$(printf 'dns:%s,' $hosts localhost)
  keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=${san%,}" >/dev/null 2>&1
  keytool -exportcert -keystore "$dir/keystore.p12" -storepass changeit -alias standin -file "$dir/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias standin -file "$dir/standin.cer" >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
