package fr.pelneno.jfse.groupesInformationAPI;

public class GRP_3102 {

	public String CodeActeCCAM;

	public String CodeActivite;

	public String CodePhase;

	public GRP_3102() {
	}
}
