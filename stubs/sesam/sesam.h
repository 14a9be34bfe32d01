/*
 * Stand-in des bibliothèques SESAM-Vitale (SSV, SRT, STS, GALSS) : déclarations communes.
 * Toutes les fonctions exportées rendent un code retour (0 = succès) ; leurs zones d'entrée sont
 * (pointeur, taille) ; leur zone de sortie, toujours en derniers paramètres (void **zoneSortie,
 * size_t *tailleSortie), est allouée ici et libérée par SSV_LibererZoneMemoire.
 * Zone = suite de groupes ; groupe = numéro sur 2 octets (gros-boutiste), longueur, champs ;
 * champ = longueur, octets (ISO-8859-1) ; longueur < 128 sur un octet, sinon 0x80+n puis n octets.
 * sesam.ini : [LECTEURS] dossier= (un fichier par ressource lecteur : la carte insérée), galss=
 * (le galss.ini qui déclare les lecteurs) ; [VERSION] socle= ; [CARTES_VIRTUELLES] carte<type>= (fichier
 * de la carte virtuelle lue à la place de la carte insérée, posé par le démon).
 */
#ifndef SESAM_H
#define SESAM_H

#include <stddef.h>

#define EXPORT __attribute__((visibility("default")))

/* codes retour */
#define SV_OK                   0x0000
#define ERR_CARTE_ABSENTE       0xF001 /* pas de fichier de carte pour la ressource */
#define ERR_CARTE_INVALIDE      0xF004 /* carte d'un autre type que celui attendu */
#define ERR_CODE_PORTEUR_FAUX   0xF003 /* code porteur erroné */
#define ERR_PARAMETRE           0xF010 /* paramètre ou zone d'entrée mal formé */
#define ERR_LECTEUR_INCONNU     0xF101 /* ressource absente de galss.ini */
#define ERR_NON_DISPONIBLE      0xFE01 /* fonction non disponible dans ce stand-in */
#define ERR_CODE_PORTEUR_ABSENT 0xFF21 /* code porteur à saisir */
#define ERR_NON_INITIALISE      0xFFF0 /* bibliothèque non initialisée (InitLIB2) */

/* types de carte (groupe 67) */
#define CARTE_AUCUNE 0
#define CARTE_VITALE 1
#define CARTE_CPS 2

/* ---- zones et groupes (commun.c) */
typedef struct {
	unsigned char *octets;
	size_t taille, capacite;
} Zone;

#define MAX_CHAMPS 256
typedef struct {
	int numero;
	int nbChamps;
	const unsigned char *champ[MAX_CHAMPS];
	size_t lg[MAX_CHAMPS];
} Groupe;

void zone_ajouter(Zone *z, const void *octets, size_t n);
void zone_longueur(Zone *z, size_t longueur);
void zone_champ(Zone *champs, const char *texte);
void zone_champ_n(Zone *champs, const void *octets, size_t n);
/* ajoute à z le groupe numero fait des champs accumulés dans champs, puis vide champs */
void zone_groupe(Zone *z, int numero, Zone *champs);
/* ajoute à z le groupe écrit en texte "numero|champ|champ..." */
void zone_groupe_texte(Zone *z, const char *ligne);
void zone_liberer(Zone *z);
/* lit le groupe en *pos ; rend 1 si lu, 0 en fin de zone, -1 si la zone est mal formée */
int groupe_suivant(const unsigned char *zone, size_t taille, size_t *pos, Groupe *g);
/* copie le champ i en texte terminé par 0 (vide s'il n'existe pas) */
char *champ_texte(const Groupe *g, int i, char *texte, size_t n);
/* donne la zone à l'appelant (zone de sortie) et rend SV_OK */
unsigned short zone_sortie(Zone *z, void **zoneSortie, size_t *tailleSortie);
unsigned short texte_sortie(const char *texte, void **zoneSortie, size_t *tailleSortie);

/* ---- configuration (commun.c) */
extern int ssvActif, srtActif, stsActif;
/* valeur d'une clé de sesam.ini (relu à chaque appel), ou NULL */
const char *sv_ini(const char *section, const char *cle, char *valeur, size_t n);
/* chemin dans le dossier des lecteurs : ressource + suffixe ("" pour le fichier de la carte) */
char *chemin_lecteur(const char *ressource, const char *suffixe, char *chemin, size_t n);
/* 1 si galss.ini déclare la ressource */
int lecteur_connu(const char *ressource);
/* appelle f pour chaque ressource de galss.ini, dans l'ordre */
void lecteurs_parcourir(void (*f)(const char *ressource, void *ctx), void *ctx);
/* nom de la ressource LAD lad du même PAD que ressource (nom vide si aucune) */
char *lad_voisin(const char *ressource, int lad, char *nom, size_t n);
const char *fente_vitale(const char *ressourceLecteur, char *nom, size_t n);

/* ---- fichiers (commun.c) */
char *fichier_lire(const char *chemin, size_t *taille); /* NULL si absent ; à libérer par free */
int fichier_ecrire(const char *chemin, const void *octets, size_t taille);
long compteur_lire(const char *chemin);
long compteur_incrementer(const char *chemin);

/* ---- cartes (commun.c) : fichier texte "type=", "pin=", "numserie=", "groupe=n|...", "droits=debut|fin|n|..." */
typedef struct {
	int type;
	char pin[16];
	char numSerie[64];
	char *texte; /* contenu du fichier */
} Carte;

/* type de la carte insérée (CARTE_AUCUNE sans fichier), sans compter d'accès */
int carte_type(const char *ressource);
/* lit la carte insérée dans la ressource (et compte l'accès) : SV_OK ou ERR_CARTE_ABSENTE */
unsigned short carte_lire(const char *ressource, Carte *c);
/* idem, la carte virtuelle de ce type posée dans sesam.ini ([CARTES_VIRTUELLES] carte<type>=fichier) tenant lieu de carte insérée */
unsigned short carte_lire_type(const char *ressource, int type, Carte *c);
/* SV_OK, ERR_CODE_PORTEUR_ABSENT (code vide) ou ERR_CODE_PORTEUR_FAUX */
unsigned short carte_verifier_pin(const Carte *c, const char *codePorteur);
/* lit une CPS et vérifie son code porteur */
unsigned short carte_cps(const char *ressourcePS, const char *codePorteur, Carte *c);
/* ajoute les groupes de la carte, et ses droits valables à la date AAAAMMJJ (NULL : tous) */
void carte_groupes(const Carte *c, const char *date, Zone *z);
void carte_liberer(Carte *c);

#endif
