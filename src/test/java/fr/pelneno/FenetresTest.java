/*
 * Checks the dialog requests the server can send. Each test runs a request through
 * Traitement.executerAvecFenetre, which hands the opened window to a callback. The callback finds
 * components by type with trouver and presses buttons by label with cliquer, and the single
 * response sent back is then compared. With modeSilencieux set, the same requests answer at once
 * with default buffers and open no window.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static fr.pelneno.Traitement.cliquer;
import static fr.pelneno.Traitement.executerAvecFenetre;
import static fr.pelneno.Traitement.trouver;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Réponses des fenêtres demandées par le serveur, boutons actionnés sous l'affichage du test. */
class FenetresTest {

	/**
	 * Base64 XML zone with one record; the ZONEMSG test edits its msg attribute through table
	 * column 2.
	 */
	private static final String ZONE = new Base64().encode("<root><record organisme=\"011\" adresse=\"a@b.example\" msg=\"MSG 1\" /></root>");

	@Test
	void questionsRepondentLeChoix() throws Exception {
		// Oui answers 1; for POSERQUESTION2 the clicked choice C answers its 0-based index 2. Free
		// text is XML-escaped, so a<b comes back as a&lt;b under the function name poserQuestion.
		assertEquals("<buffer>1</buffer>", repondre("POSERQUESTION", "<titre>T</titre><question>Q ?</question>", w -> cliquer(w, "Oui")).getBuffer());
		assertEquals("<buffer>2</buffer>", repondre("POSERQUESTION2", "<titre>T</titre><question>Q ?</question><choix>A</choix><choix>B</choix><choix>C</choix>", w -> {
			cliquer(w, "C");
			cliquer(w, "Valider");
		}).getBuffer());
		ExchangeMessage reponse = repondre("POSERQUESTION3", "<titre>T</titre><question>Q ?</question>", w -> {
			trouver(w, JTextField.class, null).setText("a<b");
			cliquer(w, "Valider");
		});
		assertEquals("poserQuestion", reponse.getNomFonction());
		assertEquals("<buffer>a&lt;b</buffer>", reponse.getBuffer());
	}

	@Test
	void codePorteurSaisiOuAnnule() throws Exception {
		ExchangeMessage reponse = repondre("CODEPORTEUR", "nomPS=\"DUPONT Jean\"", w -> {
			trouver(w, JPasswordField.class, null).setText("12345");
			cliquer(w, "Valider");
		});
		// Only the first four of the five typed digits are returned; Annuler gives an empty code
		// and global error 2.
		assertEquals("<buffer><record><codePorteur>1234</codePorteur></record></buffer>", reponse.getBuffer());
		assertEquals("0", reponse.getErreurglobale());
		reponse = repondre("CODEPORTEUR", "nomPS=\"DUPONT Jean\"", w -> cliquer(w, "Annuler"));
		assertEquals("<buffer><record><codePorteur /></record></buffer>", reponse.getBuffer());
		assertEquals("2", reponse.getErreurglobale());
	}

	@Test
	void confirmationEtZoneMessage() throws Exception {
		// Non answers 0.
		assertEquals("<buffer><reponse>0</reponse></buffer>", repondre("CONFIRMDIALOG", "<titre>T</titre><message>Sûr ?</message>", w -> cliquer(w, "Non")).getBuffer());
		ExchangeMessage reponse = repondre("ZONEMSG", ZONE, w -> {
			// Editing row 0, column 2 changes msg from MSG 1 to MSG 2 in the returned XML, and the
			// other attributes are kept.
			trouver(w, JTable.class, null).setValueAt("MSG 2", 0, 2);
			cliquer(w, "Valider");
		});
		assertEquals("<buffer><root><record organisme=\"011\" adresse=\"a@b.example\" msg=\"MSG 2\" /></root></buffer>", reponse.getBuffer());
	}

	@Test
	void groupesDecodes() throws Exception {
		// A typed group 0067 and a generic group 1101 are encoded as one Base64 block. The text
		// area must list each group with its named fields, with generic fields numbered from 1.
		GRP_0067 lecteur = new GRP_0067();
		lecteur.NomLecteurPCSC = "PSS_CPS";
		lecteur.TypeCarte = "2";
		ObjGrpInfo groupes = new ObjGrpInfo();
		groupes.add(lecteur);
		groupes.add(new GRP_Generique(1101, List.of("a", "b")));
		String buffer = new Base64().encode(groupes.genererBloc());
		// A one-element array lets the lambda pass the text back out.
		String[] texte = new String[1];
		ExchangeMessage reponse = repondre("VISUGROUPES", "<GRP><TITLE>Sortie</TITLE><BUFFER>" + buffer + "</BUFFER><ERROR>0</ERROR></GRP>", w -> {
			texte[0] = trouver(w, JTextArea.class, null).getText();
			cliquer(w, "Fermer");
		});
		assertEquals("showApiFrame", reponse.getNomFonction());
		assertEquals("Groupe 0067\n   NomLecteurPCSC : PSS_CPS\n   TypeCarte : 2\nGroupe 1101\n   Champ 1 : a\n   Champ 2 : b\n", texte[0]);
	}

	@Test
	void modeSilencieuxSansFenetre() {
		// finally turns silent mode off so later tests get windows again. In silent mode
		// POSERQUESTION2 answers 0, CONFIRMDIALOG an empty reponse, and ZONEMSG the zone
		// unchanged.
		DaemonConfiguration.modeSilencieux = true;
		try {
			assertEquals("<buffer>0</buffer>", Traitement.executer("POSERQUESTION2", "", "<question>Q ?</question>").get(0).getBuffer());
			assertEquals("<buffer><reponse></reponse></buffer>", Traitement.executer("CONFIRMDIALOG", "", "").get(0).getBuffer());
			assertEquals("<buffer><root><record organisme=\"011\" adresse=\"a@b.example\" msg=\"MSG 1\" /></root></buffer>",
					Traitement.executer("ZONEMSG", "", ZONE).get(0).getBuffer());
		} finally {
			DaemonConfiguration.modeSilencieux = false;
		}
	}

	/** Lance la requête, agit sur la fenêtre qu'elle ouvre, rend la seule réponse envoyée. */
	private static ExchangeMessage repondre(String nom, String argumentsOuBuffer, Consumer<Window> action) throws Exception {
		// Only CODEPORTEUR reads its input from the arguments; every other request gets it as the
		// buffer, and exactly one response must come back.
		boolean arguments = nom.equals("CODEPORTEUR");
		List<ExchangeMessage> liste = executerAvecFenetre(nom, arguments ? argumentsOuBuffer : "", arguments ? "" : argumentsOuBuffer, action);
		assertEquals(1, liste.size());
		return liste.get(0);
	}
}
