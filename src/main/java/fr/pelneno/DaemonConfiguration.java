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

	// adresse de base des téléservices (ADRi, IMTi, TPG, AMC, INSi, ApCV), suivie du chemin de chaque service
	public static String urlTeleservices = "http://localhost:17680/teleservices";

	public DaemonConfiguration(DemonMain demonMain) {
	}

	public static void checkLibraries() {
		throw new UnsupportedOperationException();
	}

	public static void creationFichierMultiMode(int port) {
		throw new UnsupportedOperationException();
	}

	public static void setAdresseIP() {
		throw new UnsupportedOperationException();
	}
}
