package fr.pelneno.gui.windowBuilder;

import java.util.List;
import javax.swing.JDialog;
import org.jdom.Element;

public class FRM_ZoneMessage extends JDialog {

	public FRM_ZoneMessage(List<Element> records) {
	}

	public void initialization() {
		throw new UnsupportedOperationException();
	}

	public String getOutputMsg(boolean silencieux) {
		throw new UnsupportedOperationException();
	}
}
