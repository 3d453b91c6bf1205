#!/usr/bin/env bash
# Unpacks each AAR in $1 into $2/<name>/ and its classes.jar and libs/*.jar into $3.
set -euo pipefail
mkdir -p "$2" "$3"
for aar in "$1"/*.aar; do
  dir="$2/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3" -x META-INF/MANIFEST.MF; fi
  done
done
