/*
 * Drives the invoice, batch, file, TLA and PdT functions through SesamVitaleTest.executer, using
 * the library folder stubs/target/fsv. Before any test, card files are placed in the PSS_CPS and
 * PSS_VITALE readers. Input buffers are Base64 blocks of generic groups built from
 * "number|field|field" strings. Responses are decoded back into groups and checked field by field,
 * and chained calls pass one response buffer as the next input. A wrong holder code or a removed
 * card file is how error codes are reached. The library folder set before the class is restored
 * after all tests.
 */
package fr.pelneno;

import static fr.pelneno.Traitement.cliquer;
import static fr.pelneno.Traitement.executerAvecFenetre;
import static fr.pelneno.Traitement.trouver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Factures, lots et fichiers, TLA et PdT par TraitementSV, avec le stand-in des
 * bibliothèques SESAM-Vitale construit par stubs/pom.xml (voir SesamVitaleTest).
 */
class FacturesTest {

	static final String LECTEUR = "canal=\"0\" lecteur=\"PCSC2@PS=PSS_CPS@VITALE=PSS_VITALE\" CodePorteurPS=\"1234\"";

	/**
	 * Holds the folder in place before this class so that restaurer can put it back for other
	 * classes.
	 */
	static String dossierAPI;

	@BeforeAll
	static void lecteurs() throws Exception {
		dossierAPI = DaemonConfiguration.dossierAPISesamVitale;
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
		// The reader folder is emptied first, so only the two cards inserted next are present.
		for (File f : SesamVitaleTest.LECTEURS.toFile().listFiles())
			f.delete();
		SesamVitaleTest.inserer("cps1.txt", "PSS_CPS");
		SesamVitaleTest.inserer("vitale1.txt", "PSS_VITALE");
		SesamVitaleMT.init();
	}

	@AfterAll
	static void restaurer() {
		DaemonConfiguration.dossierAPISesamVitale = dossierAPI;
	}

	/**
	 * Each string is split on "|" into a group number and its fields; the -1 limit keeps trailing
	 * empty fields. For example "1110|C|1|25.00" becomes group 1110 with fields C, 1 and 25.00.
	 * The groups are serialised in order, then Base64-encoded.
	 */
	static String zone(String... groupes) {
		ObjGrpInfo info = new ObjGrpInfo();
		for (String g : groupes) {
			String[] champs = g.split("\\|", -1);
			info.add(new GRP_Generique(Integer.parseInt(champs[0]), Arrays.asList(champs).subList(1, champs.length)));
		}
		return new Base64().encode(info.genererBloc());
	}

	/** Réponse sans erreur ; rend son buffer (Base64). */
	static String ok(String nom, String arguments, String buffer) {
		// The API error code, not the global one, must be 0, and the function name is used as the
		// assertion message.
		ExchangeMessage reponse = SesamVitaleTest.executer(nom, arguments, buffer);
		assertEquals("0", reponse.getErreurApi(), nom);
		return SesamVitaleTest.contenu(reponse);
	}

	static String erreur(String nom, String arguments, String buffer) {
		return SesamVitaleTest.executer(nom, arguments, buffer).getErreurApi();
	}

	/** Zones mises bout à bout. */
	static String suite(String... zones) {
		// The zones are decoded, joined as raw bytes and re-encoded, because joining Base64
		// strings directly would leave padding in the middle.
		java.io.ByteArrayOutputStream octets = new java.io.ByteArrayOutputStream();
		for (String z : zones)
			octets.writeBytes(new Base64().decode(z));
		return new Base64().encode(octets.toByteArray());
	}

	/**
	 * Returns the fields of the first group with that number; elementAt(0) throws when the buffer
	 * has none.
	 */
	static List<String> champs(String base64, int numero) {
		return ((GRP_Generique) SesamVitaleTest.groupes(base64).getFromType(numero).elementAt(0)).champs;
	}

	static int nombre(String base64, int numero) {
		return SesamVitaleTest.groupes(base64).getFromType(numero).size();
	}

	/**
	 * Creates one invoice in secure mode 1 with the test reader and holder code 1234.
	 */
	static String facture(String... actes) {
		return ok("SSV_FORMATERFACTURES", LECTEUR + " FactureACreer=\"1\" ModeSecur=\"1\"", zone(actes));
	}

