package fr.pelneno.gui.windowBuilder;

import javax.swing.JDialog;

public class FRM_CartesVirtuelles extends JDialog {

	public FRM_CartesVirtuelles() {
	}

	public void initialize() {
		throw new UnsupportedOperationException();
	}

	public String getSelectedVCard() {
		throw new UnsupportedOperationException();
	}
}
