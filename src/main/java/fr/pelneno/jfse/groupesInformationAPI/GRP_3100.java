package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_3100 {

	public String CodeActeCCAM;

	public GRP_3100() {
	}
}
