package fr.pelneno;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.cryptolib.model.CPSCard;

import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.DataTools;
import fr.pelneno.utils.LecteurRessource;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.webServer.restapi.objects.PCSCReader;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class TraitementSV {
	public static final Logger logger = LogManager.getLogger(TraitementSV.class);

	//connexion avec le daemon
	public ConnexionSocket_Demon sckDemon = null;

	/**
	 * Construit la liste des ressources nécessaire aux traitements de lecture CPS et VITALE
	 */
	private LecteurRessourcesMapping getMapRessources(Element root, DemonMain monDemon, boolean searchCryptolibRes) throws Exception
	{
		LecteurRessourcesMapping returnObj = new LecteurRessourcesMapping(); //sera retourné

		// A missing or non-numeric canal attribute throws here. The caller handles it in its catch
		// block.
		int canal = Integer.valueOf(root.getChild("function").getChild("name").getAttribute("canal").getValue()); //stocke le n° de canal

		// Index 0 describes the PS reader and index 1 the Vitale reader.
		LecteurRessource lecteur = getLecteurFromXml(root, 0); //décode le XML et enregistre les infos du lecteur 1 (pour carte PS)
		LecteurRessource lecteurVitale = getLecteurFromXml(root, 1); //décode le XML et enregistre les infos du lecteur 2 (pour carte vitale)

		//initialisation des lecteurs
		String ressourcePS = ""; //nom de la ressource géré par SV
		String ressourcePSCryptolib = ""; //nom de la ressource géré par Cryptolib
		String ressourceLecteur = ""; //ressource VITALE géré par SV
		String ressourceVitale = ""; //ressource VITALE géré par Cryptolib

		if (monDemon.getModeLecteur()==0) //mode lecteur auto (Launcher et web services)
		{
			logger.info("Mode Lecteur = "+monDemon.getModeLecteur());
			logger.info("Canal = "+canal+" / Lecteur = "+lecteur.getNoLecteur());
			// With canal > 0, both indexes must fall inside the DemonMain tables, or an
			// ArrayIndexOutOfBoundsException is thrown.
			if (canal>0) //le launcher indique le n° de canal dans les cas diffèrent du canal 0 (affectation ressources automatique)
			{
				//gestion des lecteurs avec le canal
				ressourcePS = DemonMain.ressourcePS[canal][lecteur.getNoLecteur()];
				ressourceLecteur = DemonMain.ressourceLecteur[canal][lecteur.getNoLecteur()];
				ressourcePSCryptolib = "PSS Reader on "+DemonMain.ressourcePS[canal][lecteur.getNoLecteur()];
				ressourceVitale = DemonMain.ressourceVitale[canal][lecteur.getNoLecteur()];
				
				logger.info("ressourcePS="+ressourcePS);
				logger.info("ressourceLecteur="+ressourceLecteur);
				logger.info("ressourcePSCryptolib="+ressourcePSCryptolib);
				logger.info("ressourceVitale="+ressourceVitale);

				//si aucune ressource n'est affectée au lecteur pour le canal, on va considérer le lecteur n°1, soit canal 0
				if (ressourcePS.isEmpty() && ressourceLecteur.isEmpty() && ressourceVitale.isEmpty())
				{
					// No resource is mapped for this canal and reader, so the canal 0 rules apply
					// instead. Clearing the Cryptolib name and forcing the search lets the PCSC
					// search below fill it.
					canal = 0;
					ressourcePSCryptolib = "";

					//on réinitialise un lecteur spécifiquement pour Cryptolib
					searchCryptolibRes = true;
				}
			}

			// This is a separate test, not an else, so a canal that was reset to 0 above falls
			// through to the canal 0 rules in the same call.
			if (canal == 0)
			{
				// A reader name set in the user's configuration takes priority over the PCSC map.
				if (!lecteur.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
				{
					//gestion des lecteurs sans le canal
					ressourcePS = lecteur.getNomRessource();
					ressourcePSCryptolib = lecteur.getNomRessource();
				}
				else if (monDemon.mapPCSC.get(lecteur.getNoLecteur())!=null) //s'il y a un lecteur associé au numéro de lecteur reçu
				{
					ressourcePS = monDemon.mapPCSC.get(lecteur.getNoLecteur());
					// The Vitale reader is looked up by the Vitale reader number, while the PS
					// resources use the PS reader number.
					ressourceLecteur = monDemon.mapPCSC.get(lecteurVitale.getNoLecteur());
					ressourcePSCryptolib = monDemon.mapPCSC.get(lecteur.getNoLecteur());
				}

				//vitale
				if (!lecteurVitale.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
				{
					//gestion des lecteurs sans le canal
					ressourceLecteur = lecteurVitale.getNomRessource();
				}

				// This copies ressourceLecteur after a possible user override, so both Vitale
				// resources always match on canal 0.
				ressourceVitale = ressourceLecteur;
			}
		}
		else if (monDemon.getModeLecteur()==1) //mode lecteur défini
		{
			// In defined mode, only the names from the user configuration are used. Anything left
			// empty stays empty unless the PCSC search below fills the PS Cryptolib name.
			canal = 0;
			ressourcePS = "";
			ressourceLecteur = "";
			ressourcePSCryptolib = "";
			ressourceVitale = "";

			if (!lecteur.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
			{
				//gestion des lecteurs sans le canal
				ressourcePS = lecteur.getNomRessource();
				ressourcePSCryptolib = lecteur.getNomRessource();
			}

			if (!lecteurVitale.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
			{
				//gestion des lecteurs sans le canal
				ressourceLecteur = lecteurVitale.getNomRessource();
				ressourceVitale = lecteurVitale.getNomRessource();
			}
		}
		else if (monDemon.getModeLecteur()==2) //mode lecteur SV
		{
			ressourcePS = DemonMain.getRessourceLecteurCPS(true);
			ressourceLecteur = DemonMain.getRessourceLecteurVitale(true);

			//récupère le lecteur par défaut ou le 1er lecteur qui contient une carte CPS
			ressourcePSCryptolib = DemonMain.getRessourceLecteurCPS(true, true);

			ressourceVitale = DemonMain.getRessourceLecteurVitale(true);
		}

		//les lecteurs ne sont pas géré par le launcher, le DLL détermine le lecteur CPS à utiliser, il est possible qu'il s'agisse d'un lecteur contenant une carte VITALE
		if (canal==0 && searchCryptolibRes && ressourcePSCryptolib.isEmpty())
		{
			ressourcePSCryptolib = "";

			StreamSV stream = SesamVitaleMT.ssvLireConfiguration(); //récupération de la config SV
			// Decoding runs when either the error is 0 or the buffer is non-empty, so a non-zero
			// error with a buffer is still decoded.
			if (stream.getError()==0 || !stream.getBuffer().isEmpty())
			{
				Base64 b64 = new Base64();
				DecodageAPI decApi = new DecodageAPI();
				ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(stream.getBuffer()));

				ObjGrpInfo objetGrp67 = groupes.getFromType(67);
				List<String> lstReaders = new ArrayList<String>();

				// A type "2" reader wins and ends the loop. Type "0" readers without "PICC" in
				// their name overwrite each other, so the last one wins unless a later type "2"
				// appears. For example, [A "0", B "0"] gives B, and [A "0", B "0", C "2"] gives C.
				for (int i=0; i<objetGrp67.size(); i++)
				{
					GRP_0067 grp0067 = (GRP_0067)objetGrp67.elementAt(i);
					String typeCarte = grp0067.TypeCarte;
					String nomLecteur = grp0067.NomLecteurPCSC;

					if (typeCarte.equals("2")) //si la carte est de type CPS on sélectionne le lecteur
					{
						ressourcePSCryptolib = nomLecteur;
						break;
					}
					else if (typeCarte.equals("0"))
					{
						//le lecteur n'est pas un mobile payment
						if (nomLecteur.toUpperCase().indexOf("PICC")==-1)
						{
							ressourcePSCryptolib = nomLecteur; //si la carte est de type 00 on sélectionne le lecteur
						}
					}
				}
			}
		}


		//chargement des ressources dans LecteurRessourcesMapping pour le retour
		returnObj.setRessourcePS(ressourcePS); //ressource carte CPS pour SV
		returnObj.setRessourcePSCryptolib(ressourcePSCryptolib); //ressource carte CPS pour Cryptolib
		returnObj.setRessourceLecteur(ressourceLecteur); //ressource lecteur VITALE pour SV
		returnObj.setRessourceVitale(ressourceVitale); //ressource carte VITALE pour Cryptolib

		return returnObj;
	}

	private void fctSSV_LireCartePS(Element root)
	{
		logger.info("Execution de la fonction : SSV_LireCartePS"); //trace des logs

		if (this.sckDemon.demonFrame!=null) //renseigne l'interface du daemon avec le nom de la fonction exécutée
		{
			this.sckDemon.demonFrame.setFonctionExecutee("SSV_LireCartePS");
		}

		if (this.sckDemon.progressBarFrame!=null)
		{
			if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE==0)
			{
				this.sckDemon.progressBarFrame.setVisible(true); //on affiche la progress bar
			}

			this.sckDemon.progressBarFrame.setInfos("Lecture de la carte PS en cours..."); //on change l'info
			this.sckDemon.progressBarFrame.setIco(1); //on change l'icône
		}

		//Busy Frame
		if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE==1 && this.sckDemon.busyFrame!=null)
		{
			this.sckDemon.busyFrame.showAction(0, "Lecture de la carte PS en cours...");
		}

		try
		{
			//récupère le map des ressources attribuées pour le daemon
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, this.sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();

			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
			// An absent attribute and the literal text "NULL", in any case, both mean no PIN was
			// supplied.
			if (codePorteurPS==null || codePorteurPS.equalsIgnoreCase("NULL"))
			{
				codePorteurPS = "";
			}

			String reinitCodePorteur = root.getChild("function").getChild("name").getAttributeValue("reinitCodePorteurPS");
			// The API is reinitialised only when the value is exactly "1".
			if (reinitCodePorteur!=null && reinitCodePorteur.equals("1"))
			{
				this.reinitAPISesamVitale();
			}

			boolean erreurCryotilibPin = false; //Code erreur Cryptolib

			StreamSV stream = new StreamSV();

			if (!erreurCryotilibPin)
			{
				stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS); //appelle le connecteur pour lire la carte
				if (stream.getError()!=0)
				{
					logger.error("Erreur API fctSSV_LireCartePS : "+stream.getError());
				}

				ErrorApi errorApiChecked = null; //permet de vérifié si l'erreur est valide ou pas par rapport à la liste (pour la ressource sélectionnée)

				//gestion des codes erreurs
				errorApiChecked = this.checkListeCodesErreurs(stream.getError());
				if (errorApiChecked!=null)
				{
					//réinitialisation des DLL
					this.reinitAPISesamVitale();
					stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS); //appelle le connecteur pour lire la carte
				}

				// The user is prompted for the PIN only once. A second 65313 after the retry goes
				// on to the certificate step and to the client unchanged.
				if (stream.getError() == 65313) //erreur code porteur : saisie du code par l'utilisateur
				{
					String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);

					if (this.sckDemon.progressBarFrame!=null)
					{
						this.sckDemon.progressBarFrame.toFront();
					}

					if (this.sckDemon.busyFrame!=null)
					{
						this.sckDemon.busyFrame.toFront();
					}

					if (this.sckDemon.busyFrame!=null)
					{
						this.sckDemon.busyFrame.setVisible(false); //cache la fenêtre d'attente
					}

					//affichage de la fenêtre pour renseigner le code porteur
					FRM_CodePorteur frm = new FRM_CodePorteur(this.sckDemon.progressBarFrame, errorApiChecked, CPSName);
					frm.setVisible(true);

					boolean cancelCertif = frm.getCancel();
					if (!cancelCertif) //si action de l'utilsateur validée
					{
						codePorteurPS = frm.getCodePorteur();

						if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE==1 && this.sckDemon.busyFrame!=null)
						{
							this.sckDemon.busyFrame.showAction(0, "Lecture de la carte PS en cours...");
						}

						stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS); //rappelle la méthode de lecture de la carte
					}
					else
					{
						if (this.sckDemon.busyFrame!=null)
						{
							this.sckDemon.busyFrame.dispose();
						}
					}

					frm.dispose();
				}

				//permets les action de certificats, le lecteur est opérationnel en cas de code erreur
				boolean checkCertificat = false;

				// A signed card allows the certificate checks even when the read returned an
				// error.
				if (CryptoLibWrapper.isSigned()) //si la carte est signée, permets les action de certificats
				{
					checkCertificat = true;
				}

				// When the read succeeds with a PIN, the Cryptolib PIN initialisation alone
				// decides certificate checking, even if the card was already reported as signed.
				if (stream.getError() == 0 && !codePorteurPS.isEmpty())	//si le code porteur est en mémoire aps, il faut renseigner Cryptolib
				{
					boolean ok = this.initCodePorteurCryptolib(codePorteurPS, ressourcePSCryptolib);
					if (ok)
					{
						checkCertificat = true;
					}
					else
					{
						checkCertificat = false;
					}
				}

				//contrôle sur les certificats
				if (checkCertificat) //si opération réalisé avec succès ou erreur code porteur/PIN, permets les action de certificats
				{
					X509Certificate cert = CryptoLibWrapper.getSignatureCertificate(); //récupère le certificat de signature

					if (cert!=null)
					{
						//test si le certificat est valide
						CertificateTools ct = new CertificateTools();
						boolean revocationCertificat = ct.revocationCheck(cert); //le certificat est révoqué
						boolean expirationCertificat = ct.expirationCheck(cert); //le certificat est expiré
						logger.info("Carte CPS revoquée : "+revocationCertificat);

						if (expirationCertificat)
						{
							//si le certificat est expiré, on renvoie un erreur métier
							stream.setError(99998); //code erreur forcé à 99998
						}

						// Revocation is tested after expiration, so a card both expired and
						// revoked reports 99999. Either code replaces any earlier result,
						// including 0.
						if (revocationCertificat)
						{
							//si le certificat est révoqué, on renvoie un erreur métier
							stream.setError(99999); //code erreur forcé à 99999
						}
					}
				}
			}
			else //indique une erreur Cryptolib 61447
			{
				stream.setError(61447);
			}

			// The debug window is shown while the progress bar is hidden. The bar is hidden again
			// just below in every case.
			if (DaemonConfiguration.afficherGroupesInformationsSSV) //permet d'afficher une invite à la fin de la fontion
			{
				if (this.sckDemon.progressBarFrame!=null)
				{
					this.sckDemon.progressBarFrame.setVisible(false); //masque la progress bar
				}

				new FRM_GroupesInformations("SSV_LireCartePS (sortie)", stream, true, true, true, true); //fenêtre Libelles API (utilisé pour le debug)

				if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE==0 && this.sckDemon.progressBarFrame!=null)
				{
					this.sckDemon.progressBarFrame.setVisible(true); //affiche la progressbar s'il le faut
				}
			}

			if (this.sckDemon.progressBarFrame!=null)
			{
				this.sckDemon.progressBarFrame.setVisible(false); //masque la progress bar
			}

			if (this.sckDemon.busyFrame!=null)
			{
				if (stream.getError() != 0)
				{
					this.sckDemon.busyFrame.showAction(2, "Echec de la lecture CPS !");
				}
				else
				{
					this.sckDemon.busyFrame.showAction(1, "Lecture CPS terminée avec succès !");
				}
			}

			this.sckDemon.sendCommand(generateRequest("SSV_LireCartePS", stream.getBuffer(), stream.getError(), 0)); //envoie la requête au client

			if (this.sckDemon.demonFrame!=null) //retourne le code erreur à l'interface du daemon
			{
				this.sckDemon.demonFrame.setErreur(stream.getError());
			}
		}
		catch (Exception e)
		{
			logger.error("Erreur d'execution de la fonction fctSSV_LireCartePS", e); //affiche les logs

			if (this.sckDemon.progressBarFrame!=null)
			{
				this.sckDemon.progressBarFrame.setVisible(false); //masque la progress bar
			}

			if (this.sckDemon.busyFrame!=null)
			{
				this.sckDemon.busyFrame.showAction(2, "Echec de la lecture CPS !");
			}

			if (this.sckDemon.busyFrame!=null)
			{
				this.sckDemon.busyFrame.setVisible(false); //cache la fenêtre d'attente
			}
			
			// On exception the response carries an empty buffer with error 0 and -1 as the last
			// argument, unlike the normal path, which passes 0 there.
			this.sckDemon.sendCommand(generateRequest("SSV_LireCartePS", "", 0, -1));
		}
	}

	/**
	 * Retourne au client le nom de la ressource du lecteur CPS correspondant à l'une des immatriculations reçues
	 */
	private void fctGetCpsRessource(Element root)
	{
		logger.info("Execution de la fonction : GetCpsRessource"); //trace des logs

		if (this.sckDemon.demonFrame!=null) //renseigne l'interface du daemon avec le nom de la fonction exécutée
		{
			this.sckDemon.demonFrame.setFonctionExecutee("GetCpsRessource");
		}

		Utilitaires util = new Utilitaires();
		String ressourceName = "";

		logger.info("Get CPS from : "+root.getChild("function").getChild("name").getAttributeValue("immatriculation"));
		
		//nettoie la chaîne qui peut contenir plusieurs immatriculation
		String[] tabImmatriculation = root.getChild("function").getChild("name").getAttributeValue("immatriculation").split("@");
		
		//liste les immatriculations possible en ne conservant qu'unr seule occurence
		List<String> lstImmatriculation = new ArrayList<String>();
		// Duplicates are removed while keeping the first-seen order. For example, "A@B@A" gives
		// [A, B].
		for (int i=0; i<tabImmatriculation.length; i++)
		{
			if (!lstImmatriculation.contains(tabImmatriculation[i]))
			{
				lstImmatriculation.add(tabImmatriculation[i]);
			}
		}
		
		logger.info("Nombre immatriculations possibles : "+lstImmatriculation.size());
		// The loop stops at the first registration number that resolves to a reader. Empty
		// entries, as produced by "A@@B", are skipped.
		for (int i=0; i<lstImmatriculation.size() && ressourceName.isEmpty(); i++)
		{
			logger.info("Récupération de la ressource pour : "+lstImmatriculation.get(i));
			
			//parcours chaque référence et s'arrête au 1er trouvé
			if (!lstImmatriculation.get(i).isEmpty())
			{
				ressourceName = Utilitaires.getCpsReaderName(lstImmatriculation.get(i)); //renseigne la ressource à remonter au serveur
			}
		}

		try
		{
			// When no reader matches, an empty ressourceCPS element is still sent, with error 0.
			this.sckDemon.sendCommand(generateRequest("getCpsRessource", "<record>"+
					"<ressourceCPS>"+
					util.xmlFormat(ressourceName)+
					"</ressourceCPS>"+
					"</record>", 0, 0)); //envoie la requête au client
			if (this.sckDemon.demonFrame!=null) //retourne le code erreur à l'interface du daemon
			{
				this.sckDemon.demonFrame.setErreur(0);
			}
		}
		catch (Exception e)
		{
			this.sckDemon.sendCommand(generateRequest("getCpsRessource", "", 0, -1));
		}
	}

	/**
	 * Renseigne le MAP avec les lecteurs dont cartes CPS/VITALE sont insérées
	 * 
	 * @param root
	 */
	private void fctMapPCSC(Element root)
	{
		logger.info("Execution de la fonction : MapPCSC"); //trace des logs

		if (this.sckDemon.demonFrame!=null) //renseigne l'interface du daemon avec le nom de la fonction exécutée
		{
			this.sckDemon.demonFrame.setFonctionExecutee("MapPCSC");
		}

		if (this.sckDemon.progressBarFrame!=null)
		{
			if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE==0) //affiche la progress bar
			{
				this.sckDemon.progressBarFrame.setVisible(true);
			}

			this.sckDemon.progressBarFrame.setInfos("Cartographie des lecteurs en cours..."); //on change l'info
			this.sckDemon.progressBarFrame.setIco(2); //on change l'icône
		}

		//Busy Frame
		if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE==1 && this.sckDemon.busyFrame!=null)
		{
			this.sckDemon.busyFrame.showAction(0, "Cartographie des lecteurs...");
		}

		//liste les lecteurs qui sont identifiés
		List<PCSCReader> lstPCSCCardReader = new ArrayList<PCSCReader>();

		try
		{
			//demande au connecteur la liste des lecteurs connectés au poste
			logger.info("lecture de la configuration des lecteurs --> SSV.lireConfiguration");
			StreamSV stream = SesamVitaleMT.ssvLireConfiguration();

			//analyse le retour pour traitement et génération du XML qui sera retourné au client
			if (stream != null && !stream.getBuffer().isEmpty())
			{
				logger.info("lecture de la configuration des lecteurs --> Analyse des cartes");
				DecodageAPI decApi = new DecodageAPI(); //initialise le décodeur
				Base64 b64 = new Base64();

				ObjGrpInfo grpInfos = decApi.decodeBufferComplet(b64.decode(stream.getBuffer())); //décode le message
				ObjGrpInfo grpInfos67 = grpInfos.getFromType(67); //récupère le groupe 67

				//ajoute les ressources à la liste
				if (grpInfos67.size()>0)
				{
					lstPCSCCardReader.clear();

					for (int i=0; i<grpInfos67.size(); i++)
					{
						GRP_0067 grp67 = (GRP_0067)grpInfos67.elementAt(i);

						PCSCReader reader = new PCSCReader();
						reader.setName(grp67.NomLecteurPCSC);
						lstPCSCCardReader.add(reader); //ajout à la liste si l'on trouve la ressource

						// Any other TypeCarte value leaves the card type unset, so the switch
						// below reads no card data for that reader.
						if (grp67.TypeCarte.equals("2")) //carte CPS
						{
							reader.setCardType(2);
						}
						else if (grp67.TypeCarte.equals("1")) //carte VITALE
						{
							reader.setCardType(1);
						}
						else if (grp67.TypeCarte.equals("3")) //carte VITASSOR
						{
							reader.setCardType(3);
						}

						//analyse du type des cartes
						switch (reader.getCardType())
						{
						case 1: //carte VITALE
							logger.info("Carte Vitale trouvée --> Récupération des données");
							reader.setCardPresent(true);
							// This reassigns the method's stream, so the error later shown and
							// sent to the client is that of the last Vitale serial read when a
							// Vitale card is present, and that of the configuration read
							// otherwise.
							stream = SesamVitaleMT.getSerialNumberVitale(reader.getName());
							if (stream.getError()==0 && !stream.getBuffer().isEmpty())
							{
								reader.setVITALE_serial(stream.getBuffer());
							}
							logger.info("Carte Vitale --> Fin de la récupération des données");
							break;
						case 2: //carte CPS
							logger.info("Carte CPS trouvée --> Récupération des données sur : "+reader.getName());
							reader.setCardPresent(true);

							// Cryptolib is pointed at each CPS reader in turn. The last CPS reader
							// in the list is therefore the last one passed to setResource.
							CryptoLibWrapper.setResource(reader.getName());
							CPSCard cps = CryptoLibWrapper.readCardLite();
							// When the lite read returns null, the reader is still listed but its
							// holder fields stay unset.
							if (cps!=null)
							{
								reader.setCPS_nomPS(cps.getInfosPS().getNomExerc());
								reader.setCPS_prenomPS(cps.getInfosPS().getPrenomUsuel());
								reader.setCPS_noNat(cps.getInfosPS().getIdNatPS());
							}

							logger.info("Carte CPS --> Fin de la récupération des données");
							break;
						}
					}
				}
			}

			//Affiche les ressources
			StringBuffer buffer = new StringBuffer(1024);
			Utilitaires util = new Utilitaires();
			// Every detected reader produces a cardReader element, even without a card. Only types
			// 2 and 1 get a CPS or VITALE child element.
			for (int i=0; i<lstPCSCCardReader.size(); i++)
			{
				PCSCReader reader = lstPCSCCardReader.get(i);

				buffer.append("<cardReader name=\""+util.xmlFormat(reader.getName())+"\" >");
				buffer.append("<card type=\""+reader.getCardType()+"\" description=\""+util.xmlFormat(DataTools.getCardDescription(reader.getCardType()))+"\" >");

				if (reader.getCardType() == 2) //carte CPS
				{
					buffer.append("<CPS nom=\""+util.xmlFormat(reader.getCPS_nomPS())+"\" "+
										  "prenom=\""+util.xmlFormat(reader.getCPS_prenomPS())+"\" "+
										  "idNat=\""+util.xmlFormat(reader.getCPS_noNat())+"\" />");
				}
				else if (reader.getCardType() == 1) //carte VITALE
				{
					buffer.append("<VITALE serial=\""+reader.getVITALE_serial()+"\" />");
				}
				buffer.append("</card>");
				buffer.append("</cardReader>");
			}

			if (this.sckDemon.progressBarFrame!=null)
			{
				this.sckDemon.progressBarFrame.setVisible(false); //masque la progress bar
			}

			if (this.sckDemon.busyFrame!=null)
			{
				if (stream.getError() != 0)
				{
					this.sckDemon.busyFrame.showAction(2, "Echec de la cartographie des lecteurs !");
				}
				else
				{
					this.sckDemon.busyFrame.showAction(1, "Cartographie réalisée !");
				}
			}

			this.sckDemon.sendCommand(generateRequest("MapPCSC", buffer.toString(), stream.getError(), 0)); //envoie la requête au client

			if (this.sckDemon.demonFrame!=null) //retourne le code erreur à l'interface du daemon
			{
				this.sckDemon.demonFrame.setErreur(stream.getError());
			}
		}
		catch (Exception e)
		{
			if (this.sckDemon.progressBarFrame!=null)
			{
				this.sckDemon.progressBarFrame.setVisible(false); //masque la progress bar
			}

			if (this.sckDemon.busyFrame!=null)
			{
				this.sckDemon.busyFrame.showAction(2, "Echec de la cartographie des lecteurs !");
			}

			this.sckDemon.sendCommand(generateRequest("MapPCSC", "", 0, -1));
		}
	}
}
