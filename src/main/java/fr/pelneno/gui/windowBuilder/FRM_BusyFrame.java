/*
 * Reusable wait window: each showAction call picks an icon for the action code, sets the message,
 * then resizes, centres, shows and raises the frame. Closing only hides it.
 */
package fr.pelneno.gui.windowBuilder;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import fr.pelneno.gui.GuiConfiguration;

/**
 * Fenêtre d'attente des traitements (style 1) : une icône selon l'action et un message.
 */
public class FRM_BusyFrame extends JFrame {

	private JLabel lblMessage = new JLabel(" ");

	public FRM_BusyFrame() {
		setTitle("Lecteur SESAM-Vitale");
		setIconImage(Toolkit.getDefaultToolkit().getImage(FRM_BusyFrame.class.getResource("/img/jfse_16.png")));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setAlwaysOnTop(true);
		lblMessage.setFont(GuiConfiguration.MAINFONT_18);
		lblMessage.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		lblMessage.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		getContentPane().add(lblMessage, BorderLayout.CENTER);
	}

	/**
	 * @param action 0 = CPS ou association des lecteurs, 1/5/9 = réussite, 2/6/10 = échec,
	 *               3 = attente du code porteur, 7 = attente du choix de carte virtuelle,
	 *               4/8/15 = traitement en cours (Vitale, TLA, validation, téléservice)
	 */
	public void showAction(int action, String message) {
		String icone;
		// Codes not listed, including 4, 8 and 15, fall to the default waiting animation; 3 and 7
		// share the input icon.
		switch (action) {
		case 0:
			icone = "busy_cps.gif";
			break;
		case 1:
		case 5:
		case 9:
			icone = "busy_ok.png";
			break;
		case 2:
		case 6:
		case 10:
			icone = "busy_erreur.png";
			break;
		case 3:
		case 7:
			icone = "busy_saisie.png";
			break;
		default:
			icone = "busy_attente.gif";
		}
		lblMessage.setIcon(new ImageIcon(FRM_BusyFrame.class.getResource("/img/" + icone)));
		lblMessage.setText(message);
		// Repacks on every call because the message and the icon change the size the window needs.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		// Raises the window even if it was already visible.
		toFront();
	}

	public void showAction(int action, String message, Object extra) {
		// The extra argument is ignored.
		showAction(action, message);
	}
}
