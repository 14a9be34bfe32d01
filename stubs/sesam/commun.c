/*
 * Stand-in des bibliothèques SESAM-Vitale (SSV, SRT, STS, GALSS) : partie commune.
 * Codage des zones et groupes, lecture de sesam.ini et de galss.ini, dossier des lecteurs et fichiers
 * des cartes, allocation et libération des zones de sortie, initialisation et terminaison des API.
 */
#include "sesam.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

int ssvActif = 0, srtActif = 0, stsActif = 0;

static char cheminIni[1024] = "";

/* ---------------------------------------------------------------- zones et groupes */

void zone_ajouter(Zone *z, const void *octets, size_t n) {
	if (z->taille + n > z->capacite) {
		z->capacite = (z->taille + n) * 2 + 64;
		z->octets = realloc(z->octets, z->capacite);
	}
	if (n > 0)
		memcpy(z->octets + z->taille, octets, n);
	z->taille += n;
}

void zone_longueur(Zone *z, size_t longueur) {
	unsigned char o[9];
	int n = 0;
	if (longueur < 128) {
		o[0] = (unsigned char) longueur;
		zone_ajouter(z, o, 1);
		return;
	}
	for (size_t l = longueur; l > 0; l >>= 8)
		n++;
	o[0] = (unsigned char) (0x80 + n);
	for (int i = 0; i < n; i++)
		o[1 + i] = (unsigned char) (longueur >> (8 * (n - 1 - i)));
	zone_ajouter(z, o, 1 + n);
}

void zone_champ_n(Zone *champs, const void *octets, size_t n) {
	zone_longueur(champs, n);
	zone_ajouter(champs, octets, n);
}

void zone_champ(Zone *champs, const char *texte) {
	zone_champ_n(champs, texte, strlen(texte));
}

void zone_groupe(Zone *z, int numero, Zone *champs) {
	unsigned char num[2] = { (unsigned char) (numero >> 8), (unsigned char) numero };
	zone_ajouter(z, num, 2);
	zone_longueur(z, champs->taille);
	zone_ajouter(z, champs->octets, champs->taille);
	champs->taille = 0;
}

void zone_groupe_texte(Zone *z, const char *ligne) {
	Zone champs = { 0 };
	const char *finLigne = ligne + strcspn(ligne, "\r\n");
	const char *p = memchr(ligne, '|', finLigne - ligne);
	while (p != NULL) {
		const char *fin = memchr(p + 1, '|', finLigne - p - 1);
		zone_champ_n(&champs, p + 1, (fin ? fin : finLigne) - p - 1);
		p = fin;
	}
	zone_groupe(z, atoi(ligne), &champs);
	zone_liberer(&champs);
}

void zone_liberer(Zone *z) {
	free(z->octets);
	z->octets = NULL;
	z->taille = z->capacite = 0;
}

static int lire_longueur(const unsigned char *zone, size_t taille, size_t *pos, size_t *longueur) {
	if (*pos >= taille)
		return -1;
	unsigned char o = zone[(*pos)++];
	if (o < 0x80) {
		*longueur = o;
		return 0;
	}
	*longueur = 0;
	for (int i = 0; i < o - 0x80; i++) {
		if (*pos >= taille)
			return -1;
		*longueur = (*longueur << 8) | zone[(*pos)++];
	}
	return 0;
}

int groupe_suivant(const unsigned char *zone, size_t taille, size_t *pos, Groupe *g) {
	size_t lg, l;
	if (*pos >= taille)
		return 0;
	if (*pos + 2 > taille)
		return -1;
	g->numero = (zone[*pos] << 8) | zone[*pos + 1];
	*pos += 2;
	if (lire_longueur(zone, taille, pos, &lg) < 0 || *pos + lg > taille)
		return -1;
	size_t fin = *pos + lg;
	g->nbChamps = 0;
	while (*pos < fin) {
		if (lire_longueur(zone, fin, pos, &l) < 0 || *pos + l > fin || g->nbChamps == MAX_CHAMPS)
			return -1;
		g->champ[g->nbChamps] = zone + *pos;
		g->lg[g->nbChamps++] = l;
		*pos += l;
	}
	return 1;
}

