package fr.pelneno;

import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.windowBuilder.FRM_CartesVirtuelles;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Executes SSV functions received by the socket daemon. Each handler updates the optional frames
 * and always sends exactly one reply through sckDemon.sendCommand, whether the call succeeds or
 * throws.
 */
public class TraitementSV {

	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

	public ConnexionSocket_Demon sckDemon = null;

	/**
	 * Passed to ssvIdentifierTLA as the version identifier on both the first call and the retry.
	 */
	private String CONST_NUM_VERSION_CDC = "SV140200";

	/**
	 * Cette fonction permet de lire les données de la carte vitale
	 *
	 * @param root
	 */
	private void fctSSV_LireDroitsVitale(Element root) {
		logger.info("Execution de la fonction : SSV_LireDroitsVitale");

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_LireDroitsVitale");
		}

		if (sckDemon.progressBarFrame != null) {
			if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
				sckDemon.progressBarFrame.setVisible(true);
			}
			sckDemon.progressBarFrame.setInfos("Lecture de la carte vitale en cours...");
			sckDemon.progressBarFrame.setIco(2);
		}

		if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
			sckDemon.busyFrame.showAction(4, "Lecture de la carte vitale...");
		}

		// ************ Cartes virtuelles *************************
		if (DaemonConfiguration.cartesVirtuelles) {

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(7, "Attente du choix de la carte virtuelle !");
			}

			// Waits for the user to pick a virtual card before the read continues.
			FRM_CartesVirtuelles frmCV = new FRM_CartesVirtuelles();
			frmCV.initialize();
			frmCV.setVisible(true);
			// The selection is read right after setVisible, so it is only meaningful if the window
			// blocks until closed. A null selection resets sesam.ini instead of validating a card.
			String selectedVCard = frmCV.getSelectedVCard();

			CartesVirtuelles cvToolBox = new CartesVirtuelles(SesamVitaleMT.getSocle());

			if (selectedVCard == null) {
				cvToolBox.reinitSesam_ini();
			} else {
				cvToolBox.valideCarte(selectedVCard, "1");
			}

			if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(4, "Lecture de la carte vitale...");
			}
		} else {
			// With virtual cards disabled, sesam.ini is reset before every read.
			CartesVirtuelles cvToolBox = new CartesVirtuelles(SesamVitaleMT.getSocle());
			cvToolBox.reinitSesam_ini();
		}
		// ************ Carte virtuelles ********************************

		try {
			// A missing or non-numeric canal attribute throws here. The catch block then replies
			// with an empty buffer, error 0 and status -1.
			int canal = Integer.valueOf(root.getChild("function").getChild("name").getAttribute("canal").getValue());

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String ressourceVitale = mapRes.getRessourceVitale();

			logger.info("RessourcePS = " + ressourcePS);
			logger.info("RessourceLecteur = " + ressourceLecteur);
			logger.info("RessourceVitale = " + ressourceVitale);

			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			String dateConsultation = root.getChild("function").getChild("name").getAttributeValue("DateConsultation");

			// A missing attribute and the literal string "NULL" in any case both mean no bearer
			// code. They are sent as an empty string.
			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL"))) {
				codePorteurPS = "";
			}

			logger.debug("Demande de lecture de la carte vitale au : " + dateConsultation);

			// Mica is used only if the request carries Mica="1", DaemonConfiguration.useMica is
			// set, the reader mode is 0, canal is not 0 and virtual cards are off. Any one of
			// these failing forces the plain read.
			boolean activeMicaFlag = false;

			if ((root.getChild("function").getChild("name").getAttribute("Mica") != null) && root.getChild("function").getChild("name").getAttributeValue("Mica").equals("1")) {
				activeMicaFlag = true;
			}

			if (!DaemonConfiguration.useMica) {
				activeMicaFlag = false;
			}

			if (sckDemon.monDemon.getModeLecteur() != 0) {
				activeMicaFlag = false;
			} else if (canal == 0) { // Canal non renseigne
				activeMicaFlag = false;
			} else if (DaemonConfiguration.cartesVirtuelles) { // Pas de Mica en mode cartes virtuelles
				activeMicaFlag = false;
			}

			// Recuperation des informations dans la vitale
			StreamSV resultSV = null;

			if (!activeMicaFlag) {
				resultSV = SesamVitaleMT.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);

				ErrorApi errorApiChecked = null;

				// A code from checkListeCodesErreurs triggers one API reinitialisation and a
				// single retry. The retry's result is kept whatever it returns, so a second listed
				// error goes back to the client unchanged.
				errorApiChecked = checkListeCodesErreurs(resultSV.getError());
				if (errorApiChecked != null) {
					reinitAPISesamVitale();
					resultSV = SesamVitaleMT.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
				}

				// The read stops to ask for the bearer code. After the dialog there is exactly one
				// more read, with no loop. If the dialog is cancelled, resultSV keeps 0x0000FF21
				// and that error is sent to the client.
				if (resultSV.getError() == 0x0000FF21) { // Code porteur a saisir par l'utilisateur
					String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);

					// **** Gestion de la cryptolib ****
					if (sckDemon.progressBarFrame != null) {
						// The progress and busy frames are brought forward before the bearer code
						// dialog opens. The busy frame is then hidden so it does not sit over the
						// dialog.
						sckDemon.progressBarFrame.toFront();
					}
					if (sckDemon.busyFrame != null) {
						sckDemon.busyFrame.toFront();
					}
					if (sckDemon.busyFrame != null) {
						sckDemon.busyFrame.setVisible(false);
					}
					FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
					frm.setVisible(true);
					boolean cancelCertif = frm.getCancel();
					if (!cancelCertif) {
						codePorteurPS = frm.getCodePorteur();
						if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
							sckDemon.busyFrame.showAction(4, "Lecture de la carte vitale...");
						}
						resultSV = SesamVitaleMT.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
					} else {
						// On cancel the busy frame is disposed, not just hidden, before the
						// unchanged result is reported.
						if (sckDemon.busyFrame != null) {
							sckDemon.busyFrame.dispose();
						}
					}
					frm.dispose();
				}

				// The bearer code is handed to the cryptolib only after a read that returned 0.
				// This covers both a code from the request and one typed in the dialog.
				if (resultSV.getError() == 0) {
					initCodePorteurCryptolib(codePorteurPS, ressourcePSCryptolib);
				}
			} else {
				resultSV = SesamVitaleMT.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, ressourceVitale);

				ErrorApi errorApiChecked = null;

				errorApiChecked = checkListeCodesErreurs(resultSV.getError());
				if (errorApiChecked != null) {
					reinitAPISesamVitale();
					resultSV = SesamVitaleMT.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, ressourceVitale);
				}

				if (resultSV.getError() == 0x0000FF21) { // Code porteur a saisir par l'utilisateur
					String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);

					// **** Gestion de la cryptolib ****
					if (sckDemon.progressBarFrame != null) {
						sckDemon.progressBarFrame.toFront();
					}
					if (sckDemon.busyFrame != null) {
						sckDemon.busyFrame.toFront();
					}
					if (sckDemon.busyFrame != null) {
						// In the Mica branch the busy frame stays visible and shows that the
						// bearer code is awaited.
						sckDemon.busyFrame.showAction(3, "Attente de la saisie du code porteur !");
					}

					FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
					frm.setVisible(true);
					boolean cancelCertif = frm.getCancel();
					if (!cancelCertif) {
						codePorteurPS = frm.getCodePorteur();
						if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
							sckDemon.busyFrame.showAction(4, "Lecture de la carte vitale...");
						}
						resultSV = SesamVitaleMT.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
					}
					frm.dispose();
				}
			}

			// **** Affichage des informations de SSV ****
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}
				// The progress bar is hidden first so the information window is not covered by it.
				new FRM_GroupesInformations("SSV_LireDroitsVitale (sortie)", resultSV, true, true, true, true);
				if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
					if (sckDemon.progressBarFrame != null) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}
			}

			// Whatever the information window step did, the progress bar is hidden before the
			// reply is sent.
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				// 0x0000F001 is displayed as a successful read, just like 0. The raw code is still
				// sent to the client unchanged.
				if (resultSV.getError() == 0 || resultSV.getError() == 0x0000F001) {
					sckDemon.busyFrame.showAction(5, "Carte vitale lue avec succès !");
				} else {
					sckDemon.busyFrame.showAction(6, "Echec de la lecture carte vitale !");
				}
			}

			// Normal replies carry the SSV buffer and error with status 0. The catch paths send an
			// empty buffer, error 0 and status -1, so clients must check the status before the
			// error.
			sckDemon.sendCommand(generateRequest("SSV_LireDroitsVitale", resultSV.getBuffer(), resultSV.getError(), 0));

			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(resultSV.getError());
			}

		} catch (Exception e) {
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(6, "Echec de la lecture carte vitale !");
			}

			sckDemon.sendCommand(generateRequest("SSV_LireDroitsVitale", "", 0, -1));
		}

	}

	/**
	 * Identifie le TLA sur le lecteur configure
	 * 
	 * @param root
	 */
	private void fctSSV_IdentifierTLA(Element root) {
		logger.info("Execution de la fonction : SSV_IdentifierTLA");

		// The SSV library is reinitialised before every TLA identification, not only after a
		// listed error.
		SesamVitaleMT.reinitSSVLibrary();

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_IdentifierTLA");
		}

		if (sckDemon.progressBarFrame != null) {
			if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
				sckDemon.progressBarFrame.setVisible(true);
			}
			sckDemon.progressBarFrame.setInfos("Initialisation du TLA");
			sckDemon.progressBarFrame.setIco(3);
		}

		try {
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			StreamSV resultSV = SesamVitaleMT.ssvIdentifierTLA(ressourceLecteur, CONST_NUM_VERSION_CDC);
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(resultSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				resultSV = SesamVitaleMT.ssvIdentifierTLA(ressourceLecteur, CONST_NUM_VERSION_CDC);
			}

			// **** Affichage des informations de SSV ****
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				new FRM_GroupesInformations("SSV_IdentifierTLA (sortie)", resultSV, true, true, true, true);

				if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
					if (sckDemon.progressBarFrame != null) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}
			}

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			sckDemon.sendCommand(generateRequest("SSV_IdentifierTLA", resultSV.getBuffer(), resultSV.getError(), 0));

			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(resultSV.getError());
			}

		} catch (Exception e) {
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			sckDemon.sendCommand(generateRequest("SSV_IdentifierTLA", "", 0, -1));
		}

	}

	/**
	 * Charge dans le TLA les donnees recues dans le buffer
	 * 
	 * @param root
	 */
	private void fctSSV_ChargerDonneesTLA(Element root) {

		logger.info("Execution de la fonction : SSV_ChargerDonneesTLA");

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerDonneesTLA");
		}

		try {
			// A request without a function/buffer element throws here and gets the status -1
			// reply.
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			StreamSV resultSV = SesamVitaleMT.ssvChargerDonneesTLA(ressourceLecteur, inputBuffer);
			ErrorApi errorApiChecked = null;

			errorApiChecked = checkListeCodesErreurs(resultSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				resultSV = SesamVitaleMT.ssvChargerDonneesTLA(ressourceLecteur, inputBuffer);
			}

			sckDemon.sendCommand(generateRequest("SSV_ChargerDonneesTLA", resultSV.getBuffer(), resultSV.getError(), 0));

			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(resultSV.getError());
			}

		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_ChargerDonneesTLA", "", 0, -1));
		}

	}

	/**
	 * Charge les factures PDT dans le TLA
	 * 
	 * @param root
	 */
	private void fctSSV_ChargerFacturesPdT(Element root) {

		logger.info("Execution de la fonction : SSV_ChargerFacturesPdT");

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerFacturesPdT");
		}

		if (sckDemon.progressBarFrame != null) {
			if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
				sckDemon.progressBarFrame.setVisible(true);
			}
			sckDemon.progressBarFrame.setInfos("Chargement des factures PDT");
			sckDemon.progressBarFrame.setIco(3);
		}

		if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
			sckDemon.busyFrame.showAction(4, "Chargement des factures PDT...");
		}

		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			// NumFacturation is passed on as read. It is null when the attribute is absent.
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");

			StreamSV resultSV = SesamVitaleMT.ssvChargerFacturesPdT(ressourceLecteur, numFacturation, inputBuffer);
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(resultSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				resultSV = SesamVitaleMT.ssvChargerFacturesPdT(ressourceLecteur, numFacturation, inputBuffer);
			}

			// **** Affichage des informations de SSV ****
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				// The input buffer is wrapped in a StreamSV only so it can be shown with the same
				// information window as the output.
				StreamSV inputSV = new StreamSV();
				inputSV.setBuffer(inputBuffer);

				new FRM_GroupesInformations("SSV_ChargerFacturesPdT (entrée)", inputSV, true, true, true, true);
				new FRM_GroupesInformations("SSV_ChargerFacturesPdT (sortie)", resultSV, true, true, true, true);

				if (sckDemon.progressBarFrame != null) {
					if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}
			}

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			// The busy frame is disposed on success and on failure. A later call needs a new one.
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

			sckDemon.sendCommand(generateRequest("SSV_ChargerFacturesPdT", resultSV.getBuffer(), resultSV.getError(), 0));

			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(resultSV.getError());
			}

		} catch (Exception e) {
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

			sckDemon.sendCommand(generateRequest("SSV_ChargerFacturesPdT", "", 0, -1));
		}

	}

	/**
	 * Decharge les factures PDT du TLA
	 * 
	 * @param root
	 */
	private void fctSSV_DechargerFacturesPdT(Element root) {

		logger.info("Execution de la fonction : SSV_DechargerFacturesPdT");

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerFacturesPdT");
		}

		if (sckDemon.progressBarFrame != null) {
			if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
				sckDemon.progressBarFrame.setVisible(true);
			}

			sckDemon.progressBarFrame.setInfos("Déchargement des factures PDT");
			sckDemon.progressBarFrame.setIco(3);
		}

		if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
			sckDemon.busyFrame.showAction(4, "Déchargement des factures PDT...");
		}

		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");

			// The same empty-code rule as the card read applies: null or "NULL" becomes an empty
			// string.
			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL"))) {
				codePorteurPS = "";
			}

			StreamSV resultSV = SesamVitaleMT.ssvDechargerFacturesPdT(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, inputBuffer);
			ErrorApi errorApiChecked = null;

			errorApiChecked = checkListeCodesErreurs(resultSV.getError());
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				resultSV = SesamVitaleMT.ssvDechargerFacturesPdT(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, inputBuffer);
			}

			// As in the card read, the user is asked once for the bearer code and the unload is
			// retried once. A cancel leaves the 0x0000FF21 result to be reported.
			if (resultSV.getError() == 0x0000FF21) { // Code porteur a saisir par l'utilisateur
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());

				// **** Gestion de la cryptolib ****
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.toFront();
				}

				if (sckDemon.busyFrame != null) {
					sckDemon.busyFrame.setVisible(false);
				}

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, null, CPSName);
				frm.setVisible(true);
				boolean cancelCertif = frm.getCancel();
				if (!cancelCertif) {
					codePorteurPS = frm.getCodePorteur();

					if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 1 && sckDemon.busyFrame != null) {
						sckDemon.busyFrame.showAction(4, "Déchargement des factures PDT...");
					}

					resultSV = SesamVitaleMT.ssvDechargerFacturesPdT(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, inputBuffer);
				} else {
					if (sckDemon.busyFrame != null) {
						sckDemon.busyFrame.dispose();
					}
				}
				frm.dispose();
			}

			// **** Affichage des informations de SSV ****
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {
				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}

				StreamSV inputSV = new StreamSV();
				inputSV.setBuffer(inputBuffer);

				new FRM_GroupesInformations("SSV_DechargerFacturesPdT (entrée)", inputSV, true, true, true, true);
				new FRM_GroupesInformations("SSV_DechargerFacturesPdT (sortie)", resultSV, true, true, true, true);

				if (sckDemon.progressBarFrame != null) {
					if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}
			}

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

			sckDemon.sendCommand(generateRequest("SSV_DechargerFacturesPdT", resultSV.getBuffer(), resultSV.getError(), 0));

			if (sckDemon.demonFrame != null) {
				sckDemon.demonFrame.setErreur(resultSV.getError());
			}

		} catch (Exception e) {
			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.dispose();
			}

			sckDemon.sendCommand(generateRequest("SSV_DechargerFacturesPdT", "", 0, -1));
		}

	}

}
