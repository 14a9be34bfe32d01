package fr.pelneno.gui.windowBuilder;

import fr.pelneno.StreamSV;
import javax.swing.JDialog;

public class FRM_GroupesInformations extends JDialog {

	public FRM_GroupesInformations(String titre, StreamSV stream, boolean decode, boolean flag2, boolean flag3, boolean flag4) {
	}
}
