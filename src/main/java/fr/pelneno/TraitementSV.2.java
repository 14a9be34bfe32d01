package fr.pelneno;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;

import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.fse.SignatureCPS;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.visualEditor.FRM_Question;
import fr.pelneno.gui.visualEditor.FRM_Question2;
import fr.pelneno.gui.visualEditor.FRM_Question3;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.CompressionZIP;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.util.Store;
import org.jdom.Element;

public class TraitementSV
{
    public final static Logger logger = LogManager.getLogger(TraitementSV.class);


    public ConnexionSocket_Demon sckDemon = null;

        private ExchangeMessage generateRequest(String nomFonction, String buffer, int erreurApi, int erreurGlobale)
        {
            return generateRequest(nomFonction, buffer, erreurApi, erreurGlobale, null);
        }

        private ExchangeMessage generateRequest(String nomFonction, String buffer, int erreurApi, int erreurGlobale, String codePorteur)
        {
                if (erreurApi == 0)
                {
                       logger.info("Methode : " + nomFonction + " - Code retour API SV : " + erreurApi);
                }
                else
                {
                        logger.warn("Methode : " + nomFonction + " - Code retour API SV : " + erreurApi);
                }
                ExchangeMessage message = new ExchangeMessage();
                message.setNomFonction(nomFonction);
                if (codePorteur!=null)
                {
                    message.setBuffer("<buffer cp='" + codePorteur + "' >" + buffer + "</buffer>");
                }
                else
                {
                    message.setBuffer("<buffer>" + buffer + "</buffer>");
                }

                message.setErreurApi(new Integer(erreurApi).toString());
                message.setErreurglobale(new Integer(erreurGlobale).toString());


                return message;
        }

        private ExchangeMessage generateRequest(String nomFonction, String[] buffer, int erreurApi, int erreurGlobale)
        {

            if (erreurApi == 0)
            {
               logger.info("Methode : " + nomFonction + " - Code retour API SV : " + erreurApi);
            }
            else
            {
                logger.warn("Methode : " + nomFonction + " - Code retour API SV : " + erreurApi);
            }
            ExchangeMessage message = new ExchangeMessage();
            message.setNomFonction(nomFonction);

            message.setErreurApi(new Integer(erreurApi).toString());
            message.setErreurglobale(new Integer(erreurGlobale).toString());


            StringBuffer out = new StringBuffer(5000);
            for (int i = 0; i < buffer.length; i++)
            {
                out.append("<buffer>" + buffer[i] + "</buffer>");
            }

            message.setBuffer(out.toString());

            return message;
        }



