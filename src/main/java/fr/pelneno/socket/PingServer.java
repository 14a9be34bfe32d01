/*
 * Daemon thread, started by its own constructor, that writes a PING ExchangeMessage on the given
 * stream every periodMs while statut is 1. Any value other than 0 keeps the loop running, but only
 * 1 sends. Setting 0 stops the loop after the current sleep, and any write or interrupt exception
 * also sets 0 and ends the thread.
 */
package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maintien de la connexion : tant que le statut vaut 1, un message PING part à chaque période ; 0 arrête.
 */
public class PingServer extends Thread {
	private static final Logger logger = LogManager.getLogger(PingServer.class);

	private volatile int statut;

	private final long periodMs;

	private final ObjectOutputStream fluxOut;

	public PingServer(int statut, long periodMs, ObjectOutputStream fluxOut, ObjectInputStream fluxIn, Socket sock) {
		this.statut = statut;
		this.periodMs = periodMs;
		this.fluxOut = fluxOut;
		setDaemon(true);
		setName("PingServer");
		start();
	}

	public void setStatut(int statut) {
		this.statut = statut;
	}

	@Override
	public void run() {
		while (statut != 0) {
			try {
				Thread.sleep(periodMs);
				if (statut == 1 && fluxOut != null) {
					ExchangeMessage ping = new ExchangeMessage();
					ping.setNomFonction("PING");
					// Locking the stream stops a ping interleaving with another writer that locks
					// the same stream.
					synchronized (fluxOut) {
						fluxOut.writeObject(ping);
						fluxOut.flush();
						fluxOut.reset();
					}
				}
			} catch (Exception e) {
				logger.debug("Ping interrompu : " + e.getMessage());
				statut = 0;
			}
		}
	}
}
