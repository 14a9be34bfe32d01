// Stand-in (stubs/) des téléservices de l'Assurance Maladie et des complémentaires (ADRi, IMTi, INSi, TPG,
// inter-AMC, état AMC, ApCV) : petit serveur HTTP qui répond à chaque requête POST /teleservices/<service>
// depuis un fichier de données (donnees.xml), cherché avec les identifiants de la requête (NIR, DATE_NAISSANCE,
// RANG, NUMERO_AMC, ID_APCV, ID_CONTEXTE...) ; une personne ou un organisme inconnu donne une erreur (HTTP 404).
// Lancement : java stubs/teleservices/ServeurTeleservices.java <port> stubs/teleservices/donnees.xml
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServeurTeleservices {

	static Document donnees;

	static final Set<String> contextesDetruits = ConcurrentHashMap.newKeySet();

	static class Inconnu extends Exception {
		Inconnu(String message) { super(message); }
	}

	public static void main(String[] args) throws Exception {
		donnees = lire(Files.readAllBytes(Path.of(args[1])));
		// The server listens in plain HTTP on localhost only and checks no identity or credential
		// of the caller, whereas the Assurance Maladie teleservices are reached over HTTPS and
		// require authentication.
		HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		serveur.createContext("/teleservices/", ServeurTeleservices::traiter);
		serveur.start();
		System.out.println("Téléservices (stand-in) sur http://localhost:" + args[0] + "/teleservices/");
	}

	static void traiter(HttpExchange echange) {
		int code = 200;
		String reponse;
		String service = echange.getRequestURI().getPath().substring("/teleservices/".length());
		try {
			reponse = "<reponse service=\"" + service + "\">" + repondre(service, lire(echange.getRequestBody().readAllBytes())) + "</reponse>";
		} catch (Inconnu e) {
			code = 404;
			reponse = "<erreur service=\"" + service + "\" code=\"404\">" + e.getMessage() + "</erreur>";
		} catch (Exception e) {
			code = 400;
			reponse = "<erreur service=\"" + service + "\" code=\"400\">Requête invalide</erreur>";
		}
		System.out.println(service + " -> " + code);
		try {
			byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
			echange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			echange.sendResponseHeaders(code, octets.length);
			echange.getResponseBody().write(octets);
		} catch (Exception e) {
			System.out.println("Réponse non envoyée : " + e);
		}
		echange.close();
	}

	static String repondre(String service, Document req) throws Exception {
		String aujourdhui = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		switch (service) {
		case "adri": {
			Element a = assure(req);
			Element droits = fils(a, "droits");
			String etat = ouvert(droits, valeur(req, "DATE_CONSULTATION", aujourdhui)) ? "OUVERTS" : "FERMES";
			return "<etatDroits>" + etat + "</etatDroits>" + xml(fils(a, "identite")) + xml(droits);
		}
		case "imti": {
			Element medecin = fils(assure(req), "medecinTraitant");
			return medecin == null ? "<medecinTraitant/>" : xml(medecin);
		}
		case "insi": {
			Element a = assure(req);
			return xml(fils(a, "ins")) + xml(fils(a, "identite"));
		}
		case "tpg/abonnement": {
			Element amc = amc(req);
			return "<abonnement numeroAMC=\"" + amc.getAttribute("numero") + "\" abonne=\"" + amc.getAttribute("tpg") + "\"/>";
		}
		case "tpg/convention": {
			Element amc = amc(req);
			return "<convention numeroAMC=\"" + amc.getAttribute("numero") + "\" reference=\"" + amc.getAttribute("convention") + "\" taux=\"" + amc.getAttribute("taux") + "\"/>";
		}
		case "tpg/idb":
		case "tpg/clc": {
			Element amc = amc(req);
			Element adhesion = adhesion(assure(req), amc);
			boolean ouverts = ouvert(adhesion, valeur(req, "DATE_SOINS", aujourdhui));
			String retour = "<droitsAMC etat=\"" + (ouverts ? "OUVERTS" : "FERMES") + "\"/>" + xml(adhesion);
			if (service.equals("tpg/idb"))
				return retour;
			BigDecimal montant = new BigDecimal(valeur(req, "MONTANT", null));
			BigDecimal part = ouverts ? montant.multiply(new BigDecimal(amc.getAttribute("taux"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO.setScale(2);
			return retour + "<montants total=\"" + montant + "\" partAMC=\"" + part + "\" resteACharge=\"" + montant.subtract(part) + "\"/>";
		}
		case "interamc":
			return xml(amc(req));
		case "etatamc": {
			Element amc = amc(req);
			return "<etatAMC numeroAMC=\"" + amc.getAttribute("numero") + "\" etat=\"" + amc.getAttribute("etat") + "\" date=\"" + aujourdhui + "\"/>";
		}
		case "apcv/authentifier": {
			Element apcv = cherche("apcv", "id", valeur(req, "ID_APCV", null), "Application carte Vitale inconnue");
			contextesDetruits.remove(apcv.getAttribute("contexte"));
			return "<contexte id=\"" + apcv.getAttribute("contexte") + "\"/>" + xml(fils(personne(apcv), "identite"));
		}
		case "apcv/restituer": {
			Element a = personne(contexte(req));
			return "<contexte id=\"" + valeur(req, "ID_CONTEXTE", null) + "\"/>" + xml(fils(a, "identite")) + xml(fils(a, "droits"));
		}
		case "apcv/detruire":
			contexte(req);
			contextesDetruits.add(valeur(req, "ID_CONTEXTE", null));
			return "<contexte id=\"" + valeur(req, "ID_CONTEXTE", null) + "\" detruit=\"1\"/>";
		case "apcv/signer": {
			String id = contexte(req).getAttribute("contexte");
			// No key is involved here. The returned value is the base64 SHA-256 digest of the
			// context id followed by DONNEES, so anyone holding both can recompute it, unlike a
			// real signature, which needs the signer's private key.
			byte[] empreinte = MessageDigest.getInstance("SHA-256").digest((id + valeur(req, "DONNEES", null)).getBytes(StandardCharsets.UTF_8));
			return "<signature contexte=\"" + id + "\">" + Base64.getEncoder().encodeToString(empreinte) + "</signature>";
		}
		default:
			throw new Inconnu("Service inconnu");
		}
	}

	static Element assure(Document req) throws Exception {
		Element a = cherche("assure", "NIR", valeur(req, "NIR", null), "Assuré inconnu");
		for (String cle : new String[] { "DATE_NAISSANCE", "RANG" }) {
			String v = valeur(req, cle, a.getAttribute(cle));
			if (!v.equals(a.getAttribute(cle)))
				throw new Inconnu("Assuré inconnu");
		}
		return a;
	}

	static Element amc(Document req) throws Exception {
		return cherche("amc", "numero", valeur(req, "NUMERO_AMC", null), "Organisme complémentaire inconnu");
	}

	static Element adhesion(Element assure, Element amc) throws Inconnu {
		NodeList l = assure.getElementsByTagName("adhesion");
		for (int i = 0; i < l.getLength(); i++)
			if (((Element) l.item(i)).getAttribute("amc").equals(amc.getAttribute("numero")))
				return (Element) l.item(i);
		throw new Inconnu("Assuré sans adhésion à cet organisme complémentaire");
	}

	static Element contexte(Document req) throws Exception {
		String id = valeur(req, "ID_CONTEXTE", null);
		if (contextesDetruits.contains(id))
			throw new Inconnu("Contexte ApCV inconnu");
		return cherche("apcv", "contexte", id, "Contexte ApCV inconnu");
	}

	static Element personne(Element apcv) throws Inconnu {
		return cherche("assure", "NIR", apcv.getAttribute("NIR"), "Assuré inconnu");
	}

	static Element cherche(String type, String attribut, String valeur, String erreur) throws Inconnu {
		NodeList l = donnees.getElementsByTagName(type);
		for (int i = 0; i < l.getLength(); i++)
			if (((Element) l.item(i)).getAttribute(attribut).equals(valeur))
				return (Element) l.item(i);
		throw new Inconnu(erreur);
	}

	static boolean ouvert(Element periode, String date) {
		return periode.getAttribute("debut").compareTo(date) <= 0 && date.compareTo(periode.getAttribute("fin")) <= 0;
	}

	/** Texte du premier élément de ce nom dans la requête, défaut s'il manque (sans défaut : requête invalide). */
	static String valeur(Document req, String nom, String defaut) {
		NodeList l = req.getElementsByTagName(nom);
		if (l.getLength() > 0)
			return l.item(0).getTextContent().trim();
		if (defaut == null)
			throw new IllegalArgumentException(nom + " manquant");
		return defaut;
	}

	static Element fils(Element parent, String nom) {
		NodeList l = parent.getElementsByTagName(nom);
		return l.getLength() > 0 ? (Element) l.item(0) : null;
	}

	static String xml(Element element) throws Exception {
		StringWriter sortie = new StringWriter();
		var transformeur = TransformerFactory.newInstance().newTransformer();
		transformeur.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformeur.transform(new DOMSource(element), new StreamResult(sortie));
		return sortie.toString();
	}

	static Document lire(byte[] xml) throws Exception {
		DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
		fabrique.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return fabrique.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}
