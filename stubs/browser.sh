#!/bin/sh
# Plays the user in the browser for the stand-in sign-in: usable as BROWSER (the launcher runs `$BROWSER <url>`).
# Fetches the URL ($1, e.g. login.live.com's authorize page) from the stand-ins on 127.0.0.1 (or $STANDIN_ADDRESS),
# trusting their TLS key ($STANDIN_KEYSTORE),
# and follows the redirect to the launcher's loopback http://localhost:<port>/?code=..., printing the page it gets.
[ -n "$1" ] || { echo "usage: $0 URL" >&2; exit 2; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
KS=${STANDIN_KEYSTORE:-$ROOT/stubs/services/target/standin-tls.p12}
ADDR=${STANDIN_ADDRESS:-127.0.0.1}
HOST=$(printf '%s' "$1" | sed -E 's#^https?://([^/:?]+).*#\1#')
PEM=$(mktemp)
trap 'rm -f "$PEM"' EXIT
if keytool -exportcert -rfc -alias standin -keystore "$KS" -storetype PKCS12 -storepass standin >"$PEM" 2>/dev/null
then TLS="--cacert $PEM"; else echo "browser.sh: no stand-in key at $KS, not checking TLS" >&2; TLS=-k; fi
curl -4 -sS -L --max-redirs 5 $TLS --resolve "$HOST:443:$ADDR" --resolve "$HOST:80:$ADDR" "$1"
