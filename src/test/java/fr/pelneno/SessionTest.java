package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

class SessionTest {

	@Test
	void fonctionInconnueRepondMoinsUn() {
		List<ExchangeMessage> reponses = Traitement.executer("INCONNUE", "", "");
		assertEquals(1, reponses.size());
		assertEquals("INCONNUE", reponses.get(0).getNomFonction());
		assertEquals("-1", reponses.get(0).getErreurglobale());
	}
}
