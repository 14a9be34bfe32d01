package fr.pelneno;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.xmlRPCServeur.CLM;
import fr.pelneno.xmlRPCServeur.EVP;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Handlers for client commands. Each one reads its parameters from the received XML element, calls
 * the API and sends exactly one response through sckDemon. When an exception occurs, the response
 * has an empty buffer (or only the header) and -1 as the last argument.
 */
public class TraitementSV {

	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

	/**
	 * This must be set before any handler runs. Each handler reads it before its try block, so a
	 * null here throws out of the handler and no response is sent.
	 */
	public ConnexionSocket_Demon sckDemon = null;

	/**
	 * Execute un appel a la fonction SRT_RechercherParMotCle de l'API et renvoie le resultat au client.
	 * @param root Element d'entree contenant le nom de la fonction et ses parametres
	 */
	private void fctSRT_RechercherParMotCle(Element root){
		logger.info("Execution de la fonction : SRT_RechercherParMotCle");
		// The monitoring window is optional. Every access to it is guarded so handlers also work
		// when it is absent.
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_RechercherParMotCle");
		try{
			// If the attribute is missing or not numeric, new Integer throws. The catch block then
			// replies with -1.
			int cadreRecherche = new Integer(root.getChild("function").getChild("name").getAttributeValue("CadreRecherche"));
			String motCle = root.getChild("function").getChild("name").getAttributeValue("MotCle");

			// Reinitialisation de la librairie SRT
			SesamVitaleMT.srtTermLIB();
			// Every SRT handler terminates the library and then initialises it again from the ini
			// path before the call. Each request therefore starts from a freshly loaded library
			// state, and the order must stay terminate then init.
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream  = SesamVitaleMT.srtRechercherParMotCle(motCle, cadreRecherche);

			sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", "", 0, -1));
		}
	}

	/**
	 * Filter search. The result buffer and the API error code are returned to the client
	 * unchanged.
	 */
	private void fctSRT_RechercherParFiltre(Element root){
		logger.info("Execution de la fonction : SRT_RechercherParFiltre");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_RechercherParFiltre");
		try{
			String filtre = root.getChild("function").getChild("name").getAttributeValue("Filtre");
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtRechercherParFiltre(filtre);

			sckDemon.sendCommand(generateRequest("SRT_RechercherParFiltre", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_RechercherParFiltre", "", 0, -1));
		}
	}

	private void fctSRT_AnnulerModification(Element root){
		logger.info("Execution de la fonction : SRT_AnnulerModification");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_AnnulerModification");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtAnnulerModification(identifiant,inputBuffer);
			// The referential is saved only when the cancellation succeeded (error 0). A failed
			// call leaves the saved referential untouched.
			if (stream.getError()== 0)
				SesamVitaleMT.srtSauvegarderReferentiel("referentiel modifie par utilisateur");
			sckDemon.sendCommand(generateRequest("SRT_AnnulerModification", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_AnnulerModification", "", 0, -1));
		}
	}

	/**
	 * Modifies a datum at the given reference date. The referential is saved only when the API
	 * returns 0.
	 */
	private void fctSRT_ModifierDonnee(Element root){
		logger.info("Execution de la fonction : SRT_ModifierDonnee");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ModifierDonnee");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtModifierDonnee(identifiant, dateReference, inputBuffer);
			if (stream.getError()== 0)
				SesamVitaleMT.srtSauvegarderReferentiel("referentiel modifie par utilisateur");

			sckDemon.sendCommand(generateRequest("SRT_ModifierDonnee", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_ModifierDonnee", "", 0, -1));
		}
	}

	private void fctSRT_ConsulterDonnee(Element root){
		logger.info("Execution de la fonction : SRT_ConsulterDonnee");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ConsulterDonnee");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());

			StreamSV stream = SesamVitaleMT.srtConsulterDonnee(identifiant, dateReference, inputBuffer);

			sckDemon.sendCommand(generateRequest("SRT_ConsulterDonnee", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_ConsulterDonnee", "", 0, -1));
		}
	}

	private void fctSRT_ConsulterDonneeListe(Element root){
		logger.info("Execution de la fonction : SRT_ConsulterDonneeListe");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ConsulterDonneeListe");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());

			// Each buffer element triggers its own consultation. Results are kept in bufferOut in
			// the same order as the input elements.
			List listBuffer = root.getChild("function").getChildren("buffer");
			Iterator itBuffer = listBuffer.iterator();
			if (listBuffer.size()>0) {
				String bufferOut[] = new String[listBuffer.size()];
				for (int i=0; i<listBuffer.size();i++) 
				{
					Element buffer = (Element) itBuffer.next();
					String inputBuffer = buffer.getValue();
					StreamSV stream = SesamVitaleMT.srtConsulterDonnee(identifiant, dateReference, inputBuffer);
					bufferOut[i] = stream.getBuffer();

					// Per-buffer errors only reach the monitoring window, and the window is left
					// showing the last one. The response always carries error 0.
					if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
				}
				sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", bufferOut, 0, 0));

			} else {
				// With no buffer element, an empty result is sent with status 0, not as an error.
				sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", "", 0, 0));
			}
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", "", 0, -1));
		}
	}

	private void fctSRT_AppliquerRegle(Element root){
		logger.info("Execution de la fonction : SRT_AppliquerRegle");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_AppliquerRegle");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtAppliquerRegle(identifiant, inputBuffer);
			sckDemon.sendCommand(generateRequest("SRT_AppliquerRegle", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_AppliquerRegle", "", 0, -1));
		}
	}

	/***********************************************
	 * Appel de la classe CLM venant du client
	 ***********************************************/

	private void fctCLM_genericCall(Element root){
		logger.info("Execution de la fonction : CLM_genericCall");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("CLM_genericCall");
		try{
			// Appel de la fonction
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			CLM clm = new CLM();
			StreamSV stream = clm.genericCall(inputBuffer);
			/* Retour des infos au client */
			sckDemon.sendCommand(generateRequest("CLM_genericCall", stream.getBuffer(), 0, stream.getError()));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("CLM_genericCall", "", 0, -1));
		}
	}

	/***********************************************
	 * Appel de la classe EVP venant du client
	 ***********************************************/

	private void fctEVP_createSpotFile(Element root){
		logger.info("Execution de la fonction : EVP_createSpotFile");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("EVP_createSpotFile");
		try{
			// Appel de la fonction
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			EVP evp = new EVP();
			// The EVP result code goes in the fourth argument, the slot that exceptions fill with
			// -1. The third argument stays 0.
			int errorCode = evp.createSpotFile(inputBuffer);
			/* Retour des infos au client */
			sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, errorCode));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(errorCode);
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, -1));
		}
	}

