/*
 * Runs the card-reader, clock and card requests through TraitementSV, using the SESAM-Vitale
 * libraries from stubs/target/fsv. Each reader is a file under stubs/target/lecteurs, and copying
 * a card file there stands for inserting that card, so tests insert and remove cards by copying
 * and deleting files. Class setup fixes the configuration and maps channel 1, reader 1 to the
 * three reader names; tests that change cards or settings put them back in finally blocks. Several
 * helpers are static so ReferentielTest can reuse them.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lecteurs, horloge et cartes par TraitementSV, avec le stand-in des bibliothèques
 * SESAM-Vitale construit par stubs/pom.xml (stubs/target/fsv) et les lecteurs de stubs/sesam/galss.ini.
 */
class SesamVitaleTest {

	/**
	 * One file per reader; its content is the card currently inserted in it.
	 */
	static final Path LECTEURS = Path.of("stubs/target/lecteurs");

	/**
	 * Channel 1, reader 1: the entry filled in DemonMain's resource tables by lecteurs.
	 */
	static final String PSS = "canal=\"1\" lecteur=\"1\"";

	@BeforeAll
	static void lecteurs() throws Exception {
		// jeton de la CPS lu par le stand-in Cryptolib (MAPPCSC, SSV_LIRECARTEPS) et sa CRL
		if (!new File("target/cps/cryptolib.properties").exists())
			assertEquals(0, new ProcessBuilder("stubs/crypto/creer-cps.sh", "target/cps").inheritIO().start().waitFor());
		DaemonConfiguration.urlCRL = new File("target/cps/crl/ac.crl").toURI().toString();
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
		DaemonConfiguration.modeLecteur = DemonMain.CONST_MODE_LECTEUR_STANDARD;
		DaemonConfiguration.useMica = false;
		DaemonConfiguration.cartesVirtuelles = false;
		DaemonConfiguration.afficherGroupesInformationsSSV = false;
		// Empties every reader before inserting the cards the tests expect.
		for (File f : LECTEURS.toFile().listFiles())
			f.delete();
		inserer("cps1.txt", "PSS_CPS");
		inserer("vitale1.txt", "PSS_VITALE");
		// Index [1][1] matches canal 1 and lecteur 1 in PSS.
		DemonMain.ressourceLecteur[1][1] = "PSS_LECTEUR";
		DemonMain.ressourcePS[1][1] = "PSS_CPS";
		DemonMain.ressourceVitale[1][1] = "PSS_VITALE";
		// Initialised last, once the folder and the readers are in place.
		SesamVitaleMT.init();
	}

