#!/bin/bash
# Builds the plug-in and its test fragment and runs the tests inside the Eclipse IDE workbench
# (real workspace, UI thread):  eclipse/test.sh [TestClassSimpleName ...]
# Ends with the line "N passed, N failed"; exits non-zero when a test failed or none ran.
. "$(dirname "$0")/host.sh"
install_packages
build_plugin
T=$(mktemp -d /tmp/oxf-test.XXXXXX)
write_config "$T/config" "$BUILD_DIR/plugins/vallador.oxfstudio.eclipse_1.0.0.jar" \
  "$BUILD_DIR/plugins/vallador.oxfstudio.eclipse-tests.jar"
sed -i 's/^eclipse.application=.*/eclipse.application=vallador.oxfstudio.eclipse.testApp/' "$T/config/config.ini"
start_xvfb
trap 'kill ${ECLIPSE_PID:-} ${XVFB_PID:-} 2>/dev/null || true' EXIT
TESTS=$(IFS=,; echo "$*")
: > "$T/out.log"
java -Xmx1g -Dosgi.noShutdown=false -Doxf.tests="$TESTS" -jar "$(ls $P/org.eclipse.osgi_[0-9]*.jar)" -configuration "$T/config" \
  -data "$T/ws" -consoleLog -clean > "$T/out.log" 2>&1 &
ECLIPSE_PID=$!
tail --pid=$ECLIPSE_PID -n +1 -f "$T/out.log" &
# The framework keeps running after the application returns: stop it once the result line is out.
end=$((SECONDS + ${TEST_TIMEOUT:-2400}))
while kill -0 $ECLIPSE_PID 2>/dev/null && [ $SECONDS -lt $end ]; do
  grep -qE '^[0-9]+ passed, [0-9]+ failed$' "$T/out.log" && { sleep 5; break; }
  sleep 2
done
kill $ECLIPSE_PID 2>/dev/null || true
wait $ECLIPSE_PID 2>/dev/null || true
if [ -f "$T/ws/.metadata/.log" ]; then echo "--- workspace log: $T/ws/.metadata/.log"; fi
line=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$T/out.log" | tail -1 || true)
[ -n "$line" ] || line="0 passed, 1 failed"
echo "$line"
case "$line" in "0 passed, 0 failed") exit 1 ;; *", 0 failed") exit 0 ;; *) exit 1 ;; esac
