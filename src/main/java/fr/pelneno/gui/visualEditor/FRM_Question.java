package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;
import javax.swing.JFrame;
import org.jdom.Element;

public class FRM_Question extends JFrame {

	public FRM_Question(Element root, ConnexionSocket_Demon sckDemon) {
	}
}
