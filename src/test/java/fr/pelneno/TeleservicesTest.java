/*
 * Sends teleservice requests through Traitement.executer to an HTTP server that demarrer starts as
 * a child Java process, then checks the decoded replies. demarrer picks a free port, starts the
 * process, polls until it accepts connections, sets DaemonConfiguration.urlTeleservices and builds
 * a DemonFrame whose status hooks do nothing. Each request carries the client XML, Base64-encoded,
 * in its buffer. The reply buffer holds either Base64 XML, read by xml, or a Base64 serialized
 * ReponseTeleservice subclass, read by objet. The process, the frame and the configuration fields
 * are static and shared by all the tests, whose order is not fixed.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.fse.InterAMC;
import fr.pelneno.fse.apCv.ApCV;
import fr.pelneno.fse.apCv.SignerVitale;
import fr.pelneno.fse.tpi.etatAmc.EtatAMC;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_AFFICHAGE;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.teleservices.ADRResponse;
import fr.pelneno.teleservices.ReponseTeleservice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Téléservices par TraitementSV, contre le stand-in stubs/teleservices lancé par le test. */
@Timeout(120)
class TeleservicesTest {

	/**
	 * The canal and lecteur attributes are sent as request arguments on every call.
	 */
	private static final String LECTEURS = "canal=\"0\" lecteur=\"PCSC2@PS=PSS_CPS@VITALE=PSS_VITALE\"";

	private static final String MARTIN = "<NIR>1800575123456</NIR><DATE_NAISSANCE>19800512</DATE_NAISSANCE>";

	private static final String BERNARD = "<NIR>2920169654321</NIR>";

	/**
	 * The tests expect this NIR to be absent from the data, so replies for it carry the
	 * unknown-insured message.
	 */
	private static final String INCONNU = "<NIR>1010101010101</NIR>";

	private static Process serveur;

	/**
	 * sansFenetrePrincipale sets this to null for a while and restores it in a finally block.
	 */
	private static DemonFrame cadre;

