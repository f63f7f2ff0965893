#!/usr/bin/env bash
# Puts the classes of every AAR in target/aar into target/classes, with an R class for each AAR
# that has resources: its R.txt names the fields, and each id gets a value of its own.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar/x aar/r && mkdir -p aar/x aar/r classes
library=0
for a in aar/*.aar; do
    unzip -qo "$a" classes.jar -d aar/x && unzip -qo aar/x/classes.jar -x 'META-INF/*' -d classes
    [ -n "$(unzip -p "$a" R.txt 2>/dev/null)" ] || continue
    pkg=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    mkdir -p "aar/r/${pkg//.//}"
    library=$((library + 1))
    unzip -p "$a" R.txt | awk -v pkg="$pkg" -v base="$((0x7f400000 + library * 0x100000))" '
        { t = $2; if (!(t in seen)) { seen[t] = ++types; order[types] = t }
          v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
          if ($1 == "int" && t != "styleable") v = sprintf("0x%x", base + seen[t] * 65536 + (++count[t]))
          body[t] = body[t] "        public static " $1 " " $3 " = " v ";\n" }
        END { printf "package %s;\n\npublic final class R {\n", pkg
              for (i = 1; i <= types; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
              print "}" }' > "aar/r/${pkg//.//}/R.java"
done
javac -nowarn -d classes $(find aar/r -name R.java)
