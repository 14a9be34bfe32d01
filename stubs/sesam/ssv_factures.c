/*
 * Stand-in des bibliothèques SESAM-Vitale : factures, lots, fichiers, TLA et PdT (SSV).
 * Chaque sortie est calculée des groupes d'entrée ; numéros de facture, lot et fichier tirés de compteurs
 * (fichiers <lecteur>.factures, .lots, .fichiers du dossier des lecteurs) ; empreinte = FNV-1a 64 bits
 * des octets, signature = empreinte des octets avec pour graine l'empreinte du fichier de la carte.
 * Groupes (numéro : champs) :
 *  entrée  1110 acte : code | quantité | montant unitaire (euros, "12.50") ; les autres groupes sont recopiés
 *  2001 facture : numéro | type (FactureACreer) | mode de sécurisation | date AAAAMMJJ | nombre d'actes |
 *       total | identifiant PS (CPS) | NIR (Vitale) | type de flux
 *  2002 sécurisation : socle | numéro de facturation | identifiant PS | situation | numéro de série Vitale |
 *       empreinte | signature CPS
 *  2003 facture chiffrée : empreinte | octets chiffrés (hexadécimal)
 *  2004 signature Vitale : numéro de série | empreinte | signature ; 2005 signature CPS et 2102 signature
 *       du lot : identifiant PS | situation | empreinte | signature
 *  2006 empreinte assuré : numéro de série | empreinte ; 2007 signature assuré : numéro de série | empreinte |
 *       signature (la 2006 remplacée, après contrôle de son empreinte)
 *  2101 lot : numéro | nombre de factures | total | identifiant PS ; 2201 fichier : numéro | nombre de lots |
 *       nombre de factures | total
 *  2301 ARL : numéro de lot | code (0 accepté) | date AAAAMMJJ -> 2302 : lot | libellé | date JJ/MM/AAAA
 *  2501 FSE traduite : libellé du groupe | "nom : valeur"...
 *  TLA et PdT : fichier <lecteur>.tla, une suite de groupes 2400 : type (BEN, TLA, PDT) | numéro de
 *       facturation | groupe gardé ; en entrée de ChargerDonneesTLA, 2400 numéro de facturation vaut pour les
 *       groupes qui suivent, 101 à 199 sont des bénéficiaires (BEN), les autres des factures (TLA)
 *  2401 TLA : lecteur | numéro de série | version du cahier des charges | groupes BEN | TLA | PDT
 * Situation : rang (1, 2...) du groupe 2 de la CPS, sinon ERR_SITUATION.
 */
#include "sesam.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define ERR_SITUATION 0xF025 /* situation absente de la CPS */
#define VERIFIER_SSV() if (!ssvActif) return ERR_NON_INITIALISE

typedef unsigned long long u64;

static u64 fnv(const void *octets, size_t n, u64 graine) {
	const unsigned char *o = octets;
	u64 h = graine ? graine : 0xcbf29ce484222325ULL;
	for (size_t i = 0; i < n; i++)
		h = (h ^ o[i]) * 0x100000001b3ULL;
	return h;
}

static char *hex(u64 v, char *t) {
	sprintf(t, "%016llx", v);
	return t;
}

static long centimes(const char *s) {
	long e = atol(s), c = 0;
	const char *v = strpbrk(s, ".,");
	if (v && v[1] >= '0' && v[1] <= '9')
		c = (v[1] - '0') * 10 + (v[2] >= '0' && v[2] <= '9' ? v[2] - '0' : 0);
	return e * 100 + (s[0] == '-' ? -c : c);
}

static char *euros(long c, char *t) {
	sprintf(t, "%s%ld.%02ld", c < 0 ? "-" : "", labs(c) / 100, labs(c) % 100);
	return t;
}

