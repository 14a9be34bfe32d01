package fr.pelneno;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accès aux bibliothèques SESAM-Vitale (SSV cartes et factures, SRT référentiel, STS tarification, GALSS
 * lecteurs) par JNA. Elles sont chargées depuis getAPIPath() (dossier du socle :
 * DaemonConfiguration.dossierAPISesamVitale/socle/lib), un appel à la fois. Chaque fonction rend son code
 * retour ; sa zone de sortie, allouée par la bibliothèque et libérée par SSV_LibererZoneMemoire, est rendue
 * en Base64 (ou en texte quand l'appelant s'en sert comme texte) dans un StreamSV.
 */
public class SesamVitaleMT {

	private static final Logger logger = LogManager.getLogger(SesamVitaleMT.class);

	/** Nom de la bibliothèque dans le dossier de l'API. */
	private static final String NOM_BIBLIOTHEQUE = System.mapLibraryName("ssv");

	/** Code rendu quand la bibliothèque ne peut être chargée (erreur interne : une réinitialisation puis un nouvel essai). */
	private static final int ERREUR_CHARGEMENT = 0xFFFF;

	private static String socle = null;

	private static String apiPath = null;

	private static String sesamIniPath = null;

	private static NativeLibrary bibliotheque = null;

	private static int modeSV140 = 0;

	private static int versionBibliothequeSRT = 0;

	/** Charge et initialise SSV, SRT et STS depuis le dossier du socle. */
	public static synchronized void init() {
		apiPath = new File(new File(DaemonConfiguration.dossierAPISesamVitale, getSocle()), "lib").getAbsolutePath();
		sesamIniPath = apiPath + File.separator + "sesam.ini";
		logger.info("Initialisation des API SESAM-Vitale : " + apiPath);
		initLibrairies(sesamIniPath);
	}

	/** Termine les API et décharge la bibliothèque. */
	public static synchronized void close() {
		if (bibliotheque == null)
			return;
		appelSimple("STS_TermLIB");
		appelSimple("SRT_TermLIB");
		appelSimple("SSV_TermLIB");
		bibliotheque.dispose();
		bibliotheque = null;
	}

	public static synchronized void reinitFullLibrary() {
		close();
		initLibrairies(getSesamIniPath());
	}

	public static synchronized void reinitSSVLibrary() {
		appelSimple("SSV_TermLIB");
		ssvInitLIB2(getSesamIniPath());
	}

	/** Socle de l'API : socle.properties du dossier de travail, sinon 1.40.14. */
	public static synchronized String getSocle() {
		if (socle == null) {
			socle = "1.40.14";
			File fic = new File("socle.properties");
			if (fic.exists()) {
				try (InputStream in = new FileInputStream(fic)) {
					Properties props = new Properties();
					props.load(in);
					socle = props.getProperty("socle", socle).trim();
				} catch (Exception e) {
					logger.error("Impossible de lire le fichier socle.properties", e);
				}
			}
		}
		return socle;
	}

	public static synchronized String getAPIPath() {
		if (apiPath == null)
			init();
		return apiPath;
	}

	/** Dossier (avec ou sans séparateur final) d'où la bibliothèque sera chargée. */
	public static synchronized void setApiPath(String apiPath) {
		close();
		SesamVitaleMT.apiPath = new File(apiPath).getAbsolutePath();
	}

	public static synchronized String getSesamIniPath() {
		if (sesamIniPath == null)
			init();
		return sesamIniPath;
	}

	public static synchronized void ssvInitLIB2(String sesamIniPath) {
		SesamVitaleMT.sesamIniPath = sesamIniPath;
		trace("SSV_InitLIB2", appelSimple("SSV_InitLIB2", sesamIniPath));
	}

	public static synchronized void srtInitLIB2(String sesamIniPath) {
		trace("SRT_InitLIB2", appelSimple("SRT_InitLIB2", sesamIniPath));
	}

	public static synchronized void stsInitLIB2(String sesamIniPath) {
		trace("STS_InitLIB2", appelSimple("STS_InitLIB2", sesamIniPath));
	}

