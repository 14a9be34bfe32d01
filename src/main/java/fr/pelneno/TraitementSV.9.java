package fr.pelneno;
import fr.pelneno.fse.InterAMC;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.visualEditor.FRM_AFFICHAGE;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.teleservices.ADRResponse;
import fr.pelneno.teleservices.TeleservicesSV;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.StringReader;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Cette classe traite les commandes de teleservices lues par le daemon. Certains teleservices (inter-amc par exemple)
 * utilisent les ressources PS et lecteur fournies par la classe LecteurRessourcesMapping.
 */
public class TraitementSV
{
	/**Logger de la classe*/
	public static final Logger logger = LogManager.getLogger(TraitementSV.class); 
	
	/**Connexion socket du daemon*/
	public ConnexionSocket_Demon sckDemon = null;
	
	
	
	/**
	 * ADRi du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_adri(Element root)
	{
		logger.info("Execution de la fonction : TSV_adri");
		if(sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("TSV_adri");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			logger.info("Lancement du téléservice");
            int reponseInjection = JOptionPane.NO_OPTION;
            boolean activerBusyFrame = false;
            if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
            	activerBusyFrame = true;
            logger.info("Initialisation de la classe des Téléservices");
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = "";
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document docXml = builder.build(new StringReader(new String(new Base64().decode(inputBuffer))));
			Element root2 = docXml.getRootElement();
			String preserie = "";
	        if(root2.getChild("PRESERIE") != null)
	            preserie = root2.getChild("PRESERIE").getValue();
	        if(preserie.equalsIgnoreCase("1"))
	        {
	            reponseInjection = JOptionPane.YES_OPTION;
	            String nomFic = DaemonConfiguration.repertoireFichierFichierPreserie + System.getProperty("file.separator") + "REP_ADRi_N_MARTIN.xml";
	            File f = new File(nomFic);
	            if(f.exists())
	            {
	                String bufferXML = new Base64().encode("<root><fichier>" + nomFic + "</fichier></root>");
	                logger.info("Lancement de la méthode ADRI du téléservice - Mode Préserie APCV");
					bufferOut = tsv.teleserviceAdriHomologationFile(bufferXML);
	            }
	            else
	                logger.error("Fichier de préserie inexistant dans le répertoire ! \n");
	        }
	        else
	        {
	        	if(DaemonConfiguration.afficherTracesTeleservices)
	        	{
					logger.info("Affichage des traces du téléservices");
		        	reponseInjection = JOptionPane.showConfirmDialog(sckDemon.busyFrame,
								"Souhaitez-vous injecter un fichier permettant de remplacer la réponse du téléservice ADRI ?", 
								"Mode CNDA - Tests ADRI", JOptionPane.YES_NO_OPTION);
		        	if(reponseInjection == JOptionPane.YES_OPTION)
		        	{
        				if(Utilitaires.getOSType() == 2)
        				{
		    		        String repFichierInjection = JOptionPane.showInputDialog("Indiquez le chemin complet du fichier à injecter : ");
		    		        if(repFichierInjection != null && !repFichierInjection.isEmpty() && new File(repFichierInjection).exists())
		    		        {
		    		            String bufferXML = new Base64().encode("<root><fichier>" + (new File(repFichierInjection)).getAbsolutePath() + "</fichier></root>");
		    					bufferOut = tsv.teleserviceAdriHomologationFile(bufferXML);
		    		        }
		    		        else
		    		        {
		    					logger.info("Lancement de la méthode ADRI du téléservice");
		    		        	bufferOut = tsv.teleserviceAdri(inputBuffer, ressourcePS, ressourceLecteur, activerBusyFrame, sckDemon.busyFrame);
		    		        }
        				}
        				else
        				{
        					JFileChooser choix= new JFileChooser();
        					int retour = choix.showOpenDialog(sckDemon.busyFrame);   
        					if (retour == JFileChooser.APPROVE_OPTION) 
        					{
        						String bufferXML = new Base64().encode("<root><fichier>" + choix.getSelectedFile().getAbsolutePath() + "</fichier></root>");
        						bufferOut = tsv.teleserviceAdriHomologationFile(bufferXML);
        					}
        					else
        					{
		    					logger.info("Lancement de la méthode ADRI du téléservice");
		        	        	bufferOut = tsv.teleserviceAdri(inputBuffer, ressourcePS, ressourceLecteur, activerBusyFrame, sckDemon.busyFrame);
        					}
        				}
		        	}
		        	else
		        	{
						logger.info("Lancement de la méthode ADRI du téléservice");
		        		bufferOut = tsv.teleserviceAdri(inputBuffer, ressourcePS, ressourceLecteur, activerBusyFrame, sckDemon.busyFrame);
		        	}
	        	}
	        	else
	        	{
					logger.info("Lancement de la méthode ADRI du téléservice");
	        		bufferOut = tsv.teleserviceAdri(inputBuffer, ressourcePS, ressourceLecteur, activerBusyFrame, sckDemon.busyFrame);
	        	}
	        }
		if(DaemonConfiguration.afficherTracesTeleservices)
		{
			try
			{
				ADRResponse retVal = new ADRResponse();
				ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
				ObjectInputStream ois = new ObjectInputStream(bis);
				retVal = (ADRResponse) ois.readObject();
				ois.close();
				bis.close();
	            String payloadEnvoye = "";
	            String payloadRecu = "";
	            if(reponseInjection == JOptionPane.NO_OPTION && retVal != null && !retVal.getLogIn().isEmpty() && !retVal.getLogOut().isEmpty())
	            {
	            	payloadRecu = retVal.getLogIn().substring(retVal.getLogIn().indexOf("Payload: ") + 9, retVal.getLogIn().indexOf("----------", 240));
	            	payloadEnvoye = retVal.getLogOut().substring(retVal.getLogOut().indexOf("Payload: ") + 9, retVal.getLogOut().indexOf("----------", 240));
		            Format format = Format.getPrettyFormat();
		    		format.setIndent("   ");
		            String payloadEnvoyeFormatted = new XMLOutputter(format).outputString(new SAXBuilder().build(new StringReader(payloadEnvoye)));
		    		String payloadRecuFormatted = new XMLOutputter(format).outputString(new SAXBuilder().build(new StringReader(payloadRecu))); 
		    		new FRM_AFFICHAGE(payloadEnvoyeFormatted, "ADRi requete envoyée");
		    		new FRM_AFFICHAGE(payloadRecuFormatted, "ADRi reponse reçue");
	            }
			}
			catch(Exception e)
			{
				logger.error("Impossible d'afficher les traces ADRi ! \n", e);
			}
		}
		sckDemon.sendCommand(generateRequest("TSV_adri", bufferOut, 0, 0));
        if(sckDemon.demonFrame != null)
        	sckDemon.demonFrame.setErreur(0);
	        
        
        if(sckDemon.busyFrame != null)
            sckDemon.busyFrame.dispose();
		}
		catch (Exception e)
		{
			sckDemon.sendCommand(generateRequest("TSV_adri", "", 0, -1));
			System.out.println(e);
            return;
		}
		finally
		{
			if(sckDemon.busyFrame != null)
				sckDemon.busyFrame.dispose();
		}
	}

	/**
	 * TPG abonnement du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_tpg_abonnement(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_tpg_abonnement");
		if(sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("TSV_tpg_abonnement");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceTPGAbonnement(inputBuffer, ressourcePS, ressourceLecteur);
			sckDemon.sendCommand(generateRequest("TSV_tpg_abonnement", bufferOut, 0, 0));
	        if(sckDemon.demonFrame != null)
	        	sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_tpg_abonnement", "", 0, -1));
		}
	}
	
	/**
	 * TPG convention du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_tpg_convention(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_tpg_convention");
		if(sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("TSV_tpg_convention");
		try
		{
			if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)	
			{
				try
				{
					sckDemon.busyFrame.showAction(15, "Appel du téléservice des conventions TPI", null);
				}
				catch(Exception e)
				{
					
				}
			}
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceTPGConvention(inputBuffer, ressourcePS, ressourceLecteur);
			sckDemon.sendCommand(generateRequest("TSV_tpg_convention", bufferOut, 0, 0));
	        if(sckDemon.demonFrame != null)
	        	sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_tpg_convention", "", 0, -1));
		}
		finally
		{
			if(sckDemon.busyFrame != null)
				sckDemon.busyFrame.dispose();
		}
	}
	
	/**
	 * IDB du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_tpg_idb(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_tpg_idb");
		sckDemon.demonFrame.setFonctionExecutee("TSV_tpg_idb");
		try
		{
			if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
			{
				try
				{
					sckDemon.busyFrame.showAction(15, "Interrogation des droits AMC en ligne", null);
				}
				catch(Exception e)
				{
					
				}
			}
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceTPGIDB(inputBuffer, ressourcePS, ressourceLecteur);
			sckDemon.sendCommand(generateRequest("TSV_tpg_idb", bufferOut, 0, 0));
	        sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_tpg_idb", "", 0, -1));
		}
		finally
		{
			if(sckDemon.busyFrame != null)
				sckDemon.busyFrame.dispose();
		}
	}

	/**
	 * CLC du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_tpg_clc(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_tpg_clc");
		sckDemon.demonFrame.setFonctionExecutee("TSV_tpg_clc");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
			{
				try
				{
					sckDemon.busyFrame.showAction(15, "Calcul des montants AMC en ligne", null);
				}
				catch(Exception e)
				{
					
				}
			}
			
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceTPGCLC(inputBuffer, ressourcePS, ressourceLecteur);
			
			sckDemon.sendCommand(generateRequest("TSV_tpg_clc", bufferOut, 0, 0));
	        sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_tpg_clc", "", 0, -1));
		}
		finally
		{
			if(sckDemon.busyFrame != null)
				sckDemon.busyFrame.dispose();
		}
	}

	
	/**
	 * Inter-amc du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_inter_amc(Element root)
	{
		logger.info("Execution de la fonction : fctTSV_inter_amc");
		sckDemon.demonFrame.setFonctionExecutee("TSV_inter_amc");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
			{
				try
				{
					sckDemon.busyFrame.showAction(15, "Appel de l'annuaire AMC en ligne", null);
				}
				catch(Exception e)
				{
					
				}
			}
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceInterAMC(inputBuffer, ressourcePS, ressourceLecteur);
			if(DaemonConfiguration.afficherTracesTeleservices)
			{
				try
				{
					InterAMC retVal = new InterAMC();
					ByteArrayInputStream bis = new ByteArrayInputStream(new Base64().decode(bufferOut));
					ObjectInputStream ois = new ObjectInputStream(bis);
					retVal = (InterAMC)ois.readObject();
					ois.close();
					bis.close();
					String payloadEnvoye = "";
					Format format = Format.getPrettyFormat();
		    		format.setIndent("   ");
		    		if(retVal != null && !retVal.getLogOut().isEmpty())
					{
						try
						{
							int idxPayload = retVal.getLogOut().indexOf("Payload: ");
							if(idxPayload > -1)
							{
								payloadEnvoye = retVal.getLogOut().substring(idxPayload + 9, retVal.getLogOut().indexOf("----------", 240)); 	
						        String payloadEnvoyeFormatted = new XMLOutputter(format).outputString(new SAXBuilder().build(new StringReader(payloadEnvoye)));
						        new FRM_AFFICHAGE(payloadEnvoyeFormatted, "Annuaire AMC - requete envoyée");
							}
							else
							{
						        new FRM_AFFICHAGE(retVal.getLogOut(), "Annuaire AMC - données à envoyer au téléservice");
							}
						}
						catch(Exception e)
						{
							logger.error("Pas de trace retournée en entrée du téléservice annuaire AMC");
						}
					}
	            
					if(retVal != null && !retVal.getLogIn().isEmpty())
					{
						try
						{
			            	String payloadRecu = "";
			            	payloadRecu = retVal.getLogIn().substring(retVal.getLogIn().indexOf("Payload: ") + 9, retVal.getLogIn().indexOf("----------", 240));
			    		    String payloadRecuFormatted = new XMLOutputter(format).outputString(new SAXBuilder().build(new StringReader(payloadRecu))); 
			    		    new FRM_AFFICHAGE(payloadRecuFormatted, "Annuaire AMC - reponse reçue");
						}
						catch(Exception e)
						{
							logger.error("Pas de trace retournée en sortie du téléservice annuaire AMC");
						}
					}
				}
				catch(Exception e)
				{
					logger.error("Impossible d'afficher les traces de l'annuaire AMC ! \n", e);
				}
			}

			sckDemon.sendCommand(generateRequest("TSV_inter_amc", bufferOut, 0, 0));
	        sckDemon.demonFrame.setErreur(0);
	        if(sckDemon.busyFrame != null)
	            sckDemon.busyFrame.dispose();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sckDemon.sendCommand(generateRequest("TSV_inter_amc", "", 0, -1));
		}
		finally
		{
			if(sckDemon.busyFrame != null)
				sckDemon.busyFrame.dispose();
		}
	}

	/**
	 * IMTI du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_imti(Element root)
	{
		logger.info("Execution de la fonction : TSV_imti");
		if(sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("TSV_imti");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			LecteurRessourcesMapping mapRes = this.getMapRessources(root, sckDemon.monDemon, true);
			String ressourcePS = mapRes.getRessourcePSCryptolib();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			boolean activerBusyFrame = false;
			if(sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
			{
				if(sckDemon.busyFrame != null)
					activerBusyFrame = true;
			}
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = "";
			int reponseInjection = JOptionPane.NO_OPTION;
			boolean isInjectedFile = false;
			if(DaemonConfiguration.afficherTracesTeleservices)
			{
				logger.info("Affichage des traces du téléservices");
		    	reponseInjection = JOptionPane.showConfirmDialog(sckDemon.busyFrame,
							"Souhaitez-vous injecter un fichier permettant de remplacer la réponse du téléservice IMTI ?", 
							"Mode CNDA - Tests IMTI", JOptionPane.YES_NO_OPTION);
		    	if(reponseInjection == JOptionPane.YES_OPTION)
		    	{
					JFileChooser choix = new JFileChooser();
					int retour = choix.showOpenDialog(sckDemon.busyFrame);   
					if(retour == JFileChooser.APPROVE_OPTION) 
					{
						String bufferXML = new Base64().encode("<root><fichier>" + choix.getSelectedFile().getAbsolutePath() + "</fichier></root>");
						isInjectedFile = true;
						bufferOut = tsv.teleserviceImtiHomologationFile(bufferXML);
					}
            	}
			}
			
			if(!isInjectedFile)
			{	
				logger.info("Lancement de la méthode IMTI du téléservice");
				if(activerBusyFrame)
    				sckDemon.busyFrame.showAction(15, "Appel du téléservice IMTI en cours...");
				bufferOut = tsv.teleserviceImti(inputBuffer, ressourcePS, ressourceLecteur);
			}
			sckDemon.sendCommand(generateRequest("TSV_imti", bufferOut, 0, 0));
	        if(sckDemon.demonFrame != null)
	        	sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			sckDemon.sendCommand(generateRequest("TSV_imti", "", 0, -1));
		}
		if(sckDemon.busyFrame != null)
			sckDemon.busyFrame.dispose();
	}
	
	/**
	 * ADRi HF du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_adri_hf(Element root)
	{
		logger.info("Execution de la fonction : TSV_adri_hf");
		if(sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("TSV_adri_hf");
		try
		{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			TeleservicesSV tsv = new TeleservicesSV();
			String bufferOut = tsv.teleserviceAdriHomologationFile(inputBuffer);
			sckDemon.sendCommand(generateRequest("TSV_adri_hf", bufferOut, 0, 0));
	        if(sckDemon.demonFrame != null)
	        	sckDemon.demonFrame.setErreur(0);
		}
		catch (Exception e)
		{
			sckDemon.sendCommand(generateRequest("TSV_adri_hf", "", 0, -1));
		}
	}
	
}
