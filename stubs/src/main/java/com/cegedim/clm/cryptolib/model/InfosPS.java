// Stand-in (stubs/) de la bibliothèque cryptographique CPS (com.cegedim.clm.cryptolib) : identité du porteur
// d'une carte CPS, seuls les membres que le démon appelle.
package com.cegedim.clm.cryptolib.model;

public class InfosPS {

	private final String nomExerc;

	private final String prenomUsuel;

	private final String idNatPS;

	public InfosPS(String nomExerc, String prenomUsuel, String idNatPS) {
		this.nomExerc = nomExerc;
		this.prenomUsuel = prenomUsuel;
		this.idNatPS = idNatPS;
	}

	public String getNomExerc() {
		return nomExerc;
	}

	public String getPrenomUsuel() {
		return prenomUsuel;
	}

	public String getIdNatPS() {
		return idNatPS;
	}
}
