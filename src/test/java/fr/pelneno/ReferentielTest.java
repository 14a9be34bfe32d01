/*
 * Drives the reference-table and pricing requests through Traitement.executer, with the
 * SESAM-Vitale libraries loaded from stubs/target/fsv. Requests are built by actes, which encodes
 * CCAM act groups plus extra groups as Base64, and replies are unpacked by contenu and groupes.
 * Expected buffers are built with the same actes helper, so a comparison checks the exact
 * encoding. Tests that modify the table always cancel their change in a finally block, so later
 * requests see the original prices.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Référentiel, recherche de codes CCAM et tarification par TraitementSV, avec le stand-in
 * SESAM-Vitale construit par stubs/pom.xml et sa table stubs/sesam/referentiel.txt.
 */
class ReferentielTest {

	/**
	 * Holds the library folder in use before this class, so that restaurer can put it back.
	 */
	static String dossierAPI;

	@BeforeAll
	static void bibliotheque() {
		dossierAPI = DaemonConfiguration.dossierAPISesamVitale;
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
		// Must run after the folder is switched, so the libraries are loaded from
		// stubs/target/fsv.
		SesamVitaleMT.init();
	}

	@AfterAll
	static void restaurer() {
		DaemonConfiguration.dossierAPISesamVitale = dossierAPI;
	}

	static ExchangeMessage executer(String nom, String arguments, String buffer) {
		List<ExchangeMessage> reponses = Traitement.executer(nom, arguments, buffer);
		assertEquals(1, reponses.size());
		return reponses.get(0);
	}

	static String contenu(ExchangeMessage reponse) {
		String buffer = reponse.getBuffer();
		// Keeps everything between the end of the first tag and the last closing tag:
		// "<buffer>abc</buffer>" gives "abc". A reply made of several buffers keeps its inner
		// tags.
		return buffer.substring(buffer.indexOf('>') + 1, buffer.lastIndexOf("</buffer>"));
	}

	static ObjGrpInfo groupes(ExchangeMessage reponse) {
		// Reuses the decoding of SesamVitaleTest: Base64 decoding, then splitting into information
		// groups.
		return SesamVitaleTest.groupes(contenu(reponse));
	}

	static List<String> champs(ObjGrpInfo groupes, int i) {
		return ObjGrpInfo.champs(groupes.elementAt(i));
	}

	/** Groupes 3102 (code, activité 1, phase 0) des codes, puis les autres groupes, en Base64. */
	static String actes(Object[] autres, String... codes) {
		// Act groups come first in the block, in the order of the codes, and the extra groups
		// follow them. With no codes, only the extra groups are encoded.
		ObjGrpInfo groupes = new ObjGrpInfo();
		for (String code : codes) {
			GRP_3102 acte = new GRP_3102();
			acte.CodeActeCCAM = code;
			acte.CodeActivite = "1";
			acte.CodePhase = "0";
			groupes.add(acte);
		}
		groupes.addAll(Arrays.asList(autres));
		// The result has no buffer tags; Traitement adds them around the whole argument.
		return new Base64().encode(groupes.genererBloc());
	}

	static String actes(String... codes) {
		return actes(new Object[0], codes);
	}

