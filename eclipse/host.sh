#!/bin/bash
# Shared by start.sh and test.sh: installs the Debian packages of the Eclipse 4.26 host when they are
# missing, builds the plug-in with Maven, writes a config.ini for the Debian bundles plus ours and
# starts Xvfb when no display is set.  Environment: BUILD_DIR (Maven's output, default target),
# MVN_ARGS (more Maven arguments).
set -euo pipefail
PROJ=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-$PROJ/target}
P=/usr/lib/eclipse/plugins
J=/usr/share/java
PKGS="maven libeclipse-ui-ide-application-java libeclipse-ui-editors-java
 libeclipse-ui-workbench-texteditor-java libeclipse-jface-text-java libeclipse-debug-core-java
 libeclipse-debug-ui-java libeclipse-ui-console-java libeclipse-jdt-launching-java libeclipse-jdt-debug-ui-java
 libeclipse-ui-browser-java libeclipse-ui-views-java libeclipse-core-resources-java
 libeclipse-ui-navigator-resources-java libeclipse-e4-ui-css-swt-theme-java libeclipse-ui-themes-java
 libeclipse-e4-ui-swt-gtk-java libeclipse-emf-ecore-change-java libequinox-event-java
 libequinox-launcher-java libequinox-simpleconfigurator-java libfelix-scr-java
 libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni libswt-webkit-gtk-4-jni libwebkit2gtk-4.0-37
 libbatik-java libcommons-jxpath-java libservlet-api-java libosgi-compendium-java libbcprov-java libbcpg-java
 xvfb imagemagick x11-utils xdotool"

install_packages() {
  local missing=""
  for p in $PKGS; do dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"; done
  if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
  fi
}

build_plugin() {
  (cd "$PROJ" && mvn -q -B package -DbuildDir="$BUILD_DIR" ${MVN_ARGS:-})
}

mfline() { local s="$1"; printf '%s\n' "${s:0:70}"; s="${s:70}"; while [ -n "$s" ]; do printf ' %s\n' "${s:0:69}"; s="${s:69}"; done; }
pkgs_of() { unzip -Z1 "$1" | grep '\.class$' | grep / | sed 's#/[^/]*$##' | sort -u | tr / .; }
vexp() { sed "s/\$/;version=\"$1\"/" | paste -sd, ; }
# mkwrap BSN VERSION JAR EXPORTS [IMPORTS] [HEADER...]: a directory bundle over a Debian jar whose
# manifest is wrong or missing.
mkwrap() {
  local bsn=$1 ver=$2 jar=$3 exp=$4 imp=${5:-}; shift 5 || shift $#
  local d=$WRAP/${bsn}_$ver; mkdir -p "$d/META-INF"
  { mfline "Manifest-Version: 1.0"; mfline "Bundle-ManifestVersion: 2"
    mfline "Bundle-SymbolicName: $bsn"; mfline "Bundle-Version: $ver"
    mfline "Bundle-ClassPath: external:$jar"; mfline "Export-Package: $exp"
    [ -n "$imp" ] && mfline "Import-Package: $imp"
    for l in "$@"; do mfline "$l"; done; } > "$d/META-INF/MANIFEST.MF"
}

