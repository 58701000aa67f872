#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that aar/pom.xml brings into aar/classes/<artifactId>/, and
# builds the R classes of those libraries from their R.txt into aar/classes/r/classes.jar, as an
# Android build does for the libraries of an app.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q dependency:copy-dependencies -DincludeTypes=aar -Dmdep.stripVersion=true -DoutputDirectory=target/aars
rm -rf target/r && mkdir -p target/r/src target/r/classes classes/r
for f in target/aars/*.aar; do
    name=$(basename "$f" .aar)
    mkdir -p "classes/$name" "target/r/$name"
    unzip -qo "$f" classes.jar -d "classes/$name"
    unzip -qo "$f" R.txt AndroidManifest.xml -d "target/r/$name" 2>/dev/null || true
    [ -s "target/r/$name/R.txt" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/r/$name/AndroidManifest.xml" | head -1)
    mkdir -p "target/r/src/${package//.//}"
    sort -k2,2 -s "target/r/$name/R.txt" | awk -v package="$package" '
        BEGIN { print "package " package ";\npublic final class R {" }
        $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
        $1 == "int" { print "        public static int " $3 " = " $4 ";" }
        $1 == "int[]" { $1 = $2 = ""; sub(/^ +/, ""); name = $1; $1 = ""; print "        public static int[] " name " = " $0 ";" }
        END { print "    }\n}" }' > "target/r/src/${package//.//}/R.java"
done
javac -nowarn -d target/r/classes $(find target/r/src -name R.java)
(cd target/r/classes && jar cf ../../../classes/r/classes.jar .)
