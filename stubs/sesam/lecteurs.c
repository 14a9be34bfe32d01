/*
 * Stand-in des bibliothèques SESAM-Vitale : configuration, lecteurs et cartes.
 * Lecteurs déclarés par galss.ini ; carte insérée = fichier du même nom dans le dossier des lecteurs
 * (sesam.ini). Horloge d'un lecteur = heure du système + décalage posé par SSV_MajDateLecteur
 * (fichier <ressource>.horloge) ; compteur GALSS = accès aux cartes (fichier <ressource>.compteur).
 */
#include "sesam.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VERIFIER_SSV() if (!ssvActif) return ERR_NON_INITIALISE

static void groupe_lecteur(const char *ressource, void *ctx) {
	Zone champs = { 0 }, *z = ctx;
	char type[8], chemin[1200];
	size_t taille;
	snprintf(type, sizeof type, "%d", carte_type(ressource));
	zone_champ(&champs, ressource);
	zone_champ(&champs, type);
	zone_groupe(z, 67, &champs);
	/* application chargée par SSV_ChargerAppli : groupe 66 (lecteur, taille) */
	char *appli = fichier_lire(chemin_lecteur(ressource, ".appli", chemin, sizeof chemin), &taille);
	if (appli != NULL) {
		char texte[32];
		snprintf(texte, sizeof texte, "%zu", taille);
		zone_champ(&champs, ressource);
		zone_champ(&champs, texte);
		zone_groupe(z, 66, &champs);
	}
	free(appli);
	zone_liberer(&champs);
}

/* groupe 64 : version de l'API ; puis un groupe 67 par lecteur (nom, type de carte) */
EXPORT unsigned short SSV_LireConfig(void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 }, champs = { 0 };
	char socle[64] = "";
	VERIFIER_SSV();
	sv_ini("VERSION", "socle", socle, sizeof socle);
	zone_champ(&champs, socle);
	zone_groupe(&z, 64, &champs);
	zone_liberer(&champs);
	lecteurs_parcourir(groupe_lecteur, &z);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* ---------------------------------------------------------------- horloge des lecteurs (AAAAMMJJHHMMSS) */

EXPORT unsigned short SSV_LireDateLecteur(const char *ressourceLecteur, void **zoneSortie, size_t *tailleSortie) {
	char chemin[1200], texte[32];
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	time_t t = time(NULL) + compteur_lire(chemin_lecteur(ressourceLecteur, ".horloge", chemin, sizeof chemin));
	strftime(texte, sizeof texte, "%Y%m%d%H%M%S", localtime(&t));
	return texte_sortie(texte, zoneSortie, tailleSortie);
}