char *champ_texte(const Groupe *g, int i, char *texte, size_t n) {
	size_t l = 0;
	if (i < g->nbChamps) {
		l = g->lg[i] < n - 1 ? g->lg[i] : n - 1;
		memcpy(texte, g->champ[i], l);
	}
	texte[l] = 0;
	return texte;
}

unsigned short zone_sortie(Zone *z, void **zoneSortie, size_t *tailleSortie) {
	*zoneSortie = z->octets ? z->octets : malloc(1);
	*tailleSortie = z->taille;
	z->octets = NULL;
	z->taille = z->capacite = 0;
	return SV_OK;
}

unsigned short texte_sortie(const char *texte, void **zoneSortie, size_t *tailleSortie) {
	Zone z = { 0 };
	zone_ajouter(&z, texte, strlen(texte));
	return zone_sortie(&z, zoneSortie, tailleSortie);
}

EXPORT void SSV_LibererZoneMemoire(void *zone) {
	free(zone);
}

/* ---------------------------------------------------------------- fichiers .ini */

typedef struct {
	char section[128], cle[64], valeur[512];
} Entree;

static char *rogner(char *s) {
	while (*s == ' ' || *s == '\t')
		s++;
	size_t l = strlen(s);
	while (l > 0 && strchr(" \t\r\n", s[l - 1]))
		s[--l] = 0;
	return s;
}

/* entrées d'un fichier .ini (à libérer par free), nombre dans *n */
static Entree *ini_charger(const char *chemin, int *n) {
	char ligne[1024], section[128] = "";
	Entree *e = NULL;
	*n = 0;
	FILE *f = fopen(chemin, "r");
	if (f == NULL)
		return NULL;
	while (fgets(ligne, sizeof ligne, f)) {
		char *l = rogner(ligne), *egal;
		if (*l == '[') {
			snprintf(section, sizeof section, "%s", l + 1);
			char *fin = strchr(section, ']');
			if (fin)
				*fin = 0;
		} else if (*l != ';' && *l != '#' && (egal = strchr(l, '=')) != NULL) {
			*egal = 0;
			e = realloc(e, (*n + 1) * sizeof(Entree));
			snprintf(e[*n].section, sizeof e->section, "%s", section);
			snprintf(e[*n].cle, sizeof e->cle, "%s", rogner(l));
			snprintf(e[*n].valeur, sizeof e->valeur, "%s", rogner(egal + 1));
			(*n)++;
		}
	}
	fclose(f);
	return e;
}

static const char *ini_valeur(const char *chemin, const char *section, const char *cle, char *valeur, size_t taille) {
	int n;
	const char *trouve = NULL;
	Entree *e = ini_charger(chemin, &n);
	for (int i = 0; i < n && !trouve; i++)
		if (!strcasecmp(e[i].section, section) && !strcasecmp(e[i].cle, cle)) {
			snprintf(valeur, taille, "%s", e[i].valeur);
			trouve = valeur;
		}
	free(e);
	return trouve;
}

const char *sv_ini(const char *section, const char *cle, char *valeur, size_t n) {
	return ini_valeur(cheminIni, section, cle, valeur, n);
}

/* ---------------------------------------------------------------- lecteurs (galss.ini) */

static Entree *galss_charger(int *n) {
	char galss[1024];
	*n = 0;
	if (sv_ini("LECTEURS", "galss", galss, sizeof galss) == NULL)
		return NULL;
	return ini_charger(galss, n);
}

void lecteurs_parcourir(void (*f)(const char *ressource, void *ctx), void *ctx) {
	int n;
	Entree *e = galss_charger(&n);
	for (int i = 0; i < n; i++)
		if (!strcasecmp(e[i].cle, "NomLAD") && e[i].valeur[0])
			f(e[i].valeur, ctx);
	free(e);
}

int lecteur_connu(const char *ressource) {
	int n, connu = 0;
	Entree *e = galss_charger(&n);
	for (int i = 0; i < n && !connu; i++)
		connu = !strcasecmp(e[i].cle, "NomLAD") && ressource && !strcmp(e[i].valeur, ressource);
	free(e);
	return connu;
}

