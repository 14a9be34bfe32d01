/*
 * AES-GCM session cipher: one side creates a random 128-bit key and the other rebuilds it from the
 * key bytes. encrypt prepends a fresh random 12-byte IV to each ciphertext, and decrypt takes the
 * IV back from the first 12 bytes. chiffrer encrypts the name, buffer and arguments separately,
 * each with its own IV.
 */
package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement de session (AES-GCM, vecteur d'initialisation de 12 octets en tête de chaque bloc chiffré).
 */
public class EncryptionAlgorithm {

	private static final SecureRandom aleatoire = new SecureRandom();

	private final SecretKey cle;

	/** Nouvelle clé de session aléatoire. */
	public EncryptionAlgorithm() throws Exception {
		KeyGenerator generateur = KeyGenerator.getInstance("AES");
		generateur.init(128);
		cle = generateur.generateKey();
	}

	/** Clé de session reçue. */
	public EncryptionAlgorithm(byte[] cle) {
		this.cle = new SecretKeySpec(cle, "AES");
	}

	public byte[] getCle() {
		return cle.getEncoded();
	}

	public byte[] encrypt(byte[] data) throws Exception {
		byte[] iv = new byte[12];
		aleatoire.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, cle, new GCMParameterSpec(128, iv));
		// The output is the IV, the ciphertext, then a 16-byte tag: 10 input bytes give 12 + 10 +
		// 16 = 38 bytes.
		return ByteBuffer.allocate(12 + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
	}

	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, cle, new GCMParameterSpec(128, data, 0, 12));
		// Altered data or a wrong key fails the tag check, and doFinal throws AEADBadTagException;
		// input shorter than the IV plus the tag also throws.
		return cipher.doFinal(data, 12, data.length - 12);
	}

	/**
	 * Message chiffré sous la forme que ConnexionSocket_Demon défait : '#' + Base64 pour le nom,
	 * &lt;buffer&gt; + Base64 + &lt;/buffer&gt; pour le buffer, crypt=" + Base64 + " pour les arguments.
	 */
	public ExchangeMessage chiffrer(ExchangeMessage message) throws Exception {
		Base64 b64 = new Base64();
		ExchangeMessage chiffre = new ExchangeMessage();
		// getBytes uses the platform default charset, and the '#' prefix marks the name as
		// encrypted for the receiving side.
		chiffre.setNomFonction("#" + b64.encode(encrypt(message.getNomFonction().getBytes())));
		chiffre.setBuffer("<buffer>" + b64.encode(encrypt(message.getBuffer().getBytes())) + "</buffer>");
		chiffre.setArguments("crypt=\"" + b64.encode(encrypt(message.getArguments().getBytes())) + "\"");
		// The error codes are copied across unencrypted.
		chiffre.setErreurApi(message.getErreurApi());
		chiffre.setErreurglobale(message.getErreurglobale());
		return chiffre;
	}
}
