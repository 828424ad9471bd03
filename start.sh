#!/bin/bash
# Starts the Eclipse IDE with both plug-ins (org.welrano.lib3d2, org.welrano.lib3d2.graph), or an
# example of the library (application of the same bundle set).
# Usage: ./start.sh [WORKSPACE [APPLICATION [ARGS...]]]
#        ./start.sh shell FILE.obj      the OBJ file in the standalone viewer window (C3DShell)
#        ./start.sh graph [FOLDER]      a folder's tree (default: the current one) in the graph viewer
#   WORKSPACE    workspace folder, default ./workspace
#   APPLICATION  Eclipse application id, default org.eclipse.ui.ide.workbench (the IDE)
# Builds the bundles first (mvn install, tests skipped) when ide/runtime/target/plugins is missing
# or older than a source file. Exits with the application's exit code when the workbench or the
# example's window closes.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
runtime=$root/ide/runtime/target
case "${1:-}" in
shell|graph)
	# the examples keep their settings in a workspace of their own; paths are the caller's
	if [ "$1" = shell ]; then app=org.welrano.lib3d2.shell; else app=org.welrano.lib3d2.examples.graph; fi
	workspace=$runtime/examples-workspace
	if [ $# -ge 2 ]; then set -- "$(realpath -m "$2")"
	elif [ "$1" = graph ]; then set -- "$PWD"
	else set --
	fi
	;;
*)
	workspace=$(realpath -m "${1:-$root/workspace}")
	app=${2:-org.eclipse.ui.ide.workbench}
	shift $(( $# < 2 ? $# : 2 ))
	;;
esac
cd "$root"
plugins=$runtime/plugins

stamp=$(ls "$plugins"/org.welrano.lib3d2-*.jar 2>/dev/null | head -1 || true)
if [ -z "$stamp" ] || [ -n "$(find pom.xml stubs 001_lib3d2 002_graph examples ide -newer "$stamp" -type f \
		-not -path '*/target/*' -print -quit)" ]; then
	mvn -q -B -ntp install -DskipTests
fi

# config.ini: every jar but the framework and the launcher, the services started early
conf=$runtime/configuration
mkdir -p "$conf" "$runtime/install/plugins"
bundles=()
for jar in "$plugins"/*.jar; do
	case "$(basename "$jar")" in
	org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-[0-9]*) continue ;;
	org.apache.felix.scr-[0-9]*|org.eclipse.equinox.common-[0-9]*|org.eclipse.equinox.event-[0-9]*)
		bundles+=("reference:file:$jar@2:start") ;;
	org.eclipse.core.runtime-[0-9]*) bundles+=("reference:file:$jar@4:start") ;;
	*) bundles+=("reference:file:$jar") ;;
	esac
done
cat > "$conf/config.ini" <<EOF
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.application=$app
osgi.configuration.cascaded=false
osgi.checkConfiguration=true
osgi.compatibility.bootdelegation=true
EOF
# the launcher finds the framework only as plugins/org.eclipse.osgi_<version>.jar of the install folder
framework=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar)
version=$(basename "$framework" .jar)
ln -sfn "$framework" "$runtime/install/plugins/org.eclipse.osgi_${version#org.eclipse.osgi-}.jar"

export GDK_BACKEND=${GDK_BACKEND:-x11} NO_AT_BRIDGE=1
# JOGLLoaderAction loads JOGL's libraries through Runtime's private load0/loadLibrary0
launcher=$(ls "$plugins"/org.eclipse.equinox.launcher-[0-9]*.jar)
exec java --add-opens java.base/java.lang=ALL-UNNAMED -jar "$launcher" -install "$runtime/install" \
	-configuration "file:$conf/" -data "$workspace" -clean -consoleLog "$@"
