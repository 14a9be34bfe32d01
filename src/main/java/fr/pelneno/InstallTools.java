/*
 * Edits the daemon's XML configuration file to set the JFSE server name and, optionally, its port
 * from a command-line value, keeping every other element. The file is parsed or created with root
 * lecteurSV, both elements are set through setValeur, and the whole document is written back; any
 * failure is only logged.
 */
package fr.pelneno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class InstallTools {

	private static final Logger logger = LogManager.getLogger(InstallTools.class);

	public InstallTools() {
	}

	/**
	 * Écrit la valeur de -networkconfig= ("serveur" ou "serveur:port") dans le fichier de
	 * configuration, créé s'il manque ; les autres réglages sont gardés.
	 */
	public void updateNetworkConfiguration(String configFileName, String value) {
		try {
			File ficConfig = new File(configFileName);
			Document doc;
			if (ficConfig.exists()) {
				doc = new SAXBuilder().build(ficConfig);
			} else {
				logger.info("Création du fichier de configuration : " + ficConfig.getAbsolutePath());
				doc = new Document(new Element("lecteurSV"));
			}

			String serveur = value.trim();
			String port = null;
			int sep = serveur.indexOf(':');
			// The value is split only when it holds exactly one colon: srv:9100 gives server srv
			// and port 9100, while a value with several colons stays whole as the server name.
			if (sep >= 0 && sep == serveur.lastIndexOf(':')) {
				port = serveur.substring(sep + 1).trim();
				serveur = serveur.substring(0, sep).trim();
				// Checks that the port is numeric; a NumberFormatException jumps to the catch
				// before the file is opened for writing, so nothing is changed.
				Integer.parseInt(port);
			}

			setValeur(doc.getRootElement(), "nomServeur", serveur);
			if (port != null) {
				setValeur(doc.getRootElement(), "portServeur", port);
			}

			OutputStream out = new FileOutputStream(ficConfig);
			try {
				new XMLOutputter(Format.getPrettyFormat().setIndent("\t")).output(doc, out);
			} finally {
				out.close();
			}
			logger.info("Configuration réseau mise à jour : " + value);
		} catch (Exception e) {
			logger.error("Impossible de mettre à jour la configuration réseau avec : " + value, e);
		}
	}

	/**
	 * Reuses the first child of that name or appends a new one, so a setting is never duplicated.
	 */
	private void setValeur(Element root, String nom, String valeur) {
		Element elt = root.getChild(nom);
		if (elt == null) {
			elt = new Element(nom);
			root.addContent(elt);
		}
		elt.setText(valeur);
	}
}
