#!/bin/sh
# Stand-in des bibliothèques SESAM-Vitale : construit la bibliothèque (gcc) pour chaque socle dans
# <dossier>/fsv/<socle>/lib/libssv.so, avec un sesam.ini qui nomme le dossier des lecteurs, le galss.ini et la
# table du référentiel (referentiel.txt, copiée à côté de la bibliothèque).
# Usage : construire.sh <dossier> [dossier des lecteurs] [galss.ini]
set -e
ICI=$(cd "$(dirname "$0")" && pwd)
CIBLE=$1
LECTEURS=${2:-$CIBLE/lecteurs}
GALSS=${3:-$ICI/galss.ini}
mkdir -p "$LECTEURS"
for SOCLE in 1.40.14 1.40.13; do
	LIB="$CIBLE/fsv/$SOCLE/lib"
	mkdir -p "$LIB"
	gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -fvisibility=hidden -o "$LIB/libssv.so" "$ICI"/*.c
	cp "$ICI/referentiel.txt" "$LIB/"
	printf '; sesam.ini du stand-in SESAM-Vitale\n[VERSION]\nsocle=%s\n[LECTEURS]\ndossier=%s\ngalss=%s\n[REFERENTIEL]\ntable=%s\n' \
		"$SOCLE" "$LECTEURS" "$GALSS" "$LIB/referentiel.txt" > "$LIB/sesam.ini"
done
