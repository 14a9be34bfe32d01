/*
 * Checks a CPS certificate against a revocation list and its validity dates, and as a TimerTask
 * downloads that list from DaemonConfiguration.urlCRL each time the timer runs it. The list sits
 * in a static field shared by all instances, so one scheduled download serves every
 * revocationCheck.
 */
package fr.pelneno.crypto;

import fr.pelneno.DaemonConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contrôles du certificat de signature CPS (révocation, expiration) et, en tâche de fond, téléchargement de la
 * liste de révocation (CRL) depuis l'adresse DaemonConfiguration.urlCRL.
 */
public class CertificateTools extends TimerTask {

	private static final Logger logger = LogManager.getLogger(CertificateTools.class);

	/** Dernière CRL téléchargée. */
	private static X509CRL crl = null;

	public CertificateTools() {
	}

	public void run() {
		try {
			telechargerCRL();
		} catch (Exception e) {
			logger.error("Téléchargement de la CRL impossible : " + DaemonConfiguration.urlCRL, e);
		}
	}

	/**
	 * Synchronized on the class so the timer and a first revocationCheck never download at the
	 * same time; a failure leaves the previous list in place.
	 */
	private static synchronized X509CRL telechargerCRL() throws Exception {
		logger.info("Téléchargement de la CRL : " + DaemonConfiguration.urlCRL);
		try (InputStream in = new URL(DaemonConfiguration.urlCRL).openStream()) {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
		logger.info("CRL téléchargée : " + crl.getIssuerX500Principal().getName() + ", prochaine mise à jour le " + crl.getNextUpdate());
		return crl;
	}

	/** Vrai si le certificat est dans la CRL (téléchargée ici si aucune ne l'a encore été). */
	public boolean revocationCheck(X509Certificate cert) throws Exception {
		// When no list has been downloaded yet, the download happens here and its exception goes
		// to the caller.
		X509CRL liste = (crl != null ? crl : telechargerCRL());
		return liste.isRevoked(cert);
	}

	/** Vrai si le certificat est hors de sa période de validité. */
	public boolean expirationCheck(X509Certificate cert) {
		try {
			// Both expired and not-yet-valid certificates throw a subclass of
			// CertificateException, so both return true.
			cert.checkValidity();
			return false;
		} catch (CertificateException e) {
			return true;
		}
	}
}
