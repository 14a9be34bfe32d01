package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_3112 {

	public String Texte;

	public GRP_3112() {
	}
}
