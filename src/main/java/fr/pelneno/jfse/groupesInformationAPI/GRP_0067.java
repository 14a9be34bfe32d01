package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_0067 {

	public String TypeCarte;

	public String NomLecteurPCSC;
}
