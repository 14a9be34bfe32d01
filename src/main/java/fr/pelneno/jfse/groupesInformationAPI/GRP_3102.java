/*
 * Holder for group 3102; its three String fields are coded and decoded by reflection through
 * ObjGrpInfo and DecodageAPI.
 */
package fr.pelneno.jfse.groupesInformationAPI;

/**
 * Groupe 3102 : code acte CCAM, activité et phase dont on demande le prix (table CCAM-37).
 */
public class GRP_3102 {

	public String CodeActeCCAM;

	public String CodeActivite;

	public String CodePhase;

	public GRP_3102() {
	}
}
