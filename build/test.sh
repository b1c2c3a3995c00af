#!/usr/bin/env bash
# The one command that builds the app and runs its tests: fetches and unpacks the AARs, then mvn test.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f build/aars/pom.xml
mvn -B test "$@"
