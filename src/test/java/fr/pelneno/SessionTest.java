/*
 * Tests how the daemon handles requests, both by a direct call and over a real socket where the
 * test plays the server. For the socket tests, the test listens on loopback and starts the daemon
 * in its own thread. The daemon connects through ConnexionSocket_Demon, and both sides exchange
 * ExchangeMessage objects over Java object streams. One session stays in clear until DISCONNECT,
 * which must end the daemon thread and set its shutdown flag. The other sends an RSA public key
 * with ACCESS, recovers the session key from the reply and checks that later replies come back
 * encrypted.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.socket.EncryptionAlgorithm;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The limit applies to each test, so a socket read that hangs fails the build instead of blocking
 * it.
 */
@Timeout(60)
class SessionTest {

	private static final Base64 b64 = new Base64();

	@Test
	void fonctionInconnueRepondMoinsUn() {
		// No socket is involved here; Traitement collects what the daemon would have sent.
		List<ExchangeMessage> reponses = Traitement.executer("INCONNUE", "", "");
		assertEquals(1, reponses.size());
		assertEquals("INCONNUE", reponses.get(0).getNomFonction());
		assertEquals("-1", reponses.get(0).getErreurglobale());
	}

	@Test
	void sessionEnClairJusquaDisconnect() throws Exception {
		// The server socket is bound before the daemon thread starts, so the daemon's connect
		// never races the listen; backlog 1 and loopback keep it to this one client.
		try (ServerSocket serveur = new ServerSocket(17201, 1, InetAddress.getLoopbackAddress())) {
			DemonMain demon = new DemonMain();
			Thread client = demon(demon, 17201, false);
			try (Socket sock = serveur.accept()) {
				// A missing reply then raises a read timeout after 20 s, well inside the 60 s test
				// limit.
				sock.setSoTimeout(20000);
				ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
				// The ObjectOutputStream header must be flushed before the ObjectInputStream is
				// built, because that constructor blocks until it reads the peer's header; if both
				// ends waited on input first they would deadlock.
				out.flush();
				ObjectInputStream in = new ObjectInputStream(sock.getInputStream());

				ExchangeMessage reponse = echanger(out, in, message("VERSION", "", ""));
				// The reply name need not match the request: VERSION is answered as getVersion,
				// and an unknown name comes back upper-cased with error -1.
				assertEquals("getVersion", reponse.getNomFonction());
				assertEquals("<buffer><record><versionDemon>3.26</versionDemon></record></buffer>", reponse.getBuffer());

				reponse = echanger(out, in, message("fonction_inconnue", "", ""));
				assertEquals("FONCTION_INCONNUE", reponse.getNomFonction());
				assertEquals("-1", reponse.getErreurglobale());

				reponse = echanger(out, in, message("DISCONNECT", "", ""));
				assertEquals("disconnect", reponse.getNomFonction());
				// DISCONNECT must end the daemon's loop; the join is bounded to 10 s so a daemon
				// that keeps running fails the assertion instead of hanging.
				client.join(10000);
				assertFalse(client.isAlive());
				assertTrue(demon.getShutdown());
			}
		}
	}

	@Test
	void sessionChiffreeApresAccess() throws Exception {
		// This is a static field, so the value stays set for any later test in the same JVM; the
		// ACCESS reply must echo it.
		DaemonConfiguration.serialNumber = "SN-TEST";
		KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
		generateur.initialize(2048);
		KeyPair cleServeur = generateur.generateKeyPair();
		try (ServerSocket serveur = new ServerSocket(17202, 1, InetAddress.getLoopbackAddress())) {
			Thread client = demon(new DemonMain(), 17202, true);
			try (Socket sock = serveur.accept()) {
				sock.setSoTimeout(20000);
				ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(sock.getInputStream());

				// getEncoded gives the X.509 encoding of the RSA public key, sent Base64-encoded
				// inside publicKey.
				ExchangeMessage reponse = echanger(out, in, message("ACCESS", "",
						"<publicKey>" + b64.encode(cleServeur.getPublic().getEncoded()) + "</publicKey>"));
				assertEquals("access", reponse.getNomFonction());
				assertTrue(reponse.getBuffer().contains("<serialnumber>SN-TEST</serialnumber>"));
				Matcher cle = Pattern.compile("<cleSession>(.*)</cleSession>").matcher(reponse.getBuffer());
				assertTrue(cle.find());
				// The padding must match the one the daemon used to wrap the session key,
				// otherwise doFinal fails.
				Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				rsa.init(Cipher.DECRYPT_MODE, cleServeur.getPrivate());
				EncryptionAlgorithm session = new EncryptionAlgorithm(rsa.doFinal(b64.decode(cle.group(1))));

				// After ACCESS the daemon expects encrypted requests, so this one goes through
				// chiffrer.
				reponse = echanger(out, in, session.chiffrer(message("IMPULSION", "canal=\"0\"", "<id>42</id>")));
				// An encrypted reply carries "#" plus the Base64 ciphertext as its name, and its
				// buffer holds Base64 ciphertext between buffer tags, so no clear XML shows.
				assertTrue(reponse.getNomFonction().startsWith("#"));
				assertFalse(reponse.getBuffer().contains("<id>"));
				String buffer = reponse.getBuffer();
				assertEquals("impulsion", new String(session.decrypt(b64.decode(reponse.getNomFonction().substring(1)))));
				// substring(8, length - 9) strips the 8-character "<buffer>" and the 9-character
				// "</buffer>" around the ciphertext; once decrypted, the buffer has its own tags
				// again.
				assertEquals("<buffer><id>42</id></buffer>",
						new String(session.decrypt(b64.decode(buffer.substring(8, buffer.length() - 9)))));
			}
			// Closing the socket at the end of the try block is what ends this daemon's loop,
			// since no DISCONNECT is sent.
			client.join(10000);
			assertFalse(client.isAlive());
		}
	}

	/** Démon connecté à localhost:port ; il tourne sa boucle dans son constructeur. */
	private static Thread demon(DemonMain demon, int port, boolean cryptage) {
		Thread client = new Thread(() -> new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), port, demon, null, null, null,
				cryptage, false, 0));
		// As a daemon thread, a connection that never ends cannot keep the JVM alive after the
		// tests finish.
		client.setDaemon(true);
		client.start();
		return client;
	}

	private static ExchangeMessage message(String nom, String arguments, String buffer) {
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction(nom);
		message.setArguments(arguments);
		// The buffer is always wrapped in buffer tags, the same way Traitement.executer builds its
		// requests.
		message.setBuffer("<buffer>" + buffer + "</buffer>");
		return message;
	}

	/**
	 * Sends one request and blocks for exactly one reply, so it assumes the daemon answers each
	 * request with a single message. Every call passes a new object, so the stream's cache of
	 * objects already written does not need a reset.
	 */
	private static ExchangeMessage echanger(ObjectOutputStream out, ObjectInputStream in, ExchangeMessage message) throws Exception {
		out.writeObject(message);
		out.flush();
		return (ExchangeMessage) in.readObject();
	}
}
