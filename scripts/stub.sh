#!/usr/bin/env bash
# Build step (process-test-classes): what the JVM that runs the app needs to reach the market
# stand-in under the real host names: target/stub/hosts (every host the stand-in answers, mapped
# to 127.0.0.1, for -Djdk.net.hosts.file) and target/stub/stub.p12 (its key and certificate with a
# SAN for each host; the stand-in's key store and the app's trust store).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub
HOSTS="api.binance.com www.binance.com api.bitfinex.com api.bithumb.com api.bittrex.com api.pro.coinbase.com
 api.hitbtc.com api.kraken.com www.okex.com poloniex.com api.upbit.com api.bitflyer.jp www.bitstamp.net
 api.cryptowat.ch api.coingecko.com api.coinmarketcap.com openexchangerates.org data.fixer.io apilayer.net
 cognito-identity.ap-northeast-2.amazonaws.com dynamodb.ap-northeast-2.amazonaws.com"
mkdir -p $D
echo "127.0.0.1 localhost" $HOSTS > $D/hosts
if [ ! -f $D/stub.p12 ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=market-stand-in -validity 3650 \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore $D/stub.p12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
fi
