package fr.pelneno;

import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.gui.windowBuilder.FRM_Popup;
import fr.pelneno.gui.windowBuilder.FRM_ZoneMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Handlers for commands from the daemon socket. Each one marks the function it runs on demonFrame
 * when a frame exists and replies through sckDemon.sendCommand. A caught exception is answered
 * with an empty buffer and -1 as the last argument of generateRequest.
 */
public class TraitementSV {
	public final static Logger logger = LogManager.getLogger(TraitementSV.class);
	public ConnexionSocket_Demon sckDemon = null;
	private int modeECF = 0;

	private void fctConfirmDialog(Element root) {
		logger.info("Execution de la fonction : CONFIRM_DIALOG");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("CONFIRMDIALOG");
		// In silent mode no popup is shown, an empty reponse is returned, and the frame error is
		// not reset.
		if (DaemonConfiguration.modeSilencieux) {
			String bufferReturn = "<reponse></reponse>";
			sckDemon.sendCommand(generateRequest("confirmDialog", bufferReturn, 0, 0));
		} else {
			Element buffer = root.getChild("function").getChild("buffer");
			FRM_Popup frm = new FRM_Popup(1, buffer);
			int retValue = frm.getReturnValue();
			// The popup's return value is sent as the text of the reponse element.
			String bufferReturn = "<reponse>" + retValue + "</reponse>";
			sckDemon.sendCommand(generateRequest("confirmDialog", bufferReturn, 0, 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		}
	}

	private void fctPopupDialog(Element root) {
		logger.info("Execution de la fonction : POPUP_DIALOG");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("POPUPDIALOG");
		Element buffer = root.getChild("function").getChild("buffer");
		new FRM_Popup(0, buffer);
		sckDemon.sendCommand(generateRequest("popupDialog", "", 0, 0));
		if (sckDemon.demonFrame!=null)
			sckDemon.demonFrame.setErreur(0);
	}

	private void fctUtiliserCarteVirtuelle(Element root) {
		logger.info("Execution de la fonction : UTILISER_CARTE_VIRTUELLE");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("UTILISER_CARTE_VIRTUELLE");
		Element buf = root.getChild("function").getChild("buffer");
		String noCarte = "";
		int typeCarte = -1;
		try {
			noCarte = buf.getChild("noCarte").getValue();
		} catch (Exception e) {
		}
		try {
			// A missing or non-numeric type leaves -1.
			typeCarte = new Integer(buf.getChild("typeCarte").getValue());
		} catch (Exception e) {
		}
		int rep = 0;
		// Validation runs only with a non-empty card number and a type of 0 or more. Otherwise 0
		// is returned without touching the cards.
		if (noCarte.length() > 0 && typeCarte > -1) {
			CartesVirtuelles cv = new CartesVirtuelles(SesamVitaleMT.getSocle());
			rep = cv.valideCarte(noCarte, typeCarte);
		}
		sckDemon.sendCommand(generateRequest("setCarteVirtuelle", rep + "", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	private void fctUpdateSesamIniModeCas(Element root) {
		logger.info("Execution de la fonction : SESAM_INI MODE CAS");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SESAM_INI_MODE_CAS");
		Element buf = root.getChild("function").getChild("buffer");
		// Only an explicit 0 turns CAS mode off. A missing or unreadable value keeps it on.
		boolean modeCAS = true;
		try {
			int val = new Integer(buf.getChild("modeCAS").getValue());
			if (val == 0)
				modeCAS = false;
		} catch (Exception e) {
		}
		int rep = 0;

		CartesVirtuelles cv = new CartesVirtuelles(SesamVitaleMT.getSocle());
		rep = cv.update_sesam_ini_modeCAS(modeCAS);

		sckDemon.sendCommand(generateRequest("setSesamIniModeCAS", rep + "", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	private void fctSupprimerCarteVirtuelle() {
		logger.info("Execution de la fonction : SUPPRIMER_CARTE_VIRTUELLE");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SUPPRIMER_CARTE_VIRTUELLE");
		int rep = 0;
		CartesVirtuelles cv = new CartesVirtuelles(SesamVitaleMT.getSocle());
		rep = cv.reinitSesam_ini();
		sckDemon.sendCommand(generateRequest("razCarteVirtuelle", rep + "", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	private void fctAccess(Element root) {
		boolean mustRestart = false;
		logger.info("Execution de la fonction : ACCESS");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("ACCESS");
		Utilitaires util = new Utilitaires();
		Element publicKeyNode = root.getChild("function").getChild("buffer").getChild("publicKey");
		Element securityDialect = root.getChild("function").getChild("buffer").getChild("securityDialect");
		Element socleApiNode = root.getChild("function").getChild("buffer").getChild("socle");
		Element serveurVersion = root.getChild("function").getChild("buffer").getChild("serveurVersion");

		if (serveurVersion != null)
			DaemonConfiguration.serveurVersion = serveurVersion.getValue();

		Base64 b64 = new Base64();
		if (publicKeyNode != null) {
			byte[] publicKey = b64.decode(publicKeyNode.getValue());
			// An empty decoded key leaves the RSA public key already held by sckDemon in place.
			if (publicKey.length > 0)
				sckDemon.setRSAPublicKey(b64.decode(publicKeyNode.getValue()));
		}
		if (securityDialect != null)
			sckDemon.securityDialect = securityDialect.getValue().toUpperCase();
		StreamSV str = SesamVitaleMT.ssvLireConfiguration();

		// Les modes ECF 1 et 2 sont signalés comme mode ECF actif
		int modeECFtrouve = 0;
		if (modeECF == 1 || modeECF == 2)
			modeECFtrouve = 1;

		// Socle de l'API SV
		if (socleApiNode != null) {
			String socleApi = socleApiNode.getValue();
			logger.info("Serveur JFSE avec socle API SV : " + socleApi);
			OutputStream out = null;
			try {
				Properties props = new Properties();
				props.setProperty("socle", socleApi);
				// The file is rewritten in the working directory on every access that carries a
				// socle, even when the value is unchanged.
				out = new FileOutputStream(new File("socle.properties"));
				props.store(out, ""); // enregistrement du fichier de propriétés modifié
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				logger.error("Impossible de modifier le fichier socle.properties", e);
				if (out != null) {
					try {
						out.close();
					} catch (Exception e1) {
					}
				}
			}
			// The saved socle is compared with the one loaded now. Only a change reinitialises the
			// API and triggers the restart. A failure to write socle.properties is only logged,
			// and this check still runs.
			if (!SesamVitaleMT.getSocle().equals(socleApi)) {
				reinitAPISesamVitale();
				mustRestart = true;
			}
		}

		String outputBuf = "<modeECF>" + modeECFtrouve + "</modeECF>" + "<serialnumber>"
				+ util.xmlFormat(sckDemon.monDemon.getSerialNumber()) + "</serialnumber>" + "<ssvinfo>"
				+ str.getBuffer() + "</ssvinfo>" + "<version>" + "3.26" + "</version>" + "<port>"
				+ DaemonConfiguration.webServerPort + "</port>" + "<tomcatPort>" + DaemonConfiguration.tomcatPort
				+ "</tomcatPort>" + "<automap>" + (DaemonConfiguration.automap ? 1 : 0) + "</automap>";

		// The reply goes out before any restart below, so the client gets its access answer even
		// when the socle changed.
		sckDemon.sendCommand(generateRequest("access", outputBuf, str.getError(), 0), true, modeECF);
		if (mustRestart) {
			logger.warn("Serveur avec socle d'API différent - Redémarrage du lecteur de cartes");
			Utilitaires.restartDaemon();
		}
	}

	private void fctMajAPI(Element root) {
		logger.info("Execution de la fonction : majAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("majAPI");
		StreamSV ssvConfig = SesamVitaleMT.ssvLireConfiguration();
		StreamSV srtConfig = SesamVitaleMT.srtLireVersion();
		StreamSV stsConfig = SesamVitaleMT.stsLireVersion();
		// Later checks overwrite earlier ones, so SSV takes precedence over SRT, which takes
		// precedence over STS. Example: STS error 5 and SSV error 3 give codeErreur 3. Only when
		// all three are 0 does 0 go out.
		int codeErreur = 0;
		if (stsConfig.getError() != 0)
			codeErreur = stsConfig.getError();
		if (srtConfig.getError() != 0)
			codeErreur = srtConfig.getError();
		if (ssvConfig.getError() != 0)
			codeErreur = ssvConfig.getError();
		sckDemon.sendCommand(generateRequest("majAPI",
				"<record>" + "<ssv>" + ssvConfig.getBuffer() + "</ssv>" + "<srt>" + srtConfig.getBuffer() + "</srt>"
						+ "<sts>" + stsConfig.getBuffer() + "</sts>" + "</record>",
				codeErreur, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(codeErreur);
	}

	private void fctSetMajAPI(Element root) {
		logger.info("Execution de la fonction : setMajAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("setMajAPI");
		// A parse failure on modeSV140 skips both setters. A failure on versionBibliothequeSRT
		// keeps modeSV140 already applied. In both cases the reply below still reports 0.
		try {
			SesamVitaleMT.setModeSV140(
					new Integer(root.getChild("function").getChild("buffer").getChild("record").getChild("modeSV140").getValue()));
			SesamVitaleMT
					.setVersionBibliothequeSRT(new Integer(root.getChild("function").getChild("buffer").getChild("record")
							.getChild("versionBibliothequeSRT").getValue()));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
		}
		sckDemon.sendCommand(generateRequest("setMajAPI", "", 0, 0));
	}

	private void fctGetMajAPI(Element root) {
		logger.info("Execution de la fonction : getMajAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("getMajAPI");
		sckDemon.sendCommand(generateRequest("getMajAPI", "<record>" + "<modeSV140>" + SesamVitaleMT.getModeSV140() + "</modeSV140>"
				+ "<versionBibliothequeSRT>" + SesamVitaleMT.getVersionBibliothequeSRT() + "</versionBibliothequeSRT>" + "</record>", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	private void fctSSV_LireConfig(Element root) {
		logger.info("Execution de la fonction : SSV_LireConfig");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_LireConfig");
		StreamSV str = SesamVitaleMT.ssvLireConfiguration();
		if (DaemonConfiguration.afficherGroupesInformationsSSV)
			new FRM_GroupesInformations("SSV_LireConfig (sortie)", str, true, true, true, true);
		sckDemon.sendCommand(generateRequest("SSV_LireConfig", str.getBuffer(), str.getError(), 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctSRT_LireVersion(Element root) {
		logger.info("Execution de la fonction : SRT_LireVersion");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SRT_LireVersion");
		// The SRT library is terminated, then initialised again from the sesam ini path before the
		// version is read. The two calls must stay in this order.
		SesamVitaleMT.srtTermLIB(); // Réinitialisation de la IFD
		SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath()); // Réinitialisation de la IFD
		StreamSV str = SesamVitaleMT.srtLireVersion();
		if (DaemonConfiguration.afficherGroupesInformationsSRT)
			new FRM_GroupesInformations("SRT_LireVersion (sortie)", str, true, true, true, true);
		sckDemon.sendCommand(generateRequest("SRT_LireVersion", str.getBuffer(), str.getError(), 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctSTS_LireVersion(Element root) {
		logger.info("Execution de la fonction : STS_LireVersion");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("STS_LireVersion");
		StreamSV str = SesamVitaleMT.stsLireVersion();
		if (DaemonConfiguration.afficherGroupesInformationsSTS)
			new FRM_GroupesInformations("STS_LireVersion (sortie)", str, true, true, true, true);
		sckDemon.sendCommand(generateRequest("STS_LireVersion", str.getBuffer(), str.getError(), 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(str.getError());
	}

	private void fctGetVersion() {
		logger.info("Execution de la fonction : getVersion()");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("getVersion");
		try {
			// The version text here must match the one returned by fctAccess.
			sckDemon.sendCommand(generateRequest("getVersion", "<record>" + "<versionDemon>" + "3.26" + "</versionDemon>" + "</record>",
					0, 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("getVersion", "", 0, -1));
		}
	}

	private void fctZoneMessages(Element root) {
		logger.info("Affichage de la fenêtre ZM de préparation des fichiers ");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("ZONEMSG");
		try {
			Base64 b64 = new Base64();
			// The buffer is Base64 text. The decoded bytes are turned into a String with the
			// platform default charset.
			String inputBuffer = new String(b64.decode(root.getChild("function").getChild("buffer").getValue()));
			SAXBuilder builder = new SAXBuilder();
			// External entities are switched off, and any entity the parser still asks for
			// resolves to empty input, so nothing outside the decoded buffer is read.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document docX = builder.build(new StringReader(inputBuffer));
			Element rootElt = docX.getRootElement();
			List<Element> lstElt = rootElt.getChildren("record");
			FRM_ZoneMessage frmMsg = new FRM_ZoneMessage(lstElt);
			frmMsg.setModal(true);
			frmMsg.initialization();
			String output = "";
			// In silent mode the window is never shown, and the output is built with true instead
			// of false.
			if (DaemonConfiguration.modeSilencieux) {
				frmMsg.setVisible(false);
				output = frmMsg.getOutputMsg(true);
			} else {
				frmMsg.setVisible(true);
				output = frmMsg.getOutputMsg(false);
			}
			frmMsg.dispose();
			sckDemon.sendCommand(generateRequest("ZONEMSG", output, 0, 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("zoneMessages", "", 0, -1));
		}
	}

	private void fctGetCodePorteur(Element root) {
		logger.info("Affichage de la fenêtre de saisie du code porteur : getCodePorteur()");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("CODEPORTEUR");
		try {
			String psName = "";
			psName = root.getChild("function").getChild("name").getAttributeValue("nomPS");

			if (root.getChild("function").getChild("name").getAttribute("resLect") != null) {
				String resLect = root.getChild("function").getChild("name").getAttributeValue("resLect");
				// Only readers whose resource starts with PCSC2 carry a PS= token. The first such
				// token wins. Example: "PS=Identitie.utilisateur" gives "Identitie.utilisateur" to
				// getCPSName. Without a PS= token, the nomPS attribute is kept.
				if (!resLect.isEmpty() && resLect.startsWith("PCSC2")) {
					String[] resLectTab = resLect.split("@");
					// Exemple de resLect : PCSC22@LB=2@RS=-1@PS=Identitie.utilisateur
					for (int i = 0; i < resLectTab.length; i++) {
						String value = resLectTab[i];
						if (value.startsWith("PS=")) {
							String res = value.substring(3);
							psName = Utilitaires.getCPSName(res);
							break;
						}
					}
				}
			}
			FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, null, psName);
			frm.setVisible(true);
			boolean cancelCertif = frm.getCancel();

			if (!cancelCertif) {
				String codePorteurPS = frm.getCodePorteur();
				sckDemon.sendCommand(generateRequest("CODEPORTEUR", "<record>" + "<codePorteur>" + codePorteurPS + "</codePorteur>" + "</record>", 0, 0));
				if (sckDemon.demonFrame != null)
					sckDemon.demonFrame.setErreur(0);
			} else {
				// On cancel, an empty codePorteur goes out with status 2, and the frame shows 2.
				sckDemon.sendCommand(generateRequest("CODEPORTEUR", "<record>" + "<codePorteur />" + "</record>", 0, 2));
				if (sckDemon.demonFrame != null)
					sckDemon.demonFrame.setErreur(2);
			}
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("CODEPORTEUR", "", 0, -1));
		}
	}

	private void fctSSV_LireDateLecteur(Element root) {
		logger.info("Execution de la fonction : SSV_LireDateLecteur");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_LireDateLecteur");
		try {
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			StreamSV str = SesamVitaleMT.ssvLireDateHeure(ressourceLecteur);
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// When the error is in the checked list, the API is reinitialised and the read is
			// retried once. The retry's result is sent whatever it is.
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvLireDateHeure(ressourceLecteur);
			}
			// For error 61697 the date is sent empty rather than with whatever the buffer holds.
			if (str.getError() == 61697)
				str.setBuffer("");

			sckDemon.sendCommand(generateRequest("SSV_LireDateLecteur",
					"<record>" + "<dateHeure>" + str.getBuffer() + "</dateHeure>" + "</record>", str.getError(), 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_LireDateLecteur", "", 0, -1));
		}
	}

	private void fctSSV_MajDateLecteur(Element root) {
		logger.info("Execution de la fonction : SSV_MajDateLecteur");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_MajDateLecteur");
		try {
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String dateHeure = root.getChild("function").getChild("buffer").getChild("record").getChild("dateHeure").getValue();

			StreamSV str = SesamVitaleMT.ssvMajDateLecteur(ressourceLecteur, dateHeure);
			sckDemon.sendCommand(generateRequest("SSV_MajDateLecteur", "", str.getError(), 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_LireDateLecteur", "", 0, -1));
		}
	}

}
