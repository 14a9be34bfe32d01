// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.clm.cryptolib.model;

public class InfosPS {

	public String getNomExerc() {
		throw new UnsupportedOperationException();
	}

	public String getPrenomUsuel() {
		throw new UnsupportedOperationException();
	}

	public String getIdNatPS() {
		throw new UnsupportedOperationException();
	}
}
