/*
 * Sends each client request for a service over HTTP and returns the result in Base64. Each public
 * method calls appeler with a service name, a path and a result object, then either Base64-encodes
 * the raw response body (reponseXml) or Base64-encodes the Java-serialised result object with its
 * traces (serialiser). appeler wraps the client's XML with the card holder identity from
 * identitePS and the reader name, posts it, and records both traces. The homologation variants
 * skip HTTP and read the response from a file named in the request.
 */
package fr.pelneno.teleservices;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.cryptolib.model.CPSCard;
import fr.pelneno.DaemonConfiguration;
import fr.pelneno.fse.InterAMC;
import fr.pelneno.fse.apCv.ApCV;
import fr.pelneno.fse.apCv.SignerVitale;
import fr.pelneno.fse.tpi.etatAmc.EtatAMC;
import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Client des téléservices (ADRi, IMTi, TPG, inter-AMC, état AMC, INSi, ApCV) : chaque requête du client
 * (XML en Base64) part en HTTP à l'adresse DaemonConfiguration.urlTeleservices + chemin du service, avec
 * l'identité de la CPS ; la réponse revient en Base64, avec les traces de l'échange (logOut envoyé,
 * logIn reçu) dans la forme que TraitementSV découpe ("Payload: " puis une ligne de tirets).
 */
public class TeleservicesSV {

	private static final Logger logger = LogManager.getLogger(TeleservicesSV.class);

	/**
	 * Shared counter that numbers exchanges across all instances and threads; the outbound and
	 * inbound traces of one call carry the same ID.
	 */
	private static final AtomicInteger idEchange = new AtomicInteger();

	/**
	 * Separator line that closes each outbound and inbound trace.
	 */
	private static final String TIRETS = "--------------------------------------";

	public TeleservicesSV() {
	}

	public String teleserviceAdri(String inputBuffer, String ressourcePS, String ressourceLecteur, boolean activerBusyFrame, FRM_BusyFrame busyFrame) throws Exception {
		if (activerBusyFrame && busyFrame != null)
			busyFrame.showAction(15, "Appel du téléservice ADRi en cours...");
		// ADRi returns a serialised ADRResponse with its traces, unlike IMTi, INSi and TPG, which
		// return the bare response body.
		return serialiser(appeler("ADRi", "adri", inputBuffer, ressourcePS, ressourceLecteur, new ADRResponse()));
	}

	public String teleserviceAdriHomologationFile(String inputBuffer) throws Exception {
		ADRResponse reponse = new ADRResponse();
		// No HTTP call is made: the file text becomes the response and both traces stay empty.
		reponse.setReponse(lireFichierInjecte(inputBuffer));
		return serialiser(reponse);
	}

