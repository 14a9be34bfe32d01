package fr.pelneno;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.fse.apCv.ApCV;
import fr.pelneno.fse.apCv.SignerVitale;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.jfse.appCv.AppCv;
import fr.pelneno.jfse.appCv.RetourNFC;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.teleservices.TeleservicesSV;
import fr.pelneno.utils.LecteurRessourcesMapping;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

//==============================================================================
// Classe TraitementSV - Liste les fonctions à exécuter
//==============================================================================
public class TraitementSV {

	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

	// Socket avec le démon
	public ConnexionSocket_Demon sckDemon = null;

	//=====================
	// Teleservice imti_hf
	//	<buffer>Buffer</buffer>
	private void fctTSV_imti_hf(Element root){

		logger.info("Execution de la fonction : TSV_imti_hf");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("TSV_imti_hf");
		}

		// 1) Recuperation des parametres d'entree
		try{
			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Appel de la fonction TSV
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceImtiHomologationFile(inputBuffer);

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("TSV_imti_hf", bufferOut, 0, 0));

			// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(0);
			}

		} catch(Exception e) {
			sckDemon.sendCommand(this.generateRequest("TSV_imti", "", 0, -1));


		}

	}


	//=====================
	// Application Carte Vitale : lecture de la carte sur le NFC
	//	<buffer></buffer>
	private void fctTSV_apCv_lecture_carte_nfc(Element root){

		logger.info("Execution de la fonction : fctTSV_apCv_lecture_carte");

		// Mise à jour du nom de la fonction sur la demonFrame
		sckDemon.demonFrame.setFonctionExecutee("TSV_apCv_lecture_carte");

		// 1) Recuperation des parametres d'entree
		try{

			// Récupération du buffer contenu dans la fonction à exécuter
			String  inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On affiche la fenêtre busy si besoin
			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
				try {
					sckDemon.busyFrame.showAction(15, "Veuillez scanner votre carte !", null);
				} catch (Exception e) {

				}
			}


			//=== Lecture de la Carte Vitale via le NFC
				RetourNFC retourNFC = AppCv.scanNFC(inputBuffer);

				String bufferOut = retourNFC.getChaineOutput();
				int codeErreur = retourNFC.getCodeErreur();

				// Envoi vers le démon du résultat de cette fonction 
				sckDemon.sendCommand(generateRequest("TSV_apCv_lecture_carte", bufferOut, 0, codeErreur));

				// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
				sckDemon.demonFrame.setErreur(0);


		} catch(Exception e) {
			logger.error(e);

			sckDemon.sendCommand(this.generateRequest("TSV_apCv_lecture_carte", "", 0, -1));

		} finally {
			//Masquage de la fenêtre busy dans tous les cas
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}
		}

	}


	//============================
	// Application Carte Vitale : Authentifier Utilisateur Proximite
	//	<buffer>Buffer</buffer>
	private void fctTSV_ApCV_Authentifier_Utilisateur_Proximite(Element root){

		logger.info("Execution de la fonction : fctTSV_ApCV_Authentifier_Utilisateur_Proximite");

		// Mise à jour du nom de la fonction sur la demonFrame
		sckDemon.demonFrame.setFonctionExecutee("TSV_APCV_AUT_UTILISATEUR");

		// 1) Recuperation des parametres d'entree
		try{

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On Cherche le répertoire des ressources pour la Cryptolib
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();

			// On affiche la fenêtre busy si besoin
			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
				try {
					sckDemon.busyFrame.showAction(15, "Authentification de l'utilisateur via l'ApCV", null);
				} catch (Exception e) {

				}
			}

			// Appel de la fonction tsv
			TeleservicesSV tsv = new TeleservicesSV();

			String bufferOut = tsv.teleserviceApCVAuthentifierUtilisateurProximite(inputBuffer, ressourcePS);

			if(DaemonConfiguration.afficherTracesTeleservices){
				// Afficher partie LOG
				try {
					ApCV retVal = new ApCV();

					//Décodage du Buffer de retour en objet de type ApCV
					ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (ApCV) ois.readObject();
					ois.close();
					bis.close();

					//=== On Affiche les Log dans Output
					if (retVal != null) {

						//== Affichage de la Log IN/OUT
						displayLogInLogOutExchange("ApCV Authentifier Utilisateur Proximite", retVal.getLogIn(), retVal.getLogOut()); 
					}
				} catch (Exception e) {
					logger.error("Impossible d'afficher les traces ApCV Authentifier Utilisateur Proximite ! \n", e);
				}
			}
			//=========

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("TSV_APPCV_AUT_UTILISATEUR", bufferOut, 0, 0));

			// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
			sckDemon.demonFrame.setErreur(0);

			//Masquage de la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

		} catch(Exception e) {
			logger.error("Erreur APCV générale !", e);
			sckDemon.sendCommand(generateRequest("TSV_APPCV_AUT_UTILISATEUR", "", 0, -1));

		} finally {
			//Masquage de la fenêtre busy dans tous les cas
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}
		}

	}


	//============================
	// Application Carte Vitale : Restituer Contexte
	//	<buffer>Buffer</buffer>
	private void fctTSV_ApCV_Restituer_Contexte(Element root){

		logger.info("Execution de la fonction : fctTSV_ApCV_Restituer_Contexte");

		// Mise à jour du nom de la fonction sur la demonFrame
		sckDemon.demonFrame.setFonctionExecutee("TSV_APCV_RESTITUER_CONTEXTE");

		// 1) Recuperation des parametres d'entree
		try{

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On Cherche le répertoire des ressources pour la Cryptolib
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();

			// On affiche la fenêtre busy si besoin
			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
				try {
					sckDemon.busyFrame.showAction(15, "Appel à la restitution du contexte pour l'ApCV", null);
				} catch (Exception e) {

				}
			}

			// Appel de la fonction tsv
			TeleservicesSV tsv = new TeleservicesSV();

			String bufferOut = tsv.teleserviceApCVRestituerContexteApCV(inputBuffer, ressourcePS);

			if(DaemonConfiguration.afficherTracesTeleservices){
				// Afficher partie LOG
				try {
					ApCV retVal = new ApCV();

					//Décodage du Buffer de retour en objet de type ApCV
					ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (ApCV) ois.readObject();
					ois.close();
					bis.close();

					//=== On Affiche les Log dans Output
					if (retVal != null) {

						//== Affichage de la Log IN/OUT
						displayLogInLogOutExchange("ApCV Restituer Contexte", retVal.getLogIn(), retVal.getLogOut()); 
					}
				} catch (Exception e) {
					logger.error("Impossible d'afficher les traces ApCV Restituer Contexte ! \n", e);
				}
			}
			//=========

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("TSV_APCV_RESTITUER_CONTEXTE", bufferOut, 0, 0));

			// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
			sckDemon.demonFrame.setErreur(0);

			//Masquage de la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

		} catch(Exception e) {
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_APCV_RESTITUER_CONTEXTE", "", 0, -1));

		} finally {
			//Masquage de la fenêtre busy dans tous les cas
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}
		}

	}


	//============================
	// Application Carte Vitale : Detruire Contexte
	//	<buffer>Buffer</buffer>
	private void fctTSV_ApCV_Detruire_Contexte(Element root){

		logger.info("Execution de la fonction : fctTSV_ApCV_Detruire_Contexte");

		// Mise à jour du nom de la fonction sur la demonFrame
		sckDemon.demonFrame.setFonctionExecutee("TSV_APCV_DETRUIRE_CONTEXTE");

		// 1) Recuperation des parametres d'entree
		try{

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On Cherche le répertoire des ressources pour la Cryptolib
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();

			// Appel de la fonction tsv
			TeleservicesSV tsv = new TeleservicesSV();

			String bufferOut = tsv.teleserviceApCVDetruireContexte(inputBuffer, ressourcePS);

			if(DaemonConfiguration.afficherTracesTeleservices){
				// Afficher partie LOG
				try {
					ApCV retVal = new ApCV();

					//Décodage du Buffer de retour en objet de type ApCV
					ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (ApCV) ois.readObject();
					ois.close();
					bis.close();

					//=== On Affiche les Log dans Output
					if (retVal != null) {

						//== Affichage de la Log IN/OUT
						displayLogInLogOutExchange("ApCV Detruire Contexte", retVal.getLogIn(), retVal.getLogOut()); 
					}
				} catch (Exception e) {
					logger.error("Impossible d'afficher les traces ApCV Detruire Contexte ! \n", e);
				}
			}
			//=========

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("TSV_APCV_DETRUIRE_CONTEXTE", bufferOut, 0, 0));

			// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
			sckDemon.demonFrame.setErreur(0);

			//Masquage de la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

		} catch(Exception e) {
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_APCV_DETRUIRE_CONTEXTE", "", 0, -1));

		} finally {
			//Masquage de la fenêtre busy dans tous les cas
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}
		}

	}

	//============================
	// Application Carte Vitale : Signer Vitale
	//	<buffer>Buffer</buffer>
	private void fctTSV_ApCV_SignerVitale(Element root){

		logger.info("Execution de la fonction : fctTSV_ApCV_SignerVitale");

		// Mise à jour du nom de la fonction sur la demonFrame
		sckDemon.demonFrame.setFonctionExecutee("TSV_ApCV_SignerVitale");

		// 1) Recuperation des parametres d'entree
		try{

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On Cherche le répertoire des ressources pour la Cryptolib
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();

			// On affiche la fenêtre busy si besoin
			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
				try {
					sckDemon.busyFrame.showAction(15, "Signature de la FSE via ApCV", null);
				} catch (Exception e) {

				}
			}

			// Appel de la fonction tsv
			TeleservicesSV tsv = new TeleservicesSV();

			String bufferOut = tsv.teleserviceApCVSignerVitale(inputBuffer, ressourcePS);

			if(DaemonConfiguration.afficherTracesTeleservices){
				// Afficher partie LOG
				try {
					SignerVitale retVal = new SignerVitale();

					//Décodage du Buffer de retour en objet de type SignerVitale
					ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (SignerVitale) ois.readObject();
					ois.close();
					bis.close();

					//=== On Affiche les Log dans Output
					if (retVal != null) {

						//== Affichage de la Log IN/OUT
						displayLogInLogOutExchange("ApCV Signer Vitale", retVal.getLogIn(), retVal.getLogOut()); 
					}
				} catch (Exception e) {
					logger.error("Impossible d'afficher les traces ApCV Signer Vitale ! \n", e);
				}
			}
			//=========

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("TSV_ApCV_SignerVitale", bufferOut, 0, 0));

			// Mise à jour du résultat d'exécution de la fonction sur la demonFrame
			sckDemon.demonFrame.setErreur(0);

			//Masquage de la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

		} catch(Exception e) {
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_ApCV_SignerVitale", "", 0, -1));

		} finally {
			//Masquage de la fenêtre busy dans tous les cas
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}
		}

	}

	// Réinitialiser les API chiffrage FSE
	private void reinitAPISesamVitale() {
		logger.info("Réinitialisation des API Sesam Vitale");
		SesamVitaleMT.reinitFullLibrary();
	}


	// =====================
	// Progiciel : formatage des factures
	/*	<name
	 *    FactureACreer="F" 
	 *    ModeSecur="M"
	 *    TypeFlux="T"/>
	 * 	<buffer></buffer> 
	 */
	private void fctSSV_FormaterFactures2(Element root) {

		logger.info("Execution de la fonction : SSV_FormaterFactures2");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFactures2");
		}

		if (sckDemon.progressBarFrame != null) {
			if (sckDemon.showPbar && (GuiConfiguration.CONST_STYLE == 0)) {
				sckDemon.progressBarFrame.setVisible(true);
			}

			sckDemon.progressBarFrame.setInfos("Validation de la feuille de soins...");
			sckDemon.progressBarFrame.setIco(3);

		}


		// 1) Recuperation des parametres d'entree
		try {

			// Récupération des attributs contenus dans la balise "name"
			char factureACreer = root.getChild("function").getChild("name").getAttributeValue("FactureACreer").charAt(0);
			char modeSecur = root.getChild("function").getChild("name").getAttributeValue("ModeSecur").charAt(0);
			char typeFlux = root.getChild("function").getChild("name").getAttributeValue("TypeFlux").charAt(0);

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Appel de la fonction SSV
			StreamSV streamSV = SesamVitaleMT.ssvFormaterFactures2(factureACreer, modeSecur, typeFlux, inputBuffer);

			//Check si erreur dans la liste des erreurs API gérées
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());

			//Si l'erreur fait partie de la liste -> Réinitialisation des API et on ré-appelle la fonction !
			if(errorApiChecked != null) {
				//Réinitialisation des API
				reinitAPISesamVitale();
				//Rappel de la fonction
				streamSV = SesamVitaleMT.ssvFormaterFactures2(factureACreer, modeSecur, typeFlux, inputBuffer);
			}

			// Si on affiche les FRM_GroupesInformations (Mode Debug)
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				//On masque la fenêtre de ProgressBar
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterFactures (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_FormaterFactures (sortie)", streamSV, true, true, true, true);

				// On réaffiche la fenêtre de ProgressBar
				if (sckDemon.showPbar && (GuiConfiguration.CONST_STYLE == 0)) {
					if (sckDemon.progressBarFrame != null) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}

			}

			//Mise à jour de la fenêtre ProgressBarFrame
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			//Mise à jour de la fenêtre busy
			if (sckDemon.busyFrame != null) {
				if (streamSV.getError() == 0 || streamSV.getError() == 65056) {
					sckDemon.busyFrame.dispose();
				} else {
					sckDemon.busyFrame.showAction(10, "Erreur durant la validation de la facture !");
				}
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures2", streamSV.getBuffer(), streamSV.getError(), 0));


			// Mise à jour du résultat d'exécution de la fonction sur le Demon Frame
			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(streamSV.getError());
			}

		} catch (Exception e) {

			//On masque la fenêtre de ProgressBar
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			//On affiche la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(10, "Echec de la validation de la facture !");
				sckDemon.busyFrame.setVisible(false);
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures2", "", 0, 10));
		}
	}

	//=====================
	// Progiciel : chiffrement de la facture
	/*    <buffer></buffer>  */
	private void fctSSV_ChiffrerFacture(Element root) {

		logger.info("Execution de la fonction : SSV_ChiffrerFacture");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_ChiffrerFacture");
		}

		// 1) Recuperation des parametres d'entree
		try {

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Appel de la fonction SSV
			StreamSV streamSV = SesamVitaleMT.ssvChiffrerFacture(inputBuffer);

			//Check si erreur dans la liste des erreurs API gérées
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());

			//Si l'erreur fait partie de la liste -> Réinitialisation des API et on ré-appelle la fonction !
			if(errorApiChecked != null) {
				//Réinitialisation des API
				reinitAPISesamVitale();
				//Rappel de la fonction
				streamSV = SesamVitaleMT.ssvChiffrerFacture(inputBuffer);
			}

			// Si on affiche les FRM_GroupesInformations (Mode Debug)
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				//On masque la fenêtre de ProgressBar
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_ChiffrerFacture (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_ChiffrerFacture (sortie)", streamSV, true, true, true, true);
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_ChiffrerFacture", streamSV.getBuffer(), streamSV.getError(), 0));


			// Mise à jour du résultat d'exécution de la fonction sur le Demon Frame
			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(streamSV.getError());
			}

		} catch (Exception e) {
			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_ChiffrerFacture", "", 0, -1));
		}

	}

	//============================
	// Progiciel : signature de la facture via la carte vitale
	//    <buffer></buffer>
	private void fctSSV_SignerFactureVitale(Element root) {

		logger.info("Execution de la fonction : SSV_SignerFactureVitale");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_SignerFactureVitale");
		}

		// On met à jour la fenêtre busy si besoin
		if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(4, "Signature via la carte vitale...");
			}
		}

		// 1) Recuperation des parametres d'entree
		try {

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// On Cherche la ressource Vitale
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourceVitale = mapRes.getRessourceVitale();

			logger.info("RessourceVitale = " + ressourceVitale);

			// Appel de la fonction SSV
			StreamSV streamSV = SesamVitaleMT.ssvSignerFactureVitale(ressourceVitale, inputBuffer);

			//Check si erreur dans la liste des erreurs API gérées
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());

			//Si l'erreur fait partie de la liste -> Réinitialisation des API et on ré-appelle la fonction !
			if(errorApiChecked != null) {
				//Réinitialisation des API
				reinitAPISesamVitale();
				//Rappel de la fonction
				streamSV = SesamVitaleMT.ssvSignerFactureVitale(ressourceVitale, inputBuffer);
			}


			// Si on affiche les FRM_GroupesInformations (Mode Debug)
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				//On masque la fenêtre de ProgressBar
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_SignerFactureVitale (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_SignerFactureVitale (sortie)", streamSV, true, true, true, true);
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_SignerFactureVitale", streamSV.getBuffer(), streamSV.getError(), 0));

			// Mise à jour du résultat d'exécution de la fonction sur le Demon Frame
			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(streamSV.getError());
			}

			//On gère l'affichage de la fenêtre Busy suivant le retour de la fonction
			if (sckDemon.busyFrame != null) {
				if (streamSV.getError() == 0) {
					sckDemon.busyFrame.dispose();
				} else {
					sckDemon.busyFrame.showAction(6, "Echec de la signature via la carte vitale !");
				}
			}


		} catch (Exception e) {

			//On affiche la fenêtre busy
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(6, "Echec de la signature via la carte vitale !");
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_SignerFactureVitale", "", 0, -1));
		}
	}


	//=========================
	// Calcul Hash Facture
	//    <name 
	// 		NumSerie="..." />
	//    <buffer></buffer>
	private void fctSSV_CalculerHashFactureAssure(Element root) {

		logger.info("Execution de la fonction : SSV_CalculerHashFactureAssure");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_CalculerHashFactureAssure");
		}

		// 1) Recuperation des parametres d'entree
		try {

			// Récupération du buffer contenu dans la fonction à exécuter
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			// Récupération des attributs contenus dans la balise "name"
			String numSerie = root.getChild("function").getChild("name").getAttributeValue("NumSerie");

			// Appel de la fonction SSV
			StreamSV streamSV = SesamVitaleMT.ssvCalculerHashFactureAssure(numSerie, inputBuffer);

			//Check si erreur dans la liste des erreurs API gérées
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());

			//Si l'erreur fait partie de la liste -> Réinitialisation des API et on ré-appelle la fonction !
			if(errorApiChecked != null) {
				//Réinitialisation des API
				reinitAPISesamVitale();
				//Rappel de la fonction
				streamSV = SesamVitaleMT.ssvCalculerHashFactureAssure(numSerie, inputBuffer);
			}

			// Si on affiche les FRM_GroupesInformations (Mode Debug)
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				//On masque la fenêtre de ProgressBar
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_CalculerHashFactureAssure (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_CalculerHashFactureAssure (sortie)", streamSV, true, true, true, true);
			}

			sckDemon.sendCommand(generateRequest("SSV_CalculerHashFactureAssure", streamSV.getBuffer(), streamSV.getError(), 0));

			// Mise à jour du résultat d'exécution de la fonction sur le Demon Frame
			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(streamSV.getError());
			}

		} catch (Exception e) {
			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_CalculerHashFactureAssure", "", 0, -1));
		}

	}

}
