#!/bin/bash
# Makes the stub server's self-signed certificate (both backend names) and the app's trust store.
set -e
cd "$(dirname "$0")/../target"
[ -f stub-trust.jks ] && exit 0
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:nodeserver.rewards.example,dns:reports.studies.example \
    -keystore stub.jks -storepass changeit -keypass changeit -storetype JKS
keytool -exportcert -alias stub -keystore stub.jks -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -keystore stub-trust.jks -storepass changeit -storetype JKS
