package fr.pelneno;

import java.net.InetAddress;

public class DaemonConfiguration {

	public static String serialNumber;

	public static String serveurVersion;

	public static InetAddress adresseServeur;

	public static int portServeur;

	public static int portServeurXmlRPC;

	public static boolean cryptage;

	public static int modeECF;

	public static int modeLecteur;

	public static boolean useMica;

	public static boolean cartesVirtuelles;

	public static boolean automap;

	public static int qrCodeReaderType;

	public static String qrCodeReaderName;

	public static boolean tomcat_startup;

	public static int tomcatPort;

	public static int tomcatPortMax;

	public static boolean multiMode;

	public static boolean webServer_startup;

	public static int webServerPort;

	public static boolean webService_startup;

	public static int webServicePort;

	public static boolean showPbar;

	public static boolean modeSilencieux;

	public static boolean afficherGroupesInformationsSSV;

	public static boolean afficherGroupesInformationsSRT;

	public static boolean afficherGroupesInformationsSTS;

	public static boolean afficherTracesTeleservices;

	public static String repertoireFichierFichierPreserie;

	/** Dossier des API SESAM-Vitale, un sous-dossier par socle (socle/lib : bibliothèque et sesam.ini). */
	public static String dossierAPISesamVitale = "fsv";

	public static String repertoireFichierSpot = "sparam";	// dossier du fichier spot écrit par EVP pour SPARAM

	public static String evpUrl = DemonMain.evpUrl;	// page SPARAM ouverte par EVP (reportée dans DemonMain.evpUrl)

	public DaemonConfiguration(DemonMain demonMain) {
	}

	public static void checkLibraries() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Mode multi-instances : prend le premier port libre de port à tomcatPortMax pour Tomcat et l'écrit dans
	 * le fichier lecteurSV_multiMode.properties du dossier de l'utilisateur, lu par les clients web.
	 */
	public static void creationFichierMultiMode(int port) throws Exception {
		int portLibre = port;
		while (portLibre < tomcatPortMax) {
			try (java.net.ServerSocket test = new java.net.ServerSocket(portLibre, 1, InetAddress.getLoopbackAddress())) {
				break;
			} catch (java.io.IOException e) {
				portLibre++;
			}
		}
		tomcatPort = portLibre;
		java.util.Properties multiMode = new java.util.Properties();
		multiMode.setProperty("tomcatPort", Integer.toString(tomcatPort));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(System.getProperty("user.home"), "lecteurSV_multiMode.properties"))) {
			multiMode.store(out, "Port Tomcat de cette instance du lecteur de cartes");
		}
	}

	public static void setAdresseIP() {
		throw new UnsupportedOperationException();
	}
}