	@Test
	void referentielRepondDepuisLaTable() {
		assertEquals(Arrays.asList("CCAM-TEST 2026.01", "12"), champs(groupes(executer("SRT_LIREVERSION", "", "")), 0));
		ExchangeMessage motCle = executer("SRT_RECHERCHERPARMOTCLE", "MotCle=\"GENOU\" CadreRecherche=\"4\"", "");
		// With the keyword and search frame 4, exactly one act code must be found.
		assertEquals(Arrays.asList("NFKA007"), Arrays.asList(((GRP_3000) groupes(motCle).elementAt(0)).CodeNiemeActeTrouve));
		GRP_3000 filtre = (GRP_3000) groupes(executer("SRT_RECHERCHERPARFILTRE", "Filtre=\"HBL*\"", "")).elementAt(0);
		assertEquals("3", filtre.NombreCodesActes);
		assertEquals("-1", executer("SRT_RECHERCHERPARMOTCLE", "MotCle=\"dent\"", "").getErreurglobale());

		// deux consultations, à deux dates : prix d'avant et d'après le changement de tarif
		ExchangeMessage liste = executer("SRT_CONSULTERDONNEELISTE", "Identifiant=\"CCAM-37\" DateReference=\"20240601\"",
				actes("HBLD036") + "</buffer><buffer>" + actes("HBLD038"));
		assertEquals("<buffer>" + actes(new Object[] { montant("2650") }) + "</buffer><buffer>" + actes(new Object[] { montant("4500") })
				+ "</buffer>", liste.getBuffer());
		ExchangeMessage lignes = executer("SRT_CONSULTERDONNEE", "Identifiant=\"CCAM\" DateReference=\"20250101\"", actes("HBLD036"));
		// Field 4 is the price: at 20250101 HBLD036 is worth 2890, while the same code gave 2650
		// at 20240601 just above.
		assertEquals("2890", champs(groupes(lignes), 0).get(4));
		assertEquals(String.valueOf(0xF020), executer("SRT_CONSULTERDONNEE", "Identifiant=\"CCAM\" DateReference=\"\"", actes("XXXX999")).getErreurApi());

		ObjGrpInfo regle = groupes(executer("SRT_APPLIQUERREGLE", "Identifiant=\"ASSOCIATION\"", actes("HBLD001", "HBLD038")));
		// Fields are code, activity, phase, base, percentage and amount: 1075 at 50 % gives 537.5,
		// kept as 537.
		assertEquals(Arrays.asList("HBLD001", "1", "0", "1075", "50", "537"), champs(regle, 0));
		assertEquals(Arrays.asList("HBLD038", "1", "0", "4500", "100", "4500"), champs(regle, 1));

		// contrôle : un groupe d'erreur par acte refusé (inconnu, fermé, sans tarif), rien pour l'acte valable
		ExchangeMessage controle = executer("SRT_CONTROLECOMPLET", "", actes("HBLD001", "XXXX999", "QZFA004", "HBGD099"));
		assertEquals(String.valueOf(0xF022), controle.getErreurApi());
		ObjGrpInfo refus = groupes(controle);
		assertEquals(3, refus.size());
		assertEquals(Arrays.asList("XXXX999", "1", "0", "1", "Code acte inconnu"), champs(refus, 0));
		// Field 3 holds the refusal reason, 1 for the unknown code and 3 and 4 for the next two
		// refused acts.
		assertEquals("3", champs(refus, 1).get(3));
		assertEquals("4", champs(refus, 2).get(3));
		assertEquals("0", executer("SRT_CONTROLECOMPLET", "", actes("HBLD001")).getErreurApi());

		ObjGrpInfo sauvegarde = groupes(executer("SRT_SAUVEGARDERREFERENTIEL", "Commentaire=\"essai\"", ""));
		// Fields 1 and 2 are checked: the comment passed in and the table version 12 read at the
		// start.
		assertEquals(Arrays.asList("essai", "12"), champs(sauvegarde, 0).subList(1, 3));
	}

	static GRP_3117 montant(String centimes) {
		GRP_3117 montant = new GRP_3117();
		montant.Montant = centimes;
		return montant;
	}

	static String prix(String code) {
		// An empty reference date reads the current price of the code, returned as a single amount
		// group.
		return contenu(executer("SRT_CONSULTERDONNEE", "Identifiant=\"CCAM-37\" DateReference=\"\"", actes(code)));
	}

