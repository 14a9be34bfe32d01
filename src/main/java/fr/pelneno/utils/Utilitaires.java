/*
 * Static helpers for the daemon: OS detection, relaunching the process, bringing the window
 * forward on Mac, finding the holder or the reader of a CPS card through CryptoLibWrapper, XML
 * escaping and resolving API folders from sesam.ini. The WIN_* and MAC_* fields stay null until an
 * instance runs lireSesamIni, so code that reads them must run after that call. CPS reads are
 * cached in TraitementSV.cacheCartographie, keyed by reader resource name; getCPSName and
 * getCpsReaderName both read and fill that cache.
 */
package fr.pelneno.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitaleMT;
import fr.pelneno.utils.ini.IniUtils;

public class Utilitaires {

	private static final Logger logger = LogManager.getLogger(Utilitaires.class);

	/**
	 * WIN_PROGRAMFILES, WIN_WINDIR and WIN_SYSTEM32 come from the ProgramFiles and WINDIR
	 * environment variables and are null when a variable is unset.
	 */
	public static String WIN_PROGRAMFILES;

	public static String WIN_WINDIR;

	public static String WIN_SYSTEM32;

	/**
	 * Each API folder is set by lireSesamIni from the Repertoire key, or from
	 * SesamVitaleMT.getAPIPath when that key is absent.
	 */
	public static String WIN_API_SSV;

	public static String WIN_API_SRT;

	public static String WIN_API_STS;

	public static String WIN_API_ADM;

	/**
	 * Copies of the SSV and SRT values; no separate lookup is made for Mac.
	 */
	public static String MAC_API_SSV;

	public static String MAC_API_SRT;

	public Utilitaires() {
	}

	/**
	 * Retourne le type de l'OS, comme DemonMain.getOSType()
	 * @return 1 (Windows) | 2 (Mac) | 3 (Unix)
	 */
	public static int getOSType() {
		// A new DemonMain is created on every call only to ask it, and the result is not cached.
		return new DemonMain().getOSType();
	}

	public static String getPID() {
		return Long.toString(ProcessHandle.current().pid());
	}

	/**
	 * Sur Mac, passe l'application Java au premier plan pour que la fenêtre ait le focus.
	 */
	public static void appleScriptActivateWindow() {
		if (getOSType() != 2) {
			return;
		}
		try {
			// The array form of exec passes the script as a single argument, so no shell quoting
			// is involved; a failure is only logged.
			Runtime.getRuntime().exec(new String[] { "osascript", "-e",
					"tell application \"System Events\" to set frontmost of every process whose unix id is " + getPID() + " to true" });
		} catch (Exception e) {
			logger.warn("Impossible d'activer la fenêtre : " + e);
		}
	}

