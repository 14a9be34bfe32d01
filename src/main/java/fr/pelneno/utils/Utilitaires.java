package fr.pelneno.utils;

public class Utilitaires {

	public static String WIN_PROGRAMFILES;

	public static String WIN_WINDIR;

	public static String WIN_SYSTEM32;

	public static String WIN_API_SSV;

	public static String WIN_API_SRT;

	public static String WIN_API_STS;

	public static String WIN_API_ADM;

	public static String MAC_API_SSV;

	public static String MAC_API_SRT;

	public Utilitaires() {
	}

	public static int getOSType() {
		throw new UnsupportedOperationException();
	}

	public static String getPID() {
		throw new UnsupportedOperationException();
	}

	public static void appleScriptActivateWindow() {
		throw new UnsupportedOperationException();
	}

	public static void restartDaemon() {
		throw new UnsupportedOperationException();
	}

	public static String getCPSName(String ressourcePSCryptolib) {
		throw new UnsupportedOperationException();
	}

	public static String getCpsReaderName(String immatriculation) {
		throw new UnsupportedOperationException();
	}

	public String xmlFormat(String value) {
		throw new UnsupportedOperationException();
	}

	public void lireSesamIni() {
		throw new UnsupportedOperationException();
	}
}
