#!/usr/bin/env bash
# Démarre le démon pour un essai sur une machine Linux nue, avec les stand-ins de stubs/ :
# construit si besoin, prépare run/ (dossier de travail), lance les stand-ins, le démon en arrière-plan,
# puis le serveur du cabinet (stand-in) au premier plan : on y tape les commandes.
set -euo pipefail
cd "$(dirname "$0")"
ICI=$(pwd)

# --- construction
if [ ! -f target/lecteursv.jar ] || [ ! -f stubs/target/cegedim-stubs-1.0.jar ]; then
	mvn -q -f stubs/pom.xml install
	mvn -q package -DskipTests
fi

# --- natives JCEF (section démarrage)

# --- affichage
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi

# --- dossier de travail run/ (section démarrage)
mkdir -p run/logs

# --- SESAM-Vitale : bibliothèques, sesam.ini, galss.ini, cartes (section SESAM-Vitale)

# --- CPS : jeton PKCS#11, AC de test, CRL (section crypto)

# --- téléservices (section téléservices)
java "$ICI/stubs/teleservices/ServeurTeleservices.java" 17680 "$ICI/stubs/teleservices/donnees.xml" > run/logs/teleservices.log 2>&1 &

# --- NFC : pcscd, lecteur virtuel, carte ApCV (section NFC)

# --- page SPARAM (section SPARAM)

# --- QR : port série virtuel, caméra (section QR)

# --- démon
CP="$ICI/target/lecteursv.jar:$ICI/stubs/target/cegedim-stubs-1.0.jar"
(cd run && exec java -Djava.library.path="${NATIVES:-$ICI/natives}" -splash:"$ICI/src/main/resources/img/splash.png" -cp "$CP" fr.pelneno.DemonMain "$@" > logs/console.log 2>&1) &

# --- serveur du cabinet (section socket) : au premier plan
wait
