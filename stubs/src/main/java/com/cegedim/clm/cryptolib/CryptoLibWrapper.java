// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.clm.cryptolib;

import com.cegedim.clm.cryptolib.model.CPSCard;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CryptoLibWrapper {

	public static void setMode(CryptoLibWrapper.Mode mode) {
		throw new UnsupportedOperationException();
	}

	public static void setResource(String resource) {
		throw new UnsupportedOperationException();
	}

	public static void readCard(String codePorteur) {
		throw new UnsupportedOperationException();
	}

	public static CPSCard readCardLite() {
		throw new UnsupportedOperationException();
	}

	public static boolean isSigned() {
		throw new UnsupportedOperationException();
	}

	public static X509Certificate getSignatureCertificate() {
		throw new UnsupportedOperationException();
	}

	public static PrivateKey getSignaturePrivateKey() {
		throw new UnsupportedOperationException();
	}

	public enum Mode {
		DISPLAY_NO_ERRORS
	}
}