char *lad_voisin(const char *ressource, int lad, char *nom, size_t taille) {
	int n;
	char pad[128] = "";
	Entree *e = galss_charger(&n);
	nom[0] = 0;
	/* section CANALi.PADj.LADk de la ressource : on garde CANALi.PADj. */
	for (int i = 0; i < n && !pad[0]; i++)
		if (!strcasecmp(e[i].cle, "NomLAD") && !strcmp(e[i].valeur, ressource)) {
			char *p = strrchr(e[i].section, '.');
			if (p != NULL)
				snprintf(pad, sizeof pad, "%.*s", (int) (p - e[i].section + 1), e[i].section);
		}
	for (int i = 0; i < n && pad[0] && !nom[0]; i++)
		if (!strncasecmp(e[i].section, pad, strlen(pad)) && !strcasecmp(e[i].cle, "LAD") && atoi(e[i].valeur) == lad)
			for (int j = 0; j < n; j++)
				if (!strcmp(e[j].section, e[i].section) && !strcasecmp(e[j].cle, "NomLAD"))
					snprintf(nom, taille, "%s", e[j].valeur);
	free(e);
	return nom;
}

/* ressource de la fente Vitale d'un lecteur : LAD 2 du même PAD (lecteur PSS), sinon la ressource */
const char *fente_vitale(const char *ressourceLecteur, char *nom, size_t n) {
	if (!lad_voisin(ressourceLecteur, 2, nom, n)[0])
		snprintf(nom, n, "%s", ressourceLecteur);
	return nom;
}

char *chemin_lecteur(const char *ressource, const char *suffixe, char *chemin, size_t n) {
	char dossier[1024];
	if (sv_ini("LECTEURS", "dossier", dossier, sizeof dossier) == NULL)
		snprintf(dossier, sizeof dossier, ".");
	snprintf(chemin, n, "%s/%s%s", dossier, ressource, suffixe);
	return chemin;
}

/* ---------------------------------------------------------------- fichiers */

char *fichier_lire(const char *chemin, size_t *taille) {
	FILE *f = fopen(chemin, "rb");
	if (f == NULL)
		return NULL;
	Zone z = { 0 };
	char tampon[4096];
	size_t n;
	while ((n = fread(tampon, 1, sizeof tampon, f)) > 0)
		zone_ajouter(&z, tampon, n);
	fclose(f);
	zone_ajouter(&z, "", 1);
	if (taille)
		*taille = z.taille - 1;
	return (char *) z.octets;
}

int fichier_ecrire(const char *chemin, const void *octets, size_t taille) {
	FILE *f = fopen(chemin, "wb");
	if (f == NULL)
		return -1;
	size_t n = fwrite(octets, 1, taille, f);
	fclose(f);
	return n == taille ? 0 : -1;
}

long compteur_lire(const char *chemin) {
	char *texte = fichier_lire(chemin, NULL);
	long n = texte ? atol(texte) : 0;
	free(texte);
	return n;
}

long compteur_incrementer(const char *chemin) {
	char texte[32];
	long n = compteur_lire(chemin) + 1;
	snprintf(texte, sizeof texte, "%ld\n", n);
	fichier_ecrire(chemin, texte, strlen(texte));
	return n;
}

/* ---------------------------------------------------------------- cartes */

static void carte_analyser(Carte *c) {
	for (char *l = c->texte; l && *l; l = strchr(l, '\n') ? strchr(l, '\n') + 1 : NULL) {
		int n = (int) strcspn(l, "\r\n");
		if (!strncmp(l, "type=", 5))
			c->type = atoi(l + 5);
		else if (!strncmp(l, "pin=", 4))
			snprintf(c->pin, sizeof c->pin, "%.*s", n - 4, l + 4);
		else if (!strncmp(l, "numserie=", 9))
			snprintf(c->numSerie, sizeof c->numSerie, "%.*s", n - 9, l + 9);
	}
}

