#!/usr/bin/env bash
# Builds the viewer, starts the web-server, licence and sharing-portal stand-ins (stubs/standin) on this
# machine, then launches the viewer with a JNLP file (default: example/viewer.jnlp).
# STUDIES=<folder of DICOM files> sets the web-server stand-in's study folder (default target/studies).
set -e
cd "$(dirname "$0")"
root=$PWD
jnlp=$(readlink -f "${1:-example/viewer.jnlp}")
mvn -B -ntp -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="$root/target/classes:$(cat target/cp.txt)"
studies=${STUDIES:-target/studies}; mkdir -p "$studies"
java -cp "$cp" standin.StandIns 18080 "$studies" 17400 18090 & standins=$!
trap 'kill $standins 2>/dev/null' EXIT
sleep 1
# the stand-alone start: the class with main in it/drarivo/imageviewer/
main=it.drarivo.imageviewer.$(basename "$(grep -l 'static void main' src/main/java/it/drarivo/imageviewer/*.java | head -1)" .java)
export LD_LIBRARY_PATH="$(dirname "$(dirname "$(readlink -f "$(which java)")")")/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
# the viewer reads StringTable.properties from its working directory (target/classes holds a copy)
cd target/classes
vtklib=$(ls -d /usr/lib/*-linux-gnu/java/vtk-Linux-* 2>/dev/null | head -1)
java -Djava.library.path="$vtklib" --add-exports java.desktop/sun.swing=ALL-UNNAMED --add-exports java.desktop/sun.swing.table=ALL-UNNAMED \
  --add-exports java.desktop/sun.awt=ALL-UNNAMED -cp "$cp" "$main" "$jnlp"
