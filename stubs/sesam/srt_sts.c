/*
 * Stand-in des bibliothèques SESAM-Vitale : référentiel (SRT) et tarification (STS).
 * Tout est calculé depuis la petite table referentiel.txt que construire.sh pose à côté de la bibliothèque
 * ([REFERENTIEL] table= de sesam.ini) ; les modifications vont dans <table>.modifs (lignes remplaçant
 * celles de la table), la sauvegarde dans <table>.sauvegarde.
 * Groupes reçus : 3100 (code), 3102 (code, activité, phase), 3112 (libellé), 3117 (prix en centimes).
 * Groupes rendus : 3000 (nombre de codes, codes), 3001 (version SRT, nombre d'actes), 3002 (sauvegarde :
 * fichier, commentaire, nombre d'actes), 3112, 3117, 3120 (ligne : code, activité, phase, libellé, prix,
 * début, fin), 3130 (acte tarifé : code, activité, phase, prix, taux %, montant), 3131 (total : motif,
 * nombre d'actes, montant), 3190 (acte refusé : code, activité, phase, erreur, message), 3201 (version STS,
 * version de la table).
 */
#define _GNU_SOURCE
#include "sesam.h"

#include <fnmatch.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define ERR_DONNEE_ABSENTE 0xF020 /* aucun acte de la table ne répond à la clé */
#define ERR_REGLE_INCONNUE 0xF021
#define ERR_CONTROLE       0xF022 /* contrôle : au moins un acte refusé */
#define MAX_ACTES 256

typedef struct {
	char code[16], activite[4], phase[4], libelle[256], prix[16], debut[9], fin[9];
	int modifie;
} Acte;

typedef struct {
	char chemin[1024], version[64];
	int n;
	Acte a[MAX_ACTES];
} Table;

typedef struct { /* zone d'entrée : actes (3100/3102) et valeurs (3112/3117) */
	int n, aLibelle, aPrix;
	char code[32][16], activite[32][4], phase[32][4], libelle[256], prix[16];
} Entree;

static void aujourdhui(char date[9]) {
	time_t t = time(NULL);
	strftime(date, 9, "%Y%m%d", localtime(&t));
}

/* ligne "code|activité|phase|libellé|prix|début|fin" : rend 1 si c'est un acte */
static int acte_lire(char *ligne, Acte *a) {
	char *champ[7] = { 0 }, *p = ligne;
	int n = 0;
	ligne[strcspn(ligne, "\r\n")] = 0;
	if (*ligne == '#' || !strncmp(ligne, "version=", 8))
		return 0;
	while (n < 7 && p) {
		champ[n++] = p;
		if ((p = strchr(p, '|')) != NULL)
			*p++ = 0;
	}
	if (n < 6)
		return 0;
	memset(a, 0, sizeof *a);
	snprintf(a->code, sizeof a->code, "%s", champ[0]);
	snprintf(a->activite, sizeof a->activite, "%s", champ[1]);
	snprintf(a->phase, sizeof a->phase, "%s", champ[2]);
	snprintf(a->libelle, sizeof a->libelle, "%s", champ[3]);
	snprintf(a->prix, sizeof a->prix, "%s", champ[4]);
	snprintf(a->debut, sizeof a->debut, "%s", champ[5]);
	snprintf(a->fin, sizeof a->fin, "%s", n > 6 ? champ[6] : "");
	return 1;
}

static void acte_ecrire(FILE *f, const Acte *a) {
	fprintf(f, "%s|%s|%s|%s|%s|%s|%s\n", a->code, a->activite, a->phase, a->libelle, a->prix, a->debut, a->fin);
}

static int meme_ligne(const Acte *a, const Acte *b) {
	return !strcmp(a->code, b->code) && !strcmp(a->activite, b->activite) && !strcmp(a->phase, b->phase) && !strcmp(a->debut, b->debut);
}

static char *chemin_modifs(const Table *t, char *chemin, size_t n) {
	snprintf(chemin, n, "%s.modifs", t->chemin);
	return chemin;
}

