/*
 * Progress window created hidden and kept for reuse: closing only hides it, and callers drive it
 * through setInfos, setIco and the progress bar setters. It starts in indeterminate mode with icon
 * 4.
 */
package fr.pelneno.gui.visualEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import fr.pelneno.gui.GuiConfiguration;

/**
 * Fenêtre de progression des traitements (style 0), cachée à la création.
 */
public class FRM_ProgressBar extends JFrame {

	private JLabel lblInfos = new JLabel(" ");
	private JProgressBar progressBar = new JProgressBar();

	public FRM_ProgressBar() {
		setTitle("Lecteur SESAM-Vitale");
		setIconImage(Toolkit.getDefaultToolkit().getImage(FRM_ProgressBar.class.getResource("/img/jfse_16.png")));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setAlwaysOnTop(true);
		lblInfos.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		lblInfos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		progressBar.setIndeterminate(true);
		getContentPane().add(lblInfos, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		setIco(4);
		setSize(new Dimension(420, 130));
		setLocationRelativeTo(null);
	}

	public void setInfos(String infos) {
		lblInfos.setText(infos);
	}

	/**
	 * @param ico 0 = facture ou lot, 1 = CPS, 2 = Vitale ou association, 3 = TLA ou validation,
	 *            4 = mise à jour ou installation
	 */
	public void setIco(int ico) {
		URL image = FRM_ProgressBar.class.getResource("/img/ico_" + ico + ".png");
		// getResource returns null for a missing image; the label then has no icon, instead of the
		// code failing when it builds the ImageIcon.
		lblInfos.setIcon(image == null ? null : new ImageIcon(image));
	}

	public void setIndeterminatedMode(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
		// The percentage text is painted only in determinate mode.
		progressBar.setStringPainted(!indeterminate);
	}

	public void setProgressBarMaxValue(int max) {
		progressBar.setMaximum(max);
	}

	/**
	 * The value is read against the maximum set above: with a maximum of 10, a value of 5 shows
	 * 50%.
	 */
	public void setProgressBarValue(int value) {
		progressBar.setValue(value);
	}
}
