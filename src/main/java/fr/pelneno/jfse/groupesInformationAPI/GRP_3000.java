package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_3000 {

	public String NombreCodesActes;

	public String[] CodeNiemeActeTrouve;
}
