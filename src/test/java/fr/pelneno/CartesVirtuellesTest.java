/*
 * Drives TraitementSV commands through Traitement.executer and checks both the replies and the
 * resulting sesam.ini text. BeforeAll prepares the readers, points the virtual card folder at
 * stubs/sesam/cartes and snapshots sesam.ini. Each test then restores that snapshot and turns
 * virtual card mode off, and AfterAll resets the folder to "cartes", so the tests do not depend on
 * their order. Several checks compare the exact file text, so they depend on where and how
 * modifier writes lines.
 */
package fr.pelneno;

import static fr.pelneno.Traitement.cliquer;
import static fr.pelneno.Traitement.executerAvecFenetre;
import static fr.pelneno.Traitement.trouver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cartes virtuelles, mode CAS, UPDATEFILE et lecture Vitale en mode cartes virtuelles, par
 * TraitementSV avec le stand-in SESAM-Vitale (stubs/target/fsv) ; sesam.ini est remis en l'état après chaque test.
 */
class CartesVirtuellesTest {

	/**
	 * Arguments shared by the card reads: channel 1 and reader 1.
	 */
	static final String PSS = "canal=\"1\" lecteur=\"1\"";

	static Path sesamIni;

	static String iniAvant;

	@BeforeAll
	static void preparer() throws Exception {
		SesamVitaleTest.lecteurs();
		DaemonConfiguration.dossierCartesVirtuelles = "stubs/sesam/cartes";
		sesamIni = Path.of(SesamVitaleMT.getSesamIniPath());
		iniAvant = Files.readString(sesamIni, StandardCharsets.ISO_8859_1);
	}

	@AfterEach
	void remettreSesamIni() throws Exception {
		Files.writeString(sesamIni, iniAvant, StandardCharsets.ISO_8859_1);
		DaemonConfiguration.cartesVirtuelles = false;
	}

	@AfterAll
	static void remettreReglage() {
		DaemonConfiguration.dossierCartesVirtuelles = "cartes";
	}

	/**
	 * Asserts exactly one reply message and returns its buffer text, for example
	 * "<buffer>1</buffer>".
	 */
	static String reponse(String nom, String arguments, String buffer) {
		List<ExchangeMessage> reponses = Traitement.executer(nom, arguments, buffer);
		assertEquals(1, reponses.size());
		return reponses.get(0).getBuffer();
	}

	/** Zone de groupes lue (texte des champs). */
	static String porteurs(String buffer) {
		// Takes the text between the first '>' and the last </buffer>, base64-decodes it and reads
		// it as ISO-8859-1, so that holder names can be searched with contains.
		String zone = buffer.substring(buffer.indexOf('>') + 1, buffer.lastIndexOf("</buffer>"));
		return new String(new Base64().decode(zone), StandardCharsets.ISO_8859_1);
	}

	static String ini() throws Exception {
		return Files.readString(sesamIni, StandardCharsets.ISO_8859_1);
	}

	@Test
	void carteVirtuellePoseeLuePuisRetiree() throws Exception {
		String cps2 = new File("stubs/sesam/cartes/cps2.txt").getAbsolutePath();
		assertEquals("<buffer>1</buffer>", reponse("SETCARTEVIRTUELLE", "", "<noCarte>cps2</noCarte><typeCarte>2</typeCarte>"));
		// The first card creates the section at the end of the otherwise unchanged file.
		assertEquals(iniAvant + "[CARTES_VIRTUELLES]\ncarte2=" + cps2 + "\n", ini());
		assertTrue(porteurs(reponse("SSV_LIRECARTEPS", PSS + " CodePorteurPS=\"4321\"", "")).contains("DURAND"));

		// une carte Vitale à côté de la CPS, puis une autre qui la remplace
		assertEquals("<buffer>1</buffer>", reponse("SETCARTEVIRTUELLE", "", "<noCarte>vitale1</noCarte><typeCarte>1</typeCarte>"));
		assertEquals("<buffer>1</buffer>", reponse("SETCARTEVIRTUELLE", "", "<noCarte>vitale2</noCarte><typeCarte>1</typeCarte>"));
		// Replacing carte1 removes the old line and appends the new one at the end of the section,
		// which places carte1 after carte2.
		assertEquals(iniAvant + "[CARTES_VIRTUELLES]\ncarte2=" + cps2 + "\ncarte1=" + cps2.replace("cps2", "vitale2") + "\n", ini());

		// carte inconnue ou type absent : rien ne change
		assertEquals("<buffer>0</buffer>", reponse("SETCARTEVIRTUELLE", "", "<noCarte>vitale9</noCarte><typeCarte>1</typeCarte>"));
		// Without typeCarte the command is expected to return 0 and leave the ini alone.
		assertEquals("<buffer>0</buffer>", reponse("SETCARTEVIRTUELLE", "", "<noCarte>vitale1</noCarte>"));
		assertTrue(ini().contains("vitale2.txt"));

		assertEquals("<buffer>1</buffer>", reponse("RAZCARTEVIRTUELLE", "", ""));
		// RAZ removes the whole section and restores the snapshot exactly; the next read then
		// reports a different holder than it did with the virtual card.
		assertEquals(iniAvant, ini());
		assertTrue(porteurs(reponse("SSV_LIRECARTEPS", PSS + " CodePorteurPS=\"1234\"", "")).contains("MARTIN"));
	}