	@BeforeAll
	static void demarrer() throws Exception {
		// Ports are probed upward from 17600 by binding each one in turn until one succeeds.
		int port = 17600;
		while (!libre(port))
			port++;
		// The java launcher of the running JDK runs the server from its single source file, with
		// the port and the data file as arguments; both its outputs go to one log. The relative
		// paths assume the working directory is the project root.
		serveur = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/teleservices/ServeurTeleservices.java", "" + port,
				"stubs/teleservices/donnees.xml").redirectErrorStream(true)
				.redirectOutput(new File("target/teleservices-stand-in.log")).start();
		// Polls every 100 ms while the child compiles and starts; attempts 0 to 300 sleep, so
		// after about 30 s the connect error of attempt 301 is rethrown.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (Exception e) {
				if (i > 300)
					throw e;
				Thread.sleep(100);
			}
		}
		DaemonConfiguration.urlTeleservices = "http://localhost:" + port + "/teleservices";
		// The empty overrides keep the status, function and error updates of each request from
		// touching the window.
		cadre = new DemonFrame(new DemonMain(), false, false) {
			@Override
			public void setStatut(int statut) {
			}
			@Override
			public void setFonctionExecutee(String nomFonction) {
			}
			@Override
			public void setErreur(int codeErreur) {
			}
		};
	}

	private static boolean libre(int port) {
		// Succeeding to bind on loopback counts as free; try-with-resources closes the socket
		// before returning, so the port is released for the child.
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterAll
	static void arreter() {
		// destroy only asks the process to end and does not wait for it.
		serveur.destroy();
	}

	/** Buffer de la réponse unique du démon à la requête (XML du client en Base64). */
	private static String executer(String nom, String xml) {
		// The XML is sent as UTF-8 bytes in Base64. Each call disposes cadre afterwards, and the
		// same frame object is passed again on the next call.
		List<ExchangeMessage> reponses = Traitement.executer(nom, LECTEURS, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), cadre);
		assertEquals(1, reponses.size());
		// The service name is the assertion message, so a failure shows which service returned a
		// non-zero error.
		assertEquals("0", reponses.get(0).getErreurglobale(), nom);
		String buffer = reponses.get(0).getBuffer();
		// Strips the 8-character opening and the 9-character closing buffer tag.
		return buffer.substring("<buffer>".length(), buffer.length() - "</buffer>".length());
	}

	private static String xml(String nom, String xml) {
		// Every service reads its input inside a root element.
		return new String(Base64.getDecoder().decode(executer(nom, "<root>" + xml + "</root>")), StandardCharsets.UTF_8);
	}

	private static <T extends ReponseTeleservice> T objet(String nom, String xml, Class<T> type) throws Exception {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(executer(nom, "<root>" + xml + "</root>"))))) {
			// The bytes are Java serialization, so the reply class must be on the test classpath;
			// a reply of another class fails the cast.
			return type.cast(ois.readObject());
		}
	}

	@Test
	void droitsEtMedecinTraitant() throws Exception {
		String martin = objet("TSV_ADRI", MARTIN, ADRResponse.class).getReponse();
		assertTrue(martin.contains("MARTIN") && martin.contains("OUVERTS"), martin);
		String bernard = objet("TSV_ADRI", BERNARD + "<DATE_CONSULTATION>20260301</DATE_CONSULTATION>", ADRResponse.class).getReponse();
		assertTrue(bernard.contains("BERNARD") && bernard.contains("FERMES"), bernard);
		assertTrue(objet("TSV_ADRI", INCONNU, ADRResponse.class).getReponse().contains("Assuré inconnu"));
		// A known NIR with a wrong birth date is still reported unknown, so the birth date is
		// matched as well.
		assertTrue(objet("TSV_ADRI", "<NIR>1800575123456</NIR><DATE_NAISSANCE>19990101</DATE_NAISSANCE>", ADRResponse.class).getReponse().contains("Assuré inconnu"));

		assertTrue(xml("TSV_IMTI", MARTIN).contains("rpps=\"10100000001\""));
		assertTrue(xml("TSV_IMTI", BERNARD).contains("<medecinTraitant/>"));

		// The _HF variants answer with the content of the file named in fichier, so the expected
		// value is exactly what is written here; deleteOnExit removes the file when the JVM ends.
		File fichier = File.createTempFile("reponse", ".xml");
		fichier.deleteOnExit();
		Files.write(fichier.toPath(), "<reponse>fichier injecté</reponse>".getBytes(StandardCharsets.UTF_8));
		String injection = "<fichier>" + fichier.getAbsolutePath() + "</fichier>";
		assertEquals("<reponse>fichier injecté</reponse>", objet("TSV_ADRI_HF", injection, ADRResponse.class).getReponse());
		assertEquals("<reponse>fichier injecté</reponse>", xml("TSV_IMTI_HF", injection));
	}

	@Test
	void tiersPayant() {
		assertTrue(xml("TSV_TPG_ABONNEMENT", "<NUMERO_AMC>12345678</NUMERO_AMC>").contains("abonne=\"1\""));
		assertTrue(xml("TSV_TPG_CONVENTION", "<NUMERO_AMC>87654321</NUMERO_AMC>").contains("CONV-TPG-02"));
		assertTrue(xml("TSV_TPG_IDB", MARTIN + "<NUMERO_AMC>12345678</NUMERO_AMC><DATE_SOINS>20260301</DATE_SOINS>").contains("etat=\"OUVERTS\""));
		// The two AMC numbers give different shares for the same amount, according to the data
		// file.
		assertTrue(xml("TSV_TPG_CLC", MARTIN + "<NUMERO_AMC>12345678</NUMERO_AMC><MONTANT>30.00</MONTANT>").contains("partAMC=\"12.00\""));
		assertTrue(xml("TSV_TPG_CLC", BERNARD + "<NUMERO_AMC>87654321</NUMERO_AMC><MONTANT>30.00</MONTANT>").contains("partAMC=\"19.50\""));
		assertTrue(xml("TSV_TPG_IDB", BERNARD + "<NUMERO_AMC>12345678</NUMERO_AMC>").contains("sans adhésion"));
		assertTrue(xml("TSV_TPG_ABONNEMENT", "<NUMERO_AMC>11111111</NUMERO_AMC>").contains("complémentaire inconnu"));
	}

	@Test
	void complementaires() throws Exception {
		assertTrue(objet("TSV_INTER_AMC", "<NUMERO_AMC>12345678</NUMERO_AMC>", InterAMC.class).getReponse().contains("MUTUELLE DES TESTS"));
		assertTrue(objet("TSV_ETAT_AMC", "<NUMERO_AMC>87654321</NUMERO_AMC>", EtatAMC.class).getReponse().contains("etat=\"SUSPENDU\""));
		// An AMC number missing from the data gives a 404 code inside the reply rather than a
		// non-zero erreurglobale, since executer asserts "0".
		assertTrue(objet("TSV_ETAT_AMC", "<NUMERO_AMC>11111111</NUMERO_AMC>", EtatAMC.class).getReponse().contains("code=\"404\""));
	}

	/** Sans fenêtre principale (mode service), chaque téléservice répond encore une fois. */
	@Test
	void sansFenetrePrincipale() throws Exception {
		// With cadre null, Traitement leaves connexion.demonFrame null; the finally block puts the
		// frame back for the other tests.
		DemonFrame fenetre = cadre;
		cadre = null;
		try {
			assertTrue(xml("TSV_TPG_IDB", MARTIN + "<NUMERO_AMC>12345678</NUMERO_AMC><DATE_SOINS>20260301</DATE_SOINS>").contains("etat=\"OUVERTS\""));
			assertTrue(xml("TSV_TPG_CLC", MARTIN + "<NUMERO_AMC>12345678</NUMERO_AMC><MONTANT>30.00</MONTANT>").contains("partAMC=\"12.00\""));
			assertTrue(objet("TSV_INTER_AMC", "<NUMERO_AMC>12345678</NUMERO_AMC>", InterAMC.class).getReponse().contains("MUTUELLE DES TESTS"));
			assertTrue(objet("TSV_ETAT_AMC", "<NUMERO_AMC>87654321</NUMERO_AMC>", EtatAMC.class).getReponse().contains("etat=\"SUSPENDU\""));
			assertTrue(xml("TSV_INSI", MARTIN).contains("matricule=\"180057512345678\""));
			assertTrue(objet("TSV_APCV_AUT_UTILISATEUR", "<ID_APCV>APCV-0001</ID_APCV>", ApCV.class).getReponse().contains("CTX-0001"));
		} finally {
			cadre = fenetre;
		}
	}

	@Test
	void identiteNationaleDeSante() {
		assertTrue(xml("TSV_INSI", MARTIN).contains("matricule=\"180057512345678\""));
		assertTrue(xml("TSV_INSI", BERNARD).contains("nomNaissance=\"LEROY\""));
		assertTrue(xml("TSV_INSI", INCONNU).contains("Assuré inconnu"));
	}

	@Test
	void applicationCarteVitale() throws Exception {
		// An unknown ApCV identifier gives code 404; known ones open contexts whose identifiers
		// later steps reuse.
		assertTrue(objet("TSV_APCV_AUT_UTILISATEUR", "<ID_APCV>APCV-0001</ID_APCV>", ApCV.class).getReponse().contains("CTX-0001"));
		assertTrue(objet("TSV_APCV_AUT_UTILISATEUR", "<ID_APCV>APCV-9999</ID_APCV>", ApCV.class).getReponse().contains("code=\"404\""));
		String contexte = objet("TSV_APCV_AUT_UTILISATEUR", "<ID_APCV>APCV-0002</ID_APCV>", ApCV.class).getReponse();
		assertTrue(contexte.contains("CTX-0002") && contexte.contains("BERNARD"), contexte);
		assertTrue(objet("TSV_APCV_RESTITUER_CONTEXTE", "<ID_CONTEXTE>CTX-0002</ID_CONTEXTE>", ApCV.class).getReponse().contains("caisse=\"691\""));
		// Signing two different payloads in the same context must give different signatures.
		String signature = objet("TSV_APCV_SIGNER_VITALE", "<ID_CONTEXTE>CTX-0002</ID_CONTEXTE><DONNEES>FSE 1</DONNEES>", SignerVitale.class).getReponse();
		String autre = objet("TSV_APCV_SIGNER_VITALE", "<ID_CONTEXTE>CTX-0002</ID_CONTEXTE><DONNEES>FSE 2</DONNEES>", SignerVitale.class).getReponse();
		assertTrue(signature.contains("<signature") && !signature.equals(autre));
		// The reply is not checked; executer's own assertion still requires error "0".
		objet("TSV_APCV_DETRUIRE_CONTEXTE", "<ID_CONTEXTE>CTX-0002</ID_CONTEXTE>", ApCV.class);
		// Once destroyed, the context is gone from the server process for the rest of the run, so
		// its order within this test matters.
		assertTrue(objet("TSV_APCV_RESTITUER_CONTEXTE", "<ID_CONTEXTE>CTX-0002</ID_CONTEXTE>", ApCV.class).getReponse().contains("Contexte ApCV inconnu"));
	}

	/** Avec les traces, la requête et la réponse découpées s'affichent, même sur l'échange le plus court. */
	@Test
	void tracesDecoupees() throws Exception {
		// The flag is static and reset in finally, so other tests open no trace windows.
		DaemonConfiguration.afficherTracesTeleservices = true;
		try {
			objet("TSV_APCV_DETRUIRE_CONTEXTE", "<ID_CONTEXTE>X</ID_CONTEXTE>", ApCV.class);
		} finally {
			DaemonConfiguration.afficherTracesTeleservices = false;
		}
		String envoye = null, recu = null;
		// Window titles are built from the service name followed by "requete envoyée" or "reponse
		// reçue"; every FRM_AFFICHAGE is disposed so windows do not pile up across tests.
		for (Frame fenetre : Frame.getFrames()) {
			if (fenetre instanceof FRM_AFFICHAGE && fenetre.getTitle().equals("ApCV Detruire Contexte requete envoyée"))
				envoye = texte(fenetre);
			if (fenetre instanceof FRM_AFFICHAGE && fenetre.getTitle().equals("ApCV Detruire Contexte reponse reçue"))
				recu = texte(fenetre);
			if (fenetre instanceof FRM_AFFICHAGE)
				fenetre.dispose();
		}
		assertTrue(envoye != null && envoye.contains("<ID_CONTEXTE>X</ID_CONTEXTE>"), envoye);
		assertTrue(recu != null && recu.contains("Contexte ApCV inconnu"), recu);
	}

	private static String texte(Component composant) {
		// Depth-first search for the first JTextArea; null if the component holds none.
		if (composant instanceof JTextArea)
			return ((JTextArea) composant).getText();
		if (composant instanceof Container)
			for (Component fils : ((Container) composant).getComponents())
				if (texte(fils) != null)
					return texte(fils);
		return null;
	}
}
