/*
 * Plain mutable bean holding the four resource names used by one call, each starting as an empty
 * string. Unlike LecteurRessource, these setters store null as given, so a value read after a set
 * may be null. ressourcePSCryptolib is the form that Utilitaires.getCPSName and the
 * CryptoLibWrapper calls take.
 */
package fr.pelneno.utils;

/**
 * Les ressources d'un appel : ressource PS (API SV et Cryptolib), lecteur Vitale (API SV) et
 * ressource Vitale (Cryptolib ou Mica).
 */
public class LecteurRessourcesMapping {

	private String ressourcePS = "";

	private String ressourcePSCryptolib = "";

	private String ressourceLecteur = "";

	private String ressourceVitale = "";

	public LecteurRessourcesMapping() {
	}

	public String getRessourcePS() {
		return ressourcePS;
	}

	public void setRessourcePS(String ressourcePS) {
		this.ressourcePS = ressourcePS;
	}

	public String getRessourcePSCryptolib() {
		return ressourcePSCryptolib;
	}

	public void setRessourcePSCryptolib(String ressourcePSCryptolib) {
		this.ressourcePSCryptolib = ressourcePSCryptolib;
	}

	public String getRessourceLecteur() {
		return ressourceLecteur;
	}

	public void setRessourceLecteur(String ressourceLecteur) {
		this.ressourceLecteur = ressourceLecteur;
	}

	public String getRessourceVitale() {
		return ressourceVitale;
	}

	public void setRessourceVitale(String ressourceVitale) {
		this.ressourceVitale = ressourceVitale;
	}
}