	@Test
	void facturesFormateesSigneesEtSecurisees() throws Exception {
		String f1 = facture("1101|DUPONT|JEAN", "1110|C|1|25.00", "1110|K|2|7.50");
		String f2 = facture("1110|V|1|30");
		// In group 2001, field 0 is the invoice number, which rises by one per invoice, and field
		// 5 is the total: for f1, 25.00 + 2 × 7.50 = 40.00, and for f2, 30 is written 30.00.
		List<String> g1 = champs(f1, 2001), g2 = champs(f2, 2001);
		assertEquals(Arrays.asList("40.00", "99900012345", "1850575123456"), g1.subList(5, 8));
		assertEquals("30.00", g2.get(5));
		assertEquals(Integer.parseInt(g1.get(0)) + 1, Integer.parseInt(g2.get(0)));
		assertEquals(List.of("DUPONT", "JEAN"), champs(f1, 1101));
		// Holder code 9999 instead of 1234 must fail with API error 0xF003.
		assertEquals(String.valueOf(0xF003), erreur("SSV_FORMATERFACTURES", LECTEUR.replace("1234", "9999") + " FactureACreer=\"1\" ModeSecur=\"1\"", zone("1110|C|1|25")));
		// FORMATERFACTURES2 needs no reader: 3 × 1.5 = 4.50, the two identifier fields stay empty,
		// and field 8 repeats TypeFlux F.
		assertEquals(List.of("4.50", "", "", "F"), champs(ok("SSV_FORMATERFACTURES2", "FactureACreer=\"1\" ModeSecur=\"0\" TypeFlux=\"F\"", zone("1110|C|3|1.5")), 2001).subList(5, 9));

		// signatures : empreinte des octets, clé de la carte ; situation 2 absente, nouvel essai en situation 1
		String cps = ok("SSV_SIGNERFACTURECPS", LECTEUR + " NoLogSituation=\"2\"", f1);
		assertEquals(List.of("99900012345", "1"), champs(cps, 2005).subList(0, 2));
		String vitale = ok("SSV_SIGNERFACTUREVITALE", LECTEUR, f1);
		// CPS field 2 equals Vitale field 1, so both signatures carry the same value for one
		// invoice, and f2 gives a different one there. The fields that follow differ between the
		// two cards.
		assertEquals(champs(cps, 2005).get(2), champs(vitale, 2004).get(1));
		assertNotEquals(champs(cps, 2005).get(3), champs(vitale, 2004).get(2));
		assertNotEquals(champs(ok("SSV_SIGNERFACTUREVITALE", LECTEUR, f2), 2004).get(1), champs(vitale, 2004).get(1));
		// Encryption must add exactly one 2003 group.
		assertEquals(1, nombre(ok("SSV_CHIFFRERFACTURE", "", f1), 2003));

		String hash = ok("SSV_CALCULERHASHFACTUREASSURE", "NumSerie=\"0A1B2C3D4E\"", f1);
		String signee = ok("SSV_AJOUTERSIGNATUREASSUREFACTURE", "", hash);
		// The insured hash is group 2006. Adding the signature replaces it with group 2007, whose
		// first two fields repeat those of 2006, and no 2006 group remains.
		assertEquals(champs(hash, 2006), champs(signee, 2007).subList(0, 2));
		assertEquals(0, nombre(signee, 2006));
		String autreHash = ok("SSV_CALCULERHASHFACTUREASSURE", "NumSerie=\"0A1B2C3D4E\"", f2);
		// A 2006 group carrying f2's value, attached to a different invoice, is refused with
		// 0xF010.
		assertEquals(String.valueOf(0xF010), erreur("SSV_AJOUTERSIGNATUREASSUREFACTURE", "", zone("1110|C|1|25", "2006|0A1B2C3D4E|" + champs(autreHash, 2006).get(1))));

		// Deleting the card file empties the Vitale reader; finally puts the card back so later
		// tests find it even if an assertion fails.
		Files.delete(SesamVitaleTest.LECTEURS.resolve("PSS_VITALE"));
		try {
			assertEquals(String.valueOf(0xF001), erreur("SSV_SIGNERFACTUREVITALE", LECTEUR, f1));
			assertEquals(String.valueOf(0xF001), erreur("SSV_SECURISERFACTURE", LECTEUR + " NoLogSituation=\"1\" NumFacturation=\"1234567890\"", f1));
		} finally {
			SesamVitaleTest.inserer("vitale1.txt", "PSS_VITALE");
		}
	}

