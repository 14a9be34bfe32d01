/*
 * Single-choice question: one radio button per choix element, with the first one preselected.
 * Valider sends the index of the selected button through FRM_Question.envoyerReponse.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdom.Element;

/**
 * Question à choix posée par le serveur (buffer : titre, question, un élément choix par réponse) :
 * la réponse est l'indice du choix retenu, "0" par défaut (premier choix, ou fermeture).
 */
@SuppressWarnings("serial")
public class FRM_Question2 extends JFrame {
	/**
	 * Zero-based index of the selected choice, updated by the radio listeners; it starts at 0 to
	 * match the preselected first button.
	 */
	private int choix = 0;

	public FRM_Question2(Element root, ConnexionSocket_Demon sckDemon) {
		Element buffer = root.getChild("function").getChild("buffer");
		FRM_Question.preparer(this, buffer, () -> FRM_Question.envoyerReponse(this, sckDemon, "0"));

		List<Element> lstChoix = buffer.getChildren("choix");
		JPanel panelChoix = new JPanel(new GridLayout(0, 1));
		ButtonGroup groupe = new ButtonGroup();
		for (int i = 0; i < lstChoix.size(); i++) {
			final int indice = i;
			JRadioButton rb = new JRadioButton(lstChoix.get(i).getText(), i == 0);
			// With three choices, clicking the second sets choix to 1 and Valider sends "1". With
			// no choix element there are no buttons and "0" is sent.
			rb.addActionListener(e -> choix = indice);
			groupe.add(rb);
			panelChoix.add(rb);
		}
		getContentPane().add(panelChoix, BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnValider = new JButton("Valider");
		btnValider.addActionListener(e -> FRM_Question.envoyerReponse(this, sckDemon, String.valueOf(choix)));
		boutons.add(btnValider);
		getContentPane().add(boutons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnValider);
		pack();
		setLocationRelativeTo(null);
	}
}
