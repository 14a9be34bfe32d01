package fr.pelneno;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Each handler reads a request element whose "function" child holds a "name" child with the
 * attributes and a "buffer" child with the data. Each sends exactly one reply through sckDemon,
 * including when an exception is caught.
 */
public class TraitementSV {
	public static final Logger logger = LogManager.getLogger(TraitementSV.class);
	/**
	 * This must be set before any handler runs. It is dereferenced without a null check, even in
	 * the catch blocks. Its demonFrame, progressBarFrame and busyFrame may each be null, so every
	 * use of them is guarded.
	 */
	public ConnexionSocket_Demon sckDemon = null;

	/**
	 * Formats a file buffer and reports progress from the "valeur" and "maxValeur" attributes. A
	 * failure replies with an empty buffer, error 0 and status -1.
	 */
	private void fctSSV_FormaterFichier(Element root) {

		logger.info("Execution de la fonction : SSV_FormaterFichier");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFichier");

		if (sckDemon.progressBarFrame != null) {
			// Style 0 shows the progress bar; style 1 uses busyFrame instead (see
			// fctSSV_FormaterFactures).
			if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
				sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Formatage des fichiers en cours...");
			sckDemon.progressBarFrame.setIco(0);
			sckDemon.progressBarFrame.setIndeterminatedMode(false);
		}

		try {

			// A missing attribute throws NullPointerException and a non-numeric value throws
			// NumberFormatException. Both land in the catch and produce the status -1 reply.
			int PB_valeur = (new Integer(root.getChild("function").getChild("name").getAttribute("valeur").getValue())).intValue();
			int PB_valeurMax = (new Integer(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue())).intValue();

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setProgressBarMaxValue(PB_valeurMax);
				sckDemon.progressBarFrame.setProgressBarValue(PB_valeur);
			}

			// BUFFER
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvFormaterFichier(inputBuffer);

			ErrorApi errorApiChecked = null;

			// Réinitialisation de l'API et nouvel essai si le code d'erreur est listé
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());
			// Only one retry is made. If the second call still fails, its error is sent as is.
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				streamSV = SesamVitaleMT.ssvFormaterFichier(inputBuffer);
			}

			// Groupes d'informations
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.setVisible(false);

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				// Both windows are built before the progress bar is shown again.
				new FRM_GroupesInformations("SSV_FormaterFichier (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_FormaterFichier (sortie)", streamSV, true, true, true, true);

				if ((sckDemon.progressBarFrame != null) && (sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
					sckDemon.progressBarFrame.setVisible(true);
			}

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SSV_FormaterFichier", streamSV.getBuffer(), streamSV.getError(), 0));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_FormaterFichier", "", 0, -1));
		}
	}

	/**
	 * Has no progress display and no retry on a listed error code.
	 */
	private void fctSSV_TraduireARL(Element root) {

		logger.info("Execution de la fonction : SSV_TraduireARL");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_TraduireARL");

		try {

			// BUFFER
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvTraduireARL(inputBuffer);

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SSV_TraduireARL", streamSV.getBuffer(), streamSV.getError(), 0));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_TraduireARL", "", 0, -1));
		}
	}

	/**
	 * Unlike the other handlers, a caught exception here replies with status 10 instead of -1.
	 */
	private void fctSSV_FormaterFactures(Element root) {

		logger.info("Execution de la fonction : SSV_FormaterFactures");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFactures");

		if (sckDemon.progressBarFrame != null) {
			if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
				sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Validation de la feuille de soins...");
			sckDemon.progressBarFrame.setIco(3);
		}

		// == binds tighter than &, so this reads showPbar & (CONST_STYLE == 1).
		if ((sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) && sckDemon.busyFrame != null)
			sckDemon.busyFrame.showAction(8, "Validation de la feuille de soins...");

		try {

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();

			// CODE PORTEUR PS
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			// An absent attribute, or the text "NULL" in any case, means no code is passed.
			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL")))
				codePorteurPS = "";

			// FACTURE A CREER
			char factureACreer = root.getChild("function").getChild("name").getAttributeValue("FactureACreer").charAt(0);

			// MODE SECUR
			char modeSecur = root.getChild("function").getChild("name").getAttributeValue("ModeSecur").charAt(0);

			// BUFFER
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);

			ErrorApi errorApiChecked = null;

			// Réinitialisation de l'API et nouvel essai si le code d'erreur est listé
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				streamSV = SesamVitaleMT.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);
			}

			// Gestion de l'erreur "Demande de code porteur"
			if (streamSV.getError() == 65313) {
				// The first call is retried with the code typed by the user. errorApiChecked is
				// still null here unless the first call returned a listed code.
				String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);

				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.toFront();

				// busyFrame is hidden while the dialog is open. It is shown again before the retry
				// only in style 1.
				if (sckDemon.busyFrame != null)
					sckDemon.busyFrame.setVisible(false);

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);

				// getCancel is read right after setVisible, so this relies on the dialog blocking
				// until it is closed.
				boolean cancelCertif = frm.getCancel();

				// On cancel no retry is made, and the 65313 result is what gets sent.
				if (cancelCertif == false) {
					codePorteurPS = frm.getCodePorteur();

					if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 1) && sckDemon.busyFrame != null)
						sckDemon.busyFrame.showAction(8, "Validation de la feuille de soins...");

					streamSV = SesamVitaleMT.ssvFormaterFactures(ressourcePS, ressourceLecteur, codePorteurPS, factureACreer, modeSecur, inputBuffer);
				}
				else if (sckDemon.busyFrame != null)
					sckDemon.busyFrame.dispose();

				frm.dispose();
			}

			// Groupes d'informations
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.setVisible(false);

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterFactures (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_FormaterFactures (sortie)", streamSV, true, true, true, true);

				if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0) && (sckDemon.progressBarFrame != null))
					sckDemon.progressBarFrame.setVisible(true);
			}

			if (sckDemon.progressBarFrame != null)
				sckDemon.progressBarFrame.setVisible(false);

			if (sckDemon.busyFrame != null) {
				// 65056 counts as success for the message shown only. The raw error is still sent
				// below.
				if ((streamSV.getError() != 0) && (streamSV.getError() != 65056))
					sckDemon.busyFrame.showAction(10, "Erreur durant la validation de la facture !");
				else
					sckDemon.busyFrame.showAction(9, "La feuille de soins a été validée !");
			}

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures", streamSV.getBuffer(), streamSV.getError(), 0));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {

			if (sckDemon.progressBarFrame != null)
				sckDemon.progressBarFrame.setVisible(false);

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(10, "Echec de la validation de la facture !");
				sckDemon.busyFrame.setVisible(false);
			}

			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures", "", 0, 10));
		}
	}

	private void fctSSV_SecuriserFacture(Element root) {
		fctSSV_SecuriserFacture(root, false);
	}

	/**
	 * With forceCompatibilityAdd7, the three libraries are reloaded from paths where the socle
	 * string is replaced by "1.40.13". They are restored before replying, on both the success and
	 * the exception path.
	 */
	private void fctSSV_SecuriserFacture(Element root, boolean forceCompatibilityAdd7) {

		logger.info("Execution de la fonction : SSV_SecuriserFacture");

		// DEBUT GESTION COMPATIBILITE ADDITIF 7
		String separator = System.getProperty("file.separator");

		// These are captured before any switch so the previous library can be reloaded afterwards.
		String currentApiPath = SesamVitaleMT.getAPIPath();
		String currentSesamIniPath = SesamVitaleMT.getSesamIniPath();

		String codePorteurAdd7 = null;

		if (forceCompatibilityAdd7) {
			// replaceAll changes every occurrence of getSocle() in the path, not only the last
			// directory.
			String apiPathAdd7 = SesamVitaleMT.getAPIPath().replaceAll(SesamVitaleMT.getSocle(), "1.40.13");
			String sesamIniPathAdd7 = SesamVitaleMT.getSesamIniPath().replaceAll(SesamVitaleMT.getSocle(), "1.40.13");

			// The loaded library is closed before the path changes. Then STS, SRT and SSV are each
			// initialised from the new ini file.
			SesamVitaleMT.close();

			SesamVitaleMT.setApiPath(apiPathAdd7 + separator);
			SesamVitaleMT.stsInitLIB2(sesamIniPathAdd7);
			SesamVitaleMT.srtInitLIB2(sesamIniPathAdd7);
			SesamVitaleMT.ssvInitLIB2(sesamIniPathAdd7);

			logger.info("Mode compatibilité ADD7");
		}
		// FIN GESTION COMPATIBILITE ADDITIF 7

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_SecuriserFacture");

		if (sckDemon.progressBarFrame != null) {
			if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
				sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Sécurisation de la feuille de soins...");
			sckDemon.progressBarFrame.setIco(0);
		}

		try {

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			// CODE PORTEUR PS
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL")))
				codePorteurPS = "";

			// BUFFER
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// NUMERO LOGIQUE DE SITUATION
			byte[] noLogByte = new byte[1];
			// Only the low 8 bits are kept. For example, 1 gives char 1, and 300 becomes byte 44,
			// which decodes as ','. The byte is decoded with the platform default charset, so
			// values above 127 depend on that charset.
			int noLogInt = (new Integer(root.getChild("function").getChild("name").getAttributeValue("NoLogSituation"))).intValue();
			noLogByte[0] = (byte) noLogInt;
			char noLogiqueSituation = (new String(noLogByte)).charAt(0);

			// NUMERO DE FACTURATION
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);

			ErrorApi errorApiChecked = null;

			// Réinitialisation de l'API et nouvel essai si le code d'erreur est listé
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());
			// No reinitialisation retry happens in compatibility mode, which keeps the swapped
			// library loaded until the restore below.
			if ((errorApiChecked != null) && (forceCompatibilityAdd7 == false)) {
				reinitAPISesamVitale();
				streamSV = SesamVitaleMT.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
			}

			// Gestion de l'erreur "Demande de code porteur"
			if (streamSV.getError() == 65313) {
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());

				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.toFront();

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);

				boolean cancelCertif = frm.getCancel();

				if (cancelCertif == false) {
					codePorteurPS = frm.getCodePorteur();
					// The typed code is kept so it can be returned to the caller. Line 359 drops
					// it unless the final call succeeded.
					codePorteurAdd7 = codePorteurPS;
					streamSV = 	SesamVitaleMT.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
				}

				frm.dispose();
			}

			// Groupes d'informations
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.setVisible(false);

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_SecuriserFacture (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_SecuriserFacture (sortie)", streamSV, true, true, true, true);

				if ((sckDemon.progressBarFrame != null) && (sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
					sckDemon.progressBarFrame.setVisible(true);
			}

			if (sckDemon.progressBarFrame != null)
				sckDemon.progressBarFrame.setVisible(false);

			// Restauration de l'API courante après le mode compatibilité ADD7
			if (forceCompatibilityAdd7) {
				// Restores the library that was loaded before the switch, using the same order as
				// the switch.
				SesamVitaleMT.close();
				
				SesamVitaleMT.setApiPath(currentApiPath + separator);
				SesamVitaleMT.stsInitLIB2(currentSesamIniPath);
				SesamVitaleMT.srtInitLIB2(currentSesamIniPath);
				SesamVitaleMT.ssvInitLIB2(currentSesamIniPath);

				// Only a code that led to a successful securisation is sent back.
				if (streamSV.getError() != 0)
					codePorteurAdd7 = null;
			}
			else
				codePorteurAdd7 = null;

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SSV_SecuriserFacture", streamSV.getBuffer(), streamSV.getError(), 0, codePorteurAdd7));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {

			if (sckDemon.progressBarFrame != null)
				sckDemon.progressBarFrame.setVisible(false);

			// DEBUT GESTION COMPATIBILITE ADDITIF 7
			if (forceCompatibilityAdd7) {
				// The same restore as on the success path, so a failure does not leave the
				// compatibility library loaded.
				SesamVitaleMT.close();
				
				SesamVitaleMT.setApiPath(currentApiPath + separator);
				SesamVitaleMT.stsInitLIB2(currentSesamIniPath);
				SesamVitaleMT.srtInitLIB2(currentSesamIniPath);
				SesamVitaleMT.ssvInitLIB2(currentSesamIniPath);
			}
			// FIN GESTION COMPATIBILITE ADDITIF 7
			
			sckDemon.sendCommand(generateRequest("SSV_SecuriserFacture", "", 0, -1));
		}
	}

	/**
	 * Follows the same flow as fctSSV_FormaterFactures, with progress values read from the
	 * request.
	 */
	private void fctSSV_FormaterLot(Element root) {

		logger.info("Execution de la fonction : SSV_FormaterLot");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterLot");

		if (sckDemon.progressBarFrame != null) {
			if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
				sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Formatage des lots en cours...");
			sckDemon.progressBarFrame.setIco(0);
			sckDemon.progressBarFrame.setIndeterminatedMode(false);
		}

		try {

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			int PB_valeur = (new Integer(root.getChild("function").getChild("name").getAttribute("valeur").getValue())).intValue();
			int PB_valeurMax = (new Integer(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue())).intValue();

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setProgressBarMaxValue(PB_valeurMax);
				sckDemon.progressBarFrame.setProgressBarValue(PB_valeur);
			}

			// CODE PORTEUR PS
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL")))
				codePorteurPS = "";

			// BUFFER
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);

			ErrorApi errorApiChecked = null;

			// Réinitialisation de l'API et nouvel essai si le code d'erreur est listé
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				streamSV = 	SesamVitaleMT.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);
			}

			// Gestion de l'erreur "Demande de code porteur"
			if (streamSV.getError() == 65313) {
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());

				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.toFront();

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);

				boolean cancelCertif = frm.getCancel();

				if (cancelCertif == false) {
					codePorteurPS = frm.getCodePorteur();
					streamSV = SesamVitaleMT.ssvFormaterLot(ressourcePS, ressourceLecteur, codePorteurPS, inputBuffer);
				}

				frm.dispose();
			}

			// Groupes d'informations
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				// Unlike the other handlers, the bar is hidden here only when it would have been
				// shown in style 0.
				if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0) && sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.setVisible(false);

				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SSV_FormaterLot (entrée)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SSV_FormaterLot (sortie)", streamSV, true, true, true, true);

				if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0) && sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.setVisible(true);
			}

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SSV_FormaterLot", streamSV.getBuffer(), streamSV.getError(), 0));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_FormaterLot", "", 0, -1));
		}
	}

	private void fctSRT_SauvegarderReferentiel(Element root) {

		logger.info("Execution de la fonction : SRT_SauvegarderReferentiel");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SRT_SauvegarderReferentiel");

		try {

			// COMMENTAIRE
			String commentaire = root.getChild("function").getChild("name").getAttributeValue("Commentaire");

			// Exéctution de la fonction, après réinitialisation de la librairie SRT
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV streamSV = 	SesamVitaleMT.srtSauvegarderReferentiel(commentaire);

			// Envoie de la commande vers le demon
			sckDemon.sendCommand(generateRequest("SRT_SauvegarderReferentiel", streamSV.getBuffer(), streamSV.getError(), 0));

			// Affichage de l'erreur dans la fenêtre du démon
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(streamSV.getError());

		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SRT_SauvegarderReferentiel", "", 0, -1));
		}
	}

}