	/** ADD7 : bibliothèque du socle 1.40.13 le temps de l'appel (code porteur demandé, rendu), puis retour au 1.40.14. */
	@Test
	void securisationAdd7PuisRetour() throws Exception {
		String f = facture("1110|C|1|25");
		// The holder code is removed from the arguments, so the call opens a window, where the
		// action types 1234 and clicks Valider.
		String arguments = LECTEUR.replace(" CodePorteurPS=\"1234\"", "") + " NoLogSituation=\"1\" NumFacturation=\"1234567890\"";
		ExchangeMessage reponse = executerAvecFenetre("SSV_SECURISERFACTURE_ADD7", arguments, f, w -> {
			trouver(w, JPasswordField.class, null).setText("1234");
			cliquer(w, "Valider");
		}).get(0);
		assertEquals("0", reponse.getErreurApi());
		// The opening buffer tag carries the entered code as its cp attribute.
		assertTrue(reponse.getBuffer().startsWith("<buffer cp='1234' >"), reponse.getBuffer());
		String securisee = SesamVitaleTest.contenu(reponse);
		// Group 2002 starts with the library version used for the call, then the billing number,
		// CPS identifier, situation and serial number.
		assertEquals(List.of("1.40.13", "1234567890", "99900012345", "1", "0A1B2C3D4E"), champs(securisee, 2002).subList(0, 5));
		// After the call the API path is back on the other version's lib folder, and a plain
		// SSV_SECURISERFACTURE reports that version.
		assertTrue(SesamVitaleMT.getAPIPath().endsWith("1.40.14" + File.separator + "lib"), SesamVitaleMT.getAPIPath());
		assertEquals("1.40.14", champs(ok("SSV_SECURISERFACTURE", LECTEUR + " NoLogSituation=\"1\" NumFacturation=\"1\"", f), 2002).get(0));
	}

	@Test
	void lotsFichierEtAccuse() {
		String f1 = facture("1110|C|1|25"), f2 = facture("1110|V|2|30");
		String lot = ok("SSV_FORMATERLOT", LECTEUR + " valeur=\"1\" maxValeur=\"2\"", suite(f1, f2));
		// The batch of f1 and f2 counts 2 invoices totalling 25.00 + 2 × 30 = 85.00, followed by
		// the CPS identifier; FORMATERLOT2 on f1 alone gives 1 and 25.00 with an empty identifier.
		assertEquals(List.of("2", "85.00", "99900012345"), champs(lot, 2101).subList(1, 4));
		String lot2 = ok("SSV_FORMATERLOT2", LECTEUR + " valeur=\"1\" maxValeur=\"2\"", f1);
		assertEquals(List.of("1", "25.00", ""), champs(lot2, 2101).subList(1, 4));
		String signe = ok("SSV_SIGNERLOTCPS", LECTEUR + " NoLogSituation=\"1\"", lot);
		assertEquals("99900012345", champs(signe, 2102).get(0));
		// A PS resource of PSS_LECTEUR, which holds no card, gives 0xF001, and signing an invoice
		// instead of a batch gives 0xF010.
		assertEquals(String.valueOf(0xF001), erreur("SSV_SIGNERLOTCPS", LECTEUR.replace("PS=PSS_CPS", "PS=PSS_LECTEUR") + " NoLogSituation=\"1\"", lot));
		assertEquals(String.valueOf(0xF010), erreur("SSV_SIGNERLOTCPS", LECTEUR + " NoLogSituation=\"1\"", f1));
		String fichier = ok("SSV_FORMATERFICHIER", "valeur=\"1\" maxValeur=\"1\"", suite(signe, lot2));
		// The file built from the signed two-invoice batch and the one-invoice lot2 counts 2
		// batches, 3 invoices and 85.00 + 25.00 = 110.00.
		assertEquals(List.of("2", "3", "110.00"), champs(fichier, 2201).subList(1, 4));

		// Each acknowledgement group 2301 (batch number, status, date) becomes one 2302 group: a
		// label with the batch number, a status text, and the date rewritten as day/month/year.
		String arl = ok("SSV_TRADUIREARL", "", zone("2301|" + champs(lot, 2101).get(0) + "|0|20260105", "2301|7|2|20260106"));
		assertEquals(List.of("Lot n° " + champs(lot, 2101).get(0), "Lot accepté", "05/01/2026"), champs(arl, 2302));
		assertEquals(2, nombre(arl, 2302));
	}

