/*
 * Modal message or confirmation, built and shown entirely in the constructor, which returns only
 * after the dialog is disposed. getReturnValue then tells which button closed it. Any type other
 * than 1 gets the single OK button.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.gui.GuiConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Message (type 0, bouton OK) ou confirmation (type 1, Oui = 1, Non ou fermeture = 0) décrit par le buffer
 * de la requête (éléments titre et message). Modale : le constructeur rend la main une fois la fenêtre fermée.
 */
@SuppressWarnings("serial")
public class FRM_Popup extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_Popup.class);
	/**
	 * Stays 0 when the dialog is closed with its close box, which is also the value of Non and OK.
	 */
	private int returnValue = 0;

	public FRM_Popup(int type, Element buffer) {
		// The title comes from the titre element of the buffer; a null owner with modality true
		// makes setVisible block.
		super((Dialog) null, buffer.getChildText("titre"), true);
		setAlwaysOnTop(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPanel);

		// Wrapped in html so the message may carry HTML markup.
		JLabel lblMessage = new JLabel("<html>" + buffer.getChildText("message") + "</html>");
		lblMessage.setFont(GuiConfiguration.MAINFONT_18);
		lblMessage.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		contentPanel.add(lblMessage, BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		if (type == 1) {
			JButton btnOui = new JButton("Oui");
			btnOui.addActionListener(e -> fermer(1));
			boutons.add(btnOui);
			JButton btnNon = new JButton("Non");
			btnNon.addActionListener(e -> fermer(0));
			boutons.add(btnNon);
			// Enter answers Oui.
			getRootPane().setDefaultButton(btnOui);
		} else {
			JButton btnOk = new JButton("OK");
			btnOk.addActionListener(e -> fermer(0));
			boutons.add(btnOk);
			getRootPane().setDefaultButton(btnOk);
		}
		contentPanel.add(boutons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void fermer(int valeur) {
		// The value is recorded before dispose, so it is ready when the constructor returns.
		returnValue = valeur;
		logger.info("Choix de l'utilisateur : " + valeur);
		dispose();
	}

	public int getReturnValue() {
		return returnValue;
	}
}