/* charge la table puis ses modifications ; rend SV_OK, ERR_NON_INITIALISE ou ERR_DONNEE_ABSENTE */
static unsigned short table_charger(Table *t, int actif) {
	char ligne[1024], modifs[1100];
	Acte a;
	memset(t, 0, sizeof *t);
	if (!actif)
		return ERR_NON_INITIALISE;
	FILE *f = sv_ini("REFERENTIEL", "table", t->chemin, sizeof t->chemin) ? fopen(t->chemin, "r") : NULL;
	if (f == NULL)
		return ERR_DONNEE_ABSENTE;
	while (fgets(ligne, sizeof ligne, f))
		if (!strncmp(ligne, "version=", 8))
			snprintf(t->version, sizeof t->version, "%.*s", (int) strcspn(ligne + 8, "\r\n"), ligne + 8);
		else if (t->n < MAX_ACTES && acte_lire(ligne, &a))
			t->a[t->n++] = a;
	fclose(f);
	if ((f = fopen(chemin_modifs(t, modifs, sizeof modifs), "r")) != NULL) {
		while (fgets(ligne, sizeof ligne, f))
			for (int i = 0, lu = acte_lire(ligne, &a); lu && i < t->n; i++)
				if (meme_ligne(&t->a[i], &a)) {
					t->a[i] = a;
					t->a[i].modifie = 1;
				}
		fclose(f);
	}
	return SV_OK;
}

static void modifs_ecrire(const Table *t) {
	char chemin[1100];
	FILE *f = fopen(chemin_modifs(t, chemin, sizeof chemin), "w");
	for (int i = 0; f && i < t->n; i++)
		if (t->a[i].modifie)
			acte_ecrire(f, &t->a[i]);
	if (f)
		fclose(f);
}

static unsigned short entree_lire(const void *zone, size_t taille, Entree *e) {
	Groupe g;
	size_t pos = 0;
	int r;
	memset(e, 0, sizeof *e);
	while ((r = groupe_suivant(zone, taille, &pos, &g)) == 1) {
		if ((g.numero == 3100 || g.numero == 3102) && e->n < 32) {
			champ_texte(&g, 0, e->code[e->n], sizeof e->code[0]);
			champ_texte(&g, 1, e->activite[e->n], sizeof e->activite[0]);
			champ_texte(&g, 2, e->phase[e->n++], sizeof e->phase[0]);
		} else if (g.numero == 3112)
			e->aLibelle = champ_texte(&g, 0, e->libelle, sizeof e->libelle) != NULL;
		else if (g.numero == 3117)
			e->aPrix = champ_texte(&g, 0, e->prix, sizeof e->prix) != NULL;
	}
	return r < 0 || e->n == 0 || !e->code[0][0] ? ERR_PARAMETRE : SV_OK;
}

/* l'acte répond au code (activité et phase vides : toutes) et est valable à la date (NULL : toujours) */
static int correspond(const Acte *a, const Entree *e, int i, const char *date) {
	return !strcmp(a->code, e->code[i]) && (!e->activite[i][0] || !strcmp(a->activite, e->activite[i]))
		&& (!e->phase[i][0] || !strcmp(a->phase, e->phase[i]))
		&& (date == NULL || (strcmp(a->debut, date) <= 0 && (!a->fin[0] || strcmp(date, a->fin) <= 0)));
}

static const char *date_ou_jour(const char *date, char jour[9]) {
	if (date && date[0])
		return date;
	aujourdhui(jour);
	return jour;
}

/* ajoute le groupe écrit "numero|champ|..." (format de printf) */
static void groupe(Zone *z, const char *format, ...) {
	char ligne[MAX_ACTES * 20];
	va_list args;
	va_start(args, format);
	vsnprintf(ligne, sizeof ligne, format, args);
	va_end(args);
	zone_groupe_texte(z, ligne);
}

static void groupe_ligne(Zone *z, const Acte *a) {
	groupe(z, "3120|%s|%s|%s|%s|%s|%s|%s", a->code, a->activite, a->phase, a->libelle, a->prix, a->debut, a->fin);
}