	static void inserer(String carte, String lecteur) throws Exception {
		Files.copy(Path.of("stubs/sesam/cartes", carte), LECTEURS.resolve(lecteur), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Requête traitée avec la table pcsc.xml donnée ; rend la seule réponse. */
	static ExchangeMessage executer(String nom, String arguments, String buffer, Map<Integer, String> pcsc) {
		ExchangeMessage requete = new ExchangeMessage();
		requete.setNomFonction(nom);
		requete.setArguments(arguments);
		requete.setBuffer("<buffer>" + buffer + "</buffer>");
		List<ExchangeMessage> reponses = new ArrayList<ExchangeMessage>();
		// Replies from the connection are added to this list; the test expects the reply to be
		// present when the TraitementSV constructor returns.
		ConnexionSocket_Demon connexion = Traitement.connexion(reponses);
		// The numbers given here are the ones that the PCSC@ reader form resolves to reader names.
		connexion.monDemon.mapPCSC.putAll(pcsc);
		new TraitementSV(requete.toXML(), connexion, 0, 0L, "");
		assertEquals(1, reponses.size());
		return reponses.get(0);
	}

	static ExchangeMessage executer(String nom, String arguments, String buffer) {
		return executer(nom, arguments, buffer, Map.of());
	}

	static String contenu(ExchangeMessage reponse) {
		String buffer = reponse.getBuffer();
		return buffer.substring(buffer.indexOf('>') + 1, buffer.lastIndexOf("</buffer>"));
	}

	static ObjGrpInfo groupes(String base64) {
		return new DecodageAPI().decodeBufferComplet(new Base64().decode(base64));
	}

	static Map<String, String> typesCartes(ObjGrpInfo groupes) {
		Map<String, String> types = new HashMap<String, String>();
		for (Object grp : groupes.getFromType(67))
			types.put(((GRP_0067) grp).NomLecteurPCSC, ((GRP_0067) grp).TypeCarte);
		return types;
	}

	@Test
	void lireConfigDonneLesCartesEnPlace() throws Exception {
		ExchangeMessage reponse = executer("SSV_LIRECONFIG", "", "");
		assertEquals("0", reponse.getErreurApi());
		ObjGrpInfo config = groupes(contenu(reponse));
		assertEquals(Arrays.asList("1.40.14"), ((GRP_Generique) config.getFromType(64).elementAt(0)).champs);
		// Type 2 is read in the CPS reader and type 1 in the Vitale reader; empty readers report
		// 0.
		assertEquals(Map.of("PSS_LECTEUR", "0", "PSS_CPS", "2", "PSS_VITALE", "1", "Lecteur PCSC 0", "0"), typesCartes(config));

		Files.delete(LECTEURS.resolve("PSS_VITALE"));
		// Moving the Vitale card to another reader must move its type with it.
		inserer("vitale2.txt", "Lecteur PCSC 0");
		try {
			config = groupes(contenu(executer("SSV_LIRECONFIG", "", "")));
			assertEquals(Map.of("PSS_LECTEUR", "0", "PSS_CPS", "2", "PSS_VITALE", "0", "Lecteur PCSC 0", "1"), typesCartes(config));
		} finally {
			Files.delete(LECTEURS.resolve("Lecteur PCSC 0"));
			// Puts the cards back where setup left them, even when an assertion fails.
			inserer("vitale1.txt", "PSS_VITALE");
		}
	}

	@Test
	void versionsDesApi() {
		ExchangeMessage reponse = executer("MAJAPI", "", "");
		String ssv = contenu(reponse);
		// 5 is the length of "<ssv>"; only the Base64 groups between the tags are decoded.
		ssv = ssv.substring(ssv.indexOf("<ssv>") + 5, ssv.indexOf("</ssv>"));
		assertEquals("1.40.14", ((GRP_Generique) groupes(ssv).getFromType(64).elementAt(0)).champs.get(0));

		executer("SETMAJAPI", "", "<record><modeSV140>1</modeSV140><versionBibliothequeSRT>3</versionBibliothequeSRT></record>");
		// The record stored by SETMAJAPI is returned unchanged by GETMAJAPI.
		assertEquals("<record><modeSV140>1</modeSV140><versionBibliothequeSRT>3</versionBibliothequeSRT></record>", contenu(executer("GETMAJAPI", "", "")));
	}

	@Test
	void dateDuLecteurMiseAJourPuisLue() {
		ExchangeMessage maj = executer("SSV_MAJDATELECTEUR", PSS, "<record><dateHeure>20300102030405</dateHeure></record>");
		assertEquals("0", maj.getErreurApi());
		String date = contenu(executer("SSV_LIREDATELECTEUR", PSS, ""));
		// Only 13 digits are checked: the clock was set to 05 seconds, so the read passes while it
		// stays within 00–09 seconds, up to 4 s later.
		assertTrue(date.startsWith("<record><dateHeure>2030010203040"), date);

		maj = executer("SSV_MAJDATELECTEUR", PSS, "<record><dateHeure>2030-01-02</dateHeure></record>");
		// A date with dashes instead of 14 digits is refused.
		assertEquals(String.valueOf(0xF010), maj.getErreurApi());
	}

	@Test
	void compteurDeCartesEtChargementAppli() {
		String lecture = "canal=\"1\" lecteur=\"1\" NumCoupleur=\"2\"";
		int avant = Integer.parseInt(contenu(executer("GALSS_LIRECOMPTEURCARTE", lecture, "")));
		// Reading the Vitale serial number on PSS_LECTEUR must raise the counter of coupler 2 by
		// exactly one.
		assertEquals(0, SesamVitaleMT.getSerialNumberVitale("PSS_LECTEUR").getError());
		assertEquals(String.valueOf(avant + 1), contenu(executer("GALSS_LIRECOMPTEURCARTE", lecture, "")));

		ObjGrpInfo appli = new ObjGrpInfo();
		appli.add(new GRP_Generique(9000, Arrays.asList("APPLI", "2.1")));
		ExchangeMessage reponse = executer("SSV_CHARGERAPPLI", PSS, new Base64().encode(appli.genererBloc()));
		assertEquals("0", reponse.getErreurApi());
		// The reply names the reader and the byte length of the block that was sent.
		assertEquals(Arrays.asList("PSS_LECTEUR", String.valueOf(appli.genererBloc().length)), ((GRP_Generique) groupes(contenu(reponse)).getFromType(66).elementAt(0)).champs);
		// An empty buffer, with no application to load, is refused.
		assertEquals(String.valueOf(0xF010), executer("SSV_CHARGERAPPLI", PSS, "").getErreurApi());
	}

	/** Un code de la liste (ici bibliothèque non initialisée) : une réinitialisation et un nouvel appel. */
	@Test
	void codeErreurListeReinitialiseEtRappelle() {
		SesamVitaleMT.close();
		// Calling the library directly shows it is closed before the request is sent.
		assertEquals(0xFFF0, SesamVitaleMT.ssvLireDateHeure("PSS_LECTEUR").getError());
		ExchangeMessage reponse = executer("SSV_LIREDATELECTEUR", PSS, "");
		assertEquals("0", reponse.getErreurApi());
		assertTrue(contenu(reponse).matches("<record><dateHeure>\\d{14}</dateHeure></record>"));
	}

	/** reinitSV.xml ajoute un code à la liste : l'appel qui le rend est refait une fois (deux accès à la carte). */
	@Test
	void codeAjouteParReinitSVRappelleUneFois() throws Exception {
		// The static error-code list is read by reflection; setting it to null makes the next
		// request build it again, which the test relies on to pick up reinitSV.xml.
		Field liste = TraitementSV.class.getDeclaredField("listeCodesErreurs");
		liste.setAccessible(true);
		String compteur = "canal=\"1\" lecteur=\"1\" NumCoupleur=\"1\"";
		String codeFaux = PSS + " CodePorteurPS=\"0000\"";
		int avant = Integer.parseInt(contenu(executer("GALSS_LIRECOMPTEURCARTE", compteur, "")));
		// A wrong code gives one card access, so the counter rises by one.
		assertEquals(String.valueOf(0xF003), executer("SSV_LIRECARTEPS", codeFaux, "").getErreurApi());
		assertEquals(String.valueOf(avant + 1), contenu(executer("GALSS_LIRECOMPTEURCARTE", compteur, "")));

		Path reinit = Path.of("reinitSV.xml");
		// 61443 is 0xF003 in decimal, the code the wrong card code returns.
		Files.writeString(reinit, "<reinitSV><error code=\"61443\" description=\"code porteur faux\" /></reinitSV>");
		liste.set(null, null);
		try {
			assertEquals(String.valueOf(0xF003), executer("SSV_LIRECARTEPS", codeFaux, "").getErreurApi());
			// One access before, then two for the call and its single retry: avant + 1 + 2 = avant
			// + 3.
			assertEquals(String.valueOf(avant + 3), contenu(executer("GALSS_LIRECOMPTEURCARTE", compteur, "")));
		} finally {
			Files.delete(reinit);
			// Clearing the list again makes later requests rebuild it without the deleted file.
			liste.set(null, null);
		}
	}

	/** Lecteur choisi par canal/lecteur, PCSC@ (numéros de pcsc.xml), PCSC2@ (noms) et le mode lecteur. */
	@Test
	void ressourcesSelonLaFormeDuLecteur() {
		executer("SSV_MAJDATELECTEUR", PSS, "<record><dateHeure>20310101000000</dateHeure></record>");
		// Writes a different year into the reader named by PCSC2@, so each later read shows which
		// reader it used.
		executer("SSV_MAJDATELECTEUR", "canal=\"0\" lecteur=\"PCSC2@VITALE=Lecteur PCSC 0\"", "<record><dateHeure>20320101000000</dateHeure></record>");
		// With this table, PCSC@ numbers 2 and 3 resolve to PSS_CPS and Lecteur PCSC 0.
		Map<Integer, String> pcsc = Map.of(2, "PSS_CPS", 3, "Lecteur PCSC 0");

		// Only the first 10 digits are checked, so minutes and seconds may have moved on since the
		// date was set.
		assertTrue(contenu(executer("SSV_LIREDATELECTEUR", PSS, "")).contains("2031010100"));
		// VITALE=3 resolves to Lecteur PCSC 0, which holds the 2032 date.
		assertTrue(contenu(executer("SSV_LIREDATELECTEUR", "canal=\"0\" lecteur=\"PCSC@PS=2@VITALE=3\"", "", pcsc)).contains("2032010100"));
		// PCSC2@ sans lecteur Vitale nommé : aucune ressource, date vide
		ExchangeMessage sansLecteur = executer("SSV_LIREDATELECTEUR", "canal=\"0\" lecteur=\"PCSC2@PS=PSS_CPS\"", "", pcsc);
		assertEquals(String.valueOf(0xF101), sansLecteur.getErreurApi());
		assertEquals("<record><dateHeure></dateHeure></record>", contenu(sansLecteur));

		// mode lecteur défini : seuls les noms donnés comptent
		DaemonConfiguration.modeLecteur = DemonMain.CONST_MODE_LECTEUR_PCSC_DOUBLE;
		try {
			assertEquals(String.valueOf(0xF101), executer("SSV_LIREDATELECTEUR", PSS, "").getErreurApi());
			// PSS_LECTEUR holds the 2031 date written through PSS at the start of the test.
			assertTrue(contenu(executer("SSV_LIREDATELECTEUR", "canal=\"1\" lecteur=\"PCSC2@VITALE=PSS_LECTEUR\"", "")).contains("2031010100"));
		} finally {
			DaemonConfiguration.modeLecteur = DemonMain.CONST_MODE_LECTEUR_STANDARD;
		}
	}

	static <T extends Component> T trouver(Container c, Class<T> type) {
		List<T> tous = trouverTous(c, type);
		// Returns the first match in depth-first order, or null when there is none.
		return tous.isEmpty() ? null : tous.get(0);
	}

	static <T extends Component> List<T> trouverTous(Container c, Class<T> type) {
		List<T> tous = new ArrayList<T>();
		for (Component comp : c.getComponents()) {
			// A matching container is also searched inside, so nested matches are found too.
			if (type.isInstance(comp))
				tous.add(type.cast(comp));
			if (comp instanceof Container)
				tous.addAll(trouverTous((Container) comp, type));
		}
		return tous;
	}

	@Test
	void cartographieDesLecteurs() {
		ExchangeMessage reponse = executer("MAPPCSC", "", "");
		String carte = contenu(reponse);
		assertEquals("0", reponse.getErreurApi());
		assertTrue(carte.contains("<cardReader name=\"PSS_VITALE\" ><card type=\"1\" description=\"Carte Vitale\" ><VITALE serial=\"0A1B2C3D4E\" /></card></cardReader>"), carte);
		assertTrue(carte.contains("<cardReader name=\"PSS_LECTEUR\" ><card type=\"0\" description=\"Aucune carte\" ></card></cardReader>"), carte);
		assertTrue(carte.contains("<cardReader name=\"PSS_CPS\" ><card type=\"2\" description=\"Carte CPS\" ><CPS nom=\"MARTIN\" prenom=\"PAUL\""), carte);

		// lecteur de la CPS d'un numéro national (le premier connu parmi ceux donnés)
		assertEquals("<record><ressourceCPS>PSS_CPS</ressourceCPS></record>", contenu(executer("GETCPSRESSOURCE", "immatriculation=\"123@899900012345\"", "")));
		// A single number that no known card holds gives an empty resource.
		assertEquals("<record><ressourceCPS></ressourceCPS></record>", contenu(executer("GETCPSRESSOURCE", "immatriculation=\"123\"", "")));
	}

	/** Requête sans code porteur : le code 1234 est tapé dans la fenêtre qu'elle ouvre ; rend la réponse. */
	static ExchangeMessage executerCodeSaisi(String nom, String arguments) throws Exception {
		// Run on another thread, because the request blocks until the card code is entered in the
		// window.
		CompletableFuture<ExchangeMessage> lecture = CompletableFuture.supplyAsync(() -> executer(nom, arguments, ""));
		JPasswordField code = null;
		// Polls for at most 100 × 100 ms = 10 s until a showing card-code window with its password
		// field appears.
		for (int i = 0; i < 100 && code == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof FRM_CodePorteur)
					code = trouver(w, JPasswordField.class);
		}
		final JPasswordField saisie = code;
		// Typing the code and clicking Valider happen on the event dispatch thread, where Swing
		// components must be changed.
		SwingUtilities.invokeAndWait(() -> {
			saisie.setText("1234");
			for (JButton b : trouverTous(SwingUtilities.getWindowAncestor(saisie), JButton.class))
				if (b.getText().equals("Valider"))
					b.doClick();
		});
		// Waits until the request, now unblocked, returns its reply.
		return lecture.get();
	}

	@Test
	void lectureCartePS() throws Exception {
		ExchangeMessage reponse = executer("SSV_LIRECARTEPS", PSS + " CodePorteurPS=\"1234\"", "");
		assertEquals("0", reponse.getErreurApi());
		// Group type 1 holds the card fields, with the surname at index 5 and the first name at
		// index 6.
		assertEquals(Arrays.asList("0", "8", "99900012345", "1", "M", "MARTIN", "PAUL"), ((GRP_Generique) groupes(contenu(reponse)).getFromType(1).elementAt(0)).champs);
		assertEquals(String.valueOf(0xF003), executer("SSV_LIRECARTEPS", PSS + " CodePorteurPS=\"0000\"", "").getErreurApi());

		// sans code porteur : la fenêtre du code porteur s'ouvre, le code saisi sert à relire la carte
		ExchangeMessage lecture = executerCodeSaisi("SSV_LIRECARTEPS", PSS);
		assertEquals("0", lecture.getErreurApi());
		assertEquals("MARTIN", ((GRP_Generique) groupes(contenu(lecture)).getFromType(1).elementAt(0)).champs.get(5));

		Files.delete(LECTEURS.resolve("PSS_CPS"));
		try {
			// With the CPS file removed the reader is empty, and the request fails with 0xF001.
			assertEquals(String.valueOf(0xF001), executer("SSV_LIRECARTEPS", PSS + " CodePorteurPS=\"1234\"", "").getErreurApi());
		} finally {
			// The card is put back even when the assertion fails, because other tests read it.
			inserer("cps1.txt", "PSS_CPS");
		}
	}

	@Test
	void droitsVitaleALaDateDeConsultation() throws Exception {
		String lecture = PSS + " CodePorteurPS=\"1234\" DateConsultation=";
		ObjGrpInfo droits = groupes(contenu(executer("SSV_LIREDROITSVITALE", lecture + "\"20250615\"", "")));
		assertEquals("BERNARD", ((GRP_Generique) droits.getFromType(104).elementAt(0)).champs.get(0));
		// Field 2 of group 105 is the start of the rights period valid at the consultation date:
		// 20240101 in 2025, 20260101 in 2026.
		assertEquals("20240101", ((GRP_Generique) droits.getFromType(105).elementAt(0)).champs.get(2));
		droits = groupes(contenu(executer("SSV_LIREDROITSVITALE", lecture + "\"20260615\"", "")));
		assertEquals("20260101", ((GRP_Generique) droits.getFromType(105).elementAt(0)).champs.get(2));
		// A date written as day/month/year is refused.
		assertEquals(String.valueOf(0xF010), executer("SSV_LIREDROITSVITALE", lecture + "\"15/06/2025\"", "").getErreurApi());

		// forme Mica : carte de la ressource Vitale du canal
		inserer("vitale2.txt", "Lecteur PCSC 0");
		// Points the channel's Vitale resource at the reader that now holds the second card.
		DemonMain.ressourceVitale[1][1] = "Lecteur PCSC 0";
		DaemonConfiguration.useMica = true;
		try {
			droits = groupes(contenu(executer("SSV_LIREDROITSVITALE", lecture + "\"20250615\" Mica=\"1\"", "")));
			assertEquals("PETIT", ((GRP_Generique) droits.getFromType(104).elementAt(0)).champs.get(0));
			// code porteur saisi dans la fenêtre : la relecture reste en forme Mica
			droits = groupes(contenu(executerCodeSaisi("SSV_LIREDROITSVITALE", PSS + " DateConsultation=\"20250615\" Mica=\"1\"")));
			assertEquals("PETIT", ((GRP_Generique) droits.getFromType(104).elementAt(0)).champs.get(0));
		} finally {
			// Puts back the settings and the reader mapping from setup and removes the extra card.
			DaemonConfiguration.useMica = false;
			DemonMain.ressourceVitale[1][1] = "PSS_VITALE";
			Files.delete(LECTEURS.resolve("Lecteur PCSC 0"));
		}
	}
}
