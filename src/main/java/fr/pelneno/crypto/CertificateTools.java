package fr.pelneno.crypto;

import java.security.cert.X509Certificate;
import java.util.TimerTask;

public class CertificateTools extends TimerTask {

	public CertificateTools() {
	}

	public void run() {
		throw new UnsupportedOperationException();
	}

	public boolean revocationCheck(X509Certificate cert) {
		throw new UnsupportedOperationException();
	}

	public boolean expirationCheck(X509Certificate cert) {
		throw new UnsupportedOperationException();
	}
}
