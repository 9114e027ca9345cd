#!/bin/bash
# Starts the Eclipse IDE workbench with the plug-in installed:  eclipse/start.sh WORKSPACE [PERSPECTIVE-ID]
# Installs the Debian packages it needs when missing, builds the plug-in, starts Xvfb when no display
# is set, and prints the pids it started.
. "$(dirname "$0")/host.sh"
WS=${1:?usage: eclipse/start.sh WORKSPACE [PERSPECTIVE-ID]}
mkdir -p "$WS"; WS=$(cd "$WS" && pwd)
install_packages
build_plugin
write_config "$WS.config" "$BUILD_DIR/plugins/vallador.oxfstudio.eclipse_1.0.0.jar"
start_xvfb
run_eclipse "$WS.config" "$WS" ${2:+-perspective "$2"} > "$WS.log" 2>&1
echo "Eclipse pid $ECLIPSE_PID (DISPLAY=$DISPLAY, output in $WS.log)"
