#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that aar/pom.xml brings into aar/classes/<artifactId>/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q dependency:copy-dependencies -DincludeTypes=aar -Dmdep.stripVersion=true -DoutputDirectory=target/aars
for f in target/aars/*.aar; do
    name=$(basename "$f" .aar)
    mkdir -p "classes/$name"
    unzip -qo "$f" classes.jar -d "classes/$name"
done
