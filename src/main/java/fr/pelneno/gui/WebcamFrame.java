/*
 * Shows a modal window with the webcam image while a background thread grabs frames and decodes QR
 * codes with ZXing. getQrCodeFromWebcam opens the camera, starts the thread once the window is
 * open, and blocks on setVisible until the thread hides the window after a decode or the user
 * closes it. The decoded text passes from the thread to the caller through the volatile qrCode
 * field.
 */
package fr.pelneno.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Fenêtre de lecture d'un QR code par la webcam : montre l'image de la caméra et décode les QR codes
 * qu'elle voit ; getQrCodeFromWebcam() rend le premier code lu, ou "" si la fenêtre est fermée avant.
 */
@SuppressWarnings("serial")
public class WebcamFrame extends JDialog {
	public final static Logger logger = LogManager.getLogger(WebcamFrame.class);
	private Webcam webcam = null;
	private WebcamPanel panel = null;
	private volatile String qrCode = "";

	public WebcamFrame(String webcamName) {
		// Toolkit modality with no owner makes setVisible(true) block the caller until the window
		// is hidden.
		super((Dialog) null, "Lecture du QR Code", ModalityType.TOOLKIT_MODAL);
		setAlwaysOnTop(true);
		// Hiding instead of disposing is what lets setVisible return when the user closes the
		// window.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		try {
			webcam = Webcam.getWebcamByName(webcamName);
			if (webcam == null) {
				logger.warn("Webcam " + webcamName + " introuvable, utilisation de la webcam par défaut");
				webcam = Webcam.getDefault();
			}
		} catch (Exception e) {
			logger.error("Impossible de trouver une webcam", e);
		}
		getContentPane().setLayout(new BorderLayout());
		JLabel lbl = new JLabel(webcam == null ? "Aucune webcam" : "Présentez le QR code à la caméra", SwingConstants.CENTER);
		getContentPane().add(lbl, BorderLayout.SOUTH);
		if (webcam != null) {
			panel = new WebcamPanel(webcam, false);
			getContentPane().add(panel, BorderLayout.CENTER);
		}
		setSize(660, 540);
		setLocationRelativeTo(null);
	}

	public String getQrCodeFromWebcam() {
		try {
			// With no webcam, or one that fails to open, the window is never shown and the result
			// is empty.
			if (webcam == null || !webcam.open()) throw new IllegalStateException("aucune webcam ouverte");
		} catch (Exception e) {
			logger.error("Webcam indisponible", e);
			return "";
		}
		panel.start();
		qrCode = "";
		// le décodage part quand la fenêtre est ouverte, pour que le code lu puisse la refermer
		Thread lecture = new Thread(() -> {
			QRCodeReader reader = new QRCodeReader();
			// The loop ends once a code is stored or the camera is closed, which happens right
			// after setVisible returns.
			while (qrCode.isEmpty() && webcam.isOpen()) {
				BufferedImage img = webcam.getImage();
				if (img != null) {
					try {
						qrCode = reader.decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText();
						// The window is hidden on the event thread, which releases the blocked
						// setVisible call.
						SwingUtilities.invokeLater(() -> setVisible(false));
					} catch (NotFoundException e) {
						// pas de QR code dans cette image
					} catch (Exception e) {
						logger.debug("QR code illisible : " + e);
					}
				}
				// Frames are sampled every 100 ms, about ten per second; an interrupt ends the
				// loop.
				try { Thread.sleep(100L); } catch (InterruptedException e) { break; }
			}
		}, "WebcamFrame");
		// A daemon thread cannot keep the JVM alive if the camera never closes.
		lecture.setDaemon(true);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				lecture.start();
			}
		});
		setVisible(true);
		// Read after setVisible returns: the decoded text, or empty when the user closed the
		// window first.
		String code = qrCode;
		panel.stop();
		webcam.close();
		return code;
	}

	@Override
	public void dispose() {
		// Closes the camera in case the dialog is disposed while it is still open.
		if (webcam != null) webcam.close();
		super.dispose();
	}
}
