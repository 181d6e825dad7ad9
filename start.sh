#!/bin/bash
# Builds the project, assembles Eclipse 4.26 from Debian's packages with the dravedor.gdt plug-in in it,
# starts the app market stand-in and launches the workbench (under Xvfb where there is no display).
# usage: ./start.sh -Ddravedor.dir=<ERP installation folder> [-Dname=value ...]
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=$HERE/.run
PACKAGES="libeclipse-ui-ide-application-java libeclipse-jdt-core-java libequinox-launcher-java libequinox-event-java
  libfelix-scr-java libcommons-jxpath-java libbatik-java libeclipse-emf-ecore-change-java libeclipse-ui-navigator-resources-java
  libbcpg-java libbcprov-java libservlet-api-java libswt-cairo-gtk-4-jni xvfb xauth fonts-wqy-zenhei maven python3"
missing=$(for p in $PACKAGES; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
(cd "$HERE" && mvn -B -q install -DskipTests)
mkdir -p "$RUN"
python3 "$HERE/tools/eclipse/assemble.py" "$RUN/eclipse" > "$RUN/assemble.log"
cp "$HERE"/001_gdt/target/dravedor.gdt-*.jar "$RUN/dravedor.gdt_1.0.0.jar"
bash "$HERE/tools/eclipse/mkconfig.sh" "$RUN/eclipse" "$RUN/cfg" "$RUN/ws" "$RUN/dravedor.gdt_1.0.0.jar"

# the app market stand-in, on this machine
PORT=${APPMARKET_PORT:-18180}
java -cp "$HERE/stubs/target/classes" dravedor.appmarket.AppMarketServer "$PORT" "$RUN/appmarket" > "$RUN/appmarket.log" 2>&1 &
MARKET=$!
trap 'kill $MARKET 2>/dev/null' EXIT

LAUNCH=(java -Ddravedor.appmarket.url=http://127.0.0.1:$PORT "$@" -jar "$RUN"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar
  -install "$RUN/eclipse" -configuration "$RUN/cfg" -data "$RUN/ws" -consoleLog)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s '-screen 0 1280x1024x24' "${LAUNCH[@]}"
else
  "${LAUNCH[@]}"
fi
