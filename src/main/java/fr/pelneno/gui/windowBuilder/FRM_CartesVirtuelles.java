/*
 * Modal chooser for virtual cards, which the constructor builds empty; initialize must run before
 * setVisible to list the card files and lay out the dialog. Validating, by button or double click,
 * stores the selected name and disposes the dialog. Annuler or the close box dispose it with the
 * choice left null, which getSelectedVCard then returns.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.gui.GuiConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Choix d'une carte virtuelle parmi les fichiers &lt;numéro&gt;.txt du dossier des cartes virtuelles. Modale :
 * setVisible(true) rend la main une fois la fenêtre fermée ; getSelectedVCard() rend le numéro choisi, ou
 * null si la fenêtre est fermée sans choix.
 */
@SuppressWarnings("serial")
public class FRM_CartesVirtuelles extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_CartesVirtuelles.class);
	private final JList<String> listeCartes = new JList<String>();
	private String selectedVCard = null;

	public FRM_CartesVirtuelles() {
		// Null owner with modality true: setVisible(true) blocks the caller until the dialog is
		// disposed.
		super((Dialog) null, "Cartes virtuelles", true);
		setAlwaysOnTop(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	public void initialize() {
		Vector<String> cartes = new Vector<String>();
		// Keeps only names ending in .txt. listFiles returns null when the folder does not exist
		// or is not a directory, which leaves the list empty.
		File[] fichiers = new File(DaemonConfiguration.dossierCartesVirtuelles).listFiles((d, nom) -> nom.endsWith(".txt"));
		if (fichiers != null) {
			// Files sort by path as text, so 10.txt comes before 9.txt.
			Arrays.sort(fichiers);
			// Drops the four characters of .txt, so 123456.txt becomes 123456.
			for (File f : fichiers)
				cartes.add(f.getName().substring(0, f.getName().length() - 4));
		}
		logger.info("Cartes virtuelles disponibles : " + cartes);
		listeCartes.setListData(cartes);
		listeCartes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listeCartes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click validates the card under the pointer, which the first click has
				// selected.
				if (e.getClickCount() == 2)
					valider();
			}
		});

		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPanel);
		JLabel lblMessage = new JLabel("Choisissez la carte virtuelle à lire :");
		lblMessage.setFont(GuiConfiguration.MAINFONT_18);
		lblMessage.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		contentPanel.add(lblMessage, BorderLayout.NORTH);
		contentPanel.add(new JScrollPane(listeCartes), BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnValider = new JButton("Valider");
		btnValider.addActionListener(e -> valider());
		boutons.add(btnValider);
		JButton btnAnnuler = new JButton("Annuler");
		btnAnnuler.addActionListener(e -> dispose());
		boutons.add(btnAnnuler);
		getRootPane().setDefaultButton(btnValider);
		contentPanel.add(boutons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	private void valider() {
		// With nothing selected, Valider leaves the dialog open.
		if (listeCartes.getSelectedValue() == null)
			return;
		selectedVCard = listeCartes.getSelectedValue();
		logger.info("Carte virtuelle choisie : " + selectedVCard);
		dispose();
	}

	public String getSelectedVCard() {
		return selectedVCard;
	}
}
