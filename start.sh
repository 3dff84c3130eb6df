#!/usr/bin/env bash
# Starts the chat-server stand-in (stubs/ChatServer.java) unless one already answers on the lookup
# port, then the MailList MIDlet in MicroEmulator's window, pointed at it by -Dlookup.address.
# Run it again for a second window that uses the same stand-in; it stops with the window that
# started it.
set -e
cd "$(dirname "$0")"
port=${LOOKUP_PORT:-2042}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    java stubs/ChatServer.java "$port" &
    server=$!
    trap 'kill $server' EXIT
fi
java -Dfile.encoding=Cp1251 -Dlookup.address="127.0.0.1:$port" \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader system MailList
