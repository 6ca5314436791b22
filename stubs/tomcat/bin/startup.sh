#!/bin/sh
# Stand-in for Tomcat's startup.sh: starts the SytaBex stand-in server (stubs/SytaBexServer.java)
# in the background with this script's arguments, its output in server.log and its pid in server.pid.
cd "$(dirname "$0")/.." || exit 1
java ../SytaBexServer.java "$@" > server.log 2>&1 < /dev/null &
echo $! > server.pid
