package fr.pelneno.gui.windowBuilder;

import javax.swing.JFrame;

public class FRM_BusyFrame extends JFrame {

	public FRM_BusyFrame() {
	}

	public void showAction(int action, String message) {
		throw new UnsupportedOperationException();
	}

	public void showAction(int action, String message, Object extra) {
		throw new UnsupportedOperationException();
	}
}