	/**
	 * Relance le démon avec la même ligne de commande, puis quitte.
	 */
	public static void restartDaemon() {
		try {
			ProcessHandle.Info info = ProcessHandle.current().info();
			List<String> commande = new ArrayList<String>();
			// When the platform does not report the launcher path, the java binary under java.home
			// is used instead.
			commande.add(info.command().orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
			for (String arg : info.arguments().orElse(new String[0])) {
				commande.add(arg);
			}
			logger.warn("Redémarrage du lecteur de cartes : " + String.join(" ", commande));
			// inheritIO lets the child share this process's console. The child is started before
			// System.exit, so both processes run briefly at the same time.
			new ProcessBuilder(commande).directory(new File(System.getProperty("user.dir"))).inheritIO().start();
		} catch (Exception e) {
			logger.error("Impossible de relancer le lecteur de cartes", e);
		}
		// exit runs whether or not the launch succeeded.
		System.exit(0);
	}

	/**
	 * Returns "prénom nom" of the CPS in the given reader, reading the card only on a cache miss.
	 * It returns "" when no card is read or when anything throws. setResource is called first so
	 * that readCardLite reads that reader.
	 */
	public static String getCPSName(String ressourcePSCryptolib) {
		try {
			// carte lue une seule fois par lecteur : gardée dans la cartographie
			com.cegedim.clm.cryptolib.model.CPSCard cps = fr.pelneno.TraitementSV.cacheCartographie.get(ressourcePSCryptolib);
			if (cps == null) {
				com.cegedim.clm.cryptolib.CryptoLibWrapper.setResource(ressourcePSCryptolib);
				cps = com.cegedim.clm.cryptolib.CryptoLibWrapper.readCardLite();
				if (cps == null) {
					// A null read is not cached, so the next call tries the card again.
					return "";
				}
				fr.pelneno.TraitementSV.cacheCartographie.put(ressourcePSCryptolib, cps);
			}
			return cps.getInfosPS().getPrenomUsuel() + " " + cps.getInfosPS().getNomExerc();
		} catch (Exception e) {
			logger.error("Lecture du porteur de la CPS du lecteur " + ressourcePSCryptolib + " impossible", e);
			return "";
		}
	}

	/**
	 * Decodes the base64 configuration buffer, takes the group 67 entries with card type "2",
	 * reads each card not yet cached and returns the first reader whose IdNatPS equals
	 * immatriculation. It returns "" when nothing matches or on any exception. Reading a card also
	 * switches the wrapper's resource, which changes the selection seen by later calls.
	 */
	public static String getCpsReaderName(String immatriculation) {
		try {
			// lecteurs qui portent une carte CPS (type 2), selon la configuration SESAM-Vitale
			fr.pelneno.StreamSV stream = SesamVitaleMT.ssvLireConfiguration();
			fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo grp67 = new fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI()
					.decodeBufferComplet(new fr.pelneno.jfse.serveur.decodageAPI.Base64().decode(stream.getBuffer())).getFromType(67);
			for (int i = 0; i < grp67.size(); i++) {
				fr.pelneno.jfse.groupesInformationAPI.GRP_0067 lecteur = (fr.pelneno.jfse.groupesInformationAPI.GRP_0067) grp67.elementAt(i);
				if (lecteur.TypeCarte.equals("2")) {
					com.cegedim.clm.cryptolib.model.CPSCard cps = fr.pelneno.TraitementSV.cacheCartographie.get(lecteur.NomLecteurPCSC);
					if (cps == null) {
						com.cegedim.clm.cryptolib.CryptoLibWrapper.setResource(lecteur.NomLecteurPCSC);
						cps = com.cegedim.clm.cryptolib.CryptoLibWrapper.readCardLite();
						if (cps != null) {
							fr.pelneno.TraitementSV.cacheCartographie.put(lecteur.NomLecteurPCSC, cps);
						}
					}
					if (cps != null && immatriculation.equals(cps.getInfosPS().getIdNatPS())) {
						return lecteur.NomLecteurPCSC;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Recherche du lecteur de la CPS " + immatriculation + " impossible", e);
		}
		return "";
	}

	/**
	 * Échappe une valeur pour un texte ou un attribut XML.
	 */
	public String xmlFormat(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first; done later, it would re-escape the entities just produced, so "<"
		// would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Lit sesam.ini pour les dossiers des API (#SSV#, #SRT#, #STS#, #ADM# de UPDATEFILE) : clé
	 * "Repertoire" de la section de chaque API, sinon le dossier des bibliothèques SESAM-Vitale.
	 */
	public void lireSesamIni() throws Exception {
		String sesamIni = SesamVitaleMT.getSesamIniPath();
		logger.info("Lecture du fichier " + sesamIni);
		IniUtils ini = new IniUtils();
		ini.load(sesamIni);

		String windir = System.getenv("WINDIR");
		WIN_PROGRAMFILES = System.getenv("ProgramFiles");
		WIN_WINDIR = windir;
		// The System32 path is derived from WINDIR and stays null when WINDIR is unset.
		WIN_SYSTEM32 = windir == null ? null : windir + File.separator + "System32";

		String repApi = SesamVitaleMT.getAPIPath();
		WIN_API_SSV = repertoire(ini, "SSV", repApi);
		WIN_API_SRT = repertoire(ini, "SRT", repApi);
		WIN_API_STS = repertoire(ini, "STS", repApi);
		WIN_API_ADM = repertoire(ini, "ADM", repApi);
		MAC_API_SSV = WIN_API_SSV;
		MAC_API_SRT = WIN_API_SRT;
	}

	/**
	 * Lookups ignore case through IniUtils. An empty Repertoire value counts as set and is
	 * returned as "".
	 */
	private String repertoire(IniUtils ini, String api, String defaut) {
		String rep = ini.get(api, "Repertoire");
		return rep == null ? defaut : rep;
	}
}
