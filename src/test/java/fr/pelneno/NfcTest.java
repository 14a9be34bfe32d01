/*
 * Runs the NFC read request against a real pcscd that drives the vpcd virtual reader, with a card
 * script serving an ApCV application. Class setup starts both processes once and class teardown
 * stops them, so the two tests share one card and its data file. Each test goes through
 * Traitement.executer with a DemonFrame and checks the single reply it gets.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** TSV_APCV_LECTURE_NFC : pcscd avec le lecteur virtuel vpcd, la carte ApCV de stubs/nfc lancés par le test. */
@Timeout(120)
class NfcTest {

	/**
	 * Static so that the class-level setup can put the reader configuration, the pcscd log and the
	 * card data into this directory.
	 */
	@TempDir
	static Path dossier;

	private static Process pcscd, carte;

	@BeforeAll
	static void demarrer() throws Exception {
		Path pid = Path.of("/run/pcscd/pcscd.pid");
		// pcscd counts as running only if its pid file names a process still present under /proc,
		// so a stale pid file does not stop the tests.
		boolean pcscdLance = Files.exists(pid) && Files.exists(Path.of("/proc", Files.readString(pid).trim()));
		// A failed assumption skips every test of the class instead of failing them.
		assumeTrue(new File("/usr/lib/pcsc/drivers/serial/libifdvpcd.so").exists() && !pcscdLance, "vsmartcard-vpcd absent ou pcscd déjà lancé");
		Path conf = Files.createDirectories(dossier.resolve("reader.conf.d"));
		Files.writeString(conf.resolve("vpcd"), "FRIENDLYNAME \"Virtual PCD\"\nDEVICENAME /dev/null:17850\n"
				+ "LIBPATH /usr/lib/pcsc/drivers/serial/libifdvpcd.so\nCHANNELID 17850\n");
		File log = dossier.resolve("pcscd.log").toFile();
		// -c points pcscd at the temporary reader directory, and its merged output goes to the log
		// polled just below.
		pcscd = new ProcessBuilder("pcscd", "-f", "-i", "-c", conf.toString()).redirectErrorStream(true).redirectOutput(log).start();
		// Waits at most 100 × 100 ms = 10 s for the ready line, then goes on even if it never
		// appeared.
		for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("daemon ready"); i++) Thread.sleep(100);
		Files.writeString(dossier.resolve("apcv.xml"), "<apcv><nir>1850575115042</nir><nom>MARTIN</nom></apcv>");
		// The card script listens on port 17850, the same port named in the reader configuration.
		carte = new ProcessBuilder("stubs/nfc/carte_apcv.py", dossier.resolve("apcv.xml").toString(), "--port", "17850").inheritIO().start();
	}

	@AfterAll
	static void arreter() throws Exception {
		if (carte != null) carte.destroy();
		if (pcscd != null) {
			pcscd.destroy();
			// Waiting for pcscd to exit frees the reader before another test class starts.
			pcscd.waitFor();
		}
	}

	private static ExchangeMessage lireNfc(String buffer) {
		List<ExchangeMessage> reponses = Traitement.executer("TSV_APCV_LECTURE_NFC", "", buffer, new DemonFrame(new DemonMain(), false, false));
		assertEquals(1, reponses.size());
		return reponses.get(0);
	}

	@Test
	void donneesDeLApplicationLues() {
		ExchangeMessage reponse = lireNfc("");
		assertEquals("0", reponse.getErreurglobale());
		// Removes the opening and closing buffer tags, leaving the Base64 of the data read from
		// the card; decoding it must give back the XML written in setup.
		String buffer = reponse.getBuffer().replaceAll("</?buffer>", "");
		assertEquals("<apcv><nir>1850575115042</nir><nom>MARTIN</nom></apcv>", new String(Base64.getDecoder().decode(buffer), StandardCharsets.UTF_8));
	}

	@Test
	void selectionRefusee() {
		// une autre application que l'ApCV : le téléphone refuse la sélection
		assertEquals("3", lireNfc("A0000000031010").getErreurglobale());
	}
}
