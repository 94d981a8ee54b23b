#!/bin/bash
# Builds what is missing, assembles the Eclipse 4.32 workbench (its bundles, the served libraries
# wrapped as bundles, the stubs bundle and the plug-in) in target/eclipse, and starts the IDE on
# $DISPLAY (without one it starts Xvfb :99). The stand-in Integrate server listens on
# localhost:${STANDIN_PORTS:-8080}, the sign-in stand-in on localhost:${SIGNIN_PORT:-8090}, the account
# stand-in on localhost:${ACCOUNT_PORT} (the sign-in port + 1 unless set). JAVA_OPTS are passed on to the JVM
# (after the settings above).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=$ROOT/target/eclipse
cd "$ROOT"
if [ "${SKIP_BUILD:-}" != 1 ]; then mvn -q -B -DskipTests install; fi
rm -rf "$D/plugins"; mkdir -p "$D"
python3 host/wrap.py plugin/target/host-jars "$D/plugins" > "$D/wrap.log"
cp plugin/target/io.toro.coder.integrate.ui-*.jar "$D/plugins/"
bash host/make-config.sh "$D/plugins" "$D/configuration" > /dev/null
PORTS=${STANDIN_PORTS:-8080}
ACCOUNT_PORT=${ACCOUNT_PORT:-$((${SIGNIN_PORT:-8090} + 1))}
if [ -z "${DISPLAY:-}" ] || ! xdpyinfo >/dev/null 2>&1; then
  export DISPLAY=:99
  Xvfb :99 -screen 0 1440x900x24 -nolisten tcp > "$D/xvfb.log" 2>&1 &
  for i in $(seq 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.2; done
fi
echo "workbench log: $D/eclipse.log"
exec java -Xmx1g -Dosgi.requiredJavaVersion=17 -Dosgi.framework="file:$(ls "$D"/plugins/org.eclipse.osgi-[0-9]*.jar)" \
  -Dintegrate.standin.ports="$PORTS" \
  -Dio.toro.marketplace.auth-url="http://localhost:${SIGNIN_PORT:-8090}" \
  -Dio.toro.marketplace.url="http://localhost:$ACCOUNT_PORT" ${JAVA_OPTS:-} \
  -jar "$(ls "$D"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)" -install "$D" \
  -configuration "$D/configuration" -data "${WORKSPACE:-$D/workspace}" \
  -pluginCustomization "$ROOT/host/plugin_customization.ini" \
  -consoleLog -application org.eclipse.ui.ide.workbench "$@" > "$D/eclipse.log" 2>&1
