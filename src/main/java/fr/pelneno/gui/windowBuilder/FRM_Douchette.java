/*
 * Shows a small always-on-top dialog that captures a code entered as keystrokes.
 * getQrCodeFromKeyboard installs fresh listeners, clears the buffer and opens the dialog modally.
 * Keys land in a text field placed below the 289-pixel-high dialog, printable characters pile up
 * in qrCodeTxt, and Enter hides the dialog so the blocked call returns the text.
 * getQrCodeFromComAsync shows it non-modally and leaves closing to whoever holds it, such as a
 * LoggerCallback.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.utils.Utilitaires;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class FRM_Douchette extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_Douchette.class);
	private final JPanel contentPanel = new JPanel();
	/**
	 * Text collected since the reset in getQrCodeFromKeyboard; it is what that method returns.
	 */
	private String qrCodeTxt = "";
	private JTextField textField;
	private JLabel lblMessage;
	private JLabel lblIcone;
	@SuppressWarnings("unused")
	private int modeDouchette = 0;
	
	public String getQrCodeFromKeyboard() {
		// un nouvel appel remplace les écouteurs posés par le précédent
		for (WindowFocusListener l : getWindowFocusListeners()) removeWindowFocusListener(l);
		for (KeyListener l : textField.getKeyListeners()) textField.removeKeyListener(l);
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				lblMessage.setText("Scannez le code barre ou QR code");
				lblMessage.setForeground(GuiConfiguration.FORECOLOR_STRONG);
				contentPanel.setBackground(Color.WHITE);
			}
			@Override
			public void windowLostFocus(WindowEvent e) {
				lblMessage.setText("Cliquez sur cette fenêtre pour lui donner le focus");
				lblMessage.setForeground(Color.white);
				contentPanel.setBackground(Color.RED);
			}});

			textField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					// Example: keys A, B, 1, 2 then Enter give "AB12"; control characters, Enter
					// included, are dropped.
					char car = e.getKeyChar();
					// only printable ASCII characters are kept
					if (car >= 32 && car <= 126) qrCodeTxt += car;
					// Hiding the dialog ends the modal setVisible(true) call below, which then
					// returns the buffer.
					if (car == '\r' || car == '\n') {setVisible(false);}
					// Runs for every key, Enter included, so the display switches to the analysing
					// state on the first character.
					lblMessage.setText("Analyse du QR code...");
					lblIcone.setIcon(new ImageIcon(FRM_Douchette.class.getResource("/img/scan-qr-code-fixe.png")));
				}});
			// Must be cleared before setVisible, which blocks until Enter; clearing after it would
			// discard the scan.
			qrCodeTxt = "";
			// Restores modality that getQrCodeFromComAsync switches off; a non-modal setVisible
			// would return at once with an empty string.
			setModal(true);
			setVisible(true);
			return qrCodeTxt;
	}
	
	public void getQrCodeFromComAsync(String readerName, LoggerCallback lcb) {
		// Non-modal, so setVisible returns immediately and the caller keeps running.
		setModal(false);
		setVisible(true);
	}

	public static void main(String[] args) {
		new GuiConfiguration();
		FRM_Douchette frm = new FRM_Douchette();
		String value = frm.getQrCodeFromKeyboard();
		logger.info("QRCODE VALUE = "+value);
	}

	public FRM_Douchette() {
		// No owner and toolkit modality: while shown modally it blocks input to the application's
		// other windows.
		super((Dialog) null, ModalityType.TOOLKIT_MODAL);
		setTitle("Lecture du QR Code");
		setResizable(false);
		setLocationRelativeTo(null);
		setType(Type.POPUP);
		setIconImage(Toolkit.getDefaultToolkit().getImage(FRM_Douchette.class.getResource("/img/jfse_16.png")));
		setAlwaysOnTop(true);
		setModal(true);
		setModalityType(ModalityType.TOOLKIT_MODAL);
		Utilitaires.appleScriptActivateWindow();
		
		setBounds(100, 100, 450, 289);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every child is placed by the absolute bounds given below.
		contentPanel.setLayout(null);
		{
			lblIcone = new JLabel("");
			lblIcone.setHorizontalAlignment(SwingConstants.CENTER);
			lblIcone.setIcon(new ImageIcon(FRM_Douchette.class.getResource("/img/scan-qr-code-anim.gif")));
			lblIcone.setBounds(10, 21, 414, 181);
			contentPanel.add(lblIcone);
		}
		{
			lblMessage = new JLabel("Scannez le code barre ou QR Code");
			lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
			lblMessage.setFont(GuiConfiguration.MAINFONT_18);
			lblMessage.setForeground(GuiConfiguration.FORECOLOR_STRONG);
			lblMessage.setBounds(10, 203, 414, 36);
			contentPanel.add(lblMessage);
		}
		{
			textField = new JTextField();
			textField.setBounds(10, 300, 414, 20);
			contentPanel.add(textField);
			textField.setColumns(10);
		}
	}
}
