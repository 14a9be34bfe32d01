package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_3117 {

	public String Montant;

	public GRP_3117() {
	}
}
