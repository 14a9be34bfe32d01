/*
 * CodeNiemeActeTrouve, a String[], takes all remaining decoded fields and is written back as one
 * field per element.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 3000 : résultat d'une recherche par filtre (nombre de codes actes CCAM trouvés, puis les codes).
 */
public class GRP_3000 {

	public String NombreCodesActes;

	public String[] CodeNiemeActeTrouve;
}
