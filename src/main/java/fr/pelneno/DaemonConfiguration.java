/*
 * Holds the daemon's settings as public static fields, filled once by the constructor from an XML
 * file in the working directory, so every class reads them directly. The constructor maps each
 * public, static, non-final field to the root child of the same name and converts its text to
 * String, int or boolean; fields of other types keep their declared value. The static helpers then
 * act on those values: checkLibraries logs what the SESAM-Vitale folder holds,
 * creationFichierMultiMode picks and publishes a Tomcat port, and setAdresseIP turns nomServeur
 * into adresseServeur, so it is meant to run after the file is read.
 */
package fr.pelneno;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Réglages du démon : chaque champ public static est lu dans lecteurSV.xml (dossier de travail),
 * racine &lt;lecteurSV&gt;, un élément par champ portant son nom. Un élément absent garde la valeur
 * déclarée ici.
 */
public class DaemonConfiguration {

	private static final Logger logger = LogManager.getLogger(DaemonConfiguration.class);

	public final static String CONST_FICHIER_CONFIGURATION = "lecteurSV.xml";

	public static String serialNumber = "";

	public static String serveurVersion = "";

	/**
	 * Stays null until setAdresseIP resolves nomServeur, and goes back to null when resolution
	 * fails; the constructor never fills it because InetAddress is not among the converted types.
	 */
	public static InetAddress adresseServeur = null;

	// nom du serveur JFSE, résolu en adresseServeur par setAdresseIP()
	public static String nomServeur = "localhost";

	public static int portServeur = 9100;

	public static int portServeurXmlRPC = 9101;

	public static boolean cryptage = false;

	public static int modeECF = 0;

	public static int modeLecteur = DemonMain.CONST_MODE_LECTEUR_STANDARD;

	public static boolean useMica = false;

	public static boolean cartesVirtuelles = false;

	public static boolean automap = false;

	public static int qrCodeReaderType = 0;

	public static String qrCodeReaderName = "";

	public static boolean tomcat_startup = false;

	public static int tomcatPort = 9104;

	public static int tomcatPortMax = 0;

	public static boolean multiMode = false;

	public static boolean webServer_startup = false;

	public static int webServerPort = 9102;

	public static boolean webService_startup = false;

	public static int webServicePort = 9103;

	public static boolean showPbar = true;

	public static boolean modeSilencieux = false;

	public static boolean afficherGroupesInformationsSSV = false;

	public static boolean afficherGroupesInformationsSRT = false;

	public static boolean afficherGroupesInformationsSTS = false;

	public static boolean afficherTracesTeleservices = false;

	public static String repertoireFichierFichierPreserie = "";

	/**
	 * Set after the first failed resolution so that repeated failures are logged once; being
	 * private, it is never read from the file.
	 */
	private static boolean adresseInconnueSignalee = false;

	/** Dossier des API SESAM-Vitale, un sous-dossier par socle (socle/lib : bibliothèque et sesam.ini). */
	public static String dossierAPISesamVitale = "fsv";

	/** Adresse de la liste de révocation (CRL) des certificats CPS, téléchargée toutes les heures. */
	public static String urlCRL = "http://localhost:17580/ac.crl";

	// adresse de base des téléservices (ADRi, IMTi, TPG, AMC, INSi, ApCV), suivie du chemin de chaque service
	public static String urlTeleservices = "http://localhost:17680/teleservices";

	public static String repertoireFichierSpot = "sparam";	// dossier du fichier spot écrit par EVP pour SPARAM

	public static String evpUrl = DemonMain.evpUrl;	// page SPARAM ouverte par EVP (reportée dans DemonMain.evpUrl)

	public static String dossierCartesVirtuelles = "cartes";	// dossier des cartes virtuelles (un fichier <numéro>.txt par carte)

