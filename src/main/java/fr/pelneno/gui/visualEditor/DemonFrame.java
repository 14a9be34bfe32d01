/*
 * Builds and shows the daemon's status window as soon as it is constructed. It holds a fixed line
 * with the configured server and serial number, then labels for status, last function and last
 * error, which other code updates through setStatut, setFonctionExecutee and setErreur. The reader
 * panel stays hidden until listerLecteurs fills both combo boxes from the DemonMain resource
 * tables and the PC/SC service. From then on, every selection in a box is passed straight to
 * DemonMain.
 */
package fr.pelneno.gui.visualEditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;

/**
 * Fenêtre principale du démon : état de la connexion au serveur, fonction en cours, dernière erreur
 * et, en mode lecteur spécifié, le choix des lecteurs CPS et Vitale.
 */
public class DemonFrame extends JFrame {

	private static final Logger logger = LogManager.getLogger(DemonFrame.class);

	/**
	 * Indexed directly by the status value in setStatut, so the entry order must follow the
	 * DemonMain status constants.
	 */
	private static final String[] LIBELLES_STATUT = { "", "Déconnecté du serveur", "Connecté au serveur", "Traitement en cours" };

	private JLabel lblStatut = new JLabel();
	private JLabel lblFonction = new JLabel("Fonction : -");
	private JLabel lblErreur = new JLabel("Dernière erreur : -");
	private JComboBox<String> cbLecteurCPS = new JComboBox<String>();
	private JComboBox<String> cbLecteurVitale = new JComboBox<String>();
	private JPanel pnlLecteurs = new JPanel(new GridLayout(2, 2, 5, 5));

	public DemonFrame(DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
		setTitle("Lecteur SESAM-Vitale - version " + DemonMain.CONST_DAEMON_VERSION);
		setIconImage(Toolkit.getDefaultToolkit().getImage(DemonFrame.class.getResource("/img/jfse_16.png")));
		// le démon continue sans sa fenêtre : la fermer la réduit
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setExtendedState(JFrame.ICONIFIED);
			}
		});

		JPanel pnlInfos = new JPanel(new GridLayout(4, 1, 5, 5));
		pnlInfos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pnlInfos.add(new JLabel("Serveur : " + DaemonConfiguration.nomServeur + ":" + DaemonConfiguration.portServeur
				+ "    N° de série : " + DaemonConfiguration.serialNumber));
		pnlInfos.add(lblStatut);
		pnlInfos.add(lblFonction);
		pnlInfos.add(lblErreur);

		pnlLecteurs.setBorder(BorderFactory.createTitledBorder("Lecteurs"));
		pnlLecteurs.add(new JLabel("Lecteur CPS :"));
		pnlLecteurs.add(cbLecteurCPS);
		pnlLecteurs.add(new JLabel("Lecteur Vitale :"));
		pnlLecteurs.add(cbLecteurVitale);
		pnlLecteurs.setVisible(false);
		// An empty box yields "" through selection, so DemonMain is never handed a null reader
		// name.
		cbLecteurCPS.addActionListener(e -> DemonMain.setRessourceLecteurCPS(selection(cbLecteurCPS)));
		cbLecteurVitale.addActionListener(e -> DemonMain.setRessourceLecteurVitale(selection(cbLecteurVitale)));

		getContentPane().add(pnlInfos, BorderLayout.CENTER);
		getContentPane().add(pnlLecteurs, BorderLayout.SOUTH);

		// Sets the first label and icon before pack so the window is sized with them; the value
		// also goes to DemonMain.setStatus.
		setStatut(DemonMain.CONST_STATUS_DISCONNECTED);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * @param statut 1 = déconnecté, 2 = en attente ou connecté, 3 = traitement d'un message
	 */
	public void setStatut(int statut) {
		// The status reaches DemonMain even when it falls outside the range checked below; only
		// the label update is skipped in that case.
		DemonMain.setStatus(statut);
		if (statut < DemonMain.CONST_STATUS_DISCONNECTED || statut > DemonMain.CONST_STATUS_BUSY) {
			return;
		}
		lblStatut.setText(LIBELLES_STATUT[statut]);
		// The icon file name is built from the number, so status 2 loads /img/statut_2.png.
		lblStatut.setIcon(new ImageIcon(DemonFrame.class.getResource("/img/statut_" + statut + ".png")));
	}

	public void setFonctionExecutee(String nomFonction) {
		lblFonction.setText("Fonction : " + nomFonction);
	}

	public void setErreur(int codeErreur) {
		lblErreur.setText("Dernière erreur : " + codeErreur);
	}

	/**
	 * Liste les lecteurs PSS de galss.ini et les lecteurs PC/SC pour le choix des lecteurs CPS et
	 * Vitale ; le premier de chaque liste est retenu jusqu'au choix de l'utilisateur.
	 * @param afficherErreur signaler par un message l'absence de service PC/SC
	 */
	public void listerLecteurs(boolean afficherErreur) {
		// Both lists are rebuilt from scratch on each call, so repeated calls do not duplicate
		// readers.
		cbLecteurCPS.removeAllItems();
		cbLecteurVitale.removeAllItems();

		// Channel and reader indices both run from 1 to 14, and index 0 is never read. A non-empty
		// CPS entry at channel 2, reader 3 appears as "Lecteur PSS bi-fente [CANAL:2/LECTEUR:3]",
		// and the same name goes to the Vitale box if that slot's Vitale entry is also set. Adding
		// the first item to an empty box selects it and fires the action listener, so the first
		// reader reaches DemonMain without any user action.
		for (int canal = 1; canal < 15; canal++) {
			for (int lecteur = 1; lecteur < 15; lecteur++) {
				String nom = "Lecteur PSS bi-fente [CANAL:" + canal + "/LECTEUR:" + lecteur + "]";
				if (!DemonMain.ressourcePS[canal][lecteur].isEmpty()) {
					cbLecteurCPS.addItem(nom);
				}
				if (!DemonMain.ressourceLecteur[canal][lecteur].isEmpty()) {
					cbLecteurVitale.addItem(nom);
				}
			}
		}

		try {
			// Every PC/SC terminal is offered for both uses, listed after the PSS slots.
			for (CardTerminal terminal : TerminalFactory.getInstance("PC/SC", null).terminals().list()) {
				cbLecteurCPS.addItem(terminal.getName());
				cbLecteurVitale.addItem(terminal.getName());
			}
		} catch (Exception e) {
			// Any failure here, such as no PC/SC provider or no running readers service, keeps the
			// PSS entries already added and is only logged. A warning dialog is shown as well when
			// afficherErreur is true.
			logger.info("Lecteurs PC/SC non listés : " + e.getMessage());
			if (afficherErreur) {
				JOptionPane.showMessageDialog(this, "Service PC/SC indisponible", "Lecteurs", JOptionPane.WARNING_MESSAGE);
			}
		}

		logger.info("Lecteurs CPS : " + cbLecteurCPS.getItemCount() + ", lecteurs Vitale : " + cbLecteurVitale.getItemCount());
		// Repacks and recentres because the panel that was hidden until now changes the window
		// size.
		pnlLecteurs.setVisible(true);
		pack();
		setLocationRelativeTo(null);
	}

	private String selection(JComboBox<String> cb) {
		// The selected item is null when the box is empty, which gives "".
		return cb.getSelectedItem() == null ? "" : (String) cb.getSelectedItem();
	}
}