/* vérifie la zone (au moins un groupe, bien formée) et la recopie dans z si z n'est pas NULL */
static unsigned short entree(const void *zoneEntree, size_t taille, Zone *z) {
	Groupe g;
	size_t pos = 0;
	int lu, n = 0;
	while ((lu = groupe_suivant(zoneEntree, taille, &pos, &g)) > 0)
		n++;
	if (lu < 0 || n == 0)
		return ERR_PARAMETRE;
	if (z)
		zone_ajouter(z, zoneEntree, taille);
	return SV_OK;
}

/* champ i de l'occurrence rang (0, 1...) du groupe numero de la carte ; rend 1 si le groupe existe */
static int champ_carte(const Carte *c, int numero, int rang, int i, char *t, size_t n) {
	Zone z = { 0 };
	Groupe g;
	size_t pos = 0;
	int trouve = 0;
	t[0] = 0;
	carte_groupes(c, NULL, &z);
	while (!trouve && groupe_suivant(z.octets, z.taille, &pos, &g) > 0)
		if (g.numero == numero && rang-- == 0) {
			champ_texte(&g, i, t, n);
			trouve = 1;
		}
	zone_liberer(&z);
	return trouve;
}

/* CPS lue avec son code porteur ; situation (1, 2...) vérifiée si > 0 ; identifiant PS dans idPS */
static unsigned short cps(const char *ressourcePS, const char *codePorteur, int situation, Carte *c, char *idPS) {
	char t[64];
	unsigned short rc = carte_cps(ressourcePS, codePorteur, c);
	if (rc == SV_OK && situation > 0 && !champ_carte(c, 2, situation - 1, 0, t, sizeof t))
		rc = ERR_SITUATION;
	if (rc == SV_OK)
		champ_carte(c, 1, 0, 2, idPS, 64);
	else
		carte_liberer(c);
	return rc;
}

/* carte Vitale de la fente du lecteur (LAD 2 du même PAD, sinon la ressource) */
static unsigned short vitale(const char *ressourceLecteur, Carte *c) {
	char nom[256];
	unsigned short rc = carte_lire_type(fente_vitale(ressourceLecteur, nom, sizeof nom), CARTE_VITALE, c);
	if (rc == SV_OK && c->type != CARTE_VITALE)
		rc = ERR_CARTE_INVALIDE;
	if (rc != SV_OK)
		carte_liberer(c);
	return rc;
}

static long compteur(const char *ressource, const char *suffixe) {
	char chemin[1200];
	return compteur_incrementer(chemin_lecteur(ressource && ressource[0] ? ressource : "SSV", suffixe, chemin, sizeof chemin));
}

static void champ_nombre(Zone *champs, long n) {
	char t[32];
	sprintf(t, "%ld", n);
	zone_champ(champs, t);
}

/* ---------------------------------------------------------------- factures */

static unsigned short formater(const char *ressourceLecteur, const char *idPS, const Carte *vit,
		char factureACreer, char modeSecur, char typeFlux, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	Groupe g;
	size_t pos = 0;
	long actes = 0, total = 0;
	char t[64], q[32], nir[64] = "", date[16];
	time_t maintenant = time(NULL);
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0)
		if (g.numero == 1110) {
			long quantite = atol(champ_texte(&g, 1, q, sizeof q));
			actes++;
			total += (quantite ? quantite : 1) * centimes(champ_texte(&g, 2, t, sizeof t));
		}
	if (vit)
		champ_carte(vit, 101, 0, 0, nir, sizeof nir);
	strftime(date, sizeof date, "%Y%m%d", localtime(&maintenant));
	champ_nombre(&champs, compteur(ressourceLecteur, ".factures"));
	zone_champ_n(&champs, &factureACreer, 1);
	zone_champ_n(&champs, &modeSecur, 1);
	zone_champ(&champs, date);
	champ_nombre(&champs, actes);
	zone_champ(&champs, euros(total, t));
	zone_champ(&champs, idPS);
	zone_champ(&champs, nir);
	zone_champ_n(&champs, &typeFlux, typeFlux ? 1 : 0);
	zone_groupe(&z, 2001, &champs);
	zone_liberer(&champs);
	zone_ajouter(&z, zoneEntree, tailleEntree);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* CPS et code porteur ; carte Vitale du lecteur demandée sauf en mode de sécurisation '0' */