	@Test
	void tlaChargeDechargeEfface() {
		String lecteur = LECTEUR + " NumFacturation=\"111\"";
		// The TLA and beneficiary stores for billing number 111 are cleared first, so earlier runs
		// leave nothing behind.
		ok("SSV_EFFACERTLA", lecteur + " TypeDonnee=\"TLA\"", "");
		ok("SSV_EFFACERTLA", lecteur + " TypeDonnee=\"BEN\"", "");
		String f = facture("1110|C|1|25");
		// Loading takes 2400 billing-number groups, each followed by its 104 beneficiary groups,
		// then the invoice. The invoice is kept under 222, the last number before it, which is why
		// the FSE download for 111 is empty.
		ok("SSV_CHARGERDONNEESTLA", LECTEUR, suite(zone("2400|111", "104|PETIT|ANNE", "2400|222", "104|PETIT|LEO"), f));
		List<String> identite = champs(ok("SSV_IDENTIFIERTLA", LECTEUR, ""), 2401);
		assertEquals(List.of("SV140200", "2", "2"), identite.subList(2, 5));
		assertEquals(List.of("PETIT", "ANNE"), champs(ok("SSV_DECHARGERBENEFICIAIRES", lecteur, ""), 104));
		String fse = ok("SSV_DECHARGERFSETLA", LECTEUR + " NumFacturation=\"222\"", "");
		assertEquals(champs(f, 2001), champs(fse, 2001));
		assertEquals("", ok("SSV_DECHARGERFSETLA", lecteur, ""));
		assertEquals(List.of("Facture", "numéro : " + champs(f, 2001).get(0)), champs(ok("SSV_TRADUIREFSE", "", fse), 2501).subList(0, 2));

		// Clearing with code 0000 fails with 0xF003 and keeps the data; with the right code only
		// 111's beneficiaries go, and 222's remain.
		assertEquals(String.valueOf(0xF003), erreur("SSV_EFFACERTLA", lecteur.replace("1234", "0000") + " TypeDonnee=\"BEN\"", ""));
		ok("SSV_EFFACERTLA", lecteur + " TypeDonnee=\"BEN\"", "");
		assertEquals("", ok("SSV_DECHARGERBENEFICIAIRES", lecteur, ""));
		assertEquals(List.of("PETIT", "LEO"), champs(ok("SSV_DECHARGERBENEFICIAIRES", LECTEUR + " NumFacturation=\"222\"", ""), 104));
	}

	@Test
	void facturesPdTChargeesPuisRendues() {
		String lecteur = LECTEUR + " NumFacturation=\"333\"";
		// Invoices loaded under 333 and 444 are stored separately, so downloading 333 returns only
		// f1's 2001 group.
		ok("SSV_EFFACERTLA", lecteur + " TypeDonnee=\"PDT\"", "");
		String f1 = facture("1110|C|1|25"), f2 = facture("1110|K|1|9");
		ok("SSV_CHARGERFACTURESPDT", lecteur, f1);
		ok("SSV_CHARGERFACTURESPDT", LECTEUR + " NumFacturation=\"444\"", f2);
		String rendues = ok("SSV_DECHARGERFACTURESPDT", lecteur, "");
		assertEquals(List.of(champs(f1, 2001)), SesamVitaleTest.groupes(rendues).getFromType(2001).stream().map(g -> ((GRP_Generique) g).champs).toList());
		// Holder code 1111 must fail with 0xF003.
		assertEquals(String.valueOf(0xF003), erreur("SSV_DECHARGERFACTURESPDT", lecteur.replace("1234", "1111"), ""));
	}
}
