#!/bin/sh
# Makes stubs/run/ for the SMS-gateway stand-in: its keystore (a self-signed certificate for the
# three SMS hosts), a trust store with that certificate and a hosts file naming the hosts at
# 127.0.0.1, both for the server's JVM. Store passwords: changeit.
set -e
cd "$(dirname "$0")"
mkdir -p run
rm -f run/sms-gateway.p12 run/sms-gateway-trust.p12
keytool -genkeypair -keystore run/sms-gateway.p12 -storetype PKCS12 -storepass changeit \
    -alias sms-gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sms-gateway-stand-in \
    -ext SAN=dns:sms.tencentcloudapi.com,dns:api.ucloud.cn,dns:dysmsapi.aliyuncs.com
keytool -exportcert -rfc -keystore run/sms-gateway.p12 -storepass changeit -alias sms-gateway \
    -file run/sms-gateway.crt
keytool -importcert -noprompt -keystore run/sms-gateway-trust.p12 -storetype PKCS12 \
    -storepass changeit -alias sms-gateway -file run/sms-gateway.crt
printf '127.0.0.1 localhost sms.tencentcloudapi.com api.ucloud.cn dysmsapi.aliyuncs.com\n::1 localhost\n' \
    > run/hosts
echo "made $(pwd)/run: sms-gateway.p12, sms-gateway-trust.p12, hosts"
