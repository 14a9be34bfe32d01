/*
 * Shows a text read-only in a monospaced, scrollable 800 by 600 window, which is centred and
 * visible as soon as it is built and freed when closed.
 */
package fr.pelneno.gui.visualEditor;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Affichage d'un texte (traces XML des téléservices) dans une fenêtre titrée.
 */
@SuppressWarnings("serial")
public class FRM_AFFICHAGE extends JFrame {

	public FRM_AFFICHAGE(String texte, String titre) {
		super(titre);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JTextArea txtTexte = new JTextArea(texte);
		txtTexte.setEditable(false);
		txtTexte.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// Moves the caret to the start so the view opens on the first line.
		txtTexte.setCaretPosition(0);
		getContentPane().add(new JScrollPane(txtTexte));
		setSize(800, 600);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
