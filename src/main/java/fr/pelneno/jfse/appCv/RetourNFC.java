/*
 * Holds what AppCv.scanNFC returns: the Base64 data, which is empty on failure, and one of the
 * AppCv CODE_ values, with 0 meaning success.
 */
package fr.pelneno.jfse.appCv;

/**
 * Résultat d'une lecture NFC de l'ApCV : chaîne envoyée au client et code erreur.
 */
public class RetourNFC {

	private String chaineOutput = "";

	private int codeErreur = 0;

	public RetourNFC(String chaineOutput, int codeErreur) {
		this.chaineOutput = chaineOutput;
		this.codeErreur = codeErreur;
	}

	public String getChaineOutput() {
		return chaineOutput;
	}

	public int getCodeErreur() {
		return codeErreur;
	}
}
