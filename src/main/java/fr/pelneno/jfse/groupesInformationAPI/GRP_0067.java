/*
 * Holder for group 67, filled and written back by reflection on its public String fields.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 67 : un lecteur et le type de la carte qui s'y trouve (0 aucune ou autre, 1 Vitale, 2 CPS, 3 Vitassor).
 */
public class GRP_0067 {

	public String NomLecteurPCSC;

	public String TypeCarte;
}
