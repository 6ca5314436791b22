#!/bin/sh
# Stand-in for Tomcat's shutdown.sh: stops the server that startup.sh started.
cd "$(dirname "$0")/.." || exit 1
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null
rm -f server.pid