# write_config DIR BUNDLE...: DIR/config.ini for the IDE workbench with the Debian bundles and the given ones.
write_config() {
  local conf=$1; shift
  WRAP=$conf/wrap; rm -rf "$conf"; mkdir -p "$WRAP"
  # Debian's SWT 4.26 declares 3.114.100, jface.text wants [3.117,4): re-declared as 3.122.0.
  local swt; swt=$(readlink -f $J/swt4.jar)
  mkwrap org.eclipse.swt 3.122.0 "$swt" "$(pkgs_of "$swt" | paste -sd,)" "" \
    "DynamicImport-Package: org.eclipse.swt.accessibility2, org.mozilla.xpcom" "Eclipse-ExtensibleAPI: true"
  local cmpn opt; cmpn=$(readlink -f $J/osgi.cmpn.jar)
  opt="org.osgi.annotation.versioning;resolution:=optional,org.osgi.annotation.bundle;resolution:=optional"
  mkwrap org.osgi.service.event 1.4.0 "$cmpn" "$(pkgs_of "$cmpn" | grep '^org\.osgi\.service\.event' | vexp 1.4.0)" \
    "org.osgi.framework;version=\"[1.6,2)\",org.osgi.service.component.annotations;resolution:=optional,$opt"
  mkwrap org.osgi.service.prefs 1.1.1 "$cmpn" "org.osgi.service.prefs;version=\"1.1.1\"" "$opt"
  mkwrap org.osgi.util.function 1.1.0 "$cmpn" "org.osgi.util.function;version=\"1.1.0\"" "$opt"
  mkwrap org.osgi.util.promise 1.1.0 "$cmpn" "org.osgi.util.promise;version=\"1.1.0\"" \
    "org.osgi.util.function;version=\"[1.1,2)\",$opt"
  local bcprov bcpg; bcprov=$(readlink -f $J/bcprov.jar); bcpg=$(readlink -f $J/bcpg.jar)
  mkwrap bcprov 1.72.0 "$bcprov" "$(pkgs_of "$bcprov" | vexp 1.72.0)" \
    "javax.naming;resolution:=optional,javax.naming.directory;resolution:=optional"
  mkwrap bcpg 1.72.0 "$bcpg" "$(pkgs_of "$bcpg" | vexp 1.72.0)" \
    "$(comm -23 <(pkgs_of "$bcprov") <(pkgs_of "$bcpg") | sed 's/$/;version="[1.72,2)"/' | paste -sd,)"
  # Debian's jdt.debug names a Bundle-ClassPath (jdimodel.jar) that its jar lacks: unpacked with "." instead.
  local jd=$WRAP/org.eclipse.jdt.debug_3.20.0; mkdir -p "$jd"; unzip -q "$(ls $P/org.eclipse.jdt.debug_[0-9]*.jar)" -d "$jd"
  sed -i 's/^Bundle-ClassPath: jdimodel.jar/Bundle-ClassPath: ./' "$jd/META-INF/MANIFEST.MF"
  local ecl="compare compare.core core.commands core.contenttype core.databinding core.databinding.observable
 core.databinding.property core.expressions core.filebuffers core.filesystem core.jobs core.net
 core.resources core.runtime core.variables debug.core debug.ui e4.core.commands e4.core.contexts
 e4.core.di e4.core.di.annotations e4.core.di.extensions e4.core.di.extensions.supplier e4.core.services
 e4.emf.xpath e4.ui.bindings e4.ui.css.core e4.ui.css.swt e4.ui.css.swt.theme e4.ui.di e4.ui.dialogs
 e4.ui.ide e4.ui.model.workbench e4.ui.services e4.ui.swt.gtk e4.ui.widgets e4.ui.workbench
 e4.ui.workbench.addons.swt e4.ui.workbench.renderers.swt e4.ui.workbench.swt e4.ui.workbench3
 emf.common emf.ecore emf.ecore.change emf.ecore.xmi equinox.app equinox.bidi equinox.common
 equinox.event equinox.p2.artifact.repository equinox.p2.core equinox.p2.engine equinox.p2.jarprocessor
 equinox.p2.metadata equinox.p2.metadata.repository equinox.p2.repository equinox.preferences
 equinox.registry equinox.security help jdt.core jdt.core.manipulation jdt.debug.ui jdt.launching jdt.ui search jface jface.databinding
 jface.text ltk.core.refactoring ltk.ui.refactoring team.core team.ui text ui ui.browser ui.console
 ui.editors ui.forms ui.ide ui.ide.application ui.navigator ui.navigator.resources ui.themes ui.views
 ui.views.properties.tabbed ui.workbench ui.workbench.texteditor urischeme"
  local other="$J/org.apache.felix.scr.jar $J/icu4j.jar $J/jna.jar $J/jna-platform.jar $J/atinject-jsr330-api.jar
 $J/geronimo-annotation-1.3-spec.jar $J/servlet-api.jar $J/batik-css.jar $J/batik-i18n.jar $J/batik-util.jar
 $J/batik-gui-util.jar $J/commons-jxpath.jar $J/xz.jar $J/xml-apis-ext.jar"
  local b=() n f
  for n in $ecl; do
    f=$(ls $P/org.eclipse.${n}_[0-9]*.jar)
    case $n in
      equinox.common|equinox.event) b+=("reference:file:$f@2:start") ;;
      core.runtime)                 b+=("reference:file:$f@4:start") ;;
      *)                            b+=("reference:file:$f") ;;
    esac
  done
  for f in $other; do
    case $f in *felix.scr*) b+=("reference:file:$f@2:start") ;; *) b+=("reference:file:$f") ;; esac
  done
  for f in "$WRAP"/* "$@"; do b+=("reference:file:$f"); done
  {
    echo "osgi.bundles=$(IFS=,; echo "${b[*]}")"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.framework=file:$(ls $P/org.eclipse.osgi_[0-9]*.jar)"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
    echo "eclipse.consoleLog=true"
  } > "$conf/config.ini"
}

start_xvfb() {
  if [ -z "${DISPLAY:-}" ]; then
    local n=99
    while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n+1)); done
    Xvfb :$n -screen 0 1280x900x24 -nolisten tcp >/dev/null 2>&1 &
    XVFB_PID=$!
    export DISPLAY=:$n
    sleep 2
    echo "Xvfb pid $XVFB_PID on DISPLAY=$DISPLAY"
  fi
}

# run_eclipse CONF WORKSPACE ARGS...: the Equinox launcher in this JVM's java, in the background (ECLIPSE_PID);
# it starts the osgi.framework of CONF's config.ini and ends the JVM when the workbench exits.
run_eclipse() {
  local conf=$1 ws=$2; shift 2
  java -Xmx1g -jar "$(ls $P/org.eclipse.equinox.launcher_[0-9]*.jar)" -configuration "$conf" -data "$ws" \
    -consoleLog -clean "$@" &
  ECLIPSE_PID=$!
}
