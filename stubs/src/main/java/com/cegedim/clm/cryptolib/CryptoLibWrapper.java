// Stand-in (stubs/) de la bibliothèque cryptographique CPS (com.cegedim.clm.cryptolib) : seuls les membres que le
// démon appelle. La carte CPS est le jeton PKCS#11 softhsm2 que crée stubs/crypto/creer-cps.sh ; il est ouvert par le
// fournisseur SunPKCS11 de Java configuré sous le nom CPS (fournisseur « SunPKCS11-CPS ») et lu sans code porteur
// par pkcs11-tool (opensc). Réglages : le fichier que donne la propriété système cryptolib.properties (défaut
// cps/cryptolib.properties) : pkcs11 = configuration SunPKCS11, lecteur = ressource du lecteur qui porte la carte.
// L'environnement doit donner SOFTHSM2_CONF (fichier écrit par le script).
package com.cegedim.clm.cryptolib;

import com.cegedim.clm.cryptolib.model.CPSCard;
import com.cegedim.clm.cryptolib.model.InfosPS;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class CryptoLibWrapper {

	/** Etiquette du certificat (et de la clé) de signature dans le jeton. */
	private static final String ETIQUETTE = "cps";

	private static Mode mode = null;

	private static String ressource = "";

	private static Properties reglages = null;

	private static Properties configPKCS11 = null;

	private static AuthProvider fournisseur = null;

	/** Jeton ouvert avec le bon code porteur, null tant qu'aucune authentification n'a réussi. */
	private static KeyStore carteAuthentifiee = null;

	public static void setMode(CryptoLibWrapper.Mode mode) {
		CryptoLibWrapper.mode = mode;
	}

	public static synchronized void setResource(String resource) {
		ressource = (resource == null ? "" : resource);
	}

	/** Lit la carte du lecteur choisi en présentant le code porteur : une erreur si pas de carte ou code faux. */
	public static synchronized void readCard(String codePorteur) throws Exception {
		if (!carteDansLecteur()) {
			throw new Exception("Aucune carte CPS dans le lecteur " + ressource);
		}
		AuthProvider p = fournisseur();
		carteAuthentifiee = null;
		p.logout();
		if (codePorteur == null || codePorteur.equalsIgnoreCase("NULL")) {
			throw new Exception("Code porteur absent");
		}
		KeyStore ks = KeyStore.getInstance("PKCS11", p);
		ks.load(null, codePorteur.toCharArray()); // échoue si le code porteur est faux
		carteAuthentifiee = ks;
	}

	/** Identité du porteur lue dans le sujet du certificat, sans code porteur ; null sans carte. */
	public static synchronized CPSCard readCardLite() throws Exception {
		if (!carteDansLecteur()) {
			return null;
		}
		Map<String, String> oids = new HashMap<String, String>();
		oids.put("2.5.4.4", "SN");
		oids.put("2.5.4.42", "GN");
		oids.put("2.5.4.5", "SERIALNUMBER");
		String dn = getSignatureCertificate().getSubjectX500Principal().getName(X500Principal.RFC2253, oids);
		Map<String, String> sujet = new HashMap<String, String>();
		for (Rdn rdn : new LdapName(dn).getRdns()) {
			sujet.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
		}
		return new CPSCard(new InfosPS(sujet.get("SN"), sujet.get("GN"), sujet.get("SERIALNUMBER")));
	}

	public static synchronized boolean isSigned() {
		return carteAuthentifiee != null && carteDansLecteur();
	}

	/** Certificat de signature du jeton (objet public, lu sans code porteur), null sans carte. */
	public static synchronized X509Certificate getSignatureCertificate() throws Exception {
		if (!carteDansLecteur()) {
			return null;
		}
		fournisseur();
		Process p = new ProcessBuilder("pkcs11-tool", "--module", configPKCS11.getProperty("library"), "--slot",
				configPKCS11.getProperty("slot"), "--read-object", "--type", "cert", "--label", ETIQUETTE)
				.redirectError(Redirect.DISCARD).start();
		byte[] der = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0 || der.length == 0) {
			throw new Exception("Lecture du certificat de la carte CPS impossible");
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** Clé privée de signature : demande une carte authentifiée par readCard. */
	public static synchronized PrivateKey getSignaturePrivateKey() throws Exception {
		if (!isSigned()) {
			throw new Exception("Carte CPS non authentifiée");
		}
		for (String alias : Collections.list(carteAuthentifiee.aliases())) {
			if (carteAuthentifiee.isKeyEntry(alias)) {
				return (PrivateKey) carteAuthentifiee.getKey(alias, null);
			}
		}
		return null;
	}

	private static boolean carteDansLecteur() {
		String lecteur = reglages().getProperty("lecteur", "");
		return !lecteur.isEmpty() && (ressource.equals(lecteur) || ressource.equals("PSS Reader on " + lecteur));
	}

	private static Properties reglages() {
		if (reglages == null) {
			reglages = charger(System.getProperty("cryptolib.properties", "cps/cryptolib.properties"));
		}
		return reglages;
	}

	private static AuthProvider fournisseur() {
		if (fournisseur == null) {
			String config = reglages().getProperty("pkcs11");
			configPKCS11 = charger(config);
			fournisseur = (AuthProvider) Security.getProvider("SunPKCS11").configure(config);
			Security.addProvider(fournisseur);
		}
		return fournisseur;
	}

	private static Properties charger(String fichier) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(fichier)) {
			p.load(in);
		} catch (Exception e) {
			// sans réglages, aucun lecteur ne porte de carte
		}
		return p;
	}

	public enum Mode {
		DISPLAY_NO_ERRORS
	}
}
