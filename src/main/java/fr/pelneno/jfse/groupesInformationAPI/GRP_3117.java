/*
 * Holder for group 3117; the amount stays as text and is never parsed here.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 3117 : montant (prix en centimes) d'un acte CCAM.
 */
public class GRP_3117 {

	public String Montant;

	public GRP_3117() {
	}
}
