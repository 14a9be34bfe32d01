/*
 * Owns the object-stream connection to the JFSE server and sends replies on it, switching to
 * session encryption once a key has been handed over. The constructor connects immediately; on a
 * null address or a failed connection it sets shutdown and leaves the streams null, so sendCommand
 * then only logs. sendCommand either carries a new RSA-wrapped session key in a clear message or,
 * once encryptionAlgorithm is set, encrypts every later message with it.
 */
package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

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
			// The output stream is created and flushed before the input stream because
			// ObjectInputStream's constructor blocks until it reads the peer's stream header; if
			// both ends did it the other way round, both would hang.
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

	public void sendCommand(ExchangeMessage message, boolean envoyerCleSession, int modeECF) {
		ObjectOutputStream out = fluxOut;
		if (out == null) {
			logger.warn("Réponse " + message.getNomFonction() + " non envoyée : pas de connexion");
			return;
		}
		try {
			EncryptionAlgorithm cleSession = null;
			if (envoyerCleSession && cryptage) {
				// réponse à ACCESS : nouvelle clé de session, chiffrée par la clé publique RSA du serveur
				if (rsaPublicKey == null) {
					logger.warn("Cryptage demandé mais le serveur n'a pas donné de clé publique : échanges en clair");
				} else {
					cleSession = new EncryptionAlgorithm();
					Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
					// The server key must be X.509 SubjectPublicKeyInfo bytes, as given to
					// setRSAPublicKey.
					rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaPublicKey)));
					String buffer = message.getBuffer();
					// The wrapped key goes into a cleSession element just before the last
					// </buffer>; a buffer without </buffer> makes substring throw, and the reply
					// is then logged and not sent.
					message.setBuffer(buffer.substring(0, buffer.lastIndexOf("</buffer>")) + "<cleSession>"
							+ new Base64().encode(rsa.doFinal(cleSession.getCle())) + "</cleSession></buffer>");
				}
			} else if (encryptionAlgorithm != null) {
				message = encryptionAlgorithm.chiffrer(message);
			}
			// Locking on the stream stops whole messages interleaving with other writers that lock
			// the same stream, such as PingServer when built with it; reset clears the stream's
			// object cache so a later message is written in full rather than as a back-reference.
			synchronized (out) {
				out.writeObject(message);
				out.flush();
				out.reset();
			}
			if (cleSession != null) {
				// The new key takes effect only after the key message is written, so that message
				// leaves unencrypted and only later ones use the key; if sending fails, the
				// previous key stays.
				encryptionAlgorithm = cleSession;
			}
		} catch (Exception e) {
			logger.error("Impossible d'envoyer la réponse " + message.getNomFonction(), e);
		}
	}
}
