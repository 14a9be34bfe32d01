/*
 * Parses an '@'-separated request, selects the resource on the static CryptoLibWrapper when one is
 * given, runs one named operation and wraps its result in an XML record returned in a StreamSV
 * with code 0. The resource is global wrapper state, so a request without ressource= acts on
 * whichever reader an earlier call selected. An unknown operation or a missing CPS throws instead
 * of returning an error code.
 */
package fr.pelneno.xmlRPCServeur;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.cryptolib.model.CPSCard;
import fr.pelneno.StreamSV;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Appels génériques de la librairie cryptographique CPS (Cryptolib) venant du client.
 * La requête est un texte : l'opération, puis ses paramètres nom=valeur séparés par des @, par exemple
 * « readCardLite@ressource=PSS_CPS » ou « readCard@ressource=PSS_CPS@codePorteur=1234 ».
 * Le résultat est rendu dans &lt;record&gt;&lt;operation&gt;...&lt;/operation&gt;&lt;/record&gt;.
 */
public class CLM {

	private static final Logger logger = LogManager.getLogger(CLM.class);

	public CLM() {
	}

	public StreamSV genericCall(String inputBuffer) throws Exception {
		String[] elements = inputBuffer.trim().split("@");
		String operation = elements[0];
		String ressource = null;
		String codePorteur = null;
		for (int i = 1; i < elements.length; i++) {
			if (elements[i].startsWith("ressource=")) {
				// substring(10) and substring(12) drop the "ressource=" and "codePorteur="
				// prefixes. A repeated parameter keeps its last value, and unknown parameters are
				// ignored.
				ressource = elements[i].substring(10);
			} else if (elements[i].startsWith("codePorteur=")) {
				codePorteur = elements[i].substring(12);
			}
		}
		logger.info("Appel Cryptolib : " + operation + " sur " + ressource);

		if (ressource != null) {
			CryptoLibWrapper.setResource(ressource);
		}
		// The operation name becomes the name of the result element, so it must be a valid XML
		// name; otherwise JDOM throws before the operation is even checked.
		Element resultat = new Element(operation);
		if (operation.equals("setResource")) {
			// la ressource est déjà choisie
		} else if (operation.equals("readCard")) {
			// The result of readCard is not used and its element stays empty, so only the absence
			// of an exception signals success. codePorteur is null when the parameter is omitted.
			CryptoLibWrapper.readCard(codePorteur);
		} else if (operation.equals("readCardLite")) {
			CPSCard cps = CryptoLibWrapper.readCardLite();
			if (cps == null) {
				throw new Exception("Aucune carte CPS dans le lecteur " + ressource);
			}
			resultat.addContent(new Element("CPS").setAttribute("nom", cps.getInfosPS().getNomExerc())
					.setAttribute("prenom", cps.getInfosPS().getPrenomUsuel()).setAttribute("idNat", cps.getInfosPS().getIdNatPS()));
		} else if (operation.equals("isSigned")) {
			resultat.setText(String.valueOf(CryptoLibWrapper.isSigned()));
		} else if (operation.equals("getSignatureCertificate")) {
			// Returns the certificate's encoded bytes as base64 text.
			resultat.setText(Base64.getEncoder().encodeToString(CryptoLibWrapper.getSignatureCertificate().getEncoded()));
		} else {
			throw new Exception("Opération Cryptolib inconnue : " + operation);
		}
		return new StreamSV(0, new XMLOutputter().outputString(new Element("record").addContent(resultat)));
	}
}
