#!/bin/sh
# Starts the stand-in services (stubs/services: Mojang, Fabric, Modrinth, Forge/NeoForge, Adoptium, ... see
# shared/STANDINS.md) on 127.0.0.1:443 (HTTPS) and :80 (HTTP), in the foreground. Ports 443/80 need root.
# Builds nothing: first `mvn -q -pl stubs/services -am install` (and stubs/minecraft for the game jar it serves).
# Arguments are java options, e.g. -Dstandin.minecraftJar=PATH.
cd "$(dirname "$0")/.." || exit 1
JAR=stubs/services/target/services-standin-1.0.0.jar
[ -f "$JAR" ] || { echo "not built: $JAR (mvn -q -pl stubs/services -am install)" >&2; exit 1; }
[ "$(id -u)" = 0 ] || echo "warning: listening on ports 443 and 80 needs root" >&2
GSON=$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
exec java "$@" -cp "$JAR:$GSON" standin.services.StandIns
