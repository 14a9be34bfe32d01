/*
 * Stand-in des bibliothèques SESAM-Vitale : factures, lots, fichiers, TLA et PdT (SSV).
 * En attendant leur écriture, chaque fonction rend ERR_NON_DISPONIBLE. Signatures : voir sesam.h (zones
 * d'entrée (pointeur, taille), zone de sortie en derniers paramètres) ; les char sont des caractères.
 */
#include "sesam.h"

#define NON_DISPONIBLE(nom, ...) EXPORT unsigned short nom(__VA_ARGS__ void **zoneSortie, size_t *tailleSortie) { return ERR_NON_DISPONIBLE; }

NON_DISPONIBLE(SSV_FormaterFactures, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char factureACreer, char modeSecur, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_FormaterFactures2, char factureACreer, char modeSecur, char typeFlux, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_SecuriserFacture, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation, const char *numFacturation, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_ChiffrerFacture, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_SignerFactureVitale, const char *ressourceVitale, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_SignerFactureCPS, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_CalculerHashFactureAssure, const char *numSerie, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_AjouterSignatureAssureFacture, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_FormaterLot, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_FormaterLot2, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_SignerLotCPS, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, char noLogiqueSituation, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_FormaterFichier, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_TraduireARL, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_IdentifierTLA, const char *ressourceLecteur, const char *numVersionCdc,)
NON_DISPONIBLE(SSV_ChargerDonneesTLA, const char *ressourceLecteur, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_DechargerFSETLA, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,)
NON_DISPONIBLE(SSV_DechargerBeneficiaires, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation,)
NON_DISPONIBLE(SSV_TraduireFSE, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_EffacerTLA, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation, const char *typeDonnee,)
NON_DISPONIBLE(SSV_ChargerFacturesPdT, const char *ressourceLecteur, const char *numFacturation, const void *zoneEntree, size_t tailleEntree,)
NON_DISPONIBLE(SSV_DechargerFacturesPdT, const char *ressourcePS, const char *ressourceLecteur, const char *codePorteur, const char *numFacturation, const void *zoneEntree, size_t tailleEntree,)
