package fr.pelneno.gui.visualEditor;

import javax.swing.JFrame;

public class FRM_ProgressBar extends JFrame {

	public FRM_ProgressBar() {
	}

	public void setInfos(String infos) {
		throw new UnsupportedOperationException();
	}

	public void setIco(int ico) {
		throw new UnsupportedOperationException();
	}

	public void setIndeterminatedMode(boolean indeterminate) {
		throw new UnsupportedOperationException();
	}

	public void setProgressBarMaxValue(int max) {
		throw new UnsupportedOperationException();
	}

	public void setProgressBarValue(int value) {
		throw new UnsupportedOperationException();
	}
}
