package fr.pelneno.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.DaemonConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateToolsTest {

	/** Jeton CPS, AC de test et CRL faits par le script des stand-ins (s'il n'a pas déjà tourné). */
	@BeforeAll
	static void creerCPS() throws Exception {
		if (!new File("run/cps/cryptolib.properties").exists()) {
			assertEquals(0, new ProcessBuilder("stubs/crypto/creer-cps.sh", "run/cps").inheritIO().start().waitFor());
		}
	}

	static X509Certificate certificat(String fichier) throws Exception {
		try (InputStream in = new FileInputStream("run/cps/" + fichier)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	void revocationEtExpirationSelonLaCRL() throws Exception {
		DaemonConfiguration.urlCRL = new File("run/cps/crl/ac.crl").toURI().toString();
		new CertificateTools().run();
		CertificateTools ct = new CertificateTools();

		X509Certificate valide = certificat("cps.pem");
		assertFalse(ct.revocationCheck(valide));
		assertFalse(ct.expirationCheck(valide));

		X509Certificate revoque = certificat("revoque.pem");
		assertTrue(ct.revocationCheck(revoque));
		assertFalse(ct.expirationCheck(revoque));

		X509Certificate expire = certificat("expire.pem");
		assertFalse(ct.revocationCheck(expire));
		assertTrue(ct.expirationCheck(expire));
	}
}
