package fr.pelneno.teleservices;

import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;

public class TeleservicesSV {

	public TeleservicesSV() {
	}

	public String teleserviceAdri(String inputBuffer, String ressourcePS, String ressourceLecteur, boolean activerBusyFrame, FRM_BusyFrame busyFrame) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceAdriHomologationFile(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceImti(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceImtiHomologationFile(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceTPGAbonnement(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceTPGConvention(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceTPGIDB(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceTPGCLC(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceInterAMC(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceRestitutionAMC(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceINSI(String inputBuffer, String ressourcePS, String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceApCVAuthentifierUtilisateurProximite(String inputBuffer, String ressourcePS) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceApCVRestituerContexteApCV(String inputBuffer, String ressourcePS) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceApCVDetruireContexte(String inputBuffer, String ressourcePS) {
		throw new UnsupportedOperationException();
	}

	public String teleserviceApCVSignerVitale(String inputBuffer, String ressourcePS) {
		throw new UnsupportedOperationException();
	}
}
