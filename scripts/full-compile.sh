#!/bin/bash
# Full-tree compile: ignores build-excludes.txt (except the decompiled library copies at its top),
# runs kotlinc, then javac as far as it can see, prints the number of errors per package and exits 0.
# Usage: bash scripts/full-compile.sh [output folder, default target/full]
# Error lists: <out>/kotlin-errors.txt and <out>/java-errors.txt
cd "$(dirname "$0")/.."
OUT=${1:-target/full}
KV=2.2.21
M2=${MAVEN_REPO:-$HOME/.m2/repository}
mkdir -p "$OUT" target
(
  flock 9
  mvn -q -Dkotlin.compiler.daemon=false generate-sources dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt > "$OUT/prepare.log" 2>&1 || { echo "prepare failed (see $OUT/prepare.log):"; tail -20 "$OUT/prepare.log"; }
  rm -rf "$OUT/r"; cp -r target/generated-sources/r "$OUT/r"
) 9> target/.prepare.lock
CP="target/classes:$(cat target/classpath.txt)"

# The decompiled library copies stay out for good: the lines of build-excludes.txt above its marker.
PERMANENT=$(sed '/^# not compiling yet/,$d' build-excludes.txt | grep -v '^#' | grep -v '^$')
ALL=$(cd src/main/java && find . \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort)
for p in $PERMANENT; do
  re=$(echo "$p" | sed 's/\./\\./g; s/\*\*/@@/g; s/\*/[^\/]*/g; s/@@/.*/g')
  ALL=$(echo "$ALL" | grep -vE "^$re\$")
done
if [ -n "${SOURCES:-}" ]; then ALL=$(cat "$SOURCES"); fi  # a list to compile instead (scripts/update-excludes.sh)
echo "$ALL" | sed 's|^|src/main/java/|' > "$OUT/sources.txt"
find "$OUT/r" -name '*.java' >> "$OUT/sources.txt"
find stubs/java \( -name '*.java' -o -name '*.kt' \) >> "$OUT/sources.txt" 2>/dev/null
grep '\.java$' "$OUT/sources.txt" > "$OUT/java-sources.txt"

KCP=""
for j in kotlin/kotlin-compiler-embeddable/$KV/kotlin-compiler-embeddable-$KV.jar kotlin/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar \
  kotlin/kotlin-script-runtime/$KV/kotlin-script-runtime-$KV.jar kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar \
  kotlin/kotlin-daemon-embeddable/$KV/kotlin-daemon-embeddable-$KV.jar intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar \
  kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar annotations/13.0/annotations-13.0.jar; do
  KCP="$KCP:$M2/org/jetbrains/$j"
done
rm -rf "$OUT/kotlin" "$OUT/java"; mkdir -p "$OUT/kotlin" "$OUT/java"
(
flock 8
java -Xmx6g -cp "${KCP#:}" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -nowarn \
  -Xnullability-annotations=@android.annotation:ignore \
  -Xplugin=target/kotlin-plugins/kotlin-parcelize-compiler.jar \
  -cp "$CP" -d "$OUT/kotlin" @"$OUT/sources.txt" > "$OUT/kotlin.log" 2>&1
grep -E ': error: ' "$OUT/kotlin.log" > "$OUT/kotlin-errors.txt"
javac -proc:none -nowarn -Xlint:none -Xmaxerrs 100000 -encoding UTF-8 -cp "$OUT/kotlin:$CP" -d "$OUT/java" \
  @"$OUT/java-sources.txt" > "$OUT/java.log" 2>&1
grep -E '^(src|stubs)/.*: error: ' "$OUT/java.log" > "$OUT/java-errors.txt"
) 8> target/.compile-lock-$(( RANDOM % ${COMPILE_SLOTS:-4} ))

count() { sed -E 's|^(e: )?(file://)?[^ ]*src/main/java/||; s|/[^/]*:[0-9].*||' "$1" | tr / . | sort | uniq -c | sort -k2; }
echo "== Kotlin errors per package ($(wc -l < "$OUT/kotlin-errors.txt") in all)"; count "$OUT/kotlin-errors.txt"
echo "== javac errors per package ($(wc -l < "$OUT/java-errors.txt") in all)"; count "$OUT/java-errors.txt"
exit 0
