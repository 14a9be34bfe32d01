/*
 * Maps a numeric card type to its label; any value other than 1, 2 or 3, including 0 and
 * negatives, gives "Aucune carte".
 */
package fr.pelneno.utils;

public class DataTools {

	/** Libellé d'un type de carte (groupe 67) : 0 aucune, 1 Vitale, 2 CPS, 3 Vitassor. */
	public static String getCardDescription(int cardType) {
		switch (cardType) {
		case 1:
			return "Carte Vitale";
		case 2:
			return "Carte CPS";
		case 3:
			return "Carte Vitassor";
		default:
			return "Aucune carte";
		}
	}
}
