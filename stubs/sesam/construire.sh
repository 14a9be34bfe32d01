#!/bin/sh
# Stand-in des bibliothèques SESAM-Vitale : construit la bibliothèque (gcc) pour chaque socle dans
# <dossier>/fsv/<socle>/lib/libssv.so, avec un sesam.ini qui nomme le dossier des lecteurs, le galss.ini et la
# table du référentiel (referentiel.txt, copiée à côté de la bibliothèque) ; met la CPS n°1 et la Vitale n°1
# dans le lecteur PSS si ses fentes sont vides.
# Usage : construire.sh <dossier> [dossier des lecteurs] [galss.ini]
set -e
ICI=$(cd "$(dirname "$0")" && pwd)
CIBLE=$1
LECTEURS=${2:-$CIBLE/lecteurs}
GALSS=${3:-$ICI/galss.ini}
mkdir -p "$LECTEURS"
# cartes insérées au départ : CPS n°1 dans la fente CPS, Vitale n°1 dans la fente Vitale du lecteur PSS
[ -e "$LECTEURS/PSS_CPS" ] || cp "$ICI/cartes/cps1.txt" "$LECTEURS/PSS_CPS"
[ -e "$LECTEURS/PSS_VITALE" ] || cp "$ICI/cartes/vitale1.txt" "$LECTEURS/PSS_VITALE"
for SOCLE in 1.40.14 1.40.13; do
	LIB="$CIBLE/fsv/$SOCLE/lib"
	mkdir -p "$LIB"
	gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -fvisibility=hidden -o "$LIB/libssv.so" "$ICI"/*.c
	cp "$ICI/referentiel.txt" "$LIB/"
	printf '; sesam.ini du stand-in SESAM-Vitale\n[VERSION]\nsocle=%s\n[LECTEURS]\ndossier=%s\ngalss=%s\n[REFERENTIEL]\ntable=%s\n' \
		"$SOCLE" "$LECTEURS" "$GALSS" "$LIB/referentiel.txt" > "$LIB/sesam.ini"
done