EXPORT unsigned short SSV_FormaterFactures(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char factureACreer, char modeSecur,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Carte ps, vit;
	char idPS[64];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)) || (rc = cps(ressourcePS, codePorteur, 0, &ps, idPS)))
		return rc;
	if (modeSecur != '0' && (rc = vitale(ressourceLecteur, &vit))) {
		carte_liberer(&ps);
		return rc;
	}
	rc = formater(ressourceLecteur, idPS, modeSecur != '0' ? &vit : NULL, factureACreer, modeSecur, 0, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
	if (modeSecur != '0')
		carte_liberer(&vit);
	carte_liberer(&ps);
	return rc;
}

/* sans lecteur : compteur commun "SSV" */
EXPORT unsigned short SSV_FormaterFactures2(char factureACreer, char modeSecur, char typeFlux, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	return formater(NULL, "", NULL, factureACreer, modeSecur, typeFlux, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

/* l'entrée suivie du groupe numero (champs donnés, puis empreinte de l'entrée et signature si carte) */
static unsigned short signer(int numero, const Carte *c, const char *champ1, const char *champ2, const void *zoneEntree, size_t tailleEntree,
		void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	char t[20];
	u64 h = fnv(zoneEntree, tailleEntree, 0);
	zone_ajouter(&z, zoneEntree, tailleEntree);
	if (champ1)
		zone_champ(&champs, champ1);
	if (champ2)
		zone_champ(&champs, champ2);
	zone_champ(&champs, hex(h, t));
	if (c)
		zone_champ(&champs, hex(fnv(t, 16, fnv(c->texte, strlen(c->texte), 0)), t));
	zone_groupe(&z, numero, &champs);
	zone_liberer(&champs);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* signature CPS de l'entrée (groupe numero : identifiant PS, situation, empreinte, signature) ; groupe requis si > 0 */
static unsigned short signer_cps(int numero, int requis, const char *ressourcePS, const char *codePorteur, char situation,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Carte ps;
	Groupe g;
	size_t pos = 0;
	int present = !requis;
	char idPS[64], s[8];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	while (!present && groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0)
		present = g.numero == requis;
	if (!present)
		return ERR_PARAMETRE;
	if ((rc = cps(ressourcePS, codePorteur, (unsigned char) situation, &ps, idPS)))
		return rc;
	sprintf(s, "%d", (unsigned char) situation);
	rc = signer(numero, &ps, idPS, s, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
	carte_liberer(&ps);
	return rc;
}

/* CPS (code porteur, situation) et carte Vitale du lecteur ; socle de sesam.ini dans le groupe 2002 */
EXPORT unsigned short SSV_SecuriserFacture(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation,
		const char *numFacturation, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Carte ps, vit;
	Zone z = { 0 }, champs = { 0 };
	char idPS[64], t[64], h[20];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, &z)) || (rc = cps(ressourcePS, codePorteur, (unsigned char) noLogiqueSituation, &ps, idPS))) {
		zone_liberer(&z);
		return rc;
	}
	if ((rc = vitale(ressourceLecteur, &vit)) == SV_OK) {
		zone_champ(&champs, sv_ini("VERSION", "socle", t, sizeof t) ? t : "");
		zone_champ(&champs, numFacturation ? numFacturation : "");
		zone_champ(&champs, idPS);
		champ_nombre(&champs, (unsigned char) noLogiqueSituation);
		zone_champ(&champs, vit.numSerie);
		zone_champ(&champs, hex(fnv(zoneEntree, tailleEntree, 0), h));
		zone_champ(&champs, hex(fnv(h, 16, fnv(ps.texte, strlen(ps.texte), 0)), t));
		zone_groupe(&z, 2002, &champs);
		rc = zone_sortie(&z, zoneSortie, tailleSortie);
		carte_liberer(&vit);
	}
	zone_liberer(&z);
	zone_liberer(&champs);
	carte_liberer(&ps);
	return rc;
}

/* groupe 2003 seul : l'entrée chiffrée par un flot tiré de son empreinte */
EXPORT unsigned short SSV_ChiffrerFacture(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 }, chiffre = { 0 };
	char t[20];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	u64 h = fnv(zoneEntree, tailleEntree, 0), flot = h;
	zone_champ(&champs, hex(h, t));
	for (size_t i = 0; i < tailleEntree; i++) {
		flot = fnv(&flot, sizeof flot, 0);
		sprintf(t, "%02x", ((const unsigned char *) zoneEntree)[i] ^ (unsigned char) flot);
		zone_ajouter(&chiffre, t, 2);
	}
	zone_champ_n(&champs, chiffre.octets, chiffre.taille);
	zone_groupe(&z, 2003, &champs);
	zone_liberer(&champs);
	zone_liberer(&chiffre);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_SignerFactureVitale(const char *ressourceVitale, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Carte vit;
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	rc = carte_lire_type(ressourceVitale, CARTE_VITALE, &vit);
	if (rc == SV_OK && vit.type != CARTE_VITALE)
		rc = ERR_CARTE_INVALIDE;
	if (rc == SV_OK)
		rc = signer(2004, &vit, vit.numSerie, NULL, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
	carte_liberer(&vit);
	return rc;
}

EXPORT unsigned short SSV_SignerFactureCPS(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	return signer_cps(2005, 0, ressourcePS, codePorteur, noLogiqueSituation, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_CalculerHashFactureAssure(const char *numSerie, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	char t[20];
	unsigned short rc;
	VERIFIER_SSV();
	if (numSerie == NULL || !numSerie[0])
		return ERR_PARAMETRE;
	if ((rc = entree(zoneEntree, tailleEntree, &z)))
		return rc;
	zone_champ(&champs, numSerie);
	zone_champ(&champs, hex(fnv(zoneEntree, tailleEntree, fnv(numSerie, strlen(numSerie), 0)), t));
	zone_groupe(&z, 2006, &champs);
	zone_liberer(&champs);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* l'entrée sans son groupe 2006, dont l'empreinte est recalculée, puis le groupe 2007 */
EXPORT unsigned short SSV_AjouterSignatureAssureFacture(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	Groupe g;
	size_t pos = 0, debut = 0;
	char numSerie[64] = "", empreinte[64] = "", t[20];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0) {
		if (g.numero == 2006) {
			champ_texte(&g, 0, numSerie, sizeof numSerie);
			champ_texte(&g, 1, empreinte, sizeof empreinte);
		} else
			zone_ajouter(&z, (const unsigned char *) zoneEntree + debut, pos - debut);
		debut = pos;
	}
	if (!numSerie[0] || strcmp(empreinte, hex(fnv(z.octets, z.taille, fnv(numSerie, strlen(numSerie), 0)), t))) {
		zone_liberer(&z);
		return ERR_PARAMETRE;
	}
	zone_champ(&champs, numSerie);
	zone_champ(&champs, empreinte);
	zone_champ(&champs, hex(fnv(empreinte, strlen(empreinte), fnv(numSerie, strlen(numSerie), 1)), t));
	zone_groupe(&z, 2007, &champs);
	zone_liberer(&champs);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* ---------------------------------------------------------------- lots et fichiers */

/* groupe de tête (numero) puis l'entrée : compte les groupes compte (au moins un), somme leur champ
 * iTotal (et leur champ iFactures si >= 0) */
static unsigned short regrouper(int numero, int compte, int iTotal, int iFactures, const char *ressource, const char *suffixe, const char *idPS,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	Groupe g;
	size_t pos = 0;
	long n = 0, factures = 0, total = 0;
	char t[64];
	unsigned short rc;
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0)
		if (g.numero == compte) {
			n++;
			total += centimes(champ_texte(&g, iTotal, t, sizeof t));
			factures += iFactures >= 0 ? atol(champ_texte(&g, iFactures, t, sizeof t)) : 0;
		}
	if (n == 0)
		return ERR_PARAMETRE;
	champ_nombre(&champs, compteur(ressource, suffixe));
	champ_nombre(&champs, n);
	if (iFactures >= 0)
		champ_nombre(&champs, factures);
	zone_champ(&champs, euros(total, t));
	if (idPS)
		zone_champ(&champs, idPS);
	zone_groupe(&z, numero, &champs);
	zone_liberer(&champs);
	zone_ajouter(&z, zoneEntree, tailleEntree);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_FormaterLot(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const void *zoneEntree, size_t tailleEntree,
		void **zoneSortie, size_t *tailleSortie) {
	Carte ps;
	char idPS[64];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)) || (rc = cps(ressourcePS, codePorteur, 0, &ps, idPS)))
		return rc;
	rc = regrouper(2101, 2001, 5, -1, ressourceLecteur, ".lots", idPS, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
	carte_liberer(&ps);
	return rc;
}

EXPORT unsigned short SSV_FormaterLot2(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	VERIFIER_SSV();
	return regrouper(2101, 2001, 5, -1, NULL, ".lots", "", zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_SignerLotCPS(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	return signer_cps(2102, 2101, ressourcePS, codePorteur, noLogiqueSituation, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_FormaterFichier(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	VERIFIER_SSV();
	return regrouper(2201, 2101, 2, 1, NULL, ".fichiers", NULL, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

/* ---------------------------------------------------------------- traductions */

EXPORT unsigned short SSV_TraduireARL(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	static const char *libelles[] = { "Lot accept\351", "Lot rejet\351 : signature invalide", "Lot rejet\351 : structure invalide", "Lot rejet\351 : lot en double" };
	Zone z = { 0 }, champs = { 0 };
	Groupe g;
	size_t pos = 0;
	char t[128], d[16];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0)
		if (g.numero == 2301) {
			snprintf(t, sizeof t, "Lot n\260 %s", champ_texte(&g, 0, d, sizeof d));
			zone_champ(&champs, t);
			int code = atoi(champ_texte(&g, 1, d, sizeof d));
			if (code >= 0 && code < 4)
				zone_champ(&champs, libelles[code]);
			else {
				snprintf(t, sizeof t, "Lot rejet\351 : code %d", code);
				zone_champ(&champs, t);
			}
			champ_texte(&g, 2, d, sizeof d);
			snprintf(t, sizeof t, "%.2s/%.2s/%.4s", d + 6, d + 4, d);
			zone_champ(&champs, strlen(d) == 8 ? t : d);
			zone_groupe(&z, 2302, &champs);
		}
	zone_liberer(&champs);
	if (z.taille == 0)
		return ERR_PARAMETRE;
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_TraduireFSE(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	static const struct { int numero; const char *libelle, *noms; } table[] = {
		{ 1110, "Acte", "code|quantit\351|montant" },
		{ 2001, "Facture", "num\351ro|type|mode de s\351curisation|date|actes|total|PS|NIR|flux" },
		{ 2002, "S\351curisation", "socle|num\351ro de facturation|PS|situation|carte Vitale|empreinte|signature" },
		{ 2004, "Signature Vitale", "carte Vitale|empreinte|signature" },
		{ 2005, "Signature CPS", "PS|situation|empreinte|signature" },
		{ 2007, "Signature assur\351", "carte Vitale|empreinte|signature" },
	};
	Zone z = { 0 }, champs = { 0 };
	Groupe g;
	size_t pos = 0;
	char t[512], v[256], nom[64];
	unsigned short rc;
	VERIFIER_SSV();
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0) {
		const char *noms = NULL;
		snprintf(t, sizeof t, "Groupe %d", g.numero);
		for (size_t k = 0; k < sizeof table / sizeof table[0]; k++)
			if (table[k].numero == g.numero) {
				snprintf(t, sizeof t, "%s", table[k].libelle);
				noms = table[k].noms;
			}
		zone_champ(&champs, t);
		for (int i = 0; i < g.nbChamps; i++) {
			size_t l = noms ? strcspn(noms, "|") : 0;
			if (l)
				snprintf(nom, sizeof nom, "%.*s", (int) l, noms);
			else
				snprintf(nom, sizeof nom, "champ %d", i + 1);
			noms = noms && noms[l] ? noms + l + 1 : NULL;
			snprintf(t, sizeof t, "%s : %s", nom, champ_texte(&g, i, v, sizeof v));
			zone_champ(&champs, t);
		}
		zone_groupe(&z, 2501, &champs);
	}
	zone_liberer(&champs);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* ---------------------------------------------------------------- TLA et PdT */

static const char *TYPES[] = { "BEN", "TLA", "PDT" };

/* parcourt le fichier <lecteur>.tla : groupes du type et du numéro de facturation donnés (numéro vide dans
 * le fichier : tous) dans pris, les autres 2400 dans garde ; compte les groupes de chaque type restants */
static void tla_parcourir(const char *ressourceLecteur, const char *type, const char *numFacturation, Zone *pris, Zone *garde, long compte[3]) {
	char chemin[1200], ty[8], num[64];
	size_t taille, pos = 0, debut = 0;
	Groupe g;
	char *stock = fichier_lire(chemin_lecteur(ressourceLecteur, ".tla", chemin, sizeof chemin), &taille);
	while (stock && groupe_suivant((unsigned char *) stock, taille, &pos, &g) > 0) {
		champ_texte(&g, 0, ty, sizeof ty);
		champ_texte(&g, 1, num, sizeof num);
		if (type && !strcmp(ty, type) && (!num[0] || !strcmp(num, numFacturation ? numFacturation : ""))) {
			if (pris)
				zone_ajouter(pris, g.champ[2], g.lg[2]);
		} else {
			if (garde)
				zone_ajouter(garde, stock + debut, pos - debut);
			for (int k = 0; k < 3; k++)
				compte[k] += !strcmp(ty, TYPES[k]);
		}
		debut = pos;
	}
	free(stock);
}

static void tla_garder(Zone *z, const char *type, const char *numFacturation, const void *groupe, size_t n) {
	Zone champs = { 0 };
	zone_champ(&champs, type);
	zone_champ(&champs, numFacturation ? numFacturation : "");
	zone_champ_n(&champs, groupe, n);
	zone_groupe(z, 2400, &champs);
	zone_liberer(&champs);
}

/* groupe 2401 du TLA du lecteur */
static unsigned short tla_identite(const char *ressourceLecteur, const char *versionCdc, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	long compte[3] = { 0, 0, 0 };
	char t[20];
	tla_parcourir(ressourceLecteur, NULL, NULL, NULL, NULL, compte);
	zone_champ(&champs, ressourceLecteur);
	zone_champ(&champs, hex(fnv(ressourceLecteur, strlen(ressourceLecteur), 0), t) + 8);
	zone_champ(&champs, versionCdc);
	for (int k = 0; k < 3; k++)
		champ_nombre(&champs, compte[k]);
	zone_groupe(&z, 2401, &champs);
	zone_liberer(&champs);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_IdentifierTLA(const char *ressourceLecteur, const char *numVersionCdc, void **zoneSortie, size_t *tailleSortie) {
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if (numVersionCdc == NULL || !numVersionCdc[0])
		return ERR_PARAMETRE;
	return tla_identite(ressourceLecteur, numVersionCdc, zoneSortie, tailleSortie);
}

/* ajoute au fichier du lecteur les groupes de l'entrée, du type donné (NULL : BEN pour 101 à 199, TLA sinon) */
static unsigned short tla_charger(const char *ressourceLecteur, const char *type, const char *numFacturation, const void *zoneEntree, size_t tailleEntree,
		void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 };
	Groupe g;
	size_t pos = 0, debut = 0, taille;
	char chemin[1200], num[64];
	unsigned short rc;
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if ((rc = entree(zoneEntree, tailleEntree, NULL)))
		return rc;
	snprintf(num, sizeof num, "%s", numFacturation ? numFacturation : "");
	char *stock = fichier_lire(chemin_lecteur(ressourceLecteur, ".tla", chemin, sizeof chemin), &taille);
	if (stock)
		zone_ajouter(&z, stock, taille);
	free(stock);
	while (groupe_suivant(zoneEntree, tailleEntree, &pos, &g) > 0) {
		if (!type && g.numero == 2400)
			champ_texte(&g, 0, num, sizeof num);
		else
			tla_garder(&z, type ? type : g.numero >= 101 && g.numero <= 199 ? "BEN" : "TLA", num, (const unsigned char *) zoneEntree + debut, pos - debut);
		debut = pos;
	}
	fichier_ecrire(chemin, z.octets, z.taille);
	zone_liberer(&z);
	return tla_identite(ressourceLecteur, "", zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_ChargerDonneesTLA(const char *ressourceLecteur, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	return tla_charger(ressourceLecteur, NULL, NULL, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_ChargerFacturesPdT(const char *ressourceLecteur, const char *numFacturation, const void *zoneEntree, size_t tailleEntree,
		void **zoneSortie, size_t *tailleSortie) {
	return tla_charger(ressourceLecteur, "PDT", numFacturation, zoneEntree, tailleEntree, zoneSortie, tailleSortie);
}

/* CPS et code porteur, puis les groupes du type pour le numéro de facturation (effacer : retirés du fichier) */
static unsigned short tla_decharger(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,
		const char *type, int effacer, void **zoneSortie, size_t *tailleSortie) {
	Carte ps;
	Zone pris = { 0 }, garde = { 0 };
	long compte[3] = { 0, 0, 0 };
	char idPS[64], chemin[1200];
	unsigned short rc;
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if ((rc = cps(ressourcePS, codePorteur, 0, &ps, idPS)))
		return rc;
	carte_liberer(&ps);
	tla_parcourir(ressourceLecteur, type, numFacturation, &pris, &garde, compte);
	if (effacer) {
		fichier_ecrire(chemin_lecteur(ressourceLecteur, ".tla", chemin, sizeof chemin), garde.octets, garde.taille);
		zone_liberer(&pris);
		rc = tla_identite(ressourceLecteur, "", zoneSortie, tailleSortie);
	} else
		rc = zone_sortie(&pris, zoneSortie, tailleSortie);
	zone_liberer(&garde);
	return rc;
}

EXPORT unsigned short SSV_DechargerFSETLA(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,
		void **zoneSortie, size_t *tailleSortie) {
	return tla_decharger(ressourcePS, ressourceLecteur, codePorteur, numFacturation, "TLA", 0, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_DechargerBeneficiaires(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,
		void **zoneSortie, size_t *tailleSortie) {
	return tla_decharger(ressourcePS, ressourceLecteur, codePorteur, numFacturation, "BEN", 0, zoneSortie, tailleSortie);
}

/* typeDonnee : TLA (factures), BEN (bénéficiaires) ou PDT */
EXPORT unsigned short SSV_EffacerTLA(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,
		const char *typeDonnee, void **zoneSortie, size_t *tailleSortie) {
	const char *type = NULL;
	for (int k = 0; k < 3; k++)
		if (typeDonnee && !strcasecmp(typeDonnee, TYPES[k]))
			type = TYPES[k];
	if (type == NULL)
		return ERR_PARAMETRE;
	return tla_decharger(ressourcePS, ressourceLecteur, codePorteur, numFacturation, type, 1, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_DechargerFacturesPdT(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,
		const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	return tla_decharger(ressourcePS, ressourceLecteur, codePorteur, numFacturation, "PDT", 0, zoneSortie, tailleSortie);
}
