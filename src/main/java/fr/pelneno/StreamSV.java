/*
 * Carries one SESAM-Vitale call result, a return code and an output zone string, between
 * SesamVitaleMT and its callers.
 */
package fr.pelneno;

/**
 * Résultat d'un appel aux API SESAM-Vitale : code retour et zone de sortie (Base64 des groupes).
 */
public class StreamSV {

	private int error = 0;

	private String buffer = "";

	public StreamSV() {
	}

	public StreamSV(int error, String buffer) {
		this.error = error;
		// A null buffer is stored as an empty string, so getBuffer never returns null.
		this.buffer = (buffer == null ? "" : buffer);
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = (buffer == null ? "" : buffer);
	}
}
