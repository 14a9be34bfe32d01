// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.clm.cryptolib.model;

public class CPSCard {

	public InfosPS getInfosPS() {
		throw new UnsupportedOperationException();
	}
}