	public static synchronized void srtTermLIB() {
		appelSimple("SRT_TermLIB");
	}

	public static int getModeSV140() {
		return modeSV140;
	}

	public static void setModeSV140(int modeSV140) {
		SesamVitaleMT.modeSV140 = modeSV140;
	}

	public static int getVersionBibliothequeSRT() {
		return versionBibliothequeSRT;
	}

	public static void setVersionBibliothequeSRT(int versionBibliothequeSRT) {
		SesamVitaleMT.versionBibliothequeSRT = versionBibliothequeSRT;
	}

	// ---- SSV : lecteurs et cartes

	public static StreamSV ssvLireConfiguration() {
		return appel("SSV_LireConfig", false);
	}

	public static StreamSV ssvLireDateHeure(String ressourceLecteur) {
		return appel("SSV_LireDateLecteur", true, ressourceLecteur);
	}

	public static StreamSV ssvMajDateLecteur(String ressourceLecteur, String dateHeure) {
		return appel("SSV_MajDateLecteur", true, ressourceLecteur, dateHeure);
	}

	public static StreamSV ssvLireCartePS(String ressourcePS, String ressourceLecteur, String codePorteurPS) {
		return appel("SSV_LireCartePS", false, ressourcePS, ressourceLecteur, codePorteurPS);
	}

