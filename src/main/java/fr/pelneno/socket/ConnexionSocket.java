package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connexion au serveur JFSE : socket, flux objets, état du chiffrement et envoi des réponses.
 */
public class ConnexionSocket {
	private static final Logger logger = LogManager.getLogger(ConnexionSocket.class);

	protected Socket sock;

	protected ObjectOutputStream fluxOut;

	protected ObjectInputStream fluxIn;

	protected int modeECF;

	protected byte[] rsaPublicKey;

	protected EncryptionAlgorithm encryptionAlgorithm;

	public boolean generalException = false;

	public String securityDialect = "";

	protected boolean cryptage;

	private volatile boolean shutdown = false;

	public ConnexionSocket(InetAddress ip, int port, boolean cryptage) {
		this.cryptage = cryptage;
		if (ip == null) {
			// aucune adresse de serveur connue : pas de connexion
			shutdown = true;
			return;
		}
		try {
			sock = new Socket(ip, port);
			fluxOut = new ObjectOutputStream(sock.getOutputStream());
			fluxOut.flush();
			fluxIn = new ObjectInputStream(sock.getInputStream());
			logger.info("Connexion au serveur " + ip.getHostAddress() + ":" + port + " établie");
		} catch (Exception e) {
			logger.debug("Connexion au serveur " + ip.getHostAddress() + ":" + port + " impossible : " + e.getMessage());
			generalException = true;
			shutdown = true;
		}
	}

	public boolean getShutdown() {
		return shutdown;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	public void setRSAPublicKey(byte[] key) {
		this.rsaPublicKey = key;
	}

	public void run() {
	}

	public void sendCommand(ExchangeMessage message) {
		sendCommand(message, false, modeECF);
	}

	public void sendCommand(ExchangeMessage message, boolean flag, int modeECF) {
		ObjectOutputStream out = fluxOut;
		if (out == null) {
			logger.warn("Réponse " + message.getNomFonction() + " non envoyée : pas de connexion");
			return;
		}
		try {
			synchronized (out) {
				out.writeObject(message);
				out.flush();
				out.reset();
			}
		} catch (Exception e) {
			logger.error("Impossible d'envoyer la réponse " + message.getNomFonction(), e);
		}
	}
}
