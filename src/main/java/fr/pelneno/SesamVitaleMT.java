package fr.pelneno;

public class SesamVitaleMT {

	public static void init() {
		throw new UnsupportedOperationException();
	}

	public static void close() {
		throw new UnsupportedOperationException();
	}

	public static void reinitFullLibrary() {
		throw new UnsupportedOperationException();
	}

	public static void reinitSSVLibrary() {
		throw new UnsupportedOperationException();
	}

	public static String getSocle() {
		throw new UnsupportedOperationException();
	}

	public static String getAPIPath() {
		throw new UnsupportedOperationException();
	}

	public static void setApiPath(String apiPath) {
		throw new UnsupportedOperationException();
	}

	public static String getSesamIniPath() {
		throw new UnsupportedOperationException();
	}

	public static void ssvInitLIB2(String sesamIniPath) {
		throw new UnsupportedOperationException();
	}

	public static void srtInitLIB2(String sesamIniPath) {
		throw new UnsupportedOperationException();
	}

	public static void stsInitLIB2(String sesamIniPath) {
		throw new UnsupportedOperationException();
	}

	public static void srtTermLIB() {
		throw new UnsupportedOperationException();
	}

	public static int getModeSV140() {
		throw new UnsupportedOperationException();
	}

	public static void setModeSV140(int modeSV140) {
		throw new UnsupportedOperationException();
	}

	public static int getVersionBibliothequeSRT() {
		throw new UnsupportedOperationException();
	}

	public static void setVersionBibliothequeSRT(int versionBibliothequeSRT) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvLireConfiguration() {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvLireDateHeure(String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvMajDateLecteur(String ressourceLecteur, String dateHeure) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvLireCartePS(String ressourcePS, String ressourceLecteur, String codePorteurPS) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvLireDroitsVitale(String ressourcePS, String ressourceLecteur, String codePorteurPS, String dateConsultation) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvLireDroitsVitaleMica(String ressourcePS, String ressourceLecteur, String codePorteurPS, String dateConsultation, String ressourceVitale) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV getSerialNumberVitale(String ressourceLecteur) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvChargerAppli(String ressourceLecteur, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV lireCompteurCarte(String ressourceLecteur, int numCoupleur) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvFormaterFactures(String ressourcePS, String ressourceLecteur, String codePorteurPS, char factureACreer, char modeSecur, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvFormaterFactures2(char factureACreer, char modeSecur, char typeFlux, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvSecuriserFacture(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String numFacturation, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvChiffrerFacture(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvSignerFactureVitale(String ressourceVitale, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvSignerFactureCPS(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvCalculerHashFactureAssure(String numSerie, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvAjouterSignatureAssureFacture(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvFormaterLot(String ressourcePS, String ressourceLecteur, String codePorteurPS, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvFormaterLot2(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvSignerLotCPS(String ressourcePS, String ressourceLecteur, String codePorteurPS, char noLogiqueSituation, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvFormaterFichier(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvTraduireARL(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvIdentifierTLA(String ressourceLecteur, String numVersionCdc) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvChargerDonneesTLA(String ressourceLecteur, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvDechargerFSETLA(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvDechargerBeneficiaires(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvTraduireFSE(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvEffacerTLA(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation, String typeDonnee) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvChargerFacturesPdT(String ressourceLecteur, String numFacturation, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV ssvDechargerFacturesPdT(String ressourcePS, String ressourceLecteur, String codePorteurPS, String numFacturation, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtLireVersion() {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtSauvegarderReferentiel(String commentaire) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtRechercherParMotCle(String motCle, int cadreRecherche) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtRechercherParFiltre(String filtre) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtAppliquerRegle(String identifiant, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtConsulterDonnee(String identifiant, String dateReference, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtModifierDonnee(String identifiant, String dateReference, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtAnnulerModification(String identifiant, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV srtControleComplet(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV stsLireVersion() {
		throw new UnsupportedOperationException();
	}

	public static StreamSV stsAssistance(char motifAppel, int porteeAppel, String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public static StreamSV stsTarification(char motifAppel, String inputBuffer) {
		throw new UnsupportedOperationException();
	}
}
