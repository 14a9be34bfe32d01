/*
 * Builds the spot XML from a client request, either parsed from base64 XML or converted from
 * base64 JSON, and writes it as spot.xml in DaemonConfiguration.repertoireFichierSpot.
 * executeSparam later reads that file back, base64-encodes it into the spot query parameter of
 * DemonMain.evpUrl and shows the page in a CEF browser inside a Swing frame. The file is the only
 * link between the two steps, so a create method must have run first. Decoding or parsing failures
 * return ERREUR_REQUETE, while write failures throw.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Services EVP : écriture du fichier spot (XML) lu par SPARAM, et ouverture de la page SPARAM (DemonMain.evpUrl)
 * avec ce fichier, passé en base64 dans le paramètre "spot".
 */
public class EVP {

	private static final Logger logger = LogManager.getLogger(EVP.class);

	public static final String FICHIER_SPOT = "spot.xml";

	/** Code retour : requête illisible (base64, XML ou JSON) */
	public static final int ERREUR_REQUETE = 1;

	public EVP() {
	}

	/** Fichier spot depuis la requête XML du client, en base64 */
	public int createSpotFile(String inputBuffer) throws Exception {
		Document spot;
		try {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet,
			// so wrapped base64 from the client is accepted.
			spot = new SAXBuilder().build(new ByteArrayInputStream(Base64.getMimeDecoder().decode(inputBuffer)));
		} catch (Exception e) {
			logger.error("EVP : requête XML illisible", e);
			return ERREUR_REQUETE;
		}
		ecrireSpot(spot);
		return 0;
	}

	/** Fichier spot depuis la requête JSON du client, en base64 : chaque membre devient un élément */
	public int createSpotFileJson(String inputBuffer) throws Exception {
		Element racine = new Element("spot");
		try {
			JsonNode json = new ObjectMapper().readTree(Base64.getMimeDecoder().decode(inputBuffer));
			// A top-level array or scalar is rejected, so the root <spot> element always receives
			// named children.
			if (json == null || !json.isObject()) {
				throw new IllegalArgumentException("la requête JSON n'est pas un objet");
			}
			ajouterJson(racine, json);
		} catch (Exception e) {
			logger.error("EVP : requête JSON illisible", e);
			return ERREUR_REQUETE;
		}
		ecrireSpot(new Document(racine));
		return 0;
	}

	/**
	 * Maps JSON onto JDOM recursively: each object member becomes a child named by its key, an
	 * array repeats that child once per item, a scalar becomes text through asText, and null
	 * leaves the element empty. For example, {"a":[1,2],"b":null} gives <spot><a>1</a><a>2</a><b
	 * /></spot>. A key that is not a valid XML name makes JDOM throw, which createSpotFileJson
	 * reports as ERREUR_REQUETE.
	 */
	private void ajouterJson(Element element, JsonNode json) {
		if (json.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> membres = json.fields();
			while (membres.hasNext()) {
				Map.Entry<String, JsonNode> membre = membres.next();
				if (membre.getValue().isArray()) {
					for (JsonNode valeur : membre.getValue()) {
						Element fils = new Element(membre.getKey());
						ajouterJson(fils, valeur);
						element.addContent(fils);
					}
				} else {
					Element fils = new Element(membre.getKey());
					ajouterJson(fils, membre.getValue());
					element.addContent(fils);
				}
			}
		} else if (!json.isNull()) {
			element.setText(json.asText());
		}
	}

	private void ecrireSpot(Document spot) throws Exception {
		File dossier = new File(DaemonConfiguration.repertoireFichierSpot);
		// The result of mkdirs is not checked; a folder that cannot be created surfaces when
		// FileOutputStream throws.
		dossier.mkdirs();
		File fichier = new File(dossier, FICHIER_SPOT);
		// The file is overwritten on each call, so only the last request's spot remains.
		try (OutputStream out = new FileOutputStream(fichier)) {
			new XMLOutputter(Format.getPrettyFormat()).output(spot, out);
		}
		logger.info("EVP : fichier spot écrit : " + fichier.getAbsolutePath());
	}

	/** Ouvre la page SPARAM dans une fenêtre chromium, le fichier spot en paramètre */
	public void executeSparam() throws Exception {
		byte[] spot = Files.readAllBytes(new File(DaemonConfiguration.repertoireFichierSpot, FICHIER_SPOT).toPath());
		// The whole spot file travels in the URL, base64-encoded and then URL-encoded. "&" or "?"
		// is chosen according to whether evpUrl already has a query.
		String url = DemonMain.evpUrl + (DemonMain.evpUrl.contains("?") ? "&" : "?") + "spot="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(spot), StandardCharsets.UTF_8);
		// Only the base URL is logged, not the spot data.
		logger.info("EVP : ouverture de SPARAM : " + DemonMain.evpUrl);

		CefClient client = CefApp.getInstance().createClient();
		// The two false arguments ask for a browser that is neither rendered offscreen nor
		// transparent.
		CefBrowser browser = client.createBrowser(url, false, false);
		JFrame frame = new JFrame("SPARAM");
		frame.getContentPane().add(browser.getUIComponent(), BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the frame disposes it, and windowClosed then closes the browser and disposes its
		// client, so every window opened releases its CEF resources. executeSparam itself returns
		// as soon as the frame is shown.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				browser.close(true);
				client.dispose();
			}
		});
		frame.setSize(1024, 768);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