    private void fctUpdateFile(Element root)
    {
        try
        {
            if (sckDemon.progressBarFrame != null)
            {
                if (sckDemon.showPbar == true)
                {
                    sckDemon.progressBarFrame.setVisible(true);
                }
                sckDemon.progressBarFrame.setInfos("Mise à jour des tables...");
                sckDemon.progressBarFrame.setIco(4);
            }
            Base64 b64 = new Base64();
            Utilitaires util = new Utilitaires();
            new CompressionZIP();
            logger.info("Execution de la fonction : UpdateFile");
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setFonctionExecutee("UpdateFile");
            }

            Element buf = root.getChild("function").getChild("buffer");
            String fichierSourceStr = buf.getChild("FICHIER").getValue();
            new Integer(buf.getChild("TAILLE").getValue()).intValue();
            String destination = buf.getChild("DESTINATION").getValue();


            util.lireSesamIni();
            String temp = destination;
            // Remplacement des marqueurs de chemin selon le systeme
            switch (Utilitaires.getOSType())
            {
                case 1:
                   temp = temp.replace("#PROGRAMFILES#", Utilitaires.WIN_PROGRAMFILES);
                   temp = temp.replace("#WINDOWS#", Utilitaires.WIN_WINDIR);
                   temp = temp.replace("#SYSTEM32#", Utilitaires.WIN_SYSTEM32);
                   temp = temp.replace("#SSV#", Utilitaires.WIN_API_SSV);
                   temp = temp.replace("#SRT#",  Utilitaires.WIN_API_SRT);
                   temp = temp.replace("#STS#",  Utilitaires.WIN_API_STS);
                   temp = temp.replace("#ADM#",  Utilitaires.WIN_API_ADM);
                break;
                case 2:
                   temp = temp.replace("#SSV#",  Utilitaires.MAC_API_SSV);
                   temp = temp.replace("#SRT#",  Utilitaires.MAC_API_SRT);
                   temp = temp.replace("#STS#",  Utilitaires.MAC_API_SRT);
                   temp = temp.replace("#ADM#",  Utilitaires.MAC_API_SRT);
                break;
            }

            String fileNameDestination = temp;

            byte[] fichierSource = CompressionZIP.unzipDataFromBytes(b64.decode(fichierSourceStr));
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileNameDestination));

            for (int i = 0; i < fichierSource.length; i++)
            {
                fos.write(fichierSource[i]);
            }

            fos.flush();
            fos.close();

            if (sckDemon.progressBarFrame != null)
            {
                sckDemon.progressBarFrame.setVisible(false);
            }
            sckDemon.sendCommand(generateRequest("UpdateFile", "", 0, 0));
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setErreur(0);
            }
        }
        catch (Exception e)
        {
            if (sckDemon.progressBarFrame != null)
            {
                sckDemon.progressBarFrame.setVisible(false);
            }
            sckDemon.sendCommand(generateRequest("UpdateFile", "", 0, -1));
            e.printStackTrace();
        }
    }



    private void fctCRYPTO_GetCPSCertificate(Element root)
    {
        logger.info("Execution de la fonction : CRYPTO_GetCPSCertificates");
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("CRYPTO_GetCPSCertificates");
        }

        if (sckDemon.progressBarFrame != null)
        {
            if (sckDemon.showPbar == true && GuiConfiguration.CONST_STYLE == 0)
            {
                sckDemon.progressBarFrame.setVisible(true);
            }
            sckDemon.progressBarFrame.setInfos("Lecture de la carte PS en cours...");
            sckDemon.progressBarFrame.setIco(1);
        }

        if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
        {
            if (sckDemon.busyFrame != null)
            {
                sckDemon.busyFrame.showAction(0, "Lecture de la carte PS en cours...");
            }
        }

        try
        {
            Base64 b64 = new Base64();
            SignatureCPS objSignatureCPSOutput = new SignatureCPS();
            byte[] documentXMLaSigner = null;
            boolean checkCertificat = false;
            X509Certificate cert = null;
            Element bufferElt = root.getChild("function").getChild("buffer");

            if (bufferElt.getChild("DOCUMENTXML") != null)
            {
                documentXMLaSigner = b64.decode(bufferElt.getChild("DOCUMENTXML").getValue());
            }

            LecteurRessourcesMapping mapRes =  getMapRessources(root, sckDemon.monDemon, true);
            String ressourcePS = mapRes.getRessourcePS();
            String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();
            String ressourceLecteur = mapRes.getRessourceLecteur();

            String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
            if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL"))
                codePorteurPS = "";

            StreamSV stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);


        ErrorApi errorApiChecked = null;
            errorApiChecked = checkListeCodesErreurs(stream.getError());
            if (errorApiChecked != null)
            {
                reinitAPISesamVitale();
                stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);
            }


            // Saisie du code porteur par l'utilisateur puis nouvelle lecture de la carte
            if (stream.getError() == 65313)
            {
                String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);
                if (sckDemon.progressBarFrame != null)
                {
                    sckDemon.progressBarFrame.toFront();
                }
                if (sckDemon.busyFrame != null)
                {
                    sckDemon.busyFrame.toFront();
                }
                if (sckDemon.busyFrame != null)
                {
                    sckDemon.busyFrame.setVisible(false);
                }
                FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
                frm.setVisible(true);
                boolean cancelCertif  = frm.getCancel();
                if (!cancelCertif)
                {
                    codePorteurPS = frm.getCodePorteur();
                    if (sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1)
                    {
                        if (sckDemon.busyFrame != null)
                        {
                            sckDemon.busyFrame.showAction(0, "Lecture de la carte PS en cours...");
                        }
                    }
                    stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);

                }
                else
                {
                    if (sckDemon.busyFrame != null)
                    {
                        sckDemon.busyFrame.dispose();
                    }
                }
                frm.dispose();
            }
            checkCertificat = false;

            if (CryptoLibWrapper.isSigned())
            {
                checkCertificat = true;
            }

            if (stream.getError() == 0 && !codePorteurPS.isEmpty())
            {
                boolean ok = initCodePorteurCryptolib(codePorteurPS, ressourcePSCryptolib);
                if (ok == true)
                {
                    checkCertificat = true;
                }
                else
                {
                    checkCertificat = false;
                }
            }

            if (checkCertificat == true)
            {
                cert = CryptoLibWrapper.getSignatureCertificate();
                if (cert != null)
                {
                    PrivateKey pkey = CryptoLibWrapper.getSignaturePrivateKey();
                    CertificateTools ct = new CertificateTools();
                    boolean revocationCertificat = ct.revocationCheck(cert);
                    boolean expirationCertificat = ct.expirationCheck(cert);
                    objSignatureCPSOutput.setCertificate(cert);
                    objSignatureCPSOutput.setCertificateValidity(true);
                    objSignatureCPSOutput.setPrivateKeyObj(pkey);
                    if (expirationCertificat)
                    {
                        objSignatureCPSOutput.setCertificateValidity(false);
                    }
                    if (revocationCertificat)
                    {
                        objSignatureCPSOutput.setCertificateValidity(false);
                    }
                }
            }


            int codeErreurRetour = 7007;
            if (documentXMLaSigner==null)
            {
                codeErreurRetour = 7006;
            }
            else
            {
                if (checkCertificat == true)
                { 	if (objSignatureCPSOutput.isCertificateValidity() == true)
                    {
                        if (cert!=null)
                        {
                            try
                            {
                                MimeMultipart mimeMultipart = generateSmimeMessage(documentXMLaSigner, objSignatureCPSOutput);

                                Properties prop = System.getProperties();
                                Session sessionMail = Session.getDefaultInstance(prop, null);
                                MimeMessage message = new MimeMessage(sessionMail);
                                message.setContent(mimeMultipart, mimeMultipart.getContentType());
                                message.saveChanges();
                                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                                message.writeTo(bOut);
                                String bufferOut = new Base64().encode(bOut.toByteArray());
                                bOut.close();

                                if (sckDemon.progressBarFrame != null)
                                {
                                    sckDemon.progressBarFrame.setVisible(false);
                                }
                                if (sckDemon.busyFrame != null)
                                {
                                    sckDemon.busyFrame.setVisible(false);
                                }
                                sckDemon.sendCommand(generateRequest("CRYPTO_GetCPSCertificates", bufferOut, 0, 0));
                                return;
                            }
                            catch(Exception e)
                            {
                                logger.error("Impossible de signer le document XML LOI", e);
                                if (sckDemon.progressBarFrame != null)
                                {
                                    sckDemon.progressBarFrame.setVisible(false);
                                }
                                if (sckDemon.busyFrame != null)
                                {
                                    sckDemon.busyFrame.setVisible(false);
                                }
                                sckDemon.sendCommand(generateRequest("CRYPTO_GetCPSCertificates", "", 0, 7005));
                                return;
                            }
                        }
                        else
                        {
                            codeErreurRetour = 7004;
                        }
                    }
                    else
                    {
                        codeErreurRetour = 7000;
                    }
                }
                else
                {
                    codeErreurRetour = 7002;
                }
            }

            if (sckDemon.progressBarFrame != null)
            {
                sckDemon.progressBarFrame.setVisible(false);
            }
            if (sckDemon.busyFrame != null)
            {
                sckDemon.busyFrame.setVisible(false);
            }
            sckDemon.sendCommand(generateRequest("CRYPTO_GetCPSCertificates", "", 0, codeErreurRetour));
        }
        catch (Exception e)
        {
            logger.error("Erreur dans la fonction CRYPTO_GetCPSCertificates !", e);
            if (sckDemon.progressBarFrame != null)
            { 	sckDemon.progressBarFrame.setVisible(false);
            }
            if (sckDemon.busyFrame != null)
            { 	sckDemon.busyFrame.setVisible(false);
            }
            sckDemon.sendCommand(generateRequest("CRYPTO_GetCPSCertificates", "", 0,-1));
        }
    }

    private MimeMultipart generateSmimeMessage(byte[] messageXML, SignatureCPS objSignature) throws Exception
    {
        byte[] fichier  = java.util.Base64.getMimeEncoder().encode(messageXML);
        InternetHeaders heads = new InternetHeaders();
        heads.setHeader("Content-Type", "application/EDI-consent");
        heads.setHeader("Content-Transfer-Encoding", "BASE64");
        heads.setHeader("Content-Description", "DEMANDE/dLOI");
        MimeBodyPart mbp = new MimeBodyPart(heads, fichier);

        SMIMESignedGenerator gen = new SMIMESignedGenerator();

        Store<X509Certificate> certs = (Store) new JcaCertStore(Arrays.asList(objSignature.getCertificate()));

        Security.addProvider(new BouncyCastleProvider());


        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SunPKCS11-CPS").build("SHA1withRSA", objSignature.getPrivateKeyObj(), objSignature.getCertificate()));

        gen.addCertificates(certs);
        MimeMultipart multiPart = gen.generate(mbp);
        BodyPart mbp2 = multiPart.getBodyPart(1);
        mbp2.removeHeader("Content-Description");
        mbp2.setHeader("Content-Type", "application/pkcs7-signature;   name=\"smime.p7s\"");
        return multiPart;
    }






    private void fctDisconnect()
    {
        logger.info("Execution de la fonction : DISCONNECT");
        sckDemon.sendCommand(generateRequest("disconnect", "", 0, 0));
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setErreur(0);
        }
        sckDemon.setShutdown(true);
        sckDemon.monDemon.setShutdown(true);
    }

    private void fctShutdown()
    {
        logger.info("Execution de la fonction : SHUTDOWN");
        System.exit(0);
    }
    private void fctKillProgressBarFrame()
    {

        if (sckDemon.progressBarFrame != null)
        {
            sckDemon.progressBarFrame.setVisible(false);
        }
        sckDemon.sendCommand(generateRequest("killProgressBar", "", 0, 0));
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setErreur(0);
        }
    }
    private void fctKeepAlive()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm:ss");
        logger.info("Execution de la fonction : Keep_Alive " + sdf.format(new Date()));

        sckDemon.sendCommand(generateRequest("keepAlive", "", 0,0));
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setErreur(0);
        }
    }

    private void fctImpulsion(Element root)
    {
        logger.info("Execution de la fonction : IMPULSION");
        sckDemon.pingServer.setStatut(2);
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("Impulsion");
        }

        sckDemon.sendCommand(generateRequest("impulsion", "<id>" + root.getChild("function").getChild("buffer").getChild("id").getValue() + "</id>", 0, 0));
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setErreur(0);
        }
    }

    private void fctPingOn()
    {
        logger.info("Execution de la fonction : PING-ON");
        sckDemon.pingServer.setStatut(1);
    }

    private void fctShowApiFrame(Element root, int APItype)
    {
        if (APItype == 0 || (DaemonConfiguration.afficherGroupesInformationsSTS==true && APItype == 1))
        {
            logger.info("Execution de la fonction : SHOW_API_FRAME");
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setFonctionExecutee("SHOWAPIFRAME");
            }
            try
            {
                Element buf = root.getChild("function").getChild("buffer");
                List<Element> lstElt = buf.getChildren("GRP");
                for (int i = 0; i < lstElt.size(); i++)
                {
                    StreamSV stream = new StreamSV();
                    Element record = lstElt.get(i);
                    stream.setBuffer(record.getChild("BUFFER").getValue());
                    stream.setError(new Integer(record.getChild("ERROR").getValue()));
                    String title = record.getChild("TITLE").getValue();
                    boolean decode = true;
                    if (record.getChild("DECODE") != null)
                    {
                        if (record.getChild("DECODE").getValue().equals("0"))
                        {
                            decode = false;
                        }
                    }
                    new FRM_GroupesInformations(title, stream, decode, true, true, true);
                }
            }
            catch (Exception e)
            {
                logger.error("Erreur dans la fonction fctShowApiFrame",e);
            }
        }

        sckDemon.sendCommand(generateRequest("showApiFrame", "", 0, 0));
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setErreur(0);
        }
    }

    private void fctPoserQuestion3(Element root)
    {
        logger.info("Execution de la fonction : POSER_QUESTION3");
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION3");
        }
        if (DaemonConfiguration.modeSilencieux == false)
        {
            FRM_Question3 frmQuestion = new FRM_Question3(root, sckDemon);
            frmQuestion.setVisible(true);

            while(frmQuestion.isVisible())
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            sckDemon.sendCommand(generateRequest("poserQuestion", "", 0, 0));
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setErreur(0);
            }
        }

    }

    private void fctPoserQuestion2(Element root)
    {
        logger.info("Execution de la fonction : POSER_QUESTION2");
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION2");
        }

        if (DaemonConfiguration.modeSilencieux == false)
        {
            FRM_Question2 frmQuestion = new FRM_Question2(root, sckDemon);
            frmQuestion.setVisible(true);

            while(frmQuestion.isVisible())
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {

            sckDemon.sendCommand(generateRequest("poserQuestion", "0", 0, 0));
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setErreur(0);
            }
        }
    }

    private void fctPoserQuestion(Element root)
    {
        logger.info("Execution de la fonction : POSER_QUESTION");
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("POSERQUESTION");
        }
        FRM_Question frmQuestion = new FRM_Question(root, sckDemon);
        frmQuestion.setVisible(true);

        while(frmQuestion.isVisible())
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }
        }
    }

}