	@Test
	void modificationVueParLaConsultationPuisAnnulee() {
		assertEquals(actes(new Object[] { montant("1075") }), prix("HBLD001"));
		GRP_3112 libelle = new GRP_3112();
		libelle.Texte = "Couronne provisoire";
		ExchangeMessage modification = executer("SRT_MODIFIERDONNEE", "Identifiant=\"CCAM-37\" DateReference=\"\"",
				actes(new Object[] { montant("1200"), libelle }, "HBLD001"));
		// From here on the table is modified; the finally block cancels the change even if an
		// assertion fails.
		try {
			assertEquals("0", modification.getErreurApi());
			assertEquals(actes(new Object[] { montant("1200") }), prix("HBLD001"));
			GRP_3100 code = new GRP_3100();
			code.CodeActeCCAM = "HBLD001";
			// The label is read through identifier CCAM-7, with a code group instead of an act
			// group.
			ObjGrpInfo texte = groupes(executer("SRT_CONSULTERDONNEE", "Identifiant=\"CCAM-7\" DateReference=\"\"", actes(new Object[] { code })));
			assertEquals("Couronne provisoire", ((GRP_3112) texte.elementAt(0)).Texte);
		} finally {
			assertEquals("0", executer("SRT_ANNULERMODIFICATION", "Identifiant=\"CCAM-37\"", actes("HBLD001")).getErreurApi());
		}
		assertEquals(actes(new Object[] { montant("1075") }), prix("HBLD001"));
		// A second cancellation has nothing left to undo and must fail with 0xF020.
		assertEquals(String.valueOf(0xF020), executer("SRT_ANNULERMODIFICATION", "Identifiant=\"CCAM-37\"", actes("HBLD001")).getErreurApi());
		// A modification that carries no amount group is refused with 0xF010.
		assertEquals(String.valueOf(0xF010), executer("SRT_MODIFIERDONNEE", "Identifiant=\"CCAM-37\" DateReference=\"\"", actes("HBLD001")).getErreurApi());

		// un acte qui n'est pas le premier de la table : sa modification est relue, puis annulée
		assertEquals("0", executer("SRT_MODIFIERDONNEE", "Identifiant=\"CCAM-37\" DateReference=\"\"", actes(new Object[] { montant("3999") }, "HBLD038")).getErreurApi());
		try {
			assertEquals(actes(new Object[] { montant("3999") }), prix("HBLD038"));
		} finally {
			assertEquals("0", executer("SRT_ANNULERMODIFICATION", "Identifiant=\"CCAM-37\"", actes("HBLD038")).getErreurApi());
		}
		assertEquals(actes(new Object[] { montant("4500") }), prix("HBLD038"));
	}

	static String rechercher(String filtre) {
		String xml = new String(new Base64().decode(contenu(executer("_SERVEUR_RECHERCHERCODECCAM", "Filtre=\"" + filtre + "\"", ""))));
		assertTrue(xml.startsWith("<header><column name=\"CODE\">"), xml);
		// 9 is the length of "</header>", so only the record elements are kept.
		return xml.substring(xml.indexOf("</header>") + 9);
	}

	@Test
	void rechercheDesCodesCcamAvecLibelleEtPrix() {
		// HBGD098 n'a pas de libellé : il est laissé de côté ; HBGD099 n'a pas de prix : 0,00 €
		String actes = rechercher("HBGD");
		// [.,] accepts either decimal separator, because the price format follows the locale. Each
		// price ends with the euro sign and a space.
		assertTrue(actes.matches("<record><CODE>HBGD035</CODE><LIBELLE>Avulsion d&apos;une dent permanente[^<]*</LIBELLE><PRIX>33[.,]44 \u20ac </PRIX></record>"
				+ "<record><CODE>HBGD099</CODE><LIBELLE>[^<]*sans tarif</LIBELLE><PRIX>0[.,]00 \u20ac </PRIX></record>"), actes);
		// The filter with a star must match DEQP003 alone.
		actes = rechercher("DEQP*");
		assertTrue(actes.matches("<record><CODE>DEQP003</CODE><LIBELLE>\u00c9lectrocardiographie[^<]*</LIBELLE><PRIX>14[.,]32 \u20ac </PRIX></record>"), actes);
	}

	@Test
	void tarificationDesActes() {
		assertEquals(Arrays.asList("STS-TEST 1.0", "CCAM-TEST 2026.01"), champs(groupes(executer("STS_LIREVERSION", "", "")), 0));
		ObjGrpInfo assistance = groupes(executer("STS_ASSISTANCE", "MotifAppel=\"A\" PorteeAppel=\"4\"", actes("NFKA000")));
		assertEquals(2, assistance.size());
		// The second group holds the amount in field 4.
		assertEquals("19170", ((GRP_Generique) assistance.elementAt(1)).champs.get(4));
		ObjGrpInfo tarif = groupes(executer("STS_TARIFICATION", "MotifAppel=\"T\"", actes("HBLD038", "HBQK002", "HBLD001")));
		// HBQK002 is priced at 1995 with a 50 % rate: 997.5, kept as 997.
		assertEquals(Arrays.asList("HBQK002", "1", "0", "1995", "50", "997"), champs(tarif, 1));
		// Last group: motive T, 3 acts and a total of 5497, which equals 4500 + 997.
		assertEquals(Arrays.asList("T", "3", "5497"), champs(tarif, 3));
		// A code with no price makes the whole pricing request fail.
		assertEquals(String.valueOf(0xF020), executer("STS_TARIFICATION", "MotifAppel=\"T\"", actes("HBGD099")).getErreurApi());
	}
}
