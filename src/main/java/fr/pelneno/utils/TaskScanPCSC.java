/*
 * TimerTask that lists the PC/SC terminals and their card presence on each run, compares the
 * result with the previous run's snapshot and logs connections, disconnections, insertions and
 * removals. The factory, the snapshot and the unavailability flag persist between runs. On the
 * first run every terminal found is logged as connected.
 */
package fr.pelneno.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scan PC/SC lancé chaque seconde : journalise les lecteurs et les cartes qui apparaissent ou
 * disparaissent. Pas de service PC/SC ou pas de lecteur n'est pas une erreur (signalé une fois).
 */
public class TaskScanPCSC extends TimerTask {

	private static final Logger logger = LogManager.getLogger(TaskScanPCSC.class);

	private TerminalFactory factory = null;

	// lecteur -> carte présente
	private Map<String, Boolean> lecteurs = new HashMap<String, Boolean>();

	private boolean indisponibleSignale = false;

	public TaskScanPCSC() {
	}

	public void run() {
		Map<String, Boolean> vus = new HashMap<String, Boolean>();
		String absence = "aucun lecteur";
		try {
			if (factory == null) {
				// The factory is created lazily and dropped on any failure, so a PC/SC service
				// that has been restarted is picked up on the next run.
				factory = TerminalFactory.getInstance("PC/SC", null);
			}
			for (CardTerminal lecteur : factory.terminals().list()) {
				vus.put(lecteur.getName(), lecteur.isCardPresent());
			}
		} catch (Exception e) {
			// contexte PC/SC perdu (service arrêté ou absent) : nouvelle fabrique au prochain passage
			factory = null;
			absence = "service PC/SC indisponible (" + e.getMessage() + ")";
		}
		// indisponibleSignale makes the "nothing found" message appear once per outage: it stays
		// set while vus is empty and is cleared as soon as one terminal is seen.
		if (vus.isEmpty() && !indisponibleSignale) {
			logger.info("Scan PC/SC : " + absence);
		}
		indisponibleSignale = vus.isEmpty();

		for (Map.Entry<String, Boolean> lecteur : vus.entrySet()) {
			Boolean avant = lecteurs.get(lecteur.getKey());
			if (avant == null) {
				logger.info("Lecteur PC/SC connecté : " + lecteur.getKey() + (lecteur.getValue() ? " (carte présente)" : " (pas de carte)"));
			} else if (!avant.equals(lecteur.getValue())) {
				logger.info((lecteur.getValue() ? "Carte insérée dans le lecteur PC/SC : " : "Carte retirée du lecteur PC/SC : ") + lecteur.getKey());
			}
		}
		for (String nom : lecteurs.keySet()) {
			if (!vus.containsKey(nom)) {
				logger.info("Lecteur PC/SC déconnecté : " + nom);
			}
		}
		// The snapshot is replaced wholesale, so a failed scan empties it and logs every known
		// terminal as disconnected; the next successful scan then reports each one as newly
		// connected.
		lecteurs = vus;
	}
}
