/*
 * Thin wrapper over java.util.Base64: decoding uses the MIME decoder, which skips line breaks, and
 * encoding writes one unbroken line.
 */
package fr.pelneno.jfse.serveur.decodageAPI;

/**
 * Codec Base64 (sur java.util.Base64).
 */
public class Base64 {

	public Base64() {
	}

	public byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public String encode(String data) {
		// Converts the string with the platform default charset.
		return encode(data.getBytes());
	}
}
