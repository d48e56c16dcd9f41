#!/bin/sh
# Starts the launcher jar (001_tellanex/target/luma-launcher.jar) against the stand-in services (start-standins.sh
# first): their hosts resolve to 127.0.0.1 through stubs/hosts and their TLS key is trusted. Arguments are java
# options, e.g. -Duser.home=/tmp/luma-home for a throw-away home. Where absent, this machine's java is first linked
# as the launcher's installed JREs, <home>/AppData/Roaming/.luma/runtime/java{8,17,21}/bin/java.exe
# (LINK_JAVA=0 skips that, to try the Settings JRE downloads on a fresh home).
cd "$(dirname "$0")/.." || exit 1
ROOT=$(pwd)
KS=${STANDIN_KEYSTORE:-$ROOT/stubs/services/target/standin-tls.p12}
[ -f "$KS" ] || { echo "no stand-in key $KS: start stubs/start-standins.sh first" >&2; exit 1; }
HOME_DIR=$HOME
for a in "$@"; do case $a in -Duser.home=*) HOME_DIR=${a#-Duser.home=} ;; esac; done
if [ "${LINK_JAVA:-1}" != 0 ]; then
  JAVA=$(readlink -f "$(command -v java)")
  for n in 8 17 21; do
    d=$HOME_DIR/AppData/Roaming/.luma/runtime/java$n/bin
    [ -e "$d/java.exe" ] || { mkdir -p "$d" && ln -sfn "$JAVA" "$d/java.exe"; }
  done
fi
exec java -Djdk.net.hosts.file="$ROOT/stubs/hosts" -Djavax.net.ssl.trustStore="$KS" \
  -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 "$@" \
  -jar "$ROOT/001_tellanex/target/luma-launcher.jar"
