/*
 * Runs CPS card signing and Cryptolib calls end to end against a softhsm2 token. A one-time setup
 * creates the token, test CA and CRL when target/cps/cryptolib.properties is missing. It then
 * points the daemon configuration at that CRL and at the SESAM-Vitale library folder, puts the
 * card file in the PSS_CPS reader and initialises SesamVitaleMT before any test runs. Each test
 * calls Traitement.executer, checks the global error code of the relevant ExchangeMessage and
 * reads its buffer with the buffer tags stripped. Certificates written under target/cps are the
 * reference for signature, revocation and expiry checks.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Carte CPS du lecteur PSS_CPS (jeton softhsm2, code porteur 1234) : signature de document et appels Cryptolib. */
class CryptoCPSTest {

	/**
	 * Reader arguments: channel 0, a PCSC reader whose PS resource is PSS_CPS and whose Vitale
	 * resource is PSS_VITALE, and the holder code 1234 of the token.
	 */
	static final String LECTEUR = "canal=\"0\" lecteur=\"PCSC2@PS=PSS_CPS@VITALE=PSS_VITALE\" CodePorteurPS=\"1234\"";

	/** Jeton CPS, AC de test et CRL faits par le script des stand-ins (s'il n'a pas déjà tourné). */
	@BeforeAll
	static void creerCPS() throws Exception {
		// The script runs only when its output is absent, and a non-zero exit status fails the
		// setup before any test starts.
		if (!new File("target/cps/cryptolib.properties").exists()) {
			assertEquals(0, new ProcessBuilder("stubs/crypto/creer-cps.sh", "target/cps").inheritIO().start().waitFor());
		}
		// The CRL is given as a file: URI, so revocation checks read the CRL that the script
		// wrote.
		DaemonConfiguration.urlCRL = new File("target/cps/crl/ac.crl").toURI().toString();
		// stand-in SESAM-Vitale construit par stubs/pom.xml : la CPS du porteur du jeton dans le lecteur PSS_CPS
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
		// REPLACE_EXISTING lets the copy overwrite a card left in the reader by another test
		// class; init is called only after the library folder and the card are in place.
		Files.copy(Path.of("stubs/sesam/cartes/cps1.txt"), Path.of("stubs/target/lecteurs/PSS_CPS"), StandardCopyOption.REPLACE_EXISTING);
		SesamVitaleMT.init();
	}

	/**
	 * Parses a certificate that the setup script wrote under target/cps; try-with-resources closes
	 * the stream even when parsing throws.
	 */
	static X509Certificate certificat(String fichier) throws Exception {
		try (InputStream in = new FileInputStream("target/cps/" + fichier)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The anchored regex removes only the leading buffer tag, with any attributes, and the final
	 * closing tag, so <buffer cp='1' >abc</buffer> gives abc and tags inside the payload are kept.
	 */
	static String contenu(ExchangeMessage reponse) {
		return reponse.getBuffer().replaceAll("^<buffer[^>]*>|</buffer>$", "");
	}

	@Test
	void signeLeDocumentAvecLaCPS() throws Exception {
		String document = "<dLOI><patient>DURAND</patient></dLOI>";
		// The document travels Base64-encoded inside DOCUMENTXML, and the signed result is taken
		// from the last response in the list.
		List<ExchangeMessage> reponses = Traitement.executer("CRYPTO_CERTIFICAT_CPS", LECTEUR,
				"<DOCUMENTXML>" + Base64.getEncoder().encodeToString(document.getBytes()) + "</DOCUMENTXML>");
		ExchangeMessage reponse = reponses.get(reponses.size() - 1);
		assertEquals("0", reponse.getErreurglobale());

		// The payload is Base64, read with the MIME decoder so that line breaks are tolerated, of
		// an S/MIME multipart message. Every signer must verify against the public key of cps.pem,
		// there must be exactly one signer, and the signed content must equal the original bytes.
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties()),
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(contenu(reponse))));
		SMIMESigned signe = new SMIMESigned((MimeMultipart) message.getContent());
		X509Certificate cps = certificat("cps.pem");
		for (SignerInformation signataire : signe.getSignerInfos().getSigners()) {
			assertTrue(signataire.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cps)));
		}
		assertEquals(1, signe.getSignerInfos().size());
		assertEquals(document, new String(signe.getContent().getInputStream().readAllBytes()));
	}

	@Test
	void sansDocumentRepond7006() {
		// An empty buffer carries no DOCUMENTXML element, and the last response must then report
		// global error 7006.
		List<ExchangeMessage> reponses = Traitement.executer("CRYPTO_CERTIFICAT_CPS", LECTEUR, "");
		assertEquals("7006", reponses.get(reponses.size() - 1).getErreurglobale());
	}

	@Test
	void appelGeneriqueDeLaCryptolib() throws Exception {
		// CLM_GENERICCALL takes method@ressource=name in the buffer with no reader arguments, and
		// readCardLite returns the holder fields as one CPS element.
		ExchangeMessage identite = Traitement.executer("CLM_GENERICCALL", "", "readCardLite@ressource=PSS_CPS").get(0);
		assertEquals("0", identite.getErreurglobale());
		assertEquals("<record><readCardLite><CPS nom=\"MARTIN\" prenom=\"PAUL\" idNat=\"899900012345\" /></readCardLite></record>", contenu(identite));

		ExchangeMessage certificat = Traitement.executer("CLM_GENERICCALL", "", "getSignatureCertificate@ressource=PSS_CPS").get(0);
		// The answer must contain the Base64 DER encoding of cps.pem, which ties the card in the
		// reader to the token's certificate.
		assertTrue(contenu(certificat).contains(Base64.getEncoder().encodeToString(certificat("cps.pem").getEncoded())));

		// The same call on the Vitale resource must fail with -1.
		assertEquals("-1", Traitement.executer("CLM_GENERICCALL", "", "readCardLite@ressource=PSS_VITALE").get(0).getErreurglobale());
	}

	@Test
	void revocationEtExpirationSelonLaCRL() throws Exception {
		// run() is called on its own instance before the checks on a second instance. Each
		// certificate must be flagged only for its own fault: cps.pem for neither, revoque.pem as
		// revoked only, expire.pem as expired only.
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