	private void fctEVP_createSpotFileJson(Element root){
		logger.info("Execution de la fonction : EVP_createSpotFileJson");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("EVP_createSpotFileJson");
		try{
			// Appel de la fonction
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			EVP evp = new EVP();
			int errorCode = evp.createSpotFileJson(inputBuffer);
			/* Retour des infos au client */
			sckDemon.sendCommand(generateRequest("EVP_createSpotFileJson", "", 0, errorCode));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(errorCode);
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("EVP_createSpotFileJson", "", 0, -1));
		}
	}

	private void fctEVP_executeSparam(Element root){
		logger.info("Execution de la fonction : EVP_executeSparam");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("EVP_executeSparam");
		try{
			// Appel de la fonction
			EVP evp = new EVP();
			// There is no result to check. The call is reported as 0 unless it throws.
			evp.executeSparam();
			/* Retour des infos au client */
			sckDemon.sendCommand(generateRequest("EVP_executeSparam", "", 0, 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(0);
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("EVP_executeSparam", "", 0, -1));
		}
	}

	/***********************************************
	 * 
	 * Appel de la classe GALSS
	 * 
	 ***********************************************/

	/**
	 * Appel a la methode de lecture de compteur.
	 * Si le code erreur retourne figure dans la liste des codes a traiter,
	 * l'API est reinitialisee et la lecture relancee.
	 * @param root Element d'entree contenant le nom de la fonction et ses parametres
	 */
	private void fctGALSS_LireCompteurCarte(Element root){
		logger.info("Execution de la fonction : LireCompteurCarte");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("LireCompteurCarte");
		try{
			int canal = new Integer(root.getChild("function").getChild("name").getAttribute("canal").getValue());
			int lecteur = new Integer(root.getChild("function").getChild("name").getAttribute("lecteur").getValue());
			// In reader mode 1, the client's canal and lecteur are overridden by 0. Both
			// attributes must still be present and numeric, or parsing fails first.
			if (sckDemon.monDemon.getModeLecteur() == 1) { canal = 0; lecteur = 0; }

			int numCoupleur = new Integer(root.getChild("function").getChild("name").getAttribute("NumCoupleur").getValue());

			// An out-of-range canal or lecteur throws on the array access and ends in the -1
			// reply.
			StreamSV stream = SesamVitaleMT.lireCompteurCarte(DemonMain.ressourceLecteur[canal][lecteur], numCoupleur);

			ErrorApi errorApiChecked = null;
			// The read is retried at most once, after reinitialising the API, and only for listed
			// error codes. The second result is sent whatever it is.
			errorApiChecked = checkListeCodesErreurs(stream.getError());

			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				stream = SesamVitaleMT.lireCompteurCarte(DemonMain.ressourceLecteur[canal][lecteur], numCoupleur);
			}

			sckDemon.sendCommand(generateRequest("LireCompteurCarte", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			// The progress window is hidden on failure so it does not stay on screen after an
			// error reply.
			if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(false);
			sckDemon.sendCommand(generateRequest("LireCompteurCarte", "", 0, -1));
		}
	}

	/**
	 * Recherche les codes CCAM correspondant au filtre de recherche
	 * et renvoie au client, au format XML, le libelle et le prix correspondant 
	 * a cette activite 
	 * @param root Element d'entree contenant le nom de la fonction et ses parametres
	 */
	private void fct_SERVEUR_rechercherCodeCCAM(Element root){

		logger.info("Execution de la fonction : _SERVEUR_rechercherCodeCCAM");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("_SERVEUR_rechercherCodeCCAM");

		// This one instance decodes API buffers and encodes the XML sent back to the client.
		Base64 b64 = new Base64();
		// 32000 is only the initial capacity; the buffer grows as records are appended.
		StringBuffer bufferXMLOut = new StringBuffer(32000);
		StringBuffer bufferXMLHeader = new StringBuffer(256);

		DecimalFormat formatMonetaire = new DecimalFormat("#0.00 \u20ac");
		Utilitaires util = new Utilitaires();

		// The header is built before the try block, so even the exception reply carries the column
		// definitions.
		bufferXMLHeader.append("<header>");
		bufferXMLHeader.append("<column name=\"CODE\">Code</column>");
		bufferXMLHeader.append("<column name=\"LIBELLE\">Libell&#233; de l'acte</column>");
		bufferXMLHeader.append("<column name=\"PRIX\">Prix</column>");
		bufferXMLHeader.append("</header>");

		try {
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			String monFiltre = root.getChild("function").getChild("name").getAttributeValue("Filtre");
			StreamSV streamOut = SesamVitaleMT.srtRechercherParFiltre(monFiltre);
			DecodageAPI decapi = new DecodageAPI();

			// On a search error no record is built. The header alone is sent with the search error
			// code.
			if (streamOut.getError() == 0) {
				
				ObjGrpInfo objetGrp3000 = decapi.decodeBufferComplet(b64.decode(streamOut.getBuffer()));
				// The first decoded group must be a GRP_3000, or the cast throws.
				GRP_3000 grp3000 = (GRP_3000) objetGrp3000.elementAt(0); // on initialise au premier 

				// The loop count comes from NombreCodesActes. A count larger than
				// CodeNiemeActeTrouve throws, and the whole reply becomes header only with -1.
				int nbCodesActes = new Integer(((GRP_3000) objetGrp3000.elementAt(0)).NombreCodesActes).intValue();

				// On boucle sur tous les codes actes retournes par la reponse de recherche par filtre
				for (int i=0; i<nbCodesActes; i++)
				{
					// On formate la requete pour lancer la recherche
					// 1) formatter 3100 pour recuperer le libelle
					GRP_3100 grp3100 = new GRP_3100();
					grp3100.CodeActeCCAM=grp3000.CodeNiemeActeTrouve[i];
					ObjGrpInfo grps2 = new ObjGrpInfo();
					grps2.add(grp3100);

					// 2) formatter 3102 pour recuperer le prix de la nieme activite
					GRP_3102 grp3102 = new GRP_3102();
					grp3102.CodeActeCCAM=grp3000.CodeNiemeActeTrouve[i];
					// The price lookup is fixed to activity "1", phase "0", so one price per code
					// is returned.
					grp3102.CodeActivite="1";
					grp3102.CodePhase="0";

					ObjGrpInfo grps = new ObjGrpInfo();
					grps.add(grp3102);
					// recuperer la date du jour
					Date dateJour = new Date();
					// The reference date is today as yyyyMMdd. It is recomputed for each code, so
					// a loop that crosses midnight mixes two dates.
					SimpleDateFormat dateStandard = new SimpleDateFormat("yyyyMMdd");

					//Conversion d'un bloc dans la logique de l'ElementaryValue
					b64.encode(grps.genererBloc());
					b64.encode(grps2.genererBloc());

					// Table CCAM-37 is queried with the 3102 block to get the price.
					StreamSV streamPrix = SesamVitaleMT.srtConsulterDonnee("CCAM-37", dateStandard.format(dateJour), b64.encode(grps.genererBloc()));


					ObjGrpInfo grps3117 = decapi.decodeBufferComplet(b64.decode(streamPrix.getBuffer()));
					// on l'initialise a zero pour le cas ou l'api ne retourne aucun prix

					GRP_3117 grp3117 = new GRP_3117();
					// Montant defaults to "0" so that a code with no price group is shown as 0.00
					// €.
					grp3117.Montant="0";
					if (grps3117.size() > 0)
						grp3117 = (GRP_3117) grps3117.elementAt(0);

					// Table CCAM-7 is queried with the 3100 block to get the label.
					StreamSV streamLibelle =  SesamVitaleMT.srtConsulterDonnee("CCAM-7", dateStandard.format(dateJour), b64.encode(grps2.genererBloc()));
					ObjGrpInfo grps3112 = decapi.decodeBufferComplet(b64.decode(streamLibelle.getBuffer()));

					// On initialise a vide pour le cas ou aucun libelle n'est renvoye
					GRP_3112 grp3112 = new GRP_3112();
					grp3112.Texte="";

					if (grps3112.size() > 0)
						grp3112 = (GRP_3112) grps3112.elementAt(0);
					// On n'envoie pas au client les actes dont le libelle est vide
					if (grp3112.Texte.length()> 0) {

						bufferXMLOut.append("<record>");
						bufferXMLOut.append("<CODE>" + ((GRP_3000) objetGrp3000.elementAt(0)).CodeNiemeActeTrouve[i] + "</CODE>");
						// The label goes through util.xmlFormat before insertion. CODE and PRIX
						// are appended unchanged.
						bufferXMLOut.append("<LIBELLE>"+ util.xmlFormat(grp3112.Texte) + "</LIBELLE>");
						// Montant is in cents: "1234" / 100 gives 12.34, formatted "12.34 €" or
						// "12,34 €" depending on the default locale's decimal separator. "5" gives
						// "0.05 €". The pattern keeps at least one integer digit and two decimals,
						// and a space precedes </PRIX>.
						bufferXMLOut.append("<PRIX>" + formatMonetaire.format( new Double(grp3117.Montant).doubleValue() / 100) +" </PRIX>");
						bufferXMLOut.append("</record>");
					}
				} // Fin boucle
			}

			// The header and records are base64 encoded together, so the client receives the whole
			// XML as a single buffer.
			sckDemon.sendCommand(generateRequest(
					"_SERVEUR_rechercherCodeCCAM",
					b64.encode( bufferXMLHeader.toString() +  bufferXMLOut.toString()),
					streamOut.getError(), 0));

			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(streamOut.getError());

		} catch (Exception e){

			sckDemon.sendCommand(generateRequest(
					"_SERVEUR_rechercherCodeCCAM", b64.encode(bufferXMLHeader.toString()), 0 , -1));
		}

	}

	/**
	 * Appelle la fonction SRT_ControleComplet de l'api SV
	 * et retourne le contenu du buffer resultat pour traitement cote client
	 * 
	 * @param root la commande recue : nom de la fonction + parametres
	 */
	private void fctSRT_ControleComplet(Element root){
		logger.info("Execution de la fonction : SRT_ControleComplet");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ControleComplet");
		try{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtControleComplet(inputBuffer);

			// The diagnostic windows open only when this setting is on. They are created after the
			// API call, so they show the input and output without changing the reply.
			if (DaemonConfiguration.afficherGroupesInformationsSRT) {
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				@SuppressWarnings("unused")
				FRM_GroupesInformations fgi = new FRM_GroupesInformations("SRT_ControleComplet (entr\u00e9e)", strInput, true, true, true, true);
				fgi = new FRM_GroupesInformations("SRT_ControleComplet (sortie)", stream, true, true, true, true);
			}

			sckDemon.sendCommand(generateRequest("SRT_ControleComplet", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_ControleComplet", "", 0, -1));
		}
	}
}
