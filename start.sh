#!/usr/bin/env bash
# Builds the plug-in and starts it as a user would: the stand-in sign-in server (kept running, so
# that a restart finds its sessions) and the stand-in product's workbench with the plug-in, pointed
# at that server by a hosts file and a truststore. Without a display run it under xvfb-run.
# Status line messages are printed. Everything it writes lands in run/.
set -e
cd "$(dirname "$0")"
RUN=$PWD/run
P=$RUN/plugins
rm -rf "$P" && mkdir -p "$RUN/conf" "$RUN/home"
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$P" -pl net.sytanix.auth.ui -am
cp net.sytanix.auth.ui/target/net.sytanix.auth.ui-1.0.0.jar "$P/"
bundles=()
for j in "$P"/*.jar; do
	mf=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r')
	case "$(sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' <<< "$mf")" in
		""|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) level=@2:start ;;
		org.eclipse.core.runtime) level=@4:start ;;
		*) grep -q '^Fragment-Host' <<< "$mf" && level= || level=@4 ;;
	esac
	bundles+=("reference:file:$(basename "$j")$level")
done
cat > "$RUN/conf/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.product=stubs.product
eclipse.application=stubs.application
INI
if ! (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null; then
	nohup java -cp "stubs/target/classes:$P/*" stubs.server.SignInServer stubs/accounts.txt 3600 "$RUN/server.p12" > "$RUN/server.log" 2>&1 &
	for i in $(seq 50); do (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null && break; sleep 0.2; done
fi
[ -f "$RUN/password" ] || head -c 24 /dev/urandom | base64 > "$RUN/password"
export HOME=$RUN/home XDG_CONFIG_HOME=$RUN/home/.config XDG_CACHE_HOME=$RUN/home/.cache XDG_DATA_HOME=$RUN/home/.local NO_AT_BRIDGE=1 GDK_BACKEND=x11
exec java -Duser.home="$HOME" -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore="$RUN/server.p12" -Djavax.net.ssl.trustStorePassword=changeit \
	-Dosgi.framework=file:"$P"/org.eclipse.osgi-3.24.0.jar -jar "$P"/org.eclipse.equinox.launcher-1.7.100.jar \
	-install file:"$P"/ -configuration file:"$RUN"/conf/ -data "$RUN"/workspace -product stubs.product -consoleLog -clean \
	-eclipse.keyring "$RUN"/keyring -eclipse.password "$RUN"/password "$@"
