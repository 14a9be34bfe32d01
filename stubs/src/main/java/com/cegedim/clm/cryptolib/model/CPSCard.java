// Stand-in (stubs/) de la bibliothèque cryptographique CPS (com.cegedim.clm.cryptolib) : carte CPS lue par
// CryptoLibWrapper.readCardLite(), seuls les membres que le démon appelle.
package com.cegedim.clm.cryptolib.model;

public class CPSCard {

	private final InfosPS infosPS;

	public CPSCard(InfosPS infosPS) {
		this.infosPS = infosPS;
	}

	public InfosPS getInfosPS() {
		return infosPS;
	}
}
