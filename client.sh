#!/usr/bin/env bash
# Starts Vira in the stand-in NeoForge client (stubs/), from the built jars. Run it from the game folder:
# config/vira.properties and screenshots/ are made there.
#
#   client.sh [--mc 26.1|26.2|26.3] [--frames N] [--iris] [--resize-fix] [--shader-pack] [--shadow-res N]
#             [--shadow-image] [--vulkan]
#
# Without --frames it reads typed commands: frames N, config vira, set <row> <value>, close, quit.
# Where there is no display it runs itself under Xvfb.
set -euo pipefail
root=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
mc=26.3
args=()
while [ $# -gt 0 ]; do
  case "$1" in
    --mc) mc=$2; shift 2 ;;
    *) args+=("$1"); shift ;;
  esac
done
case "$mc" in
  26.1*) family=(blaze3d-gl) ;;
  26.2*) family=(blaze3d-gl vulkan) ;;
  26.3*) family=(renderpearl-gl) ;;
  *) echo "client.sh: no stand-in for Minecraft $mc (26.1, 26.2, 26.3)" >&2; exit 2 ;;
esac
cp="$root/stubs/minecraft/target/stub-minecraft-1.2.2.jar"
for f in "${family[@]}"; do cp="$cp:$root/stubs/$f/target/stub-$f-1.2.2.jar"; done
cp="$cp:$(cat "$root/stubs/minecraft/target/classpath.txt")"
exec java -Dorg.slf4j.simpleLogger.logFile=System.out -Dorg.slf4j.simpleLogger.showThreadName=false \
  -Dmixin.service=net.neoforged.fml.startup.MixinService \
  -cp "$cp" net.neoforged.fml.startup.Launcher --mod "$root/mod/target/vira-1.2.2.jar" --mc "$mc" "${args[@]}"
