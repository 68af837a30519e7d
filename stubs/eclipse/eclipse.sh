#!/usr/bin/env bash
# Stand-in for the product's IDE: starts the Eclipse 4.31 platform that the Maven build assembles
# from Maven Central (stubs/eclipse/target/eclipse/plugins) with the project's bundles and the
# stand-ins' bundles. Native libraries come from com.ralvelor.jennic/target/native; the stand-in
# devices from PROGRAMMER_DEVICES (default run/devices); the stacks from the update site stand-in
# (stubs/stacks), installed into this installation's p2 profile.
# Usage: stubs/eclipse/eclipse.sh [more-bundles.jar ...] [Eclipse arguments]
# ECLIPSE_WORK (default run/ide) holds the configuration and the workspace.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
install=$here/target/eclipse
plugins=$install/plugins
work=$(mkdir -p "${ECLIPSE_WORK:-$top/run/ide}" && cd "${ECLIPSE_WORK:-$top/run/ide}" && pwd)
export PROGRAMMER_DEVICES=${PROGRAMMER_DEVICES:-$top/run/devices}
mkdir -p "$work/configuration" "$work/workspace" "$PROGRAMMER_DEVICES"

jars=("$plugins"/*.jar)
args=()
for a in "$@"; do
  case $a in
    *.jar) jars+=("$(cd "$(dirname "$a")" && pwd)/$(basename "$a")") ;;
    *) args+=("$a") ;;
  esac
done

bundles=""
for jar in "${jars[@]}"; do
  case $(basename "$jar") in org.eclipse.osgi_*|org.eclipse.equinox.launcher-*) continue ;; esac
  manifest=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r')
  grep -q '^Bundle-SymbolicName' <<<"$manifest" || continue
  start=""
  case $(basename "$jar") in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start="@2:start" ;;
    org.eclipse.core.runtime-*) start="@4:start" ;;
    org.eclipse.equinox.p2.core-*) start="@3:start" ;;
    host.p2.setup-*) start="@4:start" ;;
  esac
  grep -q '^Fragment-Host' <<<"$manifest" && start=""
  bundles+="${bundles:+,}reference:file:$jar$start"
done

cat > "$work/configuration/config.ini" <<CONFIG
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
osgi.clean=true
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
eclipse.product=com.ralvelor.bsn.intro.product
eclipse.p2.data.area=@config.dir/../p2
eclipse.p2.profile=JN51xxProfile
jennic.stacks.repository=file:$top/stubs/stacks/target/repository/
CONFIG

exec java -Djava.library.path="$top/com.ralvelor.jennic/target/native" \
  -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" \
  -install "$install" -configuration "$work/configuration" -data "$work/workspace" \
  -consoleLog -nosplash ${args[@]+"${args[@]}"}
