/*
 * Mutable holder for the reader a client asked for, given either by number or by resource name;
 * the defaults are 0 and an empty string.
 */
package fr.pelneno.utils;

/**
 * Lecteur demandé par le client : son numéro, ou le nom explicite de sa ressource (PCSC2@).
 */
public class LecteurRessource {

	private int noLecteur = 0;

	private String nomRessource = "";

	public LecteurRessource() {
	}

	public int getNoLecteur() {
		return noLecteur;
	}

	public void setNoLecteur(int noLecteur) {
		this.noLecteur = noLecteur;
	}

	public String getNomRessource() {
		return nomRessource;
	}

	public void setNomRessource(String nomRessource) {
		// null is stored as "" so getNomRessource never returns null.
		this.nomRessource = (nomRessource == null ? "" : nomRessource);
	}
}
