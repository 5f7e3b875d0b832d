#!/usr/bin/env bash
# The start command: builds the project and starts ExoPlayerActivity under Robolectric through
# src/launcher/kotlin/com/velrovel/app/StartScreen.kt, which takes these arguments:
#   [--url URL] [--title T] [--start MS] [--epg FILE] [--channels FILE] [--seconds N] [KEY ...]
set -euo pipefail
cd "$(dirname "$0")"
START_ARGS=$(printf '%s\n' "$@") mvn -q -B -Dstyle.color=never test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