static int retenu(const Acte *a, int type, const char *filtre, const char *motif, int cadre) {
	return type == 0 ? !fnmatch(filtre, a->code, FNM_CASEFOLD) : strcasestr(a->libelle, motif) && (cadre == 0 || atoi(a->activite) == cadre);
}

/* groupe 3000 : codes distincts des actes retenus (type 0 : filtre sur le code ; 1 : mot du libellé) */
static unsigned short rechercher(int type, const char *motif, int cadre, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Zone z = { 0 };
	char filtre[64], codes[MAX_ACTES * 17] = "";
	int n = 0;
	unsigned short rc = table_charger(&t, srtActif);
	if (rc != SV_OK)
		return rc;
	if (motif == NULL || !motif[0])
		return ERR_PARAMETRE;
	snprintf(filtre, sizeof filtre, strpbrk(motif, "*?[") ? "%s" : "%s*", motif);
	for (int i = 0; i < t.n; i++) {
		int garde = retenu(&t.a[i], type, filtre, motif, cadre);
		for (int j = 0; garde && j < i; j++)
			garde = strcmp(t.a[j].code, t.a[i].code) || !retenu(&t.a[j], type, filtre, motif, cadre);
		if (garde) {
			strcat(strcat(codes, "|"), t.a[i].code);
			n++;
		}
	}
	groupe(&z, "3000|%d%s", n, codes);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* prix des actes au jour, règle d'association (le plus cher à 100 %, le suivant à 50 %, les autres à 0) */
static unsigned short tarifer(const void *zoneEntree, size_t tailleEntree, int actif, char motif, Zone *z) {
	Table t;
	Entree e;
	char jour[9];
	long prix[32], total = 0;
	unsigned short rc = table_charger(&t, actif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	aujourdhui(jour);
	for (int i = 0; rc == SV_OK && i < e.n; i++) {
		int k = 0;
		while (k < t.n && !correspond(&t.a[k], &e, i, jour))
			k++;
		if (k == t.n || !t.a[k].prix[0])
			rc = ERR_DONNEE_ABSENTE;
		else
			prix[i] = atol(t.a[k].prix);
	}
	for (int i = 0; rc == SV_OK && i < e.n; i++) {
		int rang = 0, taux;
		for (int j = 0; j < e.n; j++)
			rang += prix[j] > prix[i] || (prix[j] == prix[i] && j < i);
		taux = rang == 0 ? 100 : rang == 1 ? 50 : 0;
		total += prix[i] * taux / 100;
		groupe(z, "3130|%s|%s|%s|%ld|%d|%ld", e.code[i], e.activite[i], e.phase[i], prix[i], taux, prix[i] * taux / 100);
	}
	if (rc == SV_OK && motif)
		groupe(z, "3131|%c|%d|%ld", motif, e.n, total);
	return rc;
}

static unsigned short sortie(unsigned short rc, Zone *z, void **zoneSortie, size_t *tailleSortie) {
	if (rc == SV_OK)
		return zone_sortie(z, zoneSortie, tailleSortie);
	zone_liberer(z);
	return rc;
}

/* ---------------------------------------------------------------- SRT */

EXPORT unsigned short SRT_LireVersion(void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Zone z = { 0 };
	unsigned short rc = table_charger(&t, srtActif);
	if (rc != SV_OK)
		return rc;
	groupe(&z, "3001|%s|%d", t.version, t.n);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SRT_SauvegarderReferentiel(const char *commentaire, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Zone z = { 0 };
	char chemin[1100], jour[9];
	unsigned short rc = table_charger(&t, srtActif);
	if (rc != SV_OK)
		return rc;
	snprintf(chemin, sizeof chemin, "%s.sauvegarde", t.chemin);
	FILE *f = fopen(chemin, "w");
	if (f == NULL)
		return ERR_PARAMETRE;
	aujourdhui(jour);
	fprintf(f, "# %s (%s)\nversion=%s\n", commentaire ? commentaire : "", jour, t.version);
	for (int i = 0; i < t.n; i++)
		acte_ecrire(f, &t.a[i]);
	fclose(f);
	groupe(&z, "3002|%s|%s|%d", chemin, commentaire ? commentaire : "", t.n);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT unsigned short SRT_RechercherParMotCle(const char *motCle, int cadreRecherche, void **zoneSortie, size_t *tailleSortie) {
	return rechercher(1, motCle, cadreRecherche, zoneSortie, tailleSortie);
}

EXPORT unsigned short SRT_RechercherParFiltre(const char *filtre, void **zoneSortie, size_t *tailleSortie) {
	return rechercher(0, filtre, 0, zoneSortie, tailleSortie);
}

/* CCAM-7 : libellé (3112) du code ; CCAM-37 : prix (3117) du code, activité, phase ; autre : lignes (3120) */
EXPORT unsigned short SRT_ConsulterDonnee(const char *identifiant, const char *dateReference, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Entree e;
	Zone z = { 0 };
	char jour[9];
	const char *date = date_ou_jour(dateReference, jour);
	int trouve = 0, libelle = identifiant && !strcmp(identifiant, "CCAM-7"), prix = identifiant && !strcmp(identifiant, "CCAM-37");
	unsigned short rc = table_charger(&t, srtActif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	for (int i = 0; rc == SV_OK && i < t.n && !(trouve && (libelle || prix)); i++)
		if (correspond(&t.a[i], &e, 0, date)) {
			trouve = 1;
			const char *valeur = libelle ? t.a[i].libelle : t.a[i].prix;
			if (!libelle && !prix)
				groupe_ligne(&z, &t.a[i]);
			else if (valeur[0])
				groupe(&z, "%d|%s", libelle ? 3112 : 3117, valeur);
		}
	return sortie(rc == SV_OK && !trouve ? ERR_DONNEE_ABSENTE : rc, &z, zoneSortie, tailleSortie);
}

/* change le libellé (3112) et / ou le prix (3117) des lignes valables à la date ; rend les lignes changées */
EXPORT unsigned short SRT_ModifierDonnee(const char *identifiant, const char *dateReference, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Entree e;
	Zone z = { 0 };
	char jour[9];
	int trouve = 0;
	unsigned short rc = table_charger(&t, srtActif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	if (rc == SV_OK && !e.aLibelle && !e.aPrix)
		rc = ERR_PARAMETRE;
	for (int i = 0; rc == SV_OK && i < t.n; i++)
		if (correspond(&t.a[i], &e, 0, date_ou_jour(dateReference, jour))) {
			if (e.aLibelle)
				snprintf(t.a[i].libelle, sizeof t.a[i].libelle, "%s", e.libelle);
			if (e.aPrix)
				snprintf(t.a[i].prix, sizeof t.a[i].prix, "%s", e.prix);
			t.a[i].modifie = trouve = 1;
			groupe_ligne(&z, &t.a[i]);
		}
	if (rc == SV_OK && !trouve)
		rc = ERR_DONNEE_ABSENTE;
	if (rc == SV_OK)
		modifs_ecrire(&t);
	return sortie(rc, &z, zoneSortie, tailleSortie);
}

/* retire les modifications des lignes du code (activité, phase) ; rend les lignes rétablies */
EXPORT unsigned short SRT_AnnulerModification(const char *identifiant, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Entree e;
	Zone z = { 0 };
	int trouve = 0;
	unsigned short rc = table_charger(&t, srtActif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	for (int i = 0; rc == SV_OK && i < t.n; i++)
		if (t.a[i].modifie && correspond(&t.a[i], &e, 0, NULL))
			t.a[i].modifie = 0, trouve = 1;
	if (rc == SV_OK && !trouve)
		rc = ERR_DONNEE_ABSENTE;
	if (rc == SV_OK) {
		modifs_ecrire(&t);
		table_charger(&t, srtActif);
		for (int i = 0; i < t.n; i++)
			if (correspond(&t.a[i], &e, 0, NULL))
				groupe_ligne(&z, &t.a[i]);
	}
	return sortie(rc, &z, zoneSortie, tailleSortie);
}

/* règle ASSOCIATION : taux et montant de chaque acte (3130) */
EXPORT unsigned short SRT_AppliquerRegle(const char *identifiant, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 };
	if (identifiant == NULL || strcasecmp(identifiant, "ASSOCIATION"))
		return srtActif ? ERR_REGLE_INCONNUE : ERR_NON_INITIALISE;
	return sortie(tarifer(zoneEntree, tailleEntree, srtActif, 0, &z), &z, zoneSortie, tailleSortie);
}

/* messages en ISO-8859-1 ; un groupe 3190 par acte refusé (code inconnu, activité ou phase inconnue, hors validité, sans tarif) */
EXPORT unsigned short SRT_ControleComplet(const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	static const char *messages[] = { "", "Code acte inconnu", "Activit\xe9 ou phase inconnue", "Acte hors de sa p\xe9riode de validit\xe9", "Acte sans tarif" };
	Table t;
	Entree e;
	Zone z = { 0 };
	char jour[9];
	int refus = 0;
	unsigned short rc = table_charger(&t, srtActif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	aujourdhui(jour);
	for (int i = 0; rc == SV_OK && i < e.n; i++) {
		int niveau = 1; /* erreur la plus précise trouvée : 1 code, 2 activité/phase, 3 validité, 4 tarif, 0 accepté */
		for (int k = 0; k < t.n && niveau; k++) {
			if (strcmp(t.a[k].code, e.code[i]))
				continue;
			niveau = niveau < 2 ? 2 : niveau;
			if (correspond(&t.a[k], &e, i, NULL))
				niveau = niveau < 3 ? 3 : niveau;
			if (correspond(&t.a[k], &e, i, jour))
				niveau = t.a[k].prix[0] ? 0 : 4;
		}
		if (niveau) {
			refus++;
			groupe(&z, "3190|%s|%s|%s|%d|%s", e.code[i], e.activite[i], e.phase[i], niveau, messages[niveau]);
		}
	}
	rc = sortie(rc, &z, zoneSortie, tailleSortie);
	return rc == SV_OK && refus ? ERR_CONTROLE : rc;
}

/* ---------------------------------------------------------------- STS */

EXPORT unsigned short STS_LireVersion(void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Zone z = { 0 };
	unsigned short rc = table_charger(&t, stsActif);
	if (rc != SV_OK)
		return rc;
	groupe(&z, "3201|STS-TEST 1.0|%s", t.version);
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

/* actes valables au jour dont le code a les porteeAppel premiers caractères des codes reçus (0 : tout le code) */
EXPORT unsigned short STS_Assistance(char motifAppel, int porteeAppel, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Table t;
	Entree e;
	Zone z = { 0 };
	char jour[9];
	unsigned short rc = table_charger(&t, stsActif);
	if (rc == SV_OK)
		rc = entree_lire(zoneEntree, tailleEntree, &e);
	aujourdhui(jour);
	for (int i = 0; rc == SV_OK && i < e.n; i++)
		for (int k = 0; k < t.n; k++) {
			size_t n = porteeAppel > 0 ? (size_t) porteeAppel : sizeof t.a[k].code;
			if (!strncmp(t.a[k].code, e.code[i], n) && strcmp(t.a[k].debut, jour) <= 0 && (!t.a[k].fin[0] || strcmp(jour, t.a[k].fin) <= 0))
				groupe_ligne(&z, &t.a[k]);
		}
	return sortie(rc == SV_OK && z.taille == 0 ? ERR_DONNEE_ABSENTE : rc, &z, zoneSortie, tailleSortie);
}

EXPORT unsigned short STS_Tarification(char motifAppel, const void *zoneEntree, size_t tailleEntree, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 };
	return sortie(tarifer(zoneEntree, tailleEntree, stsActif, motifAppel ? motifAppel : ' ', &z), &z, zoneSortie, tailleSortie);
}
