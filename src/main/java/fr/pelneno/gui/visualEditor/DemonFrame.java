package fr.pelneno.gui.visualEditor;

import fr.pelneno.DemonMain;
import javax.swing.JFrame;

public class DemonFrame extends JFrame {

	public DemonFrame(DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
	}

	public void setStatut(int statut) {
		throw new UnsupportedOperationException();
	}

	public void setFonctionExecutee(String nomFonction) {
		throw new UnsupportedOperationException();
	}

	public void setErreur(int codeErreur) {
		throw new UnsupportedOperationException();
	}

	public void listerLecteurs(boolean flag) {
		throw new UnsupportedOperationException();
	}
}
