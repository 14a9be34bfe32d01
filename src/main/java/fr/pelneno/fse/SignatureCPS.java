/*
 * Mutable holder for the parts of a CPS signature: the certificate, its private key and a validity
 * flag, all empty until set by a caller.
 */
package fr.pelneno.fse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Signature CPS : certificat, clé privée et validité du certificat.
 */
public class SignatureCPS {

	private X509Certificate certificate = null;

	/**
	 * Stays false until a caller sets it; nothing in this class checks the certificate.
	 */
	private boolean certificateValidity = false;

	private PrivateKey privateKeyObj = null;

	public SignatureCPS() {
	}

	public X509Certificate getCertificate() { return certificate; }
	public void setCertificate(X509Certificate certificate) { this.certificate = certificate; }
	public boolean isCertificateValidity() { return certificateValidity; }
	public void setCertificateValidity(boolean certificateValidity) { this.certificateValidity = certificateValidity; }
	public PrivateKey getPrivateKeyObj() { return privateKeyObj; }
	public void setPrivateKeyObj(PrivateKey privateKeyObj) { this.privateKeyObj = privateKeyObj; }
}
