/*
 * Serializable result of one service call, holding the response body and the outbound and inbound
 * traces built by TeleservicesSV. All three start as empty strings, and subclasses are serialised
 * whole with them.
 */
package fr.pelneno.teleservices;

import java.io.Serializable;

/**
 * Réponse d'un téléservice : la réponse reçue et les traces de l'échange (logOut envoyé, logIn reçu).
 */
public class ReponseTeleservice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String reponse = "";

	private String logIn = "";

	private String logOut = "";

	public String getReponse() { return reponse; }
	public void setReponse(String reponse) { this.reponse = reponse; }
	public String getLogIn() { return logIn; }
	public void setLogIn(String logIn) { this.logIn = logIn; }
	public String getLogOut() { return logOut; }
	public void setLogOut(String logOut) { this.logOut = logOut; }
}
