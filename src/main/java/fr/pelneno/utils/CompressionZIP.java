package fr.pelneno.utils;

public class CompressionZIP {

	public CompressionZIP() {
	}

	public static byte[] unzipDataFromBytes(byte[] zipped) {
		throw new UnsupportedOperationException();
	}
}
