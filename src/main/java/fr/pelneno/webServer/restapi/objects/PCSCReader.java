/*
 * Bean describing one PC/SC reader for the REST API: its name, its card type code, whether a card
 * is present, and the Vitale serial or CPS holder fields. All of them default to empty strings, 0
 * or false.
 */
package fr.pelneno.webServer.restapi.objects;

/**
 * Un lecteur PC/SC et la carte qu'il contient.
 */
public class PCSCReader {

	private String name = "";

	private int cardType = 0;

	/**
	 * Kept apart from cardType, whose default of 0 does not by itself say whether a card is in the
	 * reader.
	 */
	private boolean cardPresent = false;

	private String VITALE_serial = "";

	private String CPS_nomPS = "";

	private String CPS_prenomPS = "";

	private String CPS_noNat = "";

	public PCSCReader() {
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getCardType() { return cardType; }
	public void setCardType(int cardType) { this.cardType = cardType; }
	public boolean isCardPresent() { return cardPresent; }
	public void setCardPresent(boolean cardPresent) { this.cardPresent = cardPresent; }
	public String getVITALE_serial() { return VITALE_serial; }
	public void setVITALE_serial(String serial) { this.VITALE_serial = serial; }
	public String getCPS_nomPS() { return CPS_nomPS; }
	public void setCPS_nomPS(String nomPS) { this.CPS_nomPS = nomPS; }
	public String getCPS_prenomPS() { return CPS_prenomPS; }
	public void setCPS_prenomPS(String prenomPS) { this.CPS_prenomPS = prenomPS; }
	public String getCPS_noNat() { return CPS_noNat; }
	public void setCPS_noNat(String noNat) { this.CPS_noNat = noNat; }
}
