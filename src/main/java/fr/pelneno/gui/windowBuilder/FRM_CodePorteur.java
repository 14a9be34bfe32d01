package fr.pelneno.gui.windowBuilder;

import fr.pelneno.dataModels.ErrorApi;
import java.awt.Window;
import javax.swing.JDialog;

public class FRM_CodePorteur extends JDialog {

	public FRM_CodePorteur(Window owner, ErrorApi errorApi, String cpsName) {
	}

	public boolean getCancel() {
		throw new UnsupportedOperationException();
	}

	public String getCodePorteur() {
		throw new UnsupportedOperationException();
	}
}
