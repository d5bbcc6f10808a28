#!/bin/sh
# Adds the AARs' classes and R$id classes to target/classes.
set -e
cd target
for f in $(sed -n 's/.*:aar=//p' aars); do
  unzip -qo $f -d aar-${f##*/}
  unzip -qo aar-${f##*/}/classes.jar -d classes
done
ids=$(awk '$2=="id"&&!seen[$3]++{printf "public static int %s=%d;",$3,33554432+NR}' aar-*/R.txt)
for p in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-*/AndroidManifest.xml); do
  mkdir -p r/$p
  echo "package $p; public class R { public static class id { $ids } }" > r/$p/R.java
done
javac -d classes r/*/R.java