int carte_type(const char *ressource) {
	char chemin[1200];
	Carte c = { 0 };
	c.texte = fichier_lire(chemin_lecteur(ressource, "", chemin, sizeof chemin), NULL);
	carte_analyser(&c);
	carte_liberer(&c);
	return c.type;
}

unsigned short carte_lire(const char *ressource, Carte *c) {
	return carte_lire_type(ressource, CARTE_AUCUNE, c);
}

unsigned short carte_lire_type(const char *ressource, int type, Carte *c) {
	char chemin[1200], cle[16];
	memset(c, 0, sizeof *c);
	if (!lecteur_connu(ressource))
		return ERR_LECTEUR_INCONNU;
	snprintf(cle, sizeof cle, "carte%d", type);
	if (type == CARTE_AUCUNE || sv_ini("CARTES_VIRTUELLES", cle, chemin, sizeof chemin) == NULL)
		chemin_lecteur(ressource, "", chemin, sizeof chemin);
	c->texte = fichier_lire(chemin, NULL);
	if (c->texte == NULL)
		return ERR_CARTE_ABSENTE;
	compteur_incrementer(chemin_lecteur(ressource, ".compteur", chemin, sizeof chemin));
	carte_analyser(c);
	return SV_OK;
}

unsigned short carte_verifier_pin(const Carte *c, const char *codePorteur) {
	if (codePorteur == NULL || !codePorteur[0])
		return ERR_CODE_PORTEUR_ABSENT;
	return strcmp(c->pin, codePorteur) ? ERR_CODE_PORTEUR_FAUX : SV_OK;
}

unsigned short carte_cps(const char *ressourcePS, const char *codePorteur, Carte *c) {
	unsigned short rc = carte_lire_type(ressourcePS, CARTE_CPS, c);
	if (rc == SV_OK && c->type != CARTE_CPS)
		rc = ERR_CARTE_INVALIDE;
	if (rc == SV_OK)
		rc = carte_verifier_pin(c, codePorteur);
	return rc;
}

void carte_groupes(const Carte *c, const char *date, Zone *z) {
	for (char *l = c->texte; l && *l; l = strchr(l, '\n') ? strchr(l, '\n') + 1 : NULL) {
		if (!strncmp(l, "groupe=", 7))
			zone_groupe_texte(z, l + 7);
		else if (!strncmp(l, "droits=", 7)) {
			/* droits=debut|fin|numero|champs... : gardé si debut <= date <= fin (AAAAMMJJ) */
			const char *debut = l + 7, *finLigne = l + strcspn(l, "\r\n");
			const char *fin = memchr(debut, '|', finLigne - debut), *groupe = fin ? memchr(fin + 1, '|', finLigne - fin - 1) : NULL;
			if (groupe && (date == NULL || (strncmp(debut, date, 8) <= 0 && strncmp(date, fin + 1, 8) <= 0)))
				zone_groupe_texte(z, groupe + 1);
		}
	}
}

void carte_liberer(Carte *c) {
	free(c->texte);
	c->texte = NULL;
}

/* ---------------------------------------------------------------- initialisation */

static unsigned short init_ini(const char *chemin, int *actif) {
	char socle[64];
	snprintf(cheminIni, sizeof cheminIni, "%s", chemin ? chemin : "");
	*actif = sv_ini("VERSION", "socle", socle, sizeof socle) != NULL;
	return *actif ? SV_OK : ERR_NON_INITIALISE;
}

EXPORT unsigned short SSV_InitLIB2(const char *cheminSesamIni) {
	return init_ini(cheminSesamIni, &ssvActif);
}

EXPORT unsigned short SRT_InitLIB2(const char *cheminSesamIni) {
	return init_ini(cheminSesamIni, &srtActif);
}

EXPORT unsigned short STS_InitLIB2(const char *cheminSesamIni) {
	return init_ini(cheminSesamIni, &stsActif);
}

EXPORT unsigned short SSV_TermLIB(void) {
	ssvActif = 0;
	return SV_OK;
}

EXPORT unsigned short SRT_TermLIB(void) {
	srtActif = 0;
	return SV_OK;
}

EXPORT unsigned short STS_TermLIB(void) {
	stsActif = 0;
	return SV_OK;
}