	public String teleserviceImti(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("IMTi", "imti", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceImtiHomologationFile(String inputBuffer) throws Exception {
		// Reads the same kind of file as ADRi homologation, but returns the bare Base64 text, the
		// same form teleserviceImti returns.
		return new Base64().encode(lireFichierInjecte(inputBuffer).getBytes(StandardCharsets.UTF_8));
	}

	public String teleserviceTPGAbonnement(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("TPG abonnement", "tpg/abonnement", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceTPGConvention(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("TPG convention", "tpg/convention", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceTPGIDB(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("TPG IDB", "tpg/idb", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceTPGCLC(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("TPG CLC", "tpg/clc", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceInterAMC(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return serialiser(appeler("Annuaire AMC", "interamc", inputBuffer, ressourcePS, ressourceLecteur, new InterAMC()));
	}

	public String teleserviceRestitutionAMC(String inputBuffer) throws Exception {
		// With no CPS resource or reader, the request goes without a ps element or a lecteur
		// attribute.
		return serialiser(appeler("Etat AMC", "etatamc", inputBuffer, null, null, new EtatAMC()));
	}

	public String teleserviceINSI(String inputBuffer, String ressourcePS, String ressourceLecteur) throws Exception {
		return reponseXml(appeler("INSi", "insi", inputBuffer, ressourcePS, ressourceLecteur, new ReponseTeleservice()));
	}

	public String teleserviceApCVAuthentifierUtilisateurProximite(String inputBuffer, String ressourcePS) throws Exception {
		// ApCV calls pass no reader, so only the ps identity is added; ApCV and SignerVitale are
		// ReponseTeleservice subtypes, as appeler's type bound requires.
		return serialiser(appeler("ApCV authentification", "apcv/authentifier", inputBuffer, ressourcePS, null, new ApCV()));
	}

	public String teleserviceApCVRestituerContexteApCV(String inputBuffer, String ressourcePS) throws Exception {
		return serialiser(appeler("ApCV restitution du contexte", "apcv/restituer", inputBuffer, ressourcePS, null, new ApCV()));
	}

	public String teleserviceApCVDetruireContexte(String inputBuffer, String ressourcePS) throws Exception {
		return serialiser(appeler("ApCV destruction du contexte", "apcv/detruire", inputBuffer, ressourcePS, null, new ApCV()));
	}

	public String teleserviceApCVSignerVitale(String inputBuffer, String ressourcePS) throws Exception {
		return serialiser(appeler("ApCV signature Vitale", "apcv/signer", inputBuffer, ressourcePS, null, new SignerVitale()));
	}

	/**
	 * Envoie la requête du client (enveloppée avec l'identité PS et le lecteur) au service et garde la
	 * réponse et les traces dans l'objet donné. Une réponse d'erreur du service est gardée comme réponse.
	 */
	private <T extends ReponseTeleservice> T appeler(String nomService, String chemin, String inputBuffer, String ressourcePS, String ressourceLecteur, T reponse) throws Exception {
		// The envelope is <requete service=... lecteur=...>, then the ps element, then the
		// client's root element; the lecteur attribute and the ps element are each left out when
		// not available.
		Element requete = new Element("requete");
		requete.setAttribute("service", nomService);
		if (ressourceLecteur != null && !ressourceLecteur.isEmpty())
			requete.setAttribute("lecteur", ressourceLecteur);
		Element ps = identitePS(ressourcePS);
		if (ps != null)
			requete.addContent(ps);
		// The client's root element is detached because JDOM refuses to add an element that still
		// belongs to a document; bad Base64 or XML throws to the caller.
		requete.addContent(lireXml(new Base64().decode(inputBuffer)).getRootElement().detach());
		String payload = new XMLOutputter().outputString(requete);

		// For example, chemin tpg/abonnement posts to urlTeleservices followed by /tpg/abonnement.
		String url = DaemonConfiguration.urlTeleservices + "/" + chemin;
		int id = idEchange.incrementAndGet();
		// This 60 s limit covers the whole exchange and is separate from the 10 s connect timeout
		// set on the client.
		HttpRequest httpRequete = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "text/xml; charset=UTF-8")
				.header("Accept", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
				.build();
		// Keep this layout: the body sits between "Payload: " and the closing TIRETS line, and
		// changing either one breaks the split done by TraitementSV.
		reponse.setLogOut("Outbound Message\n" + TIRETS + "\nID: " + id + "\nAddress: " + url + "\nHttp-Method: POST\nEncoding: UTF-8"
				+ "\nHeaders: " + httpRequete.headers().map() + "\nPayload: " + payload + "\n" + TIRETS + "\n");
		logger.info("Appel du téléservice " + nomService + " : " + url);

		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		// send blocks until the whole body arrives and throws on a network failure or timeout; the
		// status code goes only into the trace and the log.
		HttpResponse<String> httpReponse = client.send(httpRequete, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		reponse.setReponse(httpReponse.body());
		reponse.setLogIn("Inbound Message\n" + TIRETS + "\nID: " + id + "\nAddress: " + url + "\nResponse-Code: " + httpReponse.statusCode()
				+ "\nEncoding: UTF-8\nHeaders: " + httpReponse.headers().map() + "\nPayload: " + httpReponse.body() + "\n" + TIRETS + "\n");
		logger.info("Réponse du téléservice " + nomService + " : code HTTP " + httpReponse.statusCode());
		return reponse;
	}

	/** Identité du porteur de la CPS du lecteur donné, ou null sans carte lisible. */
	private Element identitePS(String ressourcePS) {
		if (ressourcePS == null || ressourcePS.isEmpty())
			return null;
		try {
			// The resource is set before the card is read; any exception from either step gives a
			// warning and null, and the request then goes without ps.
			CryptoLibWrapper.setResource(ressourcePS);
			CPSCard carte = CryptoLibWrapper.readCardLite();
			if (carte == null || carte.getInfosPS() == null)
				return null;
			Element ps = new Element("ps");
			// String.valueOf writes a missing value as the text "null" instead of dropping the
			// attribute.
			ps.setAttribute("nom", String.valueOf(carte.getInfosPS().getNomExerc()));
			ps.setAttribute("prenom", String.valueOf(carte.getInfosPS().getPrenomUsuel()));
			ps.setAttribute("idNat", String.valueOf(carte.getInfosPS().getIdNatPS()));
			return ps;
		} catch (Exception e) {
			logger.warn("Pas d'identité CPS lue sur " + ressourcePS + " : " + e);
			return null;
		}
	}

	/** Contenu du fichier de réponse nommé par <root><fichier> (mode homologation). */
	private String lireFichierInjecte(String inputBuffer) throws Exception {
		// getChildText returns null when fichier is absent, and new File(null) then throws
		// NullPointerException; a relative name resolves against the working directory.
		String fichier = lireXml(new Base64().decode(inputBuffer)).getRootElement().getChildText("fichier");
		logger.info("Réponse du téléservice lue dans le fichier " + fichier);
		return new String(Files.readAllBytes(new File(fichier).toPath()), StandardCharsets.UTF_8);
	}

	private Document lireXml(byte[] xml) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// Any document with a DOCTYPE declaration is rejected, and build throws.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return builder.build(new ByteArrayInputStream(xml));
	}

	private String reponseXml(ReponseTeleservice reponse) {
		// The body is encoded as UTF-8 bytes before Base64, the same charset it was read with.
		return new Base64().encode(reponse.getReponse().getBytes(StandardCharsets.UTF_8));
	}

	private String serialiser(ReponseTeleservice reponse) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(reponse);
		// close flushes ObjectOutputStream's internal buffer; reading bos before that could return
		// incomplete data.
		oos.close();
		return new Base64().encode(bos.toByteArray());
	}
}
