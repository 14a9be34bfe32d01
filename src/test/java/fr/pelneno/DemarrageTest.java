/*
 * Checks daemon start-up configuration. It covers reading lecteurSV.xml from the working directory
 * into the static DaemonConfiguration fields, and rewriting the server name and port with
 * InstallTools.updateNetworkConfiguration. It also covers resolving the server address and filling
 * DemonMain's reader tables from a galss.ini. The configuration is static and other test classes
 * read it, so every non-final public field is saved before each test and written back after it,
 * and the configuration file is deleted.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Démarrage : lecteurSV.xml (lu dans le dossier de travail), -networkconfig= et galss.ini.
 */
class DemarrageTest {

	/**
	 * Same path that the DaemonConfiguration constructor reads, relative to the working directory.
	 */
	private final File config = new File(DaemonConfiguration.CONST_FICHIER_CONFIGURATION);

	// réglages en place avant chaque test, remis après (les autres tests les lisent)
	private final Map<Field, Object> reglages = new HashMap<Field, Object>();

	@BeforeEach
	void garder() throws Exception {
		// getFields returns only public fields, and get(null) works because they are static; final
		// fields are skipped because writing them back in nettoyer would fail.
		for (Field champ : DaemonConfiguration.class.getFields()) {
			if (!Modifier.isFinal(champ.getModifiers())) {
				reglages.put(champ, champ.get(null));
			}
		}
	}

	@AfterEach
	void nettoyer() throws Exception {
		// The file is deleted first so that a DaemonConfiguration built later in another class
		// does not read this test's settings.
		config.delete();
		for (Map.Entry<Field, Object> reglage : reglages.entrySet()) {
			reglage.getKey().set(null, reglage.getValue());
		}
	}

	private void ecrire(File fic, String contenu) throws Exception {
		Files.write(fic.toPath(), contenu.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void reglagesLusEtValeursAbsentesGardees() throws Exception {
		// tomcatPort and automap have no element in the file. webServerPort is set after the file
		// is written but before the constructor, to show that the unreadable abc leaves 9102 in
		// place.
		DaemonConfiguration.tomcatPort = 9104;
		DaemonConfiguration.automap = false;
		ecrire(config, "<lecteurSV><serialNumber> SN-42 </serialNumber><portServeur>17150</portServeur>"
				+ "<cryptage>true</cryptage><showPbar>0</showPbar><modeLecteur>2</modeLecteur>"
				+ "<webServerPort>abc</webServerPort><webServer_startup>1</webServer_startup></lecteurSV>");
		DaemonConfiguration.webServerPort = 9102;

		// The constructor writes static fields. Spaces around SN-42 are trimmed, showPbar 0 reads
		// as false, webServer_startup 1 as true, and modeLecteur 2 as CONST_MODE_LECTEUR_SPECIFIE.
		new DaemonConfiguration(null);

		assertEquals("SN-42", DaemonConfiguration.serialNumber);
		assertEquals(17150, DaemonConfiguration.portServeur);
		assertTrue(DaemonConfiguration.cryptage);
		assertFalse(DaemonConfiguration.showPbar);
		assertTrue(DaemonConfiguration.webServer_startup);
		assertEquals(DemonMain.CONST_MODE_LECTEUR_SPECIFIE, DaemonConfiguration.modeLecteur);
		// valeur illisible ou élément absent : la valeur en place est gardée
		assertEquals(9102, DaemonConfiguration.webServerPort);
		assertEquals(9104, DaemonConfiguration.tomcatPort);
		assertFalse(DaemonConfiguration.automap);
	}

	@Test
	void networkConfigSurFichierExistantPuisAbsent() throws Exception {
		ecrire(config, "<lecteurSV><serialNumber>SN-7</serialNumber><nomServeur>ancien</nomServeur><portServeur>1</portServeur></lecteurSV>");
		// A host:port argument replaces nomServeur and portServeur in the existing file, while
		// other elements such as serialNumber are kept.
		new InstallTools().updateNetworkConfiguration(config.getAbsolutePath(), "127.0.0.1:17151");
		new DaemonConfiguration(null);
		assertEquals("127.0.0.1", DaemonConfiguration.nomServeur);
		assertEquals(17151, DaemonConfiguration.portServeur);
		assertEquals("SN-7", DaemonConfiguration.serialNumber);

		config.delete();
		// With the file gone the call creates it. The name alone is written, so portServeur stays
		// 17151: an absent element keeps the value already in place.
		new InstallTools().updateNetworkConfiguration(config.getAbsolutePath(), "localhost");
		assertTrue(config.exists());
		new DaemonConfiguration(null);
		assertEquals("localhost", DaemonConfiguration.nomServeur);
		assertEquals(17151, DaemonConfiguration.portServeur);

		// setAdresseIP resolves nomServeur: localhost gives a loopback address, and a name under
		// the reserved .invalid domain cannot resolve, which leaves adresseServeur null.
		DaemonConfiguration.setAdresseIP();
		assertTrue(DaemonConfiguration.adresseServeur.isLoopbackAddress());
		DaemonConfiguration.nomServeur = "serveur-inconnu.invalid";
		DaemonConfiguration.setAdresseIP();
		assertNull(DaemonConfiguration.adresseServeur);
	}

	@Test
	void galssIniRemplitLesTablesDesLecteursPSS(@TempDir Path dossier) throws Exception {
		File galss = dossier.resolve("galss.ini").toFile();
		// Three logical readers on channel 1: LAD 0 PSS_LECTEUR, LAD 1 PSS_CPS and LAD 2
		// PSS_VITALE. The line starting with a semicolon is a comment, and spaces around = are
		// allowed.
		ecrire(galss, "; lecteur PSS sur le canal 1\n[PROTOCOLE0]\nNomLib = libpss\n[PROTOCOLE1]\nNomLib=libpcsc\n"
				+ "[CONFIG]\nNbCanaux=1\n[CANAL1]\nNbPAD=1\n[CANAL1.PAD1]\nNbLAD=3\n"
				+ "[CANAL1.PAD1.LAD1]\nLAD=0\nNomLAD=PSS_LECTEUR\n[CANAL1.PAD1.LAD2]\nLAD=1\nNomLAD=PSS_CPS\n"
				+ "[CANAL1.PAD1.LAD3]\nLAD=2\nNomLAD=PSS_VITALE\n");

		// readGalss is private, so it is reached by reflection on a new DemonMain; the tables it
		// fills are static.
		Method readGalss = DemonMain.class.getDeclaredMethod("readGalss", String.class);
		readGalss.setAccessible(true);
		readGalss.invoke(new DemonMain(), galss.getAbsolutePath());

		// For channel 1 and reader 1, the lecteur table holds PSS_LECTEUR and the Vitale table
		// PSS_VITALE. A name ending in [CANAL:1/LECTEUR:1] then resolves its CPS resource through
		// the same tables to PSS_CPS.
		assertEquals("PSS_LECTEUR", DemonMain.ressourceLecteur[1][1]);
		assertEquals("PSS_VITALE", DemonMain.ressourceVitale[1][1]);
		DemonMain.setRessourceLecteurCPS("Lecteur PSS bi-fente [CANAL:1/LECTEUR:1]");
		assertEquals("PSS_CPS", DemonMain.getRessourceLecteurCPS(true));
		DemonMain.setRessourceLecteurCPS("");
		assertEquals("", DemonMain.ressourcePS[1][2]);
	}
}
