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

/**********************************************************************************************************************************
Traitements supplémentaires pour les appels api API SESAM VITALE (ssv*, sts*)
**********************************************************************************************************************************/
public class TraitementSV 
{

    /** Configuration du warper de log log4j **/
    public static final Logger logger = LogManager.getLogger(TraitementSV.class);

    // Internal declarations
    public ConnexionSocket_Demon sckDemon = null;

//======================================================================== BEGINS OF FUNCTION MANAGEMENT ================================================================================

    /**
     * Déchargement des factures du TLA.
     */
    private void fctSSV_DechargerFSETLA(Element root)
    {
        // Every handler assumes sckDemon was assigned before the call. A null sckDemon throws
        // here, before the try block, so no reply is sent to the client.
        logger.info("Execution de la fonction : SSV_DechargerFSETLA");

        // demonFrame, progressBarFrame and busyFrame may each be null, and every use is guarded.
        // Style 0 uses the progress bar and style 1 uses the busy frame. The text and icon are
        // always updated; only visibility depends on showPbar.
        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerFSETLA");
        }

        if (this.sckDemon.progressBarFrame != null) {
            // Uniquement si la progressBar est autorisée
            if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                this.sckDemon.progressBarFrame.setVisible(true);
            }
            this.sckDemon.progressBarFrame.setInfos("D\u00e9chargement des factures du TLA");
            this.sckDemon.progressBarFrame.setIco(3);
        }

        // & is evaluated as showPbar & (CONST_STYLE == 1), because == binds tighter than &.
        if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
            // BusyFrame
            if (this.sckDemon.busyFrame != null) {
                this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des factures du TLA...");
            }
        }

        try {

            // Resources are resolved inside the try block, so a mapping failure ends in the
            // generic error reply.
            LecteurRessourcesMapping mapRes = getMapRessources(root, this.sckDemon.monDemon, false);
            String ressourcePS = mapRes.getRessourcePS();
            String ressourceLecteur = mapRes.getRessourceLecteur();
            String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
            // A missing attribute or the literal text "NULL" in any case becomes an empty code, so
            // the API never receives null here.
            if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL")) {
                codePorteurPS = "";
            }
            String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");

            StreamSV streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);

            ErrorApi errorApiChecked = null;
            // A non-null ErrorApi means the code is one that calls for reinitialising the API. The
            // call is then retried exactly once, and the retried result is not checked again.
            errorApiChecked = checkListeCodesErreurs(streamSV.getError());

            if (errorApiChecked != null) {
                reinitAPISesamVitale();
                streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
            }
            
            // This test runs after the possible retry, so code 65313 from either attempt leads to
            // the code porteur prompt. If the user cancels, streamSV keeps the 65313 result and
            // that is what goes back to the client.
            if(streamSV.getError() == 65313){
                // gestion de la demande du code porteur
                String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());
                // The progress bar is brought forward and the busy frame hidden before the prompt
                // opens, since the prompt is parented on progressBarFrame. The busy frame is shown
                // again only when a code is entered.
                if(this.sckDemon.progressBarFrame != null)
                    this.sckDemon.progressBarFrame.toFront();
                
                if(this.sckDemon.busyFrame != null)
                    this.sckDemon.busyFrame.setVisible(false);
                
                FRM_CodePorteur frm = new FRM_CodePorteur(this.sckDemon.progressBarFrame , null, CPSName);
                frm.setVisible(true);
                // getCancel and getCodePorteur are read as soon as setVisible returns, so the
                // entered code is only valid once the dialog has been closed.
                boolean cancelCertif = frm.getCancel();
                if(!cancelCertif){
                    codePorteurPS = frm.getCodePorteur();
                    if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
                        // BusyFrame
                        if (this.sckDemon.busyFrame != null) {
                            this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des factures du TLA...");
                        }
                    }
                    // The second call uses the entered code. Its result is sent as is, with no
                    // further prompt or retry.
                    streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
                }
                else{
                    if(this.sckDemon.busyFrame != null)
                        this.sckDemon.busyFrame.dispose();
                }
                frm.dispose();
            }

            // The progress bar is hidden while the information window is open and restored
            // afterwards for style 0 only. It is hidden again just below in every case.
            if (DaemonConfiguration.afficherGroupesInformationsSSV == true) {
                if (this.sckDemon.progressBarFrame != null) {
                    this.sckDemon.progressBarFrame.setVisible(false);
                }
                new FRM_GroupesInformations("SSV_DechargerFSE_TLA (sortie)", streamSV, true, true, true, true);

                if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                    // A la sortie la progressBar est toujours visible
                    if (this.sckDemon.progressBarFrame != null) {
                        this.sckDemon.progressBarFrame.setVisible(true);
                    }
                }
            }

            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();

            // Success replies carry the API buffer, the API error code and 0 as the last argument.
            // Whatever code the API returns is forwarded, including non-zero ones.
            this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            // Any exception lands here, including a NullPointerException from a missing function
            // or name element. The frames are cleaned up the same way as on the normal path.
            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();
            
            // An exception is reported as an empty buffer, error 0 and -1 as the last argument.
            // The client must use that last value, not the error code, to recognise the failure.
            this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", "", 0, -1));
        }
    }

    /**
     * Déchargement des bénéficiaires du TLA.
     */
    private void fctSSV_DechargerBeneficiaires(Element root)
    {
        // Same sequence as SSV_DechargerFSETLA: one retry after reinitialisation, then the code
        // porteur prompt on 65313, with the same reply format.
        logger.info("Execution de la fonction : SSV_DechargerBeneficiaires");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("SSV_DechargerBeneficiaires");
        }

        if (this.sckDemon.progressBarFrame != null) {
            // Uniquement si la progressBar est autorisée
            if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                this.sckDemon.progressBarFrame.setVisible(true);
            }
            this.sckDemon.progressBarFrame.setInfos("D\u00e9chargement des b\u00e9n\u00e9ficiaires du TLA");
            this.sckDemon.progressBarFrame.setIco(3);
        }

        if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
            // BusyFrame
            if (this.sckDemon.busyFrame != null) {
                this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des b\u00e9n\u00e9ficiaires du TLA...");
            }
        }

        try {

            LecteurRessourcesMapping mapRes = getMapRessources(root, this.sckDemon.monDemon, false);
            String ressourcePS = mapRes.getRessourcePS();
            String ressourceLecteur = mapRes.getRessourceLecteur();
            String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
            if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL")) {
                codePorteurPS = "";
            }
            String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");

            // The error check and retry follow the same rule as in the TLA invoice download.
            StreamSV streamSV = SesamVitaleMT.ssvDechargerBeneficiaires(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);

            ErrorApi errorApiChecked = null;
            errorApiChecked = checkListeCodesErreurs(streamSV.getError());

            if (errorApiChecked != null) {
                reinitAPISesamVitale();
                streamSV = SesamVitaleMT.ssvDechargerBeneficiaires(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
            }

            if(streamSV.getError() == 65313){
                // gestion de la demande du code porteur
                String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());
                if(this.sckDemon.progressBarFrame != null)
                    this.sckDemon.progressBarFrame.toFront();
                
                if(this.sckDemon.busyFrame != null)
                    this.sckDemon.busyFrame.setVisible(false);
                
                FRM_CodePorteur frm = new FRM_CodePorteur(this.sckDemon.progressBarFrame , null, CPSName);
                frm.setVisible(true);
                boolean cancelCertif = frm.getCancel();
                if(!cancelCertif){
                    codePorteurPS = frm.getCodePorteur();
                    if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
                        // BusyFrame
                        if (this.sckDemon.busyFrame != null) {
                            this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des b\u00e9n\u00e9ficiaires du TLA...");
                        }
                    }
                    streamSV = SesamVitaleMT.ssvDechargerBeneficiaires(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
                }
                else{
                    if(this.sckDemon.busyFrame != null)
                        this.sckDemon.busyFrame.dispose();
                }
                frm.dispose();
            }
            
            if (DaemonConfiguration.afficherGroupesInformationsSSV == true) {
                if (this.sckDemon.progressBarFrame != null) {
                    this.sckDemon.progressBarFrame.setVisible(false);
                }
                new FRM_GroupesInformations("SSV_DechargerBeneficiaires (sortie)", streamSV, true, true, true, true);

                if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                    // A la sortie la progressBar est toujours visible
                    if (this.sckDemon.progressBarFrame != null) {
                        this.sckDemon.progressBarFrame.setVisible(true);
                    }
                }
            }

            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();

            this.sckDemon.sendCommand(generateRequest("SSV_DechargerBeneficiaires", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();
        
            this.sckDemon.sendCommand(generateRequest("SSV_DechargerBeneficiaires", "", 0, -1));
        }
    }

    /**
     * Traduction d'une FSE.
     */
    private void fctSSV_TraduireFSE(Element root)
    {
        // Only the XML buffer is used here. No reader resource is mapped and no code porteur is
        // involved.
        logger.info("Execution de la fonction : SSV_TraduireFSE");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("SSV_TraduireFSE");
        }

        // Aucune information à afficher via la progressBar
        try {

            String inputBuffer = root.getChild("function").getChild("buffer").getValue();

            StreamSV streamSV = SesamVitaleMT.ssvTraduireFSE(inputBuffer);

            if (DaemonConfiguration.afficherGroupesInformationsSSV == true) {
                if (this.sckDemon.progressBarFrame != null) {
                    this.sckDemon.progressBarFrame.setVisible(false);
                }

                // The input text is wrapped in a StreamSV only so the same window can display it.
                // That wrapper never reaches the API.
                StreamSV streamInput = new StreamSV();
                streamInput.setBuffer(inputBuffer);
                new FRM_GroupesInformations("SSV_TraduireFSE (entrée)", streamInput, true, true, true, true);
                new FRM_GroupesInformations("SSV_TraduireFSE (sortie)", streamSV, true, true, true, true);

                if (this.sckDemon.progressBarFrame != null) {
                    if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                        // A la sortie la progressBar est toujours visible
                        this.sckDemon.progressBarFrame.setVisible(true);
                    }
                }
            }

            this.sckDemon.sendCommand(generateRequest("SSV_TraduireFSE", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }

        } catch (Exception e) {
            // If the buffer element is missing, the NullPointerException ends up here, in the -1
            // reply.
            this.sckDemon.sendCommand(generateRequest("SSV_TraduireFSE", "", 0, -1));
        }
    }

    /**
     * Suppression des informations du TLA.
     */
    private void fctSSV_EffacerTLA(Element root)
    {
        // Unlike the download functions, this one makes no reinitialisation retry. Only the 65313
        // prompt is handled.
        logger.info("Execution de la fonction : SSV_EffacerTLA");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("SSV_EffacerTLA");
        }

        if (this.sckDemon.progressBarFrame != null) {
            if (this.sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
                this.sckDemon.progressBarFrame.setVisible(true);
            }
            this.sckDemon.progressBarFrame.setInfos("Suppression des informations du TLA");
            this.sckDemon.progressBarFrame.setIco(3);
        }

        try {

            LecteurRessourcesMapping mapRes = getMapRessources(root, this.sckDemon.monDemon, false);
            String ressourcePS = mapRes.getRessourcePS();
            String ressourceLecteur = mapRes.getRessourceLecteur();
            String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
            if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL")) {
                codePorteurPS = "";
            }
            String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");
            // A missing TypeDonnee leaves this null. The comparison below then throws, which
            // produces the -1 reply.
            String typeDonnee = root.getChild("function").getChild("name").getAttributeValue("TypeDonnee");

            // Message affiché selon le type de données à supprimer
            String messageSuppression = "Suppression des informations du TLA";
            // The comparison is case-insensitive. Any value other than TLA, BEN or PDT keeps the
            // generic message and is still passed to the API.
            if (typeDonnee.equalsIgnoreCase("TLA")){
                messageSuppression = "Suppression des factures du TLA...";
            }else if (typeDonnee.equalsIgnoreCase("BEN")){
                messageSuppression = "Suppression des b\u00e9n\u00e9ficiaires du TLA...";
            }else if (typeDonnee.equalsIgnoreCase("PDT")){
                messageSuppression = "Suppression des factures PDT du TLA... ";
            }

            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setInfos(messageSuppression);
            }

            // The busy frame is set up only after TypeDonnee is known, so it shows the
            // type-specific message.
            if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
                // BusyFrame
                if (this.sckDemon.busyFrame != null) {
                    this.sckDemon.busyFrame.showAction(4, messageSuppression);
                }
            }
            
            StreamSV streamSV = SesamVitaleMT.ssvEffacerTLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, typeDonnee);
            
            if(streamSV.getError() == 65313){
                // gestion de la demande du code porteur
                String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());
                if(this.sckDemon.progressBarFrame != null)
                    this.sckDemon.progressBarFrame.toFront();
                
                if(this.sckDemon.busyFrame != null)
                    this.sckDemon.busyFrame.setVisible(false);
                
                FRM_CodePorteur frm = new FRM_CodePorteur(this.sckDemon.progressBarFrame , null, CPSName);
                frm.setVisible(true);
                boolean cancelCertif = frm.getCancel();
                if(!cancelCertif){
                    codePorteurPS = frm.getCodePorteur();
                    if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
                        // BusyFrame
                        if (this.sckDemon.busyFrame != null) {
                            this.sckDemon.busyFrame.showAction(4, messageSuppression);
                        }
                    }
                    // The retry keeps the same TypeDonnee and changes only the code porteur.
                    streamSV = SesamVitaleMT.ssvEffacerTLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation, typeDonnee);
                }
                else{
                    if(this.sckDemon.busyFrame != null)
                        this.sckDemon.busyFrame.dispose();
                }
                frm.dispose();
            }

            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();

            this.sckDemon.sendCommand(generateRequest("SSV_EffacerTLA", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();

            this.sckDemon.sendCommand(generateRequest("SSV_EffacerTLA", "", 0, -1));
        }
    }

    /**
     * Appel STS d'assistance.
     */
    private void fctSTS_Assistance(Element root)
    {
        // No progress bar and no resource mapping are used. Every parameter comes from the XML
        // request.
        logger.info("Execution de la fonction : STS_Assistance");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("STS_Assistance");
        }

        // Aucune information à afficher via la progressBar
        try {

            // Only the first character of MotifAppel is used. An empty value throws
            // StringIndexOutOfBoundsException, and a missing one throws NullPointerException; both
            // end in the -1 reply.
            char motifAppel = root.getChild("function").getChild("name").getAttributeValue("MotifAppel").charAt(0);
            // PorteeAppel must be a decimal integer. Anything else throws NumberFormatException,
            // which is caught below.
            int porteeAppel = new Integer(root.getChild("function").getChild("name").getAttributeValue("PorteeAppel")).intValue();
            String inputBuffer = root.getChild("function").getChild("buffer").getValue();

            StreamSV streamSV = SesamVitaleMT.stsAssistance(motifAppel, porteeAppel, inputBuffer);

            // This uses the STS display flag, not the SSV one. The progress bar is not hidden
            // around these windows.
            if (DaemonConfiguration.afficherGroupesInformationsSTS == true) {
                StreamSV streamInput = new StreamSV();
                streamInput.setBuffer(inputBuffer);
                new FRM_GroupesInformations("STS_Assistance (entrée)", streamInput, true, true, true, true);
                new FRM_GroupesInformations("STS_Assistance (sortie)", streamSV, true, true, true, true);
            }

            this.sckDemon.sendCommand(generateRequest("STS_Assistance", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            this.sckDemon.sendCommand(generateRequest("STS_Assistance", "", 0, -1));
        }
    }

    /**
     * Appel STS de tarification.
     */
    private void fctSTS_Tarification(Element root)
    {

        logger.info("Execution de la fonction : STS_Tarification");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("STS_Tarification");
        }

        // Aucune information à afficher via la progressBar
        try {

            // The same first-character rule applies as for STS_Assistance. There is no PorteeAppel
            // for this call.
            char motifAppel = root.getChild("function").getChild("name").getAttributeValue("MotifAppel").charAt(0);
            String inputBuffer = root.getChild("function").getChild("buffer").getValue();

            StreamSV streamSV = SesamVitaleMT.stsTarification(motifAppel, inputBuffer);
            if (DaemonConfiguration.afficherGroupesInformationsSTS == true) {
                StreamSV streamInput = new StreamSV();
                streamInput.setBuffer(inputBuffer);
                new FRM_GroupesInformations("STS_Tarification (entrée)", streamInput, true, true, true, true);
                new FRM_GroupesInformations("STS_Tarification (sortie)", streamSV, true, true, true, true);
            }

            this.sckDemon.sendCommand(generateRequest("STS_Tarification", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            this.sckDemon.sendCommand(generateRequest("STS_Tarification", "", 0, -1));
        }
    }

    /**
     * Installation du logiciel dans le lecteur.
     */
    private void fctSSV_ChargerAppli(Element root)
    {

        // Here the progress bar is shown whenever showPbar is set, whatever the GUI style. No busy
        // frame is used.
        logger.info("Execution de la fonction : SSV_ChargerAppli");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerAppli");
        }

        if (this.sckDemon.progressBarFrame != null) {
            if (this.sckDemon.showPbar) {
                this.sckDemon.progressBarFrame.setVisible(true);
            }
            this.sckDemon.progressBarFrame.setInfos("Installation logiciel lecteur...");
            this.sckDemon.progressBarFrame.setIco(4);
        }

        try {
            String inputBuffer = root.getChild("function").getChild("buffer").getValue();
            LecteurRessourcesMapping mapRes = getMapRessources(root, this.sckDemon.monDemon, false);
            mapRes.getRessourcePS();
            String ressourceLecteur = mapRes.getRessourceLecteur();
            // Only the reader resource and the input buffer are passed. No code porteur prompt or
            // retry applies to this call.
            StreamSV streamSV = SesamVitaleMT.ssvChargerAppli(ressourceLecteur, inputBuffer);

            // The reply is sent before the progress bar is hidden, the reverse of the other
            // handlers.
            this.sckDemon.sendCommand(generateRequest("SSV_ChargerAppli", streamSV.getBuffer(), streamSV.getError(), 0));

            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            // The -1 reply is sent after the progress bar has been hidden.
            this.sckDemon.sendCommand(generateRequest("SSV_ChargerAppli", "", 0, -1));
        }
    }


//========================================================================= ENDS OF FUNCTION MANAGEMENT =================================================================================

}
