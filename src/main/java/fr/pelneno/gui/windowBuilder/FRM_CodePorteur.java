/*
 * Modal code entry over the given owner window. The field accepts at most four characters, and
 * Valider is enabled only when exactly four are present. The caller reads getCancel and
 * getCodePorteur once the dialog closes. The name and error lines appear only when a name or an
 * ErrorApi is given.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.GuiConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saisie modale du code porteur de la CPS (4 caractères), au-dessus de la fenêtre de progression, avec le
 * nom du porteur et, quand le code est redemandé, le message de l'erreur rencontrée.
 */
@SuppressWarnings("serial")
public class FRM_CodePorteur extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_CodePorteur.class);
	/**
	 * Starts true so that Annuler and the close box both report a cancel; only Valider sets it to
	 * false.
	 */
	private boolean cancel = true;
	private JPasswordField txtCodePorteur;

	public FRM_CodePorteur(Window owner, ErrorApi errorApi, String cpsName) {
		// APPLICATION_MODAL blocks the whole application until the dialog is disposed.
		super(owner, "Code porteur de la carte CPS", ModalityType.APPLICATION_MODAL);
		setAlwaysOnTop(true);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPanel);

		JPanel panelTextes = new JPanel(new GridLayout(0, 1, 5, 5));
		if (cpsName != null && !cpsName.isEmpty()) {
			JLabel lblPorteur = new JLabel("Porteur : " + cpsName);
			lblPorteur.setFont(GuiConfiguration.MAINFONT_18);
			lblPorteur.setForeground(GuiConfiguration.FORECOLOR_STRONG);
			panelTextes.add(lblPorteur);
		}
		if (errorApi != null) {
			JLabel lblErreur = new JLabel("<html>Erreur " + errorApi.getCode() + " : " + errorApi.getDescription() + "</html>");
			lblErreur.setForeground(Color.RED);
			panelTextes.add(lblErreur);
		}
		panelTextes.add(new JLabel("Saisissez le code porteur (4 caractères) :"));
		contentPanel.add(panelTextes, BorderLayout.NORTH);

		txtCodePorteur = new JPasswordField(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// Cuts each insertion to the room left: with 2 characters typed, pasting 1234
				// inserts 12, and at 4 characters nothing more goes in. A null string is ignored.
				if (str != null)
					super.insertString(offs, str.substring(0, Math.min(str.length(), Math.max(0, 4 - getLength()))), a);
			}
		}, "", 6);
		contentPanel.add(txtCodePorteur, BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnValider = new JButton("Valider");
		// Disabled until the listener below sees four characters.
		btnValider.setEnabled(false);
		btnValider.addActionListener(e -> {
			cancel = false;
			dispose();
		});
		boutons.add(btnValider);
		JButton btnAnnuler = new JButton("Annuler");
		btnAnnuler.addActionListener(e -> {
			logger.info("Saisie du code porteur annulée");
			dispose();
		});
		boutons.add(btnAnnuler);
		contentPanel.add(boutons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnValider);

		txtCodePorteur.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Checking the length on both insert and removal keeps the button in step with the
				// field: deleting one of four characters disables it again.
				btnValider.setEnabled(txtCodePorteur.getPassword().length == 4);
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				btnValider.setEnabled(txtCodePorteur.getPassword().length == 4);
			}
			// Attribute changes do not alter the text length, so there is nothing to check.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean getCancel() {
		return cancel;
	}

	public String getCodePorteur() {
		// Builds a new String from the password characters on each call.
		return new String(txtCodePorteur.getPassword());
	}
}
