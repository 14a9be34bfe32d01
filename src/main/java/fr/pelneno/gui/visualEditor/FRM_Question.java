/*
 * Question windows sent by the server, which their constructors build but do not show. preparer
 * lays out the title, the question and the close behaviour that FRM_Question2 and FRM_Question3
 * share. envoyerReponse is the single exit: it sends the answer as a poserQuestion message on the
 * daemon socket, clears the last error on the status window and disposes the frame.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Question fermée posée par le serveur (buffer : titre, question) : Oui répond "1", Non (ou fermeture) "0".
 */
@SuppressWarnings("serial")
public class FRM_Question extends JFrame {
	public final static Logger logger = LogManager.getLogger(FRM_Question.class);

	public FRM_Question(Element root, ConnexionSocket_Demon sckDemon) {
		// Expects function/buffer under the request root; if either element is missing, this line
		// fails with a NullPointerException.
		Element buffer = root.getChild("function").getChild("buffer");
		preparer(this, buffer, () -> envoyerReponse(this, sckDemon, "0"));

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnOui = new JButton("Oui");
		btnOui.addActionListener(e -> envoyerReponse(this, sckDemon, "1"));
		boutons.add(btnOui);
		JButton btnNon = new JButton("Non");
		btnNon.addActionListener(e -> envoyerReponse(this, sckDemon, "0"));
		boutons.add(btnNon);
		getContentPane().add(boutons, BorderLayout.SOUTH);
		// Enter answers Oui.
		getRootPane().setDefaultButton(btnOui);
		pack();
		setLocationRelativeTo(null);
	}

	/** Titre, question et fermeture par la croix (réponse par défaut) communs aux fenêtres de question. */
	static void preparer(JFrame frm, Element buffer, Runnable reponseParDefaut) {
		frm.setTitle(buffer.getChildText("titre"));
		frm.setAlwaysOnTop(true);
		// Closing does nothing by itself; the listener below runs the default answer, which sends
		// it and disposes the frame.
		frm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frm.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				reponseParDefaut.run();
			}
		});
		frm.getContentPane().setLayout(new BorderLayout(10, 10));
		((JPanel) frm.getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));
		JLabel lblQuestion = new JLabel("<html>" + buffer.getChildText("question") + "</html>");
		lblQuestion.setFont(GuiConfiguration.MAINFONT_18);
		lblQuestion.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		frm.getContentPane().add(lblQuestion, BorderLayout.NORTH);
	}

	/** Envoie la réponse poserQuestion au serveur puis cache la fenêtre, ce qui termine l'attente de l'appelant. */
	static void envoyerReponse(JFrame frm, ConnexionSocket_Demon sckDemon, String reponse) {
		// A disposed frame is no longer displayable, so only the first answer is sent and any
		// later click or close is ignored.
		if (!frm.isDisplayable())
			return; // déjà répondu
		logger.info("Réponse à la question : " + reponse);
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction("poserQuestion");
		// The answer is inserted as is inside buffer; FRM_Question3 escapes free text before
		// calling.
		message.setBuffer("<buffer>" + reponse + "</buffer>");
		message.setErreurApi("0");
		message.setErreurglobale("0");
		sckDemon.sendCommand(message);
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
		frm.setVisible(false);
		frm.dispose();
	}
}
