/*
 * Holder for group 3100, created by DecodageAPI through its public no-arg constructor.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 3100 : code acte CCAM dont on demande le libellé (table CCAM-7).
 */
public class GRP_3100 {

	public String CodeActeCCAM;

	public GRP_3100() {
	}
}