	public DaemonConfiguration(DemonMain demonMain) throws Exception {
		File ficConfig = new File(CONST_FICHIER_CONFIGURATION);
		logger.info("Lecture du fichier de configuration : " + ficConfig.getAbsolutePath());

		// A missing file is not an error: the constructor returns early and every field keeps its
		// declared value.
		if (!ficConfig.exists()) {
			logger.warn("Fichier de configuration absent : valeurs par défaut");
			return;
		}

		// A malformed file makes SAXBuilder throw, and that exception leaves the constructor,
		// unlike a bad value in a single element.
		Element root = new SAXBuilder().build(ficConfig).getRootElement();

		for (Field champ : DaemonConfiguration.class.getFields()) {
			int mod = champ.getModifiers();
			Element elt = root.getChild(champ.getName());
			// getFields only returns public fields, so the private logger and flag are never
			// touched; the final constant is skipped so the file name itself cannot be overridden,
			// and a field with no matching element keeps its default.
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || elt == null) {
				continue;
			}
			// Surrounding whitespace is dropped, so an element holding " 9100 " still parses as
			// 9100.
			String valeur = elt.getTextTrim();
			try {
				if (champ.getType() == String.class) {
					champ.set(null, valeur);
				} else if (champ.getType() == int.class) {
					champ.setInt(null, Integer.parseInt(valeur));
				} else if (champ.getType() == boolean.class) {
					// Only true in any letter case or 1 gives true; any other text, including yes
					// or an empty element, sets the field to false rather than keeping the
					// default.
					champ.setBoolean(null, valeur.equalsIgnoreCase("true") || valeur.equals("1"));
				} else {
					// Fields of other types, such as adresseServeur, are skipped without the debug
					// line.
					continue;
				}
				logger.debug("  " + champ.getName() + " = " + valeur);
			} catch (NumberFormatException e) {
				logger.warn("Valeur incorrecte pour " + champ.getName() + " : " + valeur + " (valeur par défaut gardée)");
			}
		}
		// Pushes the possibly overridden evpUrl back to DemonMain, since this field is only a copy
		// taken when the class was initialised.
		DemonMain.evpUrl = evpUrl;
	}

	/**
	 * Journalise la présence des bibliothèques SESAM-Vitale là où SesamVitaleMT les charge.
	 */
	public static void checkLibraries() {
		try {
			// Uses the folder SesamVitaleMT would load from, which falls back to the one built
			// from dossierAPISesamVitale and the socle when no library path is set yet.
			File rep = new File(SesamVitaleMT.getAPIPath());
			String[] bibliotheques = rep.list();
			// File.list returns null when the folder does not exist or is not a directory, so that
			// case and an empty folder both give the warning.
			if (bibliotheques == null || bibliotheques.length == 0) {
				logger.warn("Bibliothèques SESAM-Vitale absentes : " + rep.getAbsolutePath());
			} else {
				logger.info("Bibliothèques SESAM-Vitale dans " + rep.getAbsolutePath() + " : " + String.join(", ", bibliotheques));
			}
		} catch (Exception e) {
			logger.warn("Impossible de vérifier les bibliothèques SESAM-Vitale : " + e);
		}
	}

	/**
	 * Mode multi-instances : prend le premier port libre de port à tomcatPortMax pour Tomcat et l'écrit dans
	 * le fichier lecteurSV_multiMode.properties du dossier de l'utilisateur, lu par les clients web.
	 */
	public static void creationFichierMultiMode(int port) throws Exception {
		// The search starts at the requested port and moves up one at a time; with tomcatPortMax
		// at its default 0, or not above port, the loop never runs and port is used as given.
		int portLibre = port;
		while (portLibre < tomcatPortMax) {
			// Binding on the loopback address with a backlog of 1 tests whether the port is free,
			// and try-with-resources closes the socket at once. For example, with port 9104,
			// tomcatPortMax 9110 and ports 9104 and 9105 taken, 9106 is kept.
			try (java.net.ServerSocket test = new java.net.ServerSocket(portLibre, 1, InetAddress.getLoopbackAddress())) {
				break;
			} catch (java.io.IOException e) {
				portLibre++;
			}
		}
		// The chosen port replaces tomcatPort for the rest of the run.
		tomcatPort = portLibre;
		java.util.Properties multiMode = new java.util.Properties();
		multiMode.setProperty("tomcatPort", Integer.toString(tomcatPort));
		// The properties file is overwritten on each call, so it holds this instance's latest
		// port.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(System.getProperty("user.home"), "lecteurSV_multiMode.properties"))) {
			multiMode.store(out, "Port Tomcat de cette instance du lecteur de cartes");
		}
	}

	/**
	 * Résout nomServeur en adresseServeur (null quand le nom est inconnu).
	 */
	public static void setAdresseIP() {
		// appelé à chaque nouvel essai de connexion : seul un changement est journalisé
		InetAddress avant = adresseServeur;
		try {
			adresseServeur = InetAddress.getByName(nomServeur);
			// equals against a null previous address is false, so the first success is always
			// logged and later ones only when the resolved address changes.
			if (!adresseServeur.equals(avant)) {
				logger.info("Serveur JFSE : " + nomServeur + " (" + adresseServeur.getHostAddress() + ":" + portServeur + ")");
			}
		} catch (Exception e) {
			adresseServeur = null;
			// A failure is logged when an address had been resolved before, or when no failure has
			// been logged yet; a run of failures from start-up therefore logs once, and after a
			// success the next failure logs again through the previous-address test.
			if (avant != null || !adresseInconnueSignalee) {
				logger.warn("Impossible de résoudre l'adresse du serveur JFSE : " + nomServeur);
			}
			adresseInconnueSignalee = true;
		}
	}
}
