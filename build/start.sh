#!/bin/sh
# The app's start under Robolectric, its host here (src/test/java/uk/brinerix/template/AppStart.kt):
# from the launcher, or from the given activity and extras, with the server stand-in. Prints each
# screen that it reaches with its texts and saves a PNG of each under target/screens.
# Usage: build/start.sh [--signed-in] [Activity [key=value...]]
#   e.g. build/start.sh .mvp.splashscreen.SplashScreenActivity ARG_IGNORE_LOGIN=true
cd "$(dirname "$0")/.." || exit 1
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.intent="$*"
