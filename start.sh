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
# stand-in construit dans run/fsv/<socle>/lib (bibliothèque + sesam.ini) ; lecteurs = fichiers de run/lecteurs/
sh stubs/sesam/construire.sh "$ICI/run" "$ICI/run/lecteurs" /usr/local/galss/galss.ini
mkdir -p /usr/local/galss run/cartes
cp stubs/sesam/galss.ini /usr/local/galss/galss.ini
cp stubs/sesam/cartes/*.txt run/cartes/
[ -e run/lecteurs/PSS_CPS ] || cp run/cartes/cps1.txt run/lecteurs/PSS_CPS
[ -e run/lecteurs/PSS_VITALE ] || cp run/cartes/vitale1.txt run/lecteurs/PSS_VITALE

# --- CPS : jeton PKCS#11, AC de test, CRL (section crypto)

# --- téléservices (section téléservices)

# --- NFC : pcscd, lecteur virtuel, carte ApCV (section NFC)

# --- page SPARAM (section SPARAM)
python3 -m http.server 17790 --bind 127.0.0.1 --directory "$ICI/stubs/sparam" >/dev/null 2>&1 &

# --- QR : port série virtuel, caméra (section QR)

# --- démon
CP="$ICI/target/lecteursv.jar:$ICI/stubs/target/cegedim-stubs-1.0.jar"
(cd run && exec java -Djava.library.path="${NATIVES:-$ICI/natives}" -splash:"$ICI/src/main/resources/img/splash.png" -cp "$CP" fr.pelneno.DemonMain "$@" > logs/console.log 2>&1) &

# --- serveur du cabinet (section socket) : au premier plan
wait