	@Test
	void lectureVitaleHorsModeCartesVirtuellesLitLaCarteInseree() throws Exception {
		// With virtual mode off, the assertions expect the read to use the inserted card and to
		// leave sesam.ini as it was before the set.
		reponse("SETCARTEVIRTUELLE", "", "<noCarte>vitale2</noCarte><typeCarte>1</typeCarte>");
		String droits = porteurs(reponse("SSV_LIREDROITSVITALE", PSS + " CodePorteurPS=\"1234\"", ""));
		assertTrue(droits.contains("BERNARD") && !droits.contains("PETIT"), droits);
		assertEquals(iniAvant, ini());
	}

	@Test
	void lectureVitaleEnModeCartesVirtuellesLitLaCarteChoisie() throws Exception {
		// Virtual mode makes the read open a selection window, and lireAvecChoix supplies the
		// action performed on that window.
		DaemonConfiguration.cartesVirtuelles = true;
		String droits = porteurs(lireAvecChoix(w -> {
			trouver(w, JList.class, null).setSelectedValue("vitale2", false);
			cliquer(w, "Valider");
		}));
		assertTrue(droits.contains("PETIT") && !droits.contains("BERNARD"), droits);
		assertTrue(ini().contains("carte1=" + new File("stubs/sesam/cartes/vitale2.txt").getAbsolutePath()));

		// fenêtre fermée sans choix : carte virtuelle retirée, carte insérée lue
		droits = porteurs(lireAvecChoix(w -> cliquer(w, "Annuler")));
		assertTrue(droits.contains("BERNARD"), droits);
		assertEquals(iniAvant, ini());
	}

	@Test
	void modeCasPoseDansSesamIni() throws Exception {
		// The first call creates [CAS] and the second replaces its actif line, so a single line
		// remains.
		assertEquals("<buffer>1</buffer>", reponse("SETSESAMINIMODECAS", "", "<modeCAS>0</modeCAS>"));
		assertEquals(iniAvant + "[CAS]\nactif=0\n", ini());
		assertEquals("<buffer>1</buffer>", reponse("SETSESAMINIMODECAS", "", "<modeCAS>1</modeCAS>"));
		assertEquals(iniAvant + "[CAS]\nactif=1\n", ini());
	}

	@Test
	void updateFileEcritLeFichierDezippe() throws Exception {
		// Builds a one-entry ZIP and base64-encodes it with the project's encoder. TAILLE 17 is
		// the byte length of "table mise à jour" in ISO-8859-1.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("table.dat"));
			zos.write("table mise à jour".getBytes(StandardCharsets.ISO_8859_1));
		}
		String fichier = new Base64().encode(zip.toByteArray());
		Path destination = Path.of(SesamVitaleMT.getAPIPath(), "table.dat");
		String os = System.getProperty("os.name");
		try {
			// #SSV# : dossier de l'API (sesam.ini sans clé Repertoire), sous Mac comme sous Windows
			System.setProperty("os.name", "Mac OS X");
			assertEquals("<buffer></buffer>", reponse("UPDATEFILE", "", "<FICHIER>" + fichier + "</FICHIER><TAILLE>17</TAILLE><DESTINATION>#SSV#/table.dat</DESTINATION>"));
		} finally {
			System.setProperty("os.name", os);
		}
		try {
			assertEquals("table mise à jour", Files.readString(destination, StandardCharsets.ISO_8859_1));
		} finally {
			// The written file is deleted even when the content check fails.
			Files.deleteIfExists(destination);
		}
	}

	/** Lecture Vitale qui ouvre le choix de carte ; rend la réponse après l'action sur la fenêtre. */
	static String lireAvecChoix(Consumer<Window> action) throws Exception {
		// executerAvecFenetre runs the command and applies action to the window the command opens.
		List<ExchangeMessage> reponses = executerAvecFenetre("SSV_LIREDROITSVITALE", PSS + " CodePorteurPS=\"1234\"", "", action);
		assertEquals(1, reponses.size());
		return reponses.get(0).getBuffer();
	}
}
