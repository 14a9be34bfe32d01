/*
 * Pairs an API error code with its help text; both are fixed at construction and only read
 * afterwards.
 */
package fr.pelneno.dataModels;

/**
 * Code erreur connu des API avec son message d'aide.
 */
public class ErrorApi {

	private int code;

	private String description;

	public ErrorApi(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
