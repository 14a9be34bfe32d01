/*
 * Serializable message sent over the object socket. Its string fields start empty and both error
 * codes start at "0". toXML assembles the XML text that TraitementSV reads from the name,
 * arguments and buffer.
 */
package fr.pelneno.jfse.serveur;

import java.io.Serializable;

/**
 * Message échangé avec le serveur JFSE sur la socket objet.
 */
public class ExchangeMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nomFonction = "";

	private String arguments = "";

	private String buffer = "";

	private String erreurApi = "0";

	private String erreurglobale = "0";

	public ExchangeMessage() {
	}

	public String getNomFonction() {
		return nomFonction;
	}

	public void setNomFonction(String nomFonction) {
		this.nomFonction = nomFonction;
	}

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getErreurApi() {
		return erreurApi;
	}

	public void setErreurApi(String erreurApi) {
		this.erreurApi = erreurApi;
	}

	public String getErreurglobale() {
		return erreurglobale;
	}

	public void setErreurglobale(String erreurGlobale) {
		this.erreurglobale = erreurGlobale;
	}

	/**
	 * Forme XML lue par TraitementSV : les arguments sont le texte des attributs de name, le buffer est
	 * déjà sous la forme &lt;buffer&gt;...&lt;/buffer&gt;.
	 */
	public String toXML() {
		// For example, arguments a="1", name F and buffer <buffer>x</buffer> give
		// <root><function><name a="1">F</name><buffer>x</buffer></function></root>; nothing is
		// escaped, so the arguments must already be valid attribute text.
		StringBuilder sb = new StringBuilder("<root><function><name");
		if (arguments != null && !arguments.trim().isEmpty()) {
			sb.append(' ').append(arguments.trim());
		}
		sb.append('>').append(nomFonction).append("</name>");
		if (buffer != null) {
			sb.append(buffer);
		}
		return sb.append("</function></root>").toString();
	}
}
