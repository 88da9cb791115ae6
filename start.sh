#!/bin/bash
# Starts the app on its host, Robolectric, with the stand-ins in stubs/.
# Arguments are the user's steps and host events: button1, button2, checkbox, dialog:<button text>,
# wifi-off, wifi-on, boot, alarm, tap-notification:<id>, tap-download-notification.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dstubs.dir=stubs ${START_OPTS} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/monitor/classes.jar" \
  stubs.Start "$@" 2>/dev/null
