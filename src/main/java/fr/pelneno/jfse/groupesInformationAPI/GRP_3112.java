/*
 * Holder for group 3112; DecodageAPI needs its public no-arg constructor.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 3112 : texte (libellé) d'un acte CCAM.
 */
public class GRP_3112 {

	public String Texte;

	public GRP_3112() {
	}
}
