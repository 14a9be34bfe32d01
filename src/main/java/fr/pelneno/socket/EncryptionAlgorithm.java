package fr.pelneno.socket;

public class EncryptionAlgorithm {

	public byte[] decrypt(byte[] data) {
		throw new UnsupportedOperationException();
	}
}
