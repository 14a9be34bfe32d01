/*
 * Modal viewer whose constructor blocks until the dialog is closed. It shows the title, the
 * stream's error code in decimal and hexadecimal, and the stream buffer. The buffer appears either
 * raw with line wrapping or decoded by decrire, which Base64-decodes it, splits it into groups
 * with DecodageAPI and prints each group's fields.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.StreamSV;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Affichage (modal) des groupes d'information d'un StreamSV sous son titre, avec son code erreur :
 * groupes décodés champ par champ, ou zone Base64 brute quand decode est faux.
 */
@SuppressWarnings("serial")
public class FRM_GroupesInformations extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_GroupesInformations.class);

	public FRM_GroupesInformations(String titre, StreamSV stream, boolean decode, boolean flag2, boolean flag3, boolean flag4) {
		// Null owner with modality true: setVisible at the end of the constructor blocks until the
		// dialog is disposed.
		super((Dialog) null, titre, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPanel);

		JPanel panelTitre = new JPanel(new BorderLayout());
		JLabel lblTitre = new JLabel(titre);
		lblTitre.setFont(GuiConfiguration.MAINFONT_18);
		lblTitre.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		panelTitre.add(lblTitre, BorderLayout.NORTH);
		// Error 10 shows as 10 (0xA); a negative value prints in its two's complement form, so -1
		// gives 0xFFFFFFFF.
		panelTitre.add(new JLabel("Code erreur : " + stream.getError() + " (0x" + Integer.toHexString(stream.getError()).toUpperCase() + ")"), BorderLayout.SOUTH);
		contentPanel.add(panelTitre, BorderLayout.NORTH);

		JTextArea txtGroupes = new JTextArea(decode ? decrire(stream.getBuffer()) : stream.getBuffer());
		txtGroupes.setEditable(false);
		// Raw Base64 is one long line, so it wraps; decoded text keeps one field per line.
		txtGroupes.setLineWrap(!decode);
		txtGroupes.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		txtGroupes.setCaretPosition(0);
		contentPanel.add(new JScrollPane(txtGroupes), BorderLayout.CENTER);

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnFermer = new JButton("Fermer");
		btnFermer.addActionListener(e -> dispose());
		boutons.add(btnFermer);
		contentPanel.add(boutons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnFermer);

		setSize(700, 500);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Texte des groupes décodés : numéro du groupe puis ses champs, un par ligne. */
	private static String decrire(String buffer) {
		ObjGrpInfo groupes = new DecodageAPI().decodeBufferComplet(new Base64().decode(buffer));
		StringBuilder sb = new StringBuilder();
		for (Object groupe : groupes) {
			// The group number is padded to four digits, so 101 prints as Groupe 0101.
			sb.append(String.format("Groupe %04d%n", ObjGrpInfo.numero(groupe)));
			if (groupe instanceof GRP_Generique) {
				// Generic groups carry a plain list of field values, printed with numbers starting
				// at 1.
				List<String> champs = ((GRP_Generique) groupe).champs;
				for (int i = 0; i < champs.size(); i++)
					sb.append(String.format("   Champ %d : %s%n", i + 1, champs.get(i)));
				continue;
			}
			// Other group classes are read by reflection over the fields that
			// ObjGrpInfo.champsClasse returns. An array field prints one line per element with an
			// index starting at 1, such as nom[1]. Any other value prints through %s, so null
			// prints as null.
			for (Field champ : ObjGrpInfo.champsClasse(groupe.getClass())) {
				try {
					Object valeur = champ.get(groupe);
					if (valeur instanceof String[]) {
						String[] valeurs = (String[]) valeur;
						for (int i = 0; i < valeurs.length; i++)
							sb.append(String.format("   %s[%d] : %s%n", champ.getName(), i + 1, valeurs[i]));
					} else {
						sb.append(String.format("   %s : %s%n", champ.getName(), valeur));
					}
				} catch (IllegalAccessException e) {
					// An unreadable field is logged and skipped; the remaining fields and groups
					// are still printed.
					logger.error("Champ illisible : " + champ.getName(), e);
				}
			}
		}
		return sb.toString();
	}
}
