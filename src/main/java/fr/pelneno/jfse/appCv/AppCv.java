package fr.pelneno.jfse.appCv;

public class AppCv {

	public static RetourNFC scanNFC(String inputBuffer) {
		throw new UnsupportedOperationException();
	}
}
