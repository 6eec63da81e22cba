#!/bin/sh
# Makes the stand-in server's self-signed TLS key, target/stub.p12 (password changeit), unless it is there already.
# The JVM that runs the app trusts it with -Djavax.net.ssl.trustStore=target/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit.
cd "$(dirname "$0")/.." || exit 1
[ -f target/stub.p12 ] && exit 0
mkdir -p target
exec keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore target/stub.p12 -storepass changeit -keypass changeit
