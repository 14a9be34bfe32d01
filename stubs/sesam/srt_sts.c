/*
 * Stand-in des bibliothèques SESAM-Vitale : référentiel (SRT) et tarification (STS).
 * En attendant leur écriture, chaque fonction rend ERR_NON_DISPONIBLE. Signatures : voir sesam.h (zones
 * d'entrée (pointeur, taille), zone de sortie en derniers paramètres) ; les char sont des caractères.
 */
#include "sesam.h"

#define NON_DISPONIBLE(nom, ...) EXPORT unsigned short nom(__VA_ARGS__ void **zoneSortie, size_t *tailleSortie) { return ERR_NON_DISPONIBLE; }

NON_DISPONIBLE(SRT_LireVersion)
NON_DISPONIBLE(SRT_SauvegarderReferentiel, const char *commentaire,)
NON_DISPONIBLE(SRT_RechercherParMotCle, const char *motCle, int cadreRecherche,)
NON_DISPONIBLE(SRT_RechercherParFiltre, const char *filtre,)
NON_DISPONIBLE(SRT_AppliquerRegle, const char *identifiant, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SRT_ConsulterDonnee, const char *identifiant, const char *dateReference, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SRT_ModifierDonnee, const char *identifiant, const char *dateReference, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SRT_AnnulerModification, const char *identifiant, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SRT_ControleComplet, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(STS_LireVersion)
NON_DISPONIBLE(STS_Assistance, char motifAppel, int porteeAppel, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(STS_Tarification, char motifAppel, const void *zoneEntree, size_t tailleEntree,)
