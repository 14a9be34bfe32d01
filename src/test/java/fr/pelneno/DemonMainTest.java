/*
 * Checks how DemonMain turns a reader name ending in [CANAL:c/LECTEUR:l] into a resource name.
 * With resolution on, the entry [c][l] of the galss tables is returned, prefixed with "PSS Reader
 * on " when asked; with resolution off, or when l is outside the table, the raw name comes back.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DemonMainTest {

	@Test
	void ressourcesPSSResoluesParLesTablesGalssSinonNomBrut() {
		DemonMain.ressourcePS[1][2] = "CPS_PSS";
		DemonMain.ressourceLecteur[1][2] = "VITALE_PSS";
		String nom = "Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]";
		DemonMain.setRessourceLecteurCPS(nom);
		DemonMain.setRessourceLecteurVitale(nom);
		assertEquals("CPS_PSS", DemonMain.getRessourceLecteurCPS(true));
		assertEquals("PSS Reader on CPS_PSS", DemonMain.getRessourceLecteurCPS(true, true));
		assertEquals("VITALE_PSS", DemonMain.getRessourceLecteurVitale(true));
		assertEquals(nom, DemonMain.getRessourceLecteurCPS(false));

		String horsTable = "Lecteur PSS bi-fente [CANAL:1/LECTEUR:20]";
		DemonMain.setRessourceLecteurCPS(horsTable);
		assertEquals(horsTable, DemonMain.getRessourceLecteurCPS(true));
	}
}
