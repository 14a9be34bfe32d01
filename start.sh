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

# --- natives JCEF : paquet me.friwi:jcef-natives-linux-<arch> de la version de jcef-api
if [ ! -f natives/libjcef.so ]; then
	case "$(uname -m)" in aarch64|arm64) ARCH=arm64 ;; *) ARCH=amd64 ;; esac
	JCEF=$(mvn -B -q help:evaluate -Dexpression=jcef.version -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
	mvn -B -q -ntp dependency:copy -Dartifact="me.friwi:jcef-natives-linux-$ARCH:$JCEF" -DoutputDirectory=target/natives
	(cd target/natives && jar xf "jcef-natives-linux-$ARCH-$JCEF.jar" "jcef-natives-linux-$ARCH-$JCEF.tar.gz")
	rm -rf natives && mkdir natives
	tar -xzf "target/natives/jcef-natives-linux-$ARCH-$JCEF.tar.gz" -C natives
	rm "target/natives/jcef-natives-linux-$ARCH-$JCEF.tar.gz"
fi
# paquets Debian des bibliothèques que libcef.so et libjcef.so demandent (libjawt : openjdk-17-jre),
# de l'affichage (xvfb), du jeton CPS (softhsm2, opensc), du port série, du NFC et de l'image de la caméra
# (socat, pcscd, vsmartcard-vpcd, python3-virtualsmartcard, python3-pycryptodome, qrencode)
MANQUE=""
for P in openjdk-17-jre libnss3 libnspr4 libatk1.0-0 libatk-bridge2.0-0 libcups2 libxcomposite1 libxdamage1 libxrandr2 libgbm1 libxkbcommon0 libpango-1.0-0 libcairo2 libasound2 xvfb softhsm2 opensc socat pcscd vsmartcard-vpcd python3-virtualsmartcard python3-pycryptodome qrencode; do
	dpkg -s "$P" >/dev/null 2>&1 || MANQUE="$MANQUE $P"
done
if [ -n "$MANQUE" ]; then
	[ "$(id -u)" = 0 ] && SUDO="" || SUDO="sudo"
	$SUDO apt-get update -qq && $SUDO apt-get install -y -qq $MANQUE >/dev/null
fi

# --- affichage
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi

# --- dossier de travail run/ : réglages de conf/ sans écraser ceux en place
mkdir -p run/logs
[ -f run/lecteurSV.xml ] || cp conf/lecteurSV.xml run/
[ -f run/pcsc.xml ] || cp conf/pcsc.xml run/
[ -f run/logs/log4j2.xml ] || cp conf/log4j2.xml run/logs/

# --- SESAM-Vitale : bibliothèques, sesam.ini, galss.ini, cartes
# stand-in construit dans run/fsv/<socle>/lib (bibliothèque + sesam.ini) ; lecteurs = fichiers de run/lecteurs/
sh stubs/sesam/construire.sh "$ICI/run" "$ICI/run/lecteurs" /usr/local/galss/galss.ini
mkdir -p /usr/local/galss run/cartes
cp stubs/sesam/galss.ini /usr/local/galss/galss.ini
cp stubs/sesam/cartes/*.txt run/cartes/

# --- CPS : jeton PKCS#11, AC de test, CRL
stubs/crypto/creer-cps.sh run/cps
export SOFTHSM2_CONF="$ICI/run/cps/softhsm2.conf"
PORT_CRL=$(sed -n 's|.*<urlCRL>http://[^:]*:\([0-9]*\)/.*|\1|p' run/lecteurSV.xml)
python3 -m http.server "${PORT_CRL:-17580}" --bind 127.0.0.1 --directory run/cps/crl >/dev/null 2>&1 &

# --- téléservices
PORT_TSV=$(sed -n 's|.*<urlTeleservices>http://[^:]*:\([0-9]*\)/.*|\1|p' run/lecteurSV.xml)
java "$ICI/stubs/teleservices/ServeurTeleservices.java" "${PORT_TSV:-17680}" "$ICI/stubs/teleservices/donnees.xml" > run/logs/teleservices.log 2>&1 &
mkdir -p run/preserie && cp stubs/teleservices/REP_ADRi_N_MARTIN.xml run/preserie/

# --- NFC : pcscd, lecteur virtuel, carte ApCV
# pcscd lit /etc/reader.conf.d/vpcd : lecteur virtuel « Virtual PCD 00 00 » en attente de sa carte sur le port 35963
[ -e /run/pcscd/pcscd.comm ] || pcscd
mkdir -p run/nfc
[ -f run/nfc/apcv.xml ] || cp stubs/nfc/apcv1.xml run/nfc/apcv.xml
[ -f run/nfc/carte.pid ] && kill "$(cat run/nfc/carte.pid)" 2>/dev/null || true
sleep 1
stubs/nfc/carte_apcv.py "$ICI/run/nfc/apcv.xml" > run/logs/nfc.log 2>&1 &
echo $! > run/nfc/carte.pid

# --- page SPARAM
python3 -m http.server 17790 --bind 127.0.0.1 --directory "$ICI/stubs/sparam" >/dev/null 2>&1 &

# --- QR : port série virtuel, caméra
# douchette série : paire de pseudo-terminaux, run/qr/daemon pour le démon, run/qr/douchette pour l'utilisateur
mkdir -p run/qr
[ -f run/qr/socat.pid ] && kill "$(cat run/qr/socat.pid)" 2>/dev/null || true
socat pty,raw,echo=0,link="$ICI/run/qr/daemon" pty,raw,echo=0,link="$ICI/run/qr/douchette" &
echo $! > run/qr/socat.pid
# webcam (qrCodeReaderType 2) : le démon part par le lanceur qui lui donne la caméra de remplacement,
# qui filme run/qr/camera.png
[ -f run/qr/camera.png ] || qrencode -s 8 -o run/qr/camera.png "QR-CAMERA-1"
LANCEUR=(fr.pelneno.DemonMain)
if grep -q '<qrCodeReaderType>2</qrCodeReaderType>' run/lecteurSV.xml; then
	LANCEUR=(-Dcamera.image="$ICI/run/qr/camera.png" "$ICI/stubs/qr/LanceurCamera.java")
fi

# --- démon
CP="$ICI/target/lecteursv.jar:$ICI/stubs/target/cegedim-stubs-1.0.jar"
(cd run && exec java -Djava.library.path="${NATIVES:-$ICI/natives}" -splash:"$ICI/src/main/resources/img/splash.png" -cp "$CP" "${LANCEUR[@]}" "$@" > logs/console.log 2>&1) &

# --- serveur du cabinet : au premier plan, lit les commandes tapées ; à sa fin, arrête le reste
PORT=$(sed -n 's:.*<portServeur>\(.*\)</portServeur>.*:\1:p' run/lecteurSV.xml)
CRYPTAGE=$(sed -n 's:.*<cryptage>\(.*\)</cryptage>.*:\1:p' run/lecteurSV.xml)
java -cp "$ICI/target/lecteursv.jar:$ICI/target/lib/*:$ICI/stubs/target/cegedim-stubs-1.0.jar" \
	stubs/serveur/ServeurCabinet.java "$PORT" "${CRYPTAGE:-false}" || true
kill $(jobs -p) 2>/dev/null || true
