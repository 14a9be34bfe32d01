/*
 * Non-modal editor of message records. initialization copies the organisme, adresse and msg
 * attributes of each record into an editable table and lays out the dialog. getOutputMsg later
 * copies each record, overwrites its attributes from the matching table row and serialises the
 * copies under a root element.
 */
package fr.pelneno.gui.windowBuilder;

import fr.pelneno.gui.GuiConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Zone message des fichiers préparés : un enregistrement (organisme, adresse, msg) par ligne, modifiable ;
 * getOutputMsg rend les enregistrements au format reçu (&lt;root&gt;&lt;record .../&gt;&lt;/root&gt;).
 */
@SuppressWarnings("serial")
public class FRM_ZoneMessage extends JDialog {
	public final static Logger logger = LogManager.getLogger(FRM_ZoneMessage.class);
	private static final String[] ATTRIBUTS = { "organisme", "adresse", "msg" };
	/**
	 * The caller's list, which is never modified, since getOutputMsg works on clones.
	 */
	private List<Element> records;
	private DefaultTableModel modele;
	private JTable table;

	public FRM_ZoneMessage(List<Element> records) {
		// Not modal: showing the dialog does not block the caller.
		super((Dialog) null, "Zone message des fichiers");
		this.records = records;
		setAlwaysOnTop(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	public void initialization() {
		modele = new DefaultTableModel(new Object[] { "Organisme", "Adresse", "Message" }, 0);
		for (Element record : records) {
			Object[] ligne = new Object[ATTRIBUTS.length];
			// A missing attribute shows as an empty cell.
			for (int i = 0; i < ATTRIBUTS.length; i++)
				ligne[i] = record.getAttributeValue(ATTRIBUTS[i], "");
			modele.addRow(ligne);
		}
		table = new JTable(modele);
		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPanel);
		JLabel lblTitre = new JLabel("Vérifiez ou modifiez la zone message de chaque organisme :");
		lblTitre.setFont(GuiConfiguration.MAINFONT_18);
		lblTitre.setForeground(GuiConfiguration.FORECOLOR_STRONG);
		contentPanel.add(lblTitre, BorderLayout.NORTH);
		contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnValider = new JButton("Valider");
		btnValider.addActionListener(e -> dispose());
		boutons.add(btnValider);
		contentPanel.add(boutons, BorderLayout.SOUTH);
		setSize(800, 300);
		setLocationRelativeTo(null);
	}

	public String getOutputMsg(boolean silencieux) {
		// initialization must have run first when silencieux is false, since table and modele are
		// only created there. Stopping any edit in progress puts the text being typed into the
		// model before it is read.
		if (!silencieux && table.isEditing())
			table.getCellEditor().stopCellEditing();
		Element root = new Element("root");
		for (int ligne = 0; ligne < records.size(); ligne++) {
			// Row order matches list order because the table was filled in that order, so row n
			// holds the edits for record n.
			Element record = (Element) records.get(ligne).clone();
			// In silent mode the records are returned unchanged and the table is never read.
			if (!silencieux) {
				for (int i = 0; i < ATTRIBUTS.length; i++)
					record.setAttribute(ATTRIBUTS[i], String.valueOf(modele.getValueAt(ligne, i)));
			}
			root.addContent(record);
		}
		String output = new XMLOutputter().outputString(root);
		logger.info("Zone message renvoyée : " + output);
		return output;
	}
}
