package fr.pelneno;
import com.cegedim.sante.comm.AsyncSerialReader;
import com.cegedim.sante.comm.SerialReader;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.fse.tpi.etatAmc.EtatAMC;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.WebcamFrame;
import fr.pelneno.gui.visualEditor.FRM_AFFICHAGE;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_Douchette;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.gui.windowBuilder.LoggerCallback;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.teleservices.TeleservicesSV;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TraitementSV
{
	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

	public ConnexionSocket_Demon sckDemon = null;

	// -------------------------------------------------------------------------------------------------------------------------
	// SDK SESAM-VITALE
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Ajouter la signature de l'assuré sur une facture existante afin de l'envoyer sur le réseau santé
	 * @param root element JDOM à traiter
	 */
	private void fctSSV_AjouterSignatureAssureFacture(Element root)
	{
		logger.info("Execution de la fonction : SSV_AjouterSignatureAssureFacture");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SSV_AjouterSignatureAssureFacture");
		try
		{
			// Récupération des paramètres passés dans le message XML reçu
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// Appel de la fonction correspondante de l'API
			StreamSV str = SesamVitaleMT.ssvAjouterSignatureAssureFacture(inputBuffer);
			// Controle des erreurs eventuelles
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// S'il y a une erreur, on reinitialise la DLL de l'API et on relance la fonction SSV_AjouterSignatureAssureFacture
			if (errorApiChecked != null)
			{
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvAjouterSignatureAssureFacture(inputBuffer);
			}
			// Debug optionnel
			if (DaemonConfiguration.afficherGroupesInformationsSSV)
			{
				if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(false);
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_AjouterSignatureAssureFacture (entrée)" , strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_AjouterSignatureAssureFacture (sortie)", str, true, true, true, true);
			}
			// Génération du DTD et envoi de la réponse au service appelant
			sckDemon.sendCommand(generateRequest("SSV_AjouterSignatureAssureFacture", str.getBuffer(), str.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(str.getError());
		}
		catch (Exception e)
		{
			// Erreur non gérée
			sckDemon.sendCommand(generateRequest("SSV_AjouterSignatureAssureFacture", "", 0, -1));
		}
	}

	/**
	 * Signer le buffer donné en parametre avec la carte PS
	 * @param root element JDOM à traiter
	 */
	private void fctSSV_SignerFactureCPS(Element root)
	{
		logger.info("Execution de la fonction : SSV_SignerFactureCPS");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SSV_SignerFactureCPS");
		// Affichage de l'indicateur de disponibilité
		if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) sckDemon.busyFrame.showAction(0, "Signature via la carte PS...");
		// Traitement
		try
		{
			// Récupération des paramètres passés dans le message XML reçu
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			if (codePorteurPS == null) codePorteurPS = "";
			else if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS = "";
			// Récupération des ressources depuis le mapping
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
	    	// Récupération du type de signature à effectuer
	    	byte[] noLogByte = new byte[1];
	    	int noLogInt = Integer.parseInt(root.getChild("function").getChild("name").getAttributeValue("NoLogSituation"));
	    	noLogByte[0] = (byte) noLogInt;
	    	char noLogiqueSituation = new String(noLogByte).charAt(0);
			// Appel de la fonction API correspondante
			StreamSV str = SesamVitaleMT.ssvSignerFactureCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
			// Controle des erreurs eventuelles
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// S'il y a une erreur, on reinitialise la DLL de l'API et on relance la fonction SSV_SignerFactureCPS
			if (errorApiChecked != null)
			{
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvSignerFactureCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
			}
			// Demande de saisie du code porteur si cela est nécessaire
			// On peut ainsi définir un message d'erreur personnalisé
			if (str.getError() == 65313)
			{
				// Récupération du nom du porteur
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());
				// Ouverture du formulaire de saisie du code porteur
				if (sckDemon.busyFrame != null) sckDemon.busyFrame.setVisible(false);
				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);
				boolean cancelCertif = frm.getCancel();
				if (!cancelCertif)
				{
					codePorteurPS = frm.getCodePorteur();
					// Affichage de l'indicateur de disponibilité
					if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) sckDemon.busyFrame.showAction(0, "Signature via la carte PS...");
					// On relance la signature
					str = SesamVitaleMT.ssvSignerFactureCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
				}
				frm.dispose();
			}
			// Si la fonction retourne une erreur 61477 alors on relance la signature en forçant le N° logique de situation à 1
			if (str.getError() == 61477 && noLogInt != 1)
			{
				noLogInt = 1;
		    	noLogByte[0] = (byte) noLogInt;
				noLogiqueSituation = new String(noLogByte).charAt(0);
				str = SesamVitaleMT.ssvSignerFactureCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
			}
			// Debug optionnel
			if (DaemonConfiguration.afficherGroupesInformationsSSV)
			{
				if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(false);
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_SignerFactureCPS (entrée)" , strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_SignerFactureCPS (sortie)", str, true, true, true, true);
			}
			// Génération du DTD et envoi de la réponse au service appelant
			sckDemon.sendCommand(generateRequest("SSV_SignerFactureCPS", str.getBuffer(), str.getError(), 0)); 
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(str.getError());
			// Dans le cas présent d'une signature électronique via une CPS on ferme la progressBar uniquement en cas de succès
			// Cela afin de laisser le message d'erreur à l'utilisateur en cas de problème
			if (sckDemon.busyFrame != null)
			{
				if (str.getError() == 0) sckDemon.busyFrame.dispose();
				else sckDemon.busyFrame.showAction(2, "Echec de la signature via la carte PS !");
			}
		}
		catch (Exception e)
		{
			// Erreur non gérée
			if (sckDemon.busyFrame != null) sckDemon.busyFrame.showAction(2, "Echec de la signature via la carte PS !");
			sckDemon.sendCommand(generateRequest("SSV_SignerFactureCPS", "", 0, -1));
		}
	}

	/**
	 * Formater un lot de factures
	 * @param root element JDOM à traiter
	 */
	private void fctSSV_FormaterLot2(Element root)
	{
		logger.info("Execution de la fonction : SSV_FormaterLot2");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterLot2");
		if (sckDemon.progressBarFrame != null)
		{
			if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Formatage des lots en cours...");
			sckDemon.progressBarFrame.setIco(0);
			sckDemon.progressBarFrame.setIndeterminatedMode(false);
		}
		try
		{
			// Récupération des ressources depuis le mapping
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			mapRes.getRessourceLecteur();
			// Récupération des paramètres progressBar
			int PB_valeur = (new Integer(root.getChild("function").getChild("name").getAttribute("valeur").getValue())).intValue();
			int PB_valeurMax = (new Integer(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue())).intValue();
			if (sckDemon.progressBarFrame != null)
			{
				sckDemon.progressBarFrame.setProgressBarMaxValue(PB_valeurMax);
				sckDemon.progressBarFrame.setProgressBarValue(PB_valeur);
			}
			// Récupération du buffer à traiter dans la DTD
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// Appel de la fonction correspondante de l'API SDK
			StreamSV str = SesamVitaleMT.ssvFormaterLot2(inputBuffer);
			// Controle des erreurs eventuelles
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// S'il y a une erreur, on reinitialise la DLL de l'API et on relance la fonction SSV_FormaterLot2
			if (errorApiChecked != null)
			{
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvFormaterLot2(inputBuffer);
			}
			// Debug optionnel
			if (DaemonConfiguration.afficherGroupesInformationsSSV)
			{
				if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(false);
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterLot (entrée)" , strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_FormaterLot (sortie)", str, true, true, true, true);
				if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(true);
			}
			sckDemon.sendCommand(generateRequest("SSV_FormaterLot2", str.getBuffer(), str.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(str.getError());
		}
		catch (Exception e)
		{
			// Erreur non gérée
			sckDemon.sendCommand(generateRequest("SSV_FormaterLot2", "", 0, -1));
		}
	}

	/**
	 * Signer le buffer donné en parametre avec la carte PS
	 * @param root element JDOM à traiter
	 */
	private void fctSSV_SignerLotCPS(Element root)
	{
		logger.info("Execution de la fonction : SSV_SignerLotCPS");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SSV_SignerLotCPS");
		try
		{
			// Récupération des paramètres passés dans le message XML reçu
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			if (codePorteurPS == null) codePorteurPS = "";
			else if (codePorteurPS.equalsIgnoreCase("NULL")) codePorteurPS = "";
			// Récupération des ressources depuis le mapping
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
	    	// Récupération du type de signature
	    	byte[] noLogByte = new byte[1];
	    	int noLogInt = Integer.parseInt(root.getChild("function").getChild("name").getAttributeValue("NoLogSituation"));
	    	noLogByte[0] = (byte) noLogInt;
	    	char noLogiqueSituation = new String(noLogByte).charAt(0);
	    	// Appel de la fonction API correspondante
			StreamSV str = SesamVitaleMT.ssvSignerLotCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
			// Controle des erreurs eventuelles
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// S'il y a une erreur, on reinitialise la DLL de l'API et on relance la fonction SSV_SignerLotCPS
			if (errorApiChecked != null)
			{
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvSignerLotCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
			}
			// Demande de saisie du code porteur si cela est nécessaire
			// On peut ainsi définir un message d'erreur personnalisé
			if (str.getError() == 65313)
			{
				// Récupération du nom du porteur
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());
				// Ouverture du formulaire de saisie du code porteur
				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);
				boolean cancelCertif = frm.getCancel();
				if (!cancelCertif)
				{
					codePorteurPS = frm.getCodePorteur();
					// On relance la signature
					str = SesamVitaleMT.ssvSignerLotCPS(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, inputBuffer);
				}
				frm.dispose();
			}
			// Debug optionnel
			if (DaemonConfiguration.afficherGroupesInformationsSSV)
			{
				if (sckDemon.progressBarFrame != null) sckDemon.progressBarFrame.setVisible(false);
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_SignerLotCPS (entrée)" , strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_SignerLotCPS (sortie)", str, true, true, true, true);
			}
			// Génération du DTD et envoi de la réponse au service appelant
			sckDemon.sendCommand(generateRequest("SSV_SignerLotCPS", str.getBuffer(), str.getError(), 0)); 
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(str.getError());
		}
		catch (Exception e)
		{
			// Erreur non gérée
			sckDemon.sendCommand(generateRequest("SSV_SignerLotCPS", "", 0, -1));
		}
	}

	/**
	 * Appel auprés du télé-service de la requete ETAT AMC
	 * @param root element JDOM à traiter
	 */
	private void fctTSV_etat_amc(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_etat_amc");
		sckDemon.demonFrame.setFonctionExecutee("TSV_etat_amc");
		try
		{
			// Récupération du buffer à traiter dans la DTD
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// Appel de la fonction correspondante de l'API SDK
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceRestitutionAMC(inputBuffer);

			// Debug optionnel (affiche les traces envoyées et retournées)
			if (DaemonConfiguration.afficherTracesTeleservices)
			{
				try
				{
					// Transformation de la chaine retournée en objet EtatAMC
					EtatAMC retVal = new EtatAMC();
					ByteArrayInputStream bis = new ByteArrayInputStream((new Base64()).decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (EtatAMC) ois.readObject();
					ois.close();
					bis.close();

					// Récupération des traces et mise en forme pour affichage
					Format format = Format.getPrettyFormat();
					format.setIndent("   ");
			
					if (retVal != null && !retVal.getLogOut().isEmpty())
					{
						try
						{
							String payloadEnvoye = "";
							int idxPayload = retVal.getLogOut().indexOf("Payload: ");
							if (idxPayload > -1)
							{
								payloadEnvoye = retVal.getLogOut().substring(idxPayload + 9, retVal.getLogOut().indexOf("----------", 240));
								String payloadEnvoyeFormatted = new XMLOutputter(format).outputString(newSecureSAXBuilder().build(new StringReader(payloadEnvoye)));
								@SuppressWarnings ("unused")
								FRM_AFFICHAGE logIn = new FRM_AFFICHAGE(payloadEnvoyeFormatted, "Etat AMC - requete envoyée");
								}
							else
							{
								@SuppressWarnings ("unused")
								FRM_AFFICHAGE logIn = new FRM_AFFICHAGE(retVal.getLogOut(), "Etat AMC - données à envoyer au téléservice");
							}
						}
						catch (Exception e)
						{
							logger.error("Pas de trace retournée en entrée du téléservice état AMC");
						}
					}
					
					if (retVal != null && !retVal.getLogIn().isEmpty())
					{
						try
						{
							String payloadRecu = "";
							payloadRecu = retVal.getLogIn().substring(retVal.getLogIn().indexOf("Payload: ") + 9, retVal.getLogIn().indexOf("----------", 240));
							String payloadRecuFormatted = new XMLOutputter(format).outputString(newSecureSAXBuilder().build(new StringReader(payloadRecu)));
							@SuppressWarnings ("unused")
							FRM_AFFICHAGE logOut = new FRM_AFFICHAGE(payloadRecuFormatted, "Etat AMC - reponse reçue");
						}
						catch (Exception e)
						{
							logger.error("Pas de trace retournée en sortie du téléservice état AMC");
						}
					}
				}
				catch (Exception e)
				{
					logger.error("Impossible d'afficher les traces de l'appel au téléservice des états AMC ! \n", e);
				}
			}
			sckDemon.sendCommand(generateRequest("TSV_etat_amc", bufferOut, 0, 0));  
			sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			// Erreur non gérée
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_etat_amc", "", 0, -1));
		}
	}

	/**
	 * Crée un SAXBuilder qui ne résout ni les entités externes ni la DTD externe
	 */
	private SAXBuilder newSecureSAXBuilder()
	{
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Affiche les traces d'envoi et de réception d'un message d'échange avec un télé-service
	 * @param String titre, titre donné dans la fenêtre
	 * @param String logIn, log de réception
	 * @param String logOut, log d'envoi
	 * @throws Exception
	 */
	@SuppressWarnings ("unused")
	private void displayLogInLogOutExchange(String titre, String logIn, String logOut) throws Exception
	{
		Format format = Format.getPrettyFormat();
		format.setIndent("   ");
		if (logOut != null && !logOut.isEmpty())
		{
			String payloadEnvoye = logOut.substring(logOut.indexOf("Payload: ") + 9, logOut.indexOf("----------", 240));
			String payloadEnvoyeFormatted = new XMLOutputter(format).outputString(newSecureSAXBuilder().build(new StringReader(payloadEnvoye)));
			new FRM_AFFICHAGE(payloadEnvoyeFormatted, titre + " requete envoyée");
		}
		
		if (logIn != null && !logIn.isEmpty())
		{
			String payloadRecu = logIn.substring(logIn.indexOf("Payload: ") + 9, logIn.indexOf("----------", 240));
			String payloadRecuFormatted = new XMLOutputter(format).outputString(newSecureSAXBuilder().build(new StringReader(payloadRecu)));
			new FRM_AFFICHAGE(payloadRecuFormatted, titre + " reponse reçue");
		}
	}

	/**
	 * Appel auprés du télé-service INSI
	 * @param root element JDOM à traiter
	 */
	private void fctTSV_insi(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_insi");
		sckDemon.demonFrame.setFonctionExecutee("TSV_INSI");
		try
		{
			// Récupération du buffer à traiter dans la DTD
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			
			// Affichage de l'indicateur de disponibilité
			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) try { sckDemon.busyFrame.showAction(15, "Appel du téléservice INSI", null); } catch (Exception e) { }
			
			// Récupération des ressources depuis le mapping
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			// Appel de la fonction correspondante de l'API SDK
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceINSI(inputBuffer, ressourcePS, ressourceLecteur);
			// Génération du DTD et envoi de la réponse au service appelant
			sckDemon.sendCommand(generateRequest("TSV_INSI", bufferOut, 0, 0));  
			sckDemon.demonFrame.setErreur(0);
			if (sckDemon.busyFrame != null) sckDemon.busyFrame.dispose();
		}
		catch (Exception e)
		{
			// Erreur non gérée
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_INSI", "", 0, -1));
		}
		finally
		{
			// Fermeture de l'indicateur de disponibilité
			if (sckDemon.busyFrame != null) sckDemon.busyFrame.dispose();
		}
	}

	/**
	 * Récuperer la valeur lue par la douchette
	 */
	private void fctScanCode()
	{
		logger.info("Execution de la fonction : fctScanCode");
		sckDemon.demonFrame.setFonctionExecutee("SCANCODE");
		String qrCodeValue = "";
		switch (DaemonConfiguration.qrCodeReaderType)
		{
			case 1:
				FRM_Douchette frm = new FRM_Douchette();
				LoggerCallback lcb = new LoggerCallback(frm);
				frm.getQrCodeFromComAsync(DaemonConfiguration.qrCodeReaderName, lcb);

				try
				{
					AsyncSerialReader serialReader = SerialReader.getAsyncReader(DaemonConfiguration.qrCodeReaderName);
					serialReader.register(lcb);
					serialReader.read(10000, false);

					// On met un timeout de 9 secondes pour la lecture du QR code
			        long startTime = System.currentTimeMillis();
					while (frm.isVisible())
					{
						// Attente de la valeur du QR code en provenance de l'appareil lecteur
						try { Thread.sleep(100L); } catch (Exception e) { frm.setVisible(false); }
						long presentTime = System.currentTimeMillis();
						if (presentTime - startTime > 9000L) frm.setVisible(false);
					}
					qrCodeValue = lcb.getData();
				}
				catch(Exception e)
				{
					frm.dispose();
					qrCodeValue = "";
				}
			break;
			case 2:
				WebcamFrame wf = new WebcamFrame(DaemonConfiguration.qrCodeReaderName);
				qrCodeValue = wf.getQrCodeFromWebcam();
				wf.dispose();
			break;
			default:
				FRM_Douchette fc = new FRM_Douchette();
				qrCodeValue = fc.getQrCodeFromKeyboard();
				fc.dispose();
		}
		logger.info("QR code : " + qrCodeValue);
		// Génération du DTD et envoi de la réponse au service appelant
		Base64 b64 = new Base64();
		String bufferOut = "<data>" + b64.encode(qrCodeValue) + "</data>";
		sckDemon.sendCommand(generateRequest("SCANCODE", bufferOut, 0, 0));  
		sckDemon.demonFrame.setErreur(0);
	}
}
