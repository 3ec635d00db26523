#!/bin/bash
# Rewrites the "not compiling yet" part of build-excludes.txt: compiles the whole tree, leaves out every file
# with an error, and repeats until what is left compiles (files whose dependencies fail fall out with them).
cd "$(dirname "$0")/.."
OUT=target/fixpoint
mkdir -p $OUT
PERMANENT=$(sed '/^# not compiling yet/,$d' build-excludes.txt)
ALL=$(cd src/main/java && find . \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort)
for p in $(echo "$PERMANENT" | grep -v '^#'); do
  re=$(echo "$p" | sed 's/\./\\./g; s/\*\*/@@/g; s/\*/[^\/]*/g; s/@@/.*/g'); ALL=$(echo "$ALL" | grep -vE "^$re\$")
done
echo "$ALL" > $OUT/keep.txt; echo "$ALL" > $OUT/candidates.txt
for i in $(seq 1 40); do
  SOURCES=$OUT/keep.txt bash scripts/full-compile.sh $OUT/run > /dev/null
  # While kotlinc fails it writes nothing, so javac's errors then say little: drop only the Kotlin culprits first.
  errs=$OUT/run/kotlin-errors.txt; [ -s $errs ] || errs=$OUT/run/java-errors.txt
  sed -E 's|^[^ ]*src/main/java/||; s|:[0-9].*||' $errs | sort -u > $OUT/bad.txt
  if grep -q '^stubs/' $OUT/bad.txt; then echo "stand-ins in stubs/ must compile:"; grep '^stubs/' $OUT/bad.txt; exit 1; fi
  n=$(wc -l < $OUT/bad.txt); echo "round $i: $(wc -l < $OUT/keep.txt) files, $n with errors"
  [ "$n" = 0 ] && break
  grep -vxF -f $OUT/bad.txt $OUT/keep.txt > $OUT/keep2.txt; mv $OUT/keep2.txt $OUT/keep.txt
done
{ echo "$PERMANENT"; echo "# not compiling yet: sources the build leaves out until they compile (the full-tree compile ignores this part)"; grep -vxF -f $OUT/keep.txt $OUT/candidates.txt; } > build-excludes.txt
echo "compiling: $(wc -l < $OUT/keep.txt) files"
