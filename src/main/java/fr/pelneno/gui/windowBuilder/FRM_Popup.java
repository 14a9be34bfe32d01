package fr.pelneno.gui.windowBuilder;

import javax.swing.JDialog;
import org.jdom.Element;

public class FRM_Popup extends JDialog {

	public FRM_Popup(int type, Element buffer) {
	}

	public int getReturnValue() {
		throw new UnsupportedOperationException();
	}
}
