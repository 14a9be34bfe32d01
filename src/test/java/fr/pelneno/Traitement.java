package fr.pelneno;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.util.ArrayList;
import java.util.List;

/**
 * Fait traiter une requête par TraitementSV et rend les réponses qu'il envoie au serveur.
 */
public final class Traitement {

	static {
		// bibliothèques SESAM-Vitale : le stand-in construit par stubs/pom.xml (lecteurs dans stubs/target/lecteurs)
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
	}

	private Traitement() {
	}

	/** Connexion sans serveur dont les réponses sont gardées. */
	public static ConnexionSocket_Demon connexion(List<ExchangeMessage> reponses) {
		return new ConnexionSocket_Demon(null, 0, new DemonMain(), null, null, null, false, false, 0) {
			@Override
			public void sendCommand(ExchangeMessage message) {
				reponses.add(message);
			}
		};
	}

	/** Traite la requête (nom, attributs de name, contenu de buffer) et rend les réponses envoyées. */
	public static List<ExchangeMessage> executer(String nom, String arguments, String buffer) {
		ExchangeMessage requete = new ExchangeMessage();
		requete.setNomFonction(nom);
		requete.setArguments(arguments);
		requete.setBuffer("<buffer>" + buffer + "</buffer>");
		List<ExchangeMessage> reponses = new ArrayList<ExchangeMessage>();
		new TraitementSV(requete.toXML(), connexion(reponses), 0, 0L, "");
		return reponses;
	}
}
