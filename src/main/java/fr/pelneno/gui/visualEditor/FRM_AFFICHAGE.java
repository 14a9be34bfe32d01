package fr.pelneno.gui.visualEditor;

import javax.swing.JFrame;

public class FRM_AFFICHAGE extends JFrame {

	public FRM_AFFICHAGE(String texte, String titre) {
	}
}
