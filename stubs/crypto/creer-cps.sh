#!/usr/bin/env bash
# Stand-in (stubs/) de la carte CPS et de son infrastructure : crée le jeton PKCS#11 softhsm2 (label CPS,
# code porteur 1234) qui joue la carte du lecteur PSS_CPS, une petite AC de test, la clé et le certificat
# de la CPS (identité du porteur dans le sujet), un certificat révoqué, un certificat expiré et la CRL de l'AC.
# Usage : stubs/crypto/creer-cps.sh [DOSSIER]   (défaut : run/cps ; tout y est refait à chaque appel ; CRL dans crl/)
# Identité : CPS_NOM, CPS_PRENOM, CPS_IDNAT ; lecteur : CPS_LECTEUR ; CPS_ETAT=revoque ou expire pour une CPS invalide.
set -euo pipefail
D=$(mkdir -p "${1:-run/cps}" && cd "${1:-run/cps}" && pwd)
NOM=${CPS_NOM:-MARTIN}; PRENOM=${CPS_PRENOM:-PAUL}; IDNAT=${CPS_IDNAT:-899900012345}
PIN=1234
LIB=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -1)
[ -n "$LIB" ] || { echo "softhsm2 absent (apt-get install softhsm2)" >&2; exit 1; }

cd "$D"
rm -rf tokens ac crl ./*.pem
mkdir -p tokens ac/certs crl
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$D" > softhsm2.conf
export SOFTHSM2_CONF="$D/softhsm2.conf"
SLOT=$(softhsm2-util --init-token --free --label CPS --so-pin 12345678 --pin "$PIN" | sed -n 's/.*to slot \([0-9]*\).*/\1/p')
printf 'name = CPS\nlibrary = %s\nslot = %s\n' "$LIB" "$SLOT" > pkcs11.cfg
printf 'pkcs11 = %s/pkcs11.cfg\nlecteur = %s\n' "$D" "${CPS_LECTEUR:-PSS_CPS}" > cryptolib.properties

# --- AC de test
touch ac/index.txt; echo 1000 > ac/serial; echo 1000 > ac/crlnumber
cat > ac/ac.cnf <<CNF
[ ca ]
default_ca = ac
[ ac ]
dir = $D/ac
database = \$dir/index.txt
serial = \$dir/serial
crlnumber = \$dir/crlnumber
new_certs_dir = \$dir/certs
certificate = $D/ac.pem
private_key = \$dir/ac.key
default_md = sha256
default_days = 365
default_crl_days = 30
policy = libre
unique_subject = no
x509_extensions = porteur
[ libre ]
countryName = optional
organizationName = optional
surname = optional
givenName = optional
serialNumber = optional
commonName = supplied
[ porteur ]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ac/ac.key -out ac.pem -days 3650 -subj "/C=FR/O=AC de test/CN=AC de test CPS" 2>/dev/null

certifier() { # nom sujet [options openssl ca]
	local n=$1 s=$2; shift 2
	openssl req -new -newkey rsa:2048 -nodes -keyout ac/$n.key -out ac/$n.csr -subj "$s" 2>/dev/null
	openssl ca -batch -config ac/ac.cnf -in ac/$n.csr -out $n.pem -notext "$@" 2>/dev/null
}
PERIODE=(); [ "${CPS_ETAT:-}" = expire ] && PERIODE=(-startdate 20200101000000Z -enddate 20210101000000Z)
certifier cps "/C=FR/O=Cabinet de test/SN=$NOM/GN=$PRENOM/serialNumber=$IDNAT/CN=$PRENOM $NOM" "${PERIODE[@]}"
certifier revoque "/C=FR/O=Cabinet de test/SN=REVOQUE/GN=Paul/serialNumber=899700000026/CN=Paul REVOQUE"
certifier expire "/C=FR/O=Cabinet de test/SN=EXPIRE/GN=Marie/serialNumber=899700000034/CN=Marie EXPIRE" \
	-startdate 20200101000000Z -enddate 20210101000000Z
openssl ca -config ac/ac.cnf -revoke revoque.pem 2>/dev/null
[ "${CPS_ETAT:-}" = revoque ] && openssl ca -config ac/ac.cnf -revoke cps.pem 2>/dev/null
openssl ca -config ac/ac.cnf -gencrl -out ac/ac.crl.pem 2>/dev/null
openssl crl -in ac/ac.crl.pem -outform DER -out crl/ac.crl

# --- la CPS : clé et certificat dans le jeton
openssl pkcs12 -export -inkey ac/cps.key -in cps.pem -name CPS -passout pass:$PIN -out ac/cps.p12
keytool -importkeystore -noprompt -srckeystore ac/cps.p12 -srcstoretype PKCS12 -srcstorepass $PIN \
	-srcalias CPS -destalias cps -destkeystore NONE -deststoretype PKCS11 -deststorepass $PIN \
	-addprovider SunPKCS11 -providerArg "$D/pkcs11.cfg" >/dev/null 2>&1
echo "Jeton CPS créé dans $D (slot $SLOT) : $PRENOM $NOM, $IDNAT"
