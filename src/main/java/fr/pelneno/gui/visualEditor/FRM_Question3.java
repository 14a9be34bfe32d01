/*
 * Free-text question: a text field sits under the shared question layout, Valider sends the typed
 * text and closing sends an empty answer.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Question ouverte posée par le serveur (buffer : titre, question) : la réponse est le texte saisi,
 * vide à la fermeture.
 */
@SuppressWarnings("serial")
public class FRM_Question3 extends JFrame {

	public FRM_Question3(Element root, ConnexionSocket_Demon sckDemon) {
		Element buffer = root.getChild("function").getChild("buffer");
		// The default is "" rather than "0" because the answer here is text.
		FRM_Question.preparer(this, buffer, () -> FRM_Question.envoyerReponse(this, sckDemon, ""));

		JTextField txtReponse = new JTextField(30);
		getContentPane().add(txtReponse, BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnValider = new JButton("Valider");
		// Escapes the text because it is placed inside the buffer element: a<b is sent as a&lt;b.
		btnValider.addActionListener(e -> FRM_Question.envoyerReponse(this, sckDemon, new XMLOutputter().escapeElementEntities(txtReponse.getText())));
		boutons.add(btnValider);
		getContentPane().add(boutons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnValider);
		pack();
		setLocationRelativeTo(null);
	}
}
