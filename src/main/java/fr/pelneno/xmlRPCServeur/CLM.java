package fr.pelneno.xmlRPCServeur;

import fr.pelneno.StreamSV;

public class CLM {

	public CLM() {
	}

	public StreamSV genericCall(String inputBuffer) {
		throw new UnsupportedOperationException();
	}
}
