package fr.pelneno.utils;

public class CartesVirtuelles {

	public CartesVirtuelles(String socle) {
	}

	public int valideCarte(String noCarte, int typeCarte) {
		throw new UnsupportedOperationException();
	}

	public int valideCarte(String noCarte, String typeCarte) {
		throw new UnsupportedOperationException();
	}

	public int reinitSesam_ini() {
		throw new UnsupportedOperationException();
	}

	public int update_sesam_ini_modeCAS(boolean modeCAS) {
		throw new UnsupportedOperationException();
	}
}
