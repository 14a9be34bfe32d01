/*
 * Checks that EVP_CREATESPOTFILE and EVP_CREATESPOTFILEJSON turn a Base64 XML or JSON request into
 * spot.xml. The file is written in the folder named by DaemonConfiguration.repertoireFichierSpot,
 * which each test points at its own temporary directory. Requests go through Traitement.executer
 * with no arguments and must produce exactly one response. The written file is then parsed with
 * JDOM and checked element by element.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EVPTest {

	@TempDir
	Path dossier;

	@BeforeEach
	void dossierSpot() {
		DaemonConfiguration.repertoireFichierSpot = dossier.toString();
	}

	private String erreur(String fonction, String requete) {
		List<ExchangeMessage> reponses = Traitement.executer(fonction, "", requete);
		assertEquals(1, reponses.size());
		return reponses.get(0).getErreurglobale();
	}

	private Element spot() throws Exception {
		return new SAXBuilder().build(dossier.resolve("spot.xml").toFile()).getRootElement();
	}

	private static String base64(String texte) {
		return Base64.getEncoder().encodeToString(texte.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void spotEcritDepuisLaRequeteXml() throws Exception {
		String xml = "<sparam><ps>12345678</ps><patient nom=\"DUPONT\"/></sparam>";
		assertEquals("0", erreur("EVP_CREATESPOTFILE", base64(xml)));
		assertEquals("12345678", spot().getChildText("ps"));
		assertEquals("DUPONT", spot().getChild("patient").getAttributeValue("nom"));
	}

	@Test
	void spotEcritDepuisLaRequeteJson() throws Exception {
		// JSON objects become nested elements, and an array becomes one repeated element per item,
		// so the two-item actes array gives two actes children.
		String json = "{\"ps\":\"87654321\",\"patient\":{\"nom\":\"MARTIN\"},\"actes\":[\"C\",\"K\"]}";
		assertEquals("0", erreur("EVP_CREATESPOTFILEJSON", base64(json)));
		assertEquals("87654321", spot().getChildText("ps"));
		assertEquals("MARTIN", spot().getChild("patient").getChildText("nom"));
		assertEquals(2, spot().getChildren("actes").size());
	}

	@Test
	void requeteIlisibleRendSonCodeSansFichier() {
		// Truncated XML, truncated JSON and a buffer that is not Base64 all answer global error 1,
		// and no spot.xml is left in the folder.
		assertEquals("1", erreur("EVP_CREATESPOTFILE", base64("<sparam><ps>")));
		assertEquals("1", erreur("EVP_CREATESPOTFILEJSON", base64("{\"ps\":")));
		assertEquals("1", erreur("EVP_CREATESPOTFILEJSON", "pas du base64 %%%"));
		assertFalse(Files.exists(dossier.resolve("spot.xml")));
	}
}
