#!/bin/sh
# The start: runs the replacement server (stubs/fluxs_server.py) and the app under Robolectric
# from SplashActivity, as the launcher does; writes target/screens/<step>.png and prints the texts
# shown at each step.  Usage: tools/start.sh [LOGIN PASSWORD [CHAT_TITLE [MESSAGE]]]
cd "$(dirname "$0")/.." || exit 1
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dfluxs.login="$1" -Dfluxs.password="$2" -Dfluxs.chat="$3" -Dfluxs.message="$4"
