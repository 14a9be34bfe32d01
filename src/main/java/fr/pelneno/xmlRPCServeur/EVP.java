package fr.pelneno.xmlRPCServeur;

public class EVP {

	public EVP() {
	}

	public int createSpotFile(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public int createSpotFileJson(String inputBuffer) {
		throw new UnsupportedOperationException();
	}

	public void executeSparam() {
		throw new UnsupportedOperationException();
	}
}