EXPORT unsigned short SSV_MajDateLecteur(const char *ressourceLecteur, const char *dateHeure, void **zoneSortie, size_t *tailleSortie) {
	struct tm tm = { 0 };
	char chemin[1200], texte[32];
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if (dateHeure == NULL || strlen(dateHeure) != 14 || strspn(dateHeure, "0123456789") != 14
			|| sscanf(dateHeure, "%4d%2d%2d%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min, &tm.tm_sec) != 6
			|| tm.tm_mon < 1 || tm.tm_mon > 12 || tm.tm_mday < 1 || tm.tm_mday > 31 || tm.tm_hour > 23 || tm.tm_min > 59 || tm.tm_sec > 59)
		return ERR_PARAMETRE;
	tm.tm_year -= 1900;
	tm.tm_mon -= 1;
	tm.tm_isdst = -1;
	snprintf(texte, sizeof texte, "%ld\n", (long) (mktime(&tm) - time(NULL)));
	fichier_ecrire(chemin_lecteur(ressourceLecteur, ".horloge", chemin, sizeof chemin), texte, strlen(texte));
	return SV_OK;
}

/* ---------------------------------------------------------------- logiciel du lecteur, compteur GALSS */

/* garde la zone reçue comme application du lecteur ; rend le groupe 66 (lecteur, taille) */
EXPORT unsigned short SSV_ChargerAppli(const char *ressourceLecteur, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 };
	Groupe g;
	size_t pos = 0;
	char chemin[1200];
	int lu;
	VERIFIER_SSV();
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if (tailleEntree == 0)
		return ERR_PARAMETRE;
	while ((lu = groupe_suivant(zoneEntree, tailleEntree, &pos, &g)) > 0)
		;
	if (lu < 0 || fichier_ecrire(chemin_lecteur(ressourceLecteur, ".appli", chemin, sizeof chemin), zoneEntree, tailleEntree))
		return ERR_PARAMETRE;
	groupe_lecteur(ressourceLecteur, &z);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* nombre d'accès aux cartes du coupleur numCoupleur (LAD du même PAD, sinon la ressource elle-même) */
EXPORT unsigned short GALSS_LireCompteurCarte(const char *ressourceLecteur, unsigned short numCoupleur, void **zoneSortie, size_t *tailleSortie) {
	char nom[256], chemin[1200], texte[32];
	if (!lecteur_connu(ressourceLecteur))
		return ERR_LECTEUR_INCONNU;
	if (!lad_voisin(ressourceLecteur, numCoupleur, nom, sizeof nom)[0])
		snprintf(nom, sizeof nom, "%s", ressourceLecteur);
	snprintf(texte, sizeof texte, "%ld", compteur_lire(chemin_lecteur(nom, ".compteur", chemin, sizeof chemin)));
	return texte_sortie(texte, zoneSortie, tailleSortie);
}

/* ---------------------------------------------------------------- cartes */

EXPORT unsigned short SSV_LireNumSerieVitale(const char *ressourceLecteur, void **zoneSortie, size_t *tailleSortie) {
	Carte c;
	char nom[256];
	VERIFIER_SSV();
	unsigned short rc = carte_lire_type(fente_vitale(ressourceLecteur, nom, sizeof nom), CARTE_VITALE, &c);
	if (rc == SV_OK && c.type != CARTE_VITALE)
		rc = ERR_CARTE_INVALIDE;
	if (rc == SV_OK)
		rc = texte_sortie(c.numSerie, zoneSortie, tailleSortie);
	carte_liberer(&c);
	return rc;
}

EXPORT unsigned short SSV_LireCartePS(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, void **zoneSortie, size_t *tailleSortie) {
	Carte c;
	Zone z = { 0 };
	VERIFIER_SSV();
	(void) ressourceLecteur;
	unsigned short rc = carte_cps(ressourcePS, codePorteur, &c);
	if (rc == SV_OK) {
		carte_groupes(&c, NULL, &z);
		rc = zone_sortie(&z, zoneSortie, tailleSortie);
	}
	carte_liberer(&c);
	return rc;
}

/* droits de la carte Vitale de ressourceVitale à la date AAAAMMJJ (vide : aujourd'hui) ; la CPS de
 * ressourcePS, quand elle est nommée, doit être là avec son code porteur */
static unsigned short lire_droits(const char *ressourcePS, const char *codePorteur, const char *date, const char *ressourceVitale, void **zoneSortie, size_t *tailleSortie) {
	Carte cps, vitale;
	Zone z = { 0 };
	char jour[16];
	unsigned short rc = SV_OK;
	VERIFIER_SSV();
	if (date == NULL || !date[0]) {
		time_t t = time(NULL);
		strftime(jour, sizeof jour, "%Y%m%d", localtime(&t));
		date = jour;
	} else if (strlen(date) != 8 || strspn(date, "0123456789") != 8)
		return ERR_PARAMETRE;
	if (ressourcePS != NULL && ressourcePS[0]) {
		rc = carte_cps(ressourcePS, codePorteur, &cps);
		carte_liberer(&cps);
	}
	if (rc != SV_OK)
		return rc;
	rc = carte_lire_type(ressourceVitale, CARTE_VITALE, &vitale);
	if (rc == SV_OK && vitale.type != CARTE_VITALE)
		rc = ERR_CARTE_INVALIDE;
	if (rc == SV_OK) {
		carte_groupes(&vitale, date, &z);
		rc = zone_sortie(&z, zoneSortie, tailleSortie);
	}
	carte_liberer(&vitale);
	return rc;
}

EXPORT unsigned short SSV_LireDroitsVitale(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *dateConsultation, void **zoneSortie, size_t *tailleSortie) {
	char nom[256];
	return lire_droits(ressourcePS, codePorteur, dateConsultation, fente_vitale(ressourceLecteur, nom, sizeof nom), zoneSortie, tailleSortie);
}

/* forme Mica : la carte Vitale est lue dans la ressource Vitale donnée */
EXPORT unsigned short SSV_LireDroitsVitaleMica(const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *dateConsultation, const char *ressourceVitale, void **zoneSortie, size_t *tailleSortie) {
	(void) ressourceLecteur;
	return lire_droits(ressourcePS, codePorteur, dateConsultation, ressourceVitale, zoneSortie, tailleSortie);
}