	public static StreamSV ssvLireDroitsVitale(String ressourcePS, String ressourceLecteur, String codePorteurPS, String dateConsultation) {
		return appel("SSV_LireDroitsVitale", false, ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
	}

	public static StreamSV ssvLireDroitsVitaleMica(String ressourcePS, String ressourceLecteur, String codePorteurPS, String dateConsultation, String ressourceVitale) {
		return appel("SSV_LireDroitsVitaleMica", false, ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, ressourceVitale);
	}

	public static StreamSV getSerialNumberVitale(String ressourceLecteur) {
		return appel("SSV_LireNumSerieVitale", true, ressourceLecteur);
	}

	public static StreamSV ssvChargerAppli(String ressourceLecteur, String inputBuffer) {
		return appel("SSV_ChargerAppli", false, ressourceLecteur, zone(inputBuffer));
	}

	public static StreamSV lireCompteurCarte(String ressourceLecteur, int numCoupleur) {
		return appel("GALSS_LireCompteurCarte", true, ressourceLecteur, (short) numCoupleur);
	}

	// ---- SSV : factures, lots, fichiers

	public static StreamSV ssvFormaterFactures(String ressourcePS, String ressourceLecteur, String codePorteurPS, char factureACreer, char modeSecur, String inputBuffer) {
		return appel("SSV_FormaterFactures", false, ressourcePS, ressourceLecteur, codePorteurPS, (byte) factureACreer, (byte) modeSecur, zone(inputBuffer));
	}

	public static StreamSV ssvFormaterFactures2(char factureACreer, char modeSecur, char typeFlux, String inputBuffer) {
		return appel("SSV_FormaterFactures2", false, (byte) factureACreer, (byte) modeSecur, (byte) typeFlux, zone(inputBuffer));
	}

	public static StreamSV ssvSecuriserFacture(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String numFacturation, String inputBuffer) {
		return appel("SSV_SecuriserFacture", false, ressourcePS, ressourceLecteur, codePorteurPS, (byte) noLogiqueSituation, numFacturation, zone(inputBuffer));
	}

	public static StreamSV ssvChiffrerFacture(String inputBuffer) {
		return appel("SSV_ChiffrerFacture", false, zone(inputBuffer));
	}

	public static StreamSV ssvSignerFactureVitale(String ressourceVitale, String inputBuffer) {
		return appel("SSV_SignerFactureVitale", false, ressourceVitale, zone(inputBuffer));
	}

	public static StreamSV ssvSignerFactureCPS(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String inputBuffer) {
		return appel("SSV_SignerFactureCPS", false, ressourcePS, ressourceLecteur, codePorteurPS, (byte) noLogiqueSituation, zone(inputBuffer));
	}

	public static StreamSV ssvCalculerHashFactureAssure(String numSerie, String inputBuffer) {
		return appel("SSV_CalculerHashFactureAssure", false, numSerie, zone(inputBuffer));
	}

	public static StreamSV ssvAjouterSignatureAssureFacture(String inputBuffer) {
		return appel("SSV_AjouterSignatureAssureFacture", false, zone(inputBuffer));
	}

	public static StreamSV ssvFormaterLot(String ressourcePS, String ressourceLecteur, String codePorteurPS, String inputBuffer) {
		return appel("SSV_FormaterLot", false, ressourcePS, ressourceLecteur, codePorteurPS, zone(inputBuffer));
	}

	public static StreamSV ssvFormaterLot2(String inputBuffer) {
		return appel("SSV_FormaterLot2", false, zone(inputBuffer));
	}

	public static StreamSV ssvSignerLotCPS(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String inputBuffer) {
		return appel("SSV_SignerLotCPS", false, ressourcePS, ressourceLecteur, codePorteurPS, (byte) noLogiqueSituation, zone(inputBuffer));
	}

	public static StreamSV ssvFormaterFichier(String inputBuffer) {
		return appel("SSV_FormaterFichier", false, zone(inputBuffer));
	}

	public static StreamSV ssvTraduireARL(String inputBuffer) {
		return appel("SSV_TraduireARL", false, zone(inputBuffer));
	}

	// ---- SSV : TLA et PdT

	public static StreamSV ssvIdentifierTLA(String ressourceLecteur, String numVersionCdc) {
		return appel("SSV_IdentifierTLA", false, ressourceLecteur, numVersionCdc);
	}

	public static StreamSV ssvChargerDonneesTLA(String ressourceLecteur, String inputBuffer) {
		return appel("SSV_ChargerDonneesTLA", false, ressourceLecteur, zone(inputBuffer));
	}

	public static StreamSV ssvDechargerFSETLA(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation) {
		return appel("SSV_DechargerFSETLA", false, ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
	}

	public static StreamSV ssvDechargerBeneficiaires(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation) {
		return appel("SSV_DechargerBeneficiaires", false, ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
	}

	public static StreamSV ssvTraduireFSE(String inputBuffer) {
		return appel("SSV_TraduireFSE", false, zone(inputBuffer));
	}

	public static StreamSV ssvEffacerTLA(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation, String typeDonnee) {
		return appel("SSV_EffacerTLA", false, ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, typeDonnee);
	}

	public static StreamSV ssvChargerFacturesPdT(String ressourceLecteur, String numFacturation, String inputBuffer) {
		return appel("SSV_ChargerFacturesPdT", false, ressourceLecteur, numFacturation, zone(inputBuffer));
	}

	public static StreamSV ssvDechargerFacturesPdT(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation, String inputBuffer) {
		return appel("SSV_DechargerFacturesPdT", false, ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, zone(inputBuffer));
	}

	// ---- SRT : référentiel

	public static StreamSV srtLireVersion() {
		return appel("SRT_LireVersion", false);
	}

	public static StreamSV srtSauvegarderReferentiel(String commentaire) {
		return appel("SRT_SauvegarderReferentiel", false, commentaire);
	}

	public static StreamSV srtRechercherParMotCle(String motCle, int cadreRecherche) {
		return appel("SRT_RechercherParMotCle", false, motCle, cadreRecherche);
	}

	public static StreamSV srtRechercherParFiltre(String filtre) {
		return appel("SRT_RechercherParFiltre", false, filtre);
	}

	public static StreamSV srtAppliquerRegle(String identifiant, String inputBuffer) {
		return appel("SRT_AppliquerRegle", false, identifiant, zone(inputBuffer));
	}

	public static StreamSV srtConsulterDonnee(String identifiant, String dateReference, String inputBuffer) {
		return appel("SRT_ConsulterDonnee", false, identifiant, dateReference, zone(inputBuffer));
	}

	public static StreamSV srtModifierDonnee(String identifiant, String dateReference, String inputBuffer) {
		return appel("SRT_ModifierDonnee", false, identifiant, dateReference, zone(inputBuffer));
	}

	public static StreamSV srtAnnulerModification(String identifiant, String inputBuffer) {
		return appel("SRT_AnnulerModification", false, identifiant, zone(inputBuffer));
	}

	public static StreamSV srtControleComplet(String inputBuffer) {
		return appel("SRT_ControleComplet", false, zone(inputBuffer));
	}

	// ---- STS : tarification

	public static StreamSV stsLireVersion() {
		return appel("STS_LireVersion", false);
	}

	public static StreamSV stsAssistance(char motifAppel, int porteeAppel, String inputBuffer) {
		return appel("STS_Assistance", false, (byte) motifAppel, porteeAppel, zone(inputBuffer));
	}

	public static StreamSV stsTarification(char motifAppel, String inputBuffer) {
		return appel("STS_Tarification", false, (byte) motifAppel, zone(inputBuffer));
	}

	// ---- appels

	/** Zone d'entrée : les octets du Base64 reçu, suivis de leur taille. */
	private static Object[] zone(String inputBuffer) {
		byte[] octets = (inputBuffer == null ? new byte[0] : new Base64().decode(inputBuffer.trim()));
		return new Object[] { octets, new NativeLong(octets.length) };
	}

	/**
	 * Appelle une fonction à zone de sortie : ses arguments, puis l'adresse et la taille de la zone qu'elle
	 * alloue ; la zone est copiée (texte ou Base64) puis libérée par la bibliothèque.
	 */
	private static synchronized StreamSV appel(String fonction, boolean texte, Object... arguments) {
		PointerByReference zoneSortie = new PointerByReference();
		NativeLongByReference tailleSortie = new NativeLongByReference(new NativeLong(0));
		List<Object> args = new ArrayList<Object>();
		for (Object arg : arguments) {
			if (arg instanceof Object[])
				args.addAll(Arrays.asList((Object[]) arg));
			else
				args.add(arg == null ? "" : arg);
		}
		args.add(zoneSortie);
		args.add(tailleSortie);
		try {
			int code = charger().getFunction(fonction).invokeInt(args.toArray()) & 0xFFFF;
			byte[] sortie = new byte[0];
			Pointer p = zoneSortie.getValue();
			if (p != null) {
				sortie = p.getByteArray(0, (int) tailleSortie.getValue().longValue());
				bibliotheque.getFunction("SSV_LibererZoneMemoire").invokeVoid(new Object[] { p });
			}
			return new StreamSV(code, texte ? new String(sortie, StandardCharsets.ISO_8859_1) : new Base64().encode(sortie));
		} catch (Throwable e) {
			logger.error("Appel impossible de " + fonction + " : " + String.valueOf(e.getMessage()).split("\n")[0]);
			return new StreamSV(ERREUR_CHARGEMENT, "");
		}
	}

	/** Appelle une fonction sans zone de sortie (initialisation, terminaison). */
	private static int appelSimple(String fonction, Object... arguments) {
		try {
			return charger().getFunction(fonction).invokeInt(arguments) & 0xFFFF;
		} catch (Throwable e) {
			logger.error("Appel impossible de " + fonction + " : " + String.valueOf(e.getMessage()).split("\n")[0]);
			return ERREUR_CHARGEMENT;
		}
	}

	private static NativeLibrary charger() {
		if (bibliotheque == null) {
			if (apiPath == null)
				init();
			bibliotheque = NativeLibrary.getInstance(apiPath + File.separator + NOM_BIBLIOTHEQUE);
		}
		return bibliotheque;
	}

	private static void initLibrairies(String cheminSesamIni) {
		stsInitLIB2(cheminSesamIni);
		srtInitLIB2(cheminSesamIni);
		ssvInitLIB2(cheminSesamIni);
	}

	private static void trace(String fonction, int code) {
		if (code != 0)
			logger.error(fonction + " : code retour " + code);
	}
}
