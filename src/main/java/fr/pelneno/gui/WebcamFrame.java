package fr.pelneno.gui;

import javax.swing.JDialog;

public class WebcamFrame extends JDialog {

	public WebcamFrame(String webcamName) {
	}

	public String getQrCodeFromWebcam() {
		throw new UnsupportedOperationException();
	}
}
