/*
 * Receives one XML command from a connected client, picks a handler by the upper-cased text of
 * function/name, runs it against the card-reader libraries, local dialogs or teleservices, and
 * sends one ExchangeMessage back through the shared ConnexionSocket_Demon. All work runs inside
 * the constructor, so each command is a new instance holding the socket, ECF mode and reader
 * identifiers. Most card handlers share one order: resolve readers with getMapRessources, call
 * SesamVitaleMT, check the code with checkListeCodesErreurs and on a listed code reinitialise and
 * call once more, prompt for the holder code on 65313, update the frames, then reply.
 */
package fr.pelneno;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.cryptolib.model.CPSCard;
import com.cegedim.sante.comm.AsyncSerialReader;
import com.cegedim.sante.comm.SerialReader;
import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.fse.InterAMC;
import fr.pelneno.fse.SignatureCPS;
import fr.pelneno.fse.apCv.ApCV;
import fr.pelneno.fse.apCv.SignerVitale;
import fr.pelneno.fse.tpi.etatAmc.EtatAMC;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.WebcamFrame;
import fr.pelneno.gui.visualEditor.FRM_AFFICHAGE;
import fr.pelneno.gui.visualEditor.FRM_Question2;
import fr.pelneno.gui.visualEditor.FRM_Question3;
import fr.pelneno.gui.visualEditor.FRM_Question;
import fr.pelneno.gui.windowBuilder.FRM_CartesVirtuelles;
import fr.pelneno.gui.windowBuilder.FRM_CodePorteur;
import fr.pelneno.gui.windowBuilder.FRM_Douchette;
import fr.pelneno.gui.windowBuilder.FRM_GroupesInformations;
import fr.pelneno.gui.windowBuilder.FRM_Popup;
import fr.pelneno.gui.windowBuilder.FRM_ZoneMessage;
import fr.pelneno.gui.windowBuilder.LoggerCallback;
import fr.pelneno.jfse.appCv.AppCv;
import fr.pelneno.jfse.appCv.RetourNFC;
import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3100;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3102;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3112;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3117;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.teleservices.ADRResponse;
import fr.pelneno.teleservices.TeleservicesSV;
import fr.pelneno.utils.CartesVirtuelles;
import fr.pelneno.utils.CompressionZIP;
import fr.pelneno.utils.DataTools;
import fr.pelneno.utils.LecteurRessource;
import fr.pelneno.utils.LecteurRessourcesMapping;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.webServer.restapi.objects.PCSCReader;
import fr.pelneno.xmlRPCServeur.CLM;
import fr.pelneno.xmlRPCServeur.EVP;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.util.Store;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Instances expose no result: every outcome leaves through sckDemon.sendCommand, so a caller
 * constructs one object per received message and can discard it. State shared between commands
 * lives in static places: the error table below, the CPS card cache, and the library and
 * CryptoLibWrapper state reached through static calls.
 */
public class TraitementSV {

    /** The Constant logger. */
    public static final Logger logger = LogManager.getLogger(TraitementSV.class);

    /** The socket connection with  PELNENO CLIENT. */
    public ConnexionSocket_Demon sckDemon = null;

    /** Version of this class. */
    private String CONST_NUM_VERSION_CDC = "SV140200";

    /** The mode ECF. */
    private int modeECF = 0;

    /** The id fonction. */
    private long idFonction = 0;

    /** The id lecteur. */
    private String idLecteur = "";

    /** The Constant CONST_PCSC_CPS. */
    private static final int CONST_PCSC_CPS = 0;

    /** The Constant CONST_PCSC_VITALE. */
    private static final int CONST_PCSC_VITALE = 1;

    /** The Constant API_NULL (null API). */
    private final int API_NULL = 0;

    /** The Constant API_STS. */
    private final int API_STS = 1;

    /** The liste codes erreurs. */
    private static Map<Integer, ErrorApi> listeCodesErreurs = null;

    /** Cache of CPS cards. */
    public static ConcurrentHashMap<String, CPSCard> cacheCartographie = new ConcurrentHashMap<String, CPSCard>();

    /**
     * Initialisation de la liste des codes erreurs
     */
    private void initListeCodesErreurs() {
        // Builds the shared code table only once per process. The static map stays non-null after
        // the first call, so later calls return at once and a reinitSV.xml edited while the
        // process runs is read only at the first lookup. Each entry maps an API error code to the
        // ErrorApi handed to FRM_CodePorteur; membership in the map is also what makes callers
        // reinitialise the libraries and repeat their call.
        if (listeCodesErreurs == null) {
            listeCodesErreurs = new HashMap<Integer, ErrorApi>();

            // Every code put here triggers one library reinitialisation and a second identical
            // call in each handler that consults checkListeCodesErreurs, so adding a code changes
            // retry behaviour across all those handlers, not only the text a user may see in the
            // holder-code form.
            listeCodesErreurs.put(0x00001000, new ErrorApi(0x00001000, "En cas de persistance, merci de vérifier qu'une autre application n'utilise pas de le lecteur de carte."));
            listeCodesErreurs.put(0x0000FFFF, new ErrorApi(0x0000FFFF, "En cas de persistance, merci de vérifier qu'une autre application n'utilise pas de le lecteur de carte."));
            listeCodesErreurs.put(0x0000F014, new ErrorApi(0x0000F014, "Vérifiez l'état de la puce de la carte vitale ainsi que sa bonne introduction dans le lecteur de carte."));
            listeCodesErreurs.put(0x0000FF01, new ErrorApi(0x0000FF01, "Problème d'initialisation du protocole PC/SC"));
            listeCodesErreurs.put(0x0000FF25, new ErrorApi(0x0000FF25, "Problème de chargement de la librairie Cryptographique"));
            listeCodesErreurs.put(0x0000FF30, new ErrorApi(0x0000FF30, "Problème de chargement de la librairie Cryptographique"));
            listeCodesErreurs.put(0x0000F001, new ErrorApi(0x0000F001, "Carte du PS absente du lecteur"));
            listeCodesErreurs.put(0x0000F004, new ErrorApi(0x0000F004, "Carte PS non valide, inexploitable par le logiciel lecteur ou sans DAM"));
            listeCodesErreurs.put(0x0000F007, new ErrorApi(0x0000F007, "Carte PS inaccessible"));
            listeCodesErreurs.put(0x0000F101, new ErrorApi(0x0000F101, "Problème de paramétrage des lecteurs PC/SC ou du fichier GALSS.ini"));
            listeCodesErreurs.put(0x0000FF09, new ErrorApi(0x0000FF09, "Ressource déjà prise en exclusivité"));

            // Erreurs internes aux Services SESAM-Vitale
            listeCodesErreurs.put(0x0000FFF0, new ErrorApi(0x0000FFF0, "Erreurs internes aux Services SESAM-Vitale"));
            // The map is keyed by exact value and there is no range lookup, so each code of this
            // block is entered one by one; a neighbouring value such as 0xFFEF, not listed, is
            // returned to the client without any retry.
            listeCodesErreurs.put(0x0000FFF1, new ErrorApi(0x0000FFF1, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF2, new ErrorApi(0x0000FFF2, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF3, new ErrorApi(0x0000FFF3, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF4, new ErrorApi(0x0000FFF4, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF5, new ErrorApi(0x0000FFF5, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF6, new ErrorApi(0x0000FFF6, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF7, new ErrorApi(0x0000FFF7, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF8, new ErrorApi(0x0000FFF8, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFF9, new ErrorApi(0x0000FFF9, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFA, new ErrorApi(0x0000FFFA, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFB, new ErrorApi(0x0000FFFB, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFC, new ErrorApi(0x0000FFFC, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFD, new ErrorApi(0x0000FFFD, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFE, new ErrorApi(0x0000FFFE, "Erreurs internes aux Services SESAM-Vitale"));
            listeCodesErreurs.put(0x0000FFFF, new ErrorApi(0x0000FFFF, "Erreurs internes aux Services SESAM-Vitale"));

            // Override possible si le fichier est present dans le dossier courant
            final String ficOverrideFileName = "reinitSV.xml";
            // The override path is relative, so it is resolved against the process working
            // directory at the moment of the first lookup, not against the folder holding the
            // application.
            final File ficOverride = new File(ficOverrideFileName);
            if (ficOverride.exists()) {
                try {
                    // A SAXBuilder with default features parses the override; each <error> child
                    // of the root adds a code or replaces the description of an existing one, so
                    // the override can extend or relabel the built-in table but never removes an
                    // entry from it.
                    final Document docX = new SAXBuilder().build(ficOverride);
                    final List<Element> lstElt = docX.getRootElement().getChildren("error");
                    for (int i = 0; i < lstElt.size(); i++) {
                        final Element elt = lstElt.get(i);
                        // Integer.parseInt reads the code as decimal: code="61697" works, while a
                        // hexadecimal spelling such as code="0xF101" throws, lands in the catch
                        // below and ends the loop, leaving entries read before it applied and
                        // later ones ignored.
                        final int code = Integer.parseInt(elt.getAttributeValue("code"));
                        // A missing description attribute falls back to the literal NR, so every
                        // ErrorApi built from the override carries a non-null text.
                        final String description = (elt.getAttributeValue("description") != null ? elt.getAttributeValue("description") : "NR");
                        listeCodesErreurs.put(code, new ErrorApi(code, description));
                    }
                    // Returning here only leaves the block early after a full read; the built-in
                    // entries were already stored above, so the map is usable whether or not the
                    // override was read.
                    return;
                } catch (final Exception e) {
                    // A malformed override is logged and the defaults, plus any entries read
                    // before the failure, stay in force; the map is not rebuilt on a later call
                    // because it is no longer null.
                    logger.error("Impossible de lire le fichier " + ficOverride.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Check list codes erreurs and log a caught error.<br>
     * NOTE : charged with global var listeCodesErreurs.
     *
     * @param codeErreur the code erreur
     * @return the error API if an error is caught.
     */
    private ErrorApi checkListeCodesErreurs(final int codeErreur) {
        // Returns the ErrorApi of a listed code and null otherwise. Callers treat a non-null value
        // as the signal to run reinitAPISesamVitale and repeat the same API call once, and several
        // also pass it to FRM_CodePorteur. A code of 0 is not in the table, so a successful call
        // never triggers a retry.
        initListeCodesErreurs();

        // On regarde si l'erreur est interceptée
        ErrorApi retVal = null;
        if (listeCodesErreurs != null) {
            retVal = listeCodesErreurs.get(codeErreur);
        }

        // Si erreur connue, alors on trace un message
        if (retVal != null) {
            // Only recognised codes are logged here, at info level; unlisted failures are left to
            // whatever logging the calling handler does.
            logger.info("Code erreur intercepté : " + codeErreur + " -> Traitement spécifique avant nouvel appel");
        }

        return (retVal);
    }

    /**
     * Sets the code porteur.<br>
     * Set the pin code to read Card PS.
     *
     * @param codePorteurPS the code porteur PS
     * @param ressourcePSCryptolib the ressource PS cryptolib
     * @return true, if successful
     */
    private boolean initCodePorteurCryptolib(final String codePorteurPS, final String ressourcePSCryptolib) {

        // Validation du code (4 caracteres attendus si renseigne)
        if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL") || codePorteurPS.length() == 4) {
            // Proceeds only when the code is null, the text NULL in any case, or exactly four
            // characters. An empty string has length 0 and is rejected, so the method returns
            // false without touching CryptoLibWrapper. Example: "12345" returns false at once,
            // while a four-character code goes on to readCard.
            try {
                logger.info("Initialisation de la librairie Cryptographique avec le code porteur...");

                // Mode and resource are set through static calls on CryptoLibWrapper rather than
                // on an instance, so they are shared with every other caller of that class,
                // including the isSigned and getSignatureCertificate calls the card handlers make
                // right after this method.
                CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
                CryptoLibWrapper.setResource(ressourcePSCryptolib);

                // Lecture de la carte avec le code porteur
                CryptoLibWrapper.readCard(codePorteurPS);

                // true only means readCard returned without throwing; callers then read the
                // signature certificate from CryptoLibWrapper and decide about it themselves.
                return true;

            } catch (final Exception e) {
                // Any failure, including a wrong code, is logged and reported as false; callers
                // then treat certificate use as unavailable for this command.
                logger.error("Erreur sur la fonction d'initialisation du code pin CryptolibWrapper.readCard !\n", e);
            }
        }

        return false;
    }

    /**
     * Standalone entry point that parses a fixed one-record XML sample and shows FRM_ZoneMessage
     * modally, so the zone-message window can be exercised without any client connection or card
     * reader.
     */
    public static void main(final String[] args) {

        // The sample record carries the organisme, adresse and msg attributes, the same shape
        // fctZoneMessages reads from each <record> child of the decoded buffer.
        final String msg = "<root><record organisme=\"013499881349000\" adresse=\"demo.boite@messagerie.example\" msg=\"PELNENO JFSE 1 72\" /></root>";
        try {
            final Document doc = new SAXBuilder().build(new StringReader(msg));
            final List<Element> lst = doc.getRootElement().getChildren("record");
            final FRM_ZoneMessage frm = new FRM_ZoneMessage(lst);
            frm.setModal(true);
            frm.initialization();
            frm.setVisible(true);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new traitement SV.
     */
    public TraitementSV() {
    }

    /**
     * Instantiates a new traitement SV.
     *
     * @param message
     *            the message
     * @param sckDemon
     *            the socket connection
     * @param modeECF
     *            the mode ECF
     * @param idFonction
     *            the id fonction
     * @param idLecteur
     *            the id lecteur
     */
    public TraitementSV(final String message, final ConnexionSocket_Demon sckDemon, final int modeECF, final long idFonction, final String idLecteur) {
        // Does all the work of a command: stores the connection context, parses the message and
        // dispatches synchronously, so the constructor returns only after the handler has replied.
        // An exception thrown while parsing, or by a handler that lets one escape, ends in the
        // catch at the bottom, which shows a dialog and sends no reply.
        try {
            this.sckDemon = sckDemon;
            this.modeECF = modeECF;
            this.idFonction = idFonction;
            this.idLecteur = idLecteur;

            // The message must be a complete XML document whose root contains function/name; the
            // text of name is the command key, and handlers read their parameters from attributes
            // of that same name element and from function/buffer.
            final StringReader sr = new StringReader(message);
            final SAXBuilder sxb = new SAXBuilder();
            // Pas de resolution des entites externes dans les messages recus
            sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document xmldoc = sxb.build(sr);
            final Element root = xmldoc.getRootElement();

            // Every command puts the progress frame in indeterminate mode first; the file and
            // batch formatting handlers switch it back to determinate once they have read valeur
            // and maxValeur.
            if (sckDemon.progressBarFrame != null) {
                sckDemon.progressBarFrame.setIndeterminatedMode(true);
            }

            // toUpperCase makes the match independent of case: <name>ssv_lirecarteps</name> and
            // SSV_LireCartePS both reach fctSSV_LireCartePS. A missing function or name element
            // throws a NullPointerException that reaches the outer catch.
            final String nomFonction = root.getChild("function").getChild("name").getValue().toUpperCase();

            // =============================================================================================================
            // 0 = methodes utilitaires
            // =============================================================================================================
            if (nomFonction.equals("DISCONNECT")) {
                // The chain is an ordered series of exact string comparisons; the names are
                // distinct, so order does not change which handler runs, but a new command must be
                // added as its own else-if before the final else or it will be reported as
                // unknown.
                fctDisconnect();

            } else if (nomFonction.equals("SHUTDOWN")) {
                fctShutdown();

            } else if (nomFonction.equals("ACCESS")) {
                fctAccess(root);

            } else if (nomFonction.equals("IMPULSION")) {
                fctImpulsion(root);

            } else if (nomFonction.equals("PINGON")) {
                fctPingOn();

            } else if (nomFonction.equals("KEEPALIVE")) {
                fctKeepAlive();

            } else if (nomFonction.equals("MAJAPI")) {
                fctMajAPI(root);

            } else if (nomFonction.equals("SETMAJAPI")) {
                fctSetMajAPI(root);

            } else if (nomFonction.equals("GETMAJAPI")) {
                fctGetMajAPI(root);

            } else if (nomFonction.equals("KILLPROGRESSBAR")) {
                fctKillProgressBarFrame();

            } else if (nomFonction.equals("VERSION")) {
                fctGetVersion();

            } else if (nomFonction.equals("CODEPORTEUR")) {
                fctGetCodePorteur(root);

            } else if (nomFonction.equals("ZONEMSG")) {
                fctZoneMessages(root);

            } else if (nomFonction.equals("SCANCODE")) {
                fctScanCode();

            } else if (nomFonction.equals("POSERQUESTION3")) {
                fctPoserQuestion3(root);

            } else if (nomFonction.equals("POSERQUESTION2")) {
                fctPoserQuestion2(root);

            } else if (nomFonction.equals("POSERQUESTION")) {
                fctPoserQuestion(root);

            } else if (nomFonction.equals("CONFIRMDIALOG")) {
                fctConfirmDialog(root);

            } else if (nomFonction.equals("POPUPDIALOG")) {
                fctPopupDialog(root);

            } else if (nomFonction.equals("SHOWSTS")) {
                // SHOWSTS and VISUGROUPES share one handler; the second argument decides whether
                // the STS display switch is consulted before the windows are opened.
                fctShowApiFrame(root, API_STS);

            } else if (nomFonction.equals("VISUGROUPES")) {
                fctShowApiFrame(root, API_NULL);

            } else if (nomFonction.equals("MAPPCSC")) {
                fctMapPCSC(root);

            } else if (nomFonction.equals("GETCPSRESSOURCE")) {
                fctGetCpsRessource(root);

            } else if (nomFonction.equals("SETCARTEVIRTUELLE")) {
                fctUtiliserCarteVirtuelle(root);

            } else if (nomFonction.equals("RAZCARTEVIRTUELLE")) {
                fctSupprimerCarteVirtuelle();

            } else if (nomFonction.equals("UPDATEFILE")) {
                fctUpdateFile(root);

            } else if (nomFonction.equals("SETSESAMINIMODECAS")) {
                fctUpdateSesamIniModeCas(root);

            } else if (nomFonction.equals("CRYPTO_CERTIFICAT_CPS")) {
                fctCRYPTO_GetCPSCertificate(root);
            }
            // =============================================================================================================
            // 1 = methodes de consultation SV
            // =============================================================================================================
            else if (nomFonction.equals("SSV_LIREDATELECTEUR")) {
                fctSSV_LireDateLecteur(root);

            } else if (nomFonction.equals("SSV_MAJDATELECTEUR")) {
                fctSSV_MajDateLecteur(root);

            } else if (nomFonction.equals("SSV_LIRECARTEPS")) {
                fctSSV_LireCartePS(root);

            } else if (nomFonction.equals("SSV_LIRECONFIG")) {
                fctSSV_LireConfig(root);

            } else if (nomFonction.equals("SSV_LIREDROITSVITALE")) {
                fctSSV_LireDroitsVitale(root);

            } else if (nomFonction.equals("SSV_CHARGERAPPLI")) {
                fctSSV_ChargerAppli(root);

            }
            // =============================================================================================================
            // 2 = methodes de facturation SV
            // =============================================================================================================
            else if (nomFonction.equals("SSV_FORMATERFACTURES")) {
                fctSSV_FormaterFactures(root);

            } else if (nomFonction.equals("SSV_SECURISERFACTURE")) {
                fctSSV_SecuriserFacture(root);

            } else if (nomFonction.equals("SSV_SECURISERFACTURE_ADD7")) {
                // The ADD7 variant reuses the same handler with the compatibility flag set, which
                // closes the loaded libraries, reloads them from a fixed older version for the
                // call, and restores them afterwards.
                fctSSV_SecuriserFacture(root, true);

            } else if (nomFonction.equals("SSV_TRADUIREARL")) {
                fctSSV_TraduireARL(root);

            } else if (nomFonction.equals("SSV_FORMATERLOT")) {
                fctSSV_FormaterLot(root);

            } else if (nomFonction.equals("SSV_FORMATERFICHIER")) {
                fctSSV_FormaterFichier(root);

            } else if (nomFonction.equals("SSV_FORMATERFACTURES2")) {
                fctSSV_FormaterFactures2(root);

            } else if (nomFonction.equals("SSV_CHIFFRERFACTURE")) {
                fctSSV_ChiffrerFacture(root);

            } else if (nomFonction.equals("SSV_SIGNERFACTUREVITALE")) {
                fctSSV_SignerFactureVitale(root);

            } else if (nomFonction.equals("SSV_SIGNERFACTURECPS")) {
                fctSSV_SignerFactureCPS(root);

            } else if (nomFonction.equals("SSV_FORMATERLOT2")) {
                fctSSV_FormaterLot2(root);

            } else if (nomFonction.equals("SSV_SIGNERLOTCPS")) {
                fctSSV_SignerLotCPS(root);

            } else if (nomFonction.equals("SSV_CALCULERHASHFACTUREASSURE")) {
                fctSSV_CalculerHashFactureAssure(root);

            } else if (nomFonction.equals("SSV_AJOUTERSIGNATUREASSUREFACTURE")) {
                fctSSV_AjouterSignatureAssureFacture(root);

            }
            // =============================================================================================================
            // 3 = methodes TLA
            // =============================================================================================================
            else if (nomFonction.equals("SSV_IDENTIFIERTLA")) {
                fctSSV_IdentifierTLA(root);

            } else if (nomFonction.equals("SSV_CHARGERDONNEESTLA")) {
                fctSSV_ChargerDonneesTLA(root);

            } else if (nomFonction.equals("SSV_DECHARGERFSETLA")) {
                fctSSV_DechargerFSETLA(root);

            } else if (nomFonction.equals("SSV_DECHARGERBENEFICIAIRES")) {
                fctSSV_DechargerBeneficiaires(root);

            } else if (nomFonction.equals("SSV_TRADUIREFSE")) {
                fctSSV_TraduireFSE(root);

            } else if (nomFonction.equals("SSV_EFFACERTLA")) {
                fctSSV_EffacerTLA(root);
            }
            // =============================================================================================================
            // 4 = methodes PdT
            // =============================================================================================================
            else if (nomFonction.equals("SSV_CHARGERFACTURESPDT")) {
                fctSSV_ChargerFacturesPdT(root);

            } else if (nomFonction.equals("SSV_DECHARGERFACTURESPDT")) {
                fctSSV_DechargerFacturesPdT(root);
            }
            // =============================================================================================================
            // 5 = methodes Referentiel
            // =============================================================================================================
            else if (nomFonction.equals("SRT_LIREVERSION")) {
                fctSRT_LireVersion(root);

            } else if (nomFonction.equals("SRT_SAUVEGARDERREFERENTIEL")) {
                fctSRT_SauvegarderReferentiel(root);

            } else if (nomFonction.equals("SRT_RECHERCHERPARMOTCLE")) {
                fctSRT_RechercherParMotCle(root);

            } else if (nomFonction.equals("SRT_RECHERCHERPARFILTRE")) {
                fctSRT_RechercherParFiltre(root);

            } else if (nomFonction.equals("SRT_APPLIQUERREGLE")) {
                fctSRT_AppliquerRegle(root);

            } else if (nomFonction.equals("SRT_CONSULTERDONNEE")) {
                fctSRT_ConsulterDonnee(root);

            } else if (nomFonction.equals("SRT_CONSULTERDONNEELISTE")) {
                fctSRT_ConsulterDonneeListe(root);

            } else if (nomFonction.equals("SRT_MODIFIERDONNEE")) {
                fctSRT_ModifierDonnee(root);

            } else if (nomFonction.equals("SRT_ANNULERMODIFICATION")) {
                fctSRT_AnnulerModification(root);

            } else if (nomFonction.equals("SRT_CONTROLECOMPLET")) {
                fctSRT_ControleComplet(root);

            } else if (nomFonction.equals("_SERVEUR_RECHERCHERCODECCAM")) {
                fct_SERVEUR_rechercherCodeCCAM(root);
            }
            // =============================================================================================================
            // 7 = methodes STS
            // =============================================================================================================
            else if (nomFonction.equals("STS_LIREVERSION")) {
                fctSTS_LireVersion(root);

            } else if (nomFonction.equals("STS_ASSISTANCE")) {
                fctSTS_Assistance(root);

            } else if (nomFonction.equals("STS_TARIFICATION")) {
                fctSTS_Tarification(root);
            }
            // =============================================================================================================
            // 8 = methodes EVP
            // =============================================================================================================
            else if (nomFonction.equals("EVP_CREATESPOTFILE")) {
                fctEVP_createSpotFile(root);

            } else if (nomFonction.equals("EVP_CREATESPOTFILEJSON")) {
                fctEVP_createSpotFileJson(root);

            } else if (nomFonction.equals("EVP_EXECUTESPARAM")) {
                fctEVP_executeSparam(root);
            }
            // =============================================================================================================
            // 9 = methodes CLM
            // =============================================================================================================
            else if (nomFonction.equals("CLM_GENERICCALL")) {
                fctCLM_genericCall(root);
            }
            // =============================================================================================================
            // 10 = methodes TSV
            // =============================================================================================================
            else if (nomFonction.equals("TSV_ADRI")) {
                fctTSV_adri(root);

            } else if (nomFonction.equals("TSV_IMTI")) {
                fctTSV_imti(root);

            } else if (nomFonction.equals("TSV_ADRI_HF")) {
                fctTSV_adri_hf(root);

            } else if (nomFonction.equals("TSV_IMTI_HF")) {
                fctTSV_imti_hf(root);

            } else if (nomFonction.equals("TSV_TPG_ABONNEMENT")) {
                fctTSV_tpg_abonnement(root);

            } else if (nomFonction.equals("TSV_TPG_CONVENTION")) {
                fctTSV_tpg_convention(root);

            } else if (nomFonction.equals("TSV_TPG_IDB")) {
                fctTSV_tpg_idb(root);

            } else if (nomFonction.equals("TSV_TPG_CLC")) {
                fctTSV_tpg_clc(root);

            } else if (nomFonction.equals("TSV_INTER_AMC")) {
                fctTSV_inter_amc(root);

            } else if (nomFonction.equals("TSV_ETAT_AMC")) {
                fctTSV_etat_amc(root);

            } else if (nomFonction.equals("TSV_INSI")) {
                fctTSV_insi(root);

            } else if (nomFonction.equals("TSV_APCV_LECTURE_NFC")) {
                fctTSV_apCv_lecture_carte_nfc(root);

            } else if (nomFonction.equals("TSV_APCV_AUT_UTILISATEUR")) {
                fctTSV_ApCV_Authentifier_Utilisateur_Proximite(root);

            } else if (nomFonction.equals("TSV_APCV_RESTITUER_CONTEXTE")) {
                fctTSV_ApCV_Restituer_Contexte(root);

            } else if (nomFonction.equals("TSV_APCV_DETRUIRE_CONTEXTE")) {
                fctTSV_ApCV_Detruire_Contexte(root);

            } else if (nomFonction.equals("TSV_APCV_SIGNER_VITALE")) {
                fctTSV_ApCV_SignerVitale(root);
            }
            // =============================================================================================================
            // 11 = methodes GALSS
            // =============================================================================================================
            else if (nomFonction.equals("GALSS_LIRECOMPTEURCARTE")) {
                fctGALSS_LireCompteurCarte(root);
            }
            // =============================================================================================================
            // Fonction inconnue
            // =============================================================================================================

            else {
                // Unknown names still get a reply, with api error 0 and global error -1, under the
                // upper-cased name as received, so the client receives a response for every
                // dispatched message.
                logger.warn("la fonction [" + nomFonction + "] n'est pas disponible !");
                sckDemon.sendCommand(generateRequest(nomFonction, "", 0, -1));
            }

        } catch (final Exception e) {
            // Reached when parsing or dispatch throws outside a handler's own catch; nothing is
            // sent back, only a stack trace and an informational dialog on the local screen.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Impossible de traiter le message reçu !", "Informations", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Gets the lecteur from XML.<br>
     *
     * @param root
     *            the root
     * @param type
     *            the type
     * @return the lecteur from XML
     */
    private LecteurRessource getLecteurFromXml(final Element root, final int type) {
        // Reads the lecteur attribute of function/name into a LecteurRessource. A plain integer
        // sets the reader number directly; any other text is treated as an @-separated list in one
        // of two forms, and type selects which key is read: PS= for CONST_PCSC_CPS, VITALE= for
        // CONST_PCSC_VITALE. The number starts at 1 so that value survives when the attribute is
        // numeric.
        final LecteurRessource ressource = new LecteurRessource();
        ressource.setNoLecteur(1);

        try {
            // Integer.valueOf succeeds for values such as "2", and then no name parsing runs. Text
            // such as PCSC@PS=2 throws NumberFormatException and moves to the catch. A missing
            // attribute also lands there, where the repeated lookup throws again out of this
            // method and the calling handler's catch replies -1.
            ressource.setNoLecteur(Integer.valueOf(root.getChild("function").getChild("name").getAttribute("lecteur").getValue()));

        } catch (final Exception e) {
            // ******************************************************************************
            // APPEL AVEC NOM DU LECTEUR
            // ******************************************************************************
            // PCSC@PS=OMNIKEY@VITALE=GEXPC
            final String argument = root.getChild("function").getChild("name").getAttribute("lecteur").getValue();
            // PCSC@ carries reader numbers. Example with type CONST_PCSC_CPS and
            // PCSC@PS=2@VITALE=3: split gives PCSC, PS=2 and VITALE=3, the loop starts at index 1,
            // matches PS= and sets reader 2; with type CONST_PCSC_VITALE the same text sets 3. A
            // PCSC2@ value does not match here because its fifth character is 2, not @.
            if (argument.startsWith("PCSC@")) {
                // Construction du lecteur
                ressource.setNoLecteur(0);
                // The number drops to 0 before the loop, so a list without the wanted key, or a
                // key whose value is not numeric, yields reader 0 rather than the default 1.
                final String[] tabArgs = argument.split("@");

                if (tabArgs.length > 1) {
                    for (int i = 1; i < tabArgs.length; i++) {
                        // Keys are compared on an upper-cased copy, so ps=2 and PS=2 are
                        // equivalent; substring(3) and substring(7) skip exactly the PS= and
                        // VITALE= prefixes.
                        final String valCompare = tabArgs[i].toUpperCase();

                        if (type == CONST_PCSC_CPS && valCompare.startsWith("PS=")) {
                            try {
                                // A non-numeric value such as PS=X is swallowed here and the
                                // reader number stays 0.
                                ressource.setNoLecteur(Integer.valueOf(valCompare.substring(3)));
                            } catch (final Exception e1) {
                                // RAS
                            }

                        } else if (type == CONST_PCSC_VITALE && valCompare.startsWith("VITALE=")) {
                            try {
                                ressource.setNoLecteur(Integer.valueOf(valCompare.substring(7)));
                            } catch (final Exception e1) {
                                // RAS
                            }
                        }
                    }
                }

                // ******************************************************************************
                // APPEL AVEC PCSC2 (NOM DE RESSOURCE)
                // ******************************************************************************
            } else if (argument.startsWith("PCSC2@")) {
                // Construction du lecteur
                ressource.setNoLecteur(0);
                // PCSC2@ carries resource names instead of numbers. Example with type
                // CONST_PCSC_VITALE and PCSC2@PS=ReaderA@VITALE=ReaderB: the loop finds VITALE=
                // and stores ReaderB as the resource name, with reader number 0. The name is cut
                // from the original token, not from the upper-cased copy, so its case is kept.
                final String[] tabArgs = argument.split("@");

                if (tabArgs.length > 1) {
                    for (int i = 1; i < tabArgs.length; i++) {
                        final String valCompare = tabArgs[i].toUpperCase();

                        if (type == CONST_PCSC_CPS && valCompare.startsWith("PS=")) {
                            try {
                                // When the same key appears twice, the later token wins because
                                // every match overwrites the stored name.
                                ressource.setNomRessource(tabArgs[i].substring(3));
                            } catch (final Exception e1) {
                                // RAS
                            }

                        } else if (type == CONST_PCSC_VITALE && valCompare.startsWith("VITALE=")) {
                            try {
                                ressource.setNomRessource(tabArgs[i].substring(7));
                            } catch (final Exception e1) {
                                // RAS
                            }
                        }
                    }
                }
            }
        }

        // An argument starting with neither prefix leaves the number as it was before the failed
        // parse, that is 1, and no resource name.
        return ressource;
    }

        /**
         * Overload without a holder code; the buffer ends up in a plain <buffer> element with no
         * cp attribute.
         */
        private ExchangeMessage generateRequest(String nomFonction, String buffer, int erreurApi, int erreurGlobale)
        {
            return generateRequest(nomFonction, buffer, erreurApi, erreurGlobale, null);
        }

        /**
         * Builds the reply envelope: the function name as given, the buffer inside a <buffer>
         * element, and both codes as decimal strings. erreurApi carries the library's own code and
         * erreurGlobale the handler's status, with -1 used across this class for an unexpected
         * exception. The reply name is whatever the handler passes, which is not always the
         * dispatched command: DISCONNECT, for instance, replies as disconnect.
         */
        private ExchangeMessage generateRequest(String nomFonction, String buffer, int erreurApi, int erreurGlobale, String codePorteur)
        {
                // Any non-zero library code is logged at warn level and zero at info;
                // erreurGlobale plays no part in that choice.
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
                // With a holder code the buffer gets a cp attribute: codePorteur XXXX and buffer
                // <x/> give <buffer cp='XXXX' ><x/></buffer>. Neither the code nor the buffer is
                // escaped, so the buffer text is placed into the envelope exactly as the handler
                // built it.
                if (codePorteur!=null)
                {
                    message.setBuffer("<buffer cp='" + codePorteur + "' >" + buffer + "</buffer>");
                }
                else
                {
                    message.setBuffer("<buffer>" + buffer + "</buffer>");
                }

                message.setErreurApi(Integer.toString(erreurApi));
                message.setErreurglobale(Integer.toString(erreurGlobale));

                return message;
        }

        /**
         * Overload for answers made of several results. Each entry becomes its own <buffer>
         * element in array order: {"a","b"} gives <buffer>a</buffer><buffer>b</buffer>, and an
         * empty array gives an empty string. Used by the referential list lookup.
         */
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

            message.setErreurApi(Integer.toString(erreurApi));
            message.setErreurglobale(Integer.toString(erreurGlobale));

            // 5000 is only the initial capacity; the StringBuffer grows as needed for long
            // results.
            StringBuffer out = new StringBuffer(5000);
            for (int i = 0; i < buffer.length; i++)
            {
                out.append("<buffer>" + buffer[i] + "</buffer>");
            }

            message.setBuffer(out.toString());

            return message;
        }

    /**
     * Writes a file to disk from content sent by the client: FICHIER holds Base64 text of zipped
     * bytes, DESTINATION a path that may contain placeholders, and TAILLE must parse as an
     * integer. The reply always carries api error 0; only the global code separates success 0 from
     * failure -1.
     */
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
            logger.info("Execution de la fonction : UpdateFile");
            if (sckDemon.demonFrame != null)
            {
                sckDemon.demonFrame.setFonctionExecutee("UpdateFile");
            }

            Element buf = root.getChild("function").getChild("buffer");
            String fichierSourceStr = buf.getChild("FICHIER").getValue();
            // The TAILLE value is parsed and discarded, so its only effect is that a missing or
            // non-numeric value throws and produces the -1 reply before anything is written.
            Integer.parseInt(buf.getChild("TAILLE").getValue());
            String destination = buf.getChild("DESTINATION").getValue();

            // lireSesamIni runs on a fresh Utilitaires before the markers are expanded with the
            // static path fields of that class.
            util.lireSesamIni();
            String temp = destination;
            // Remplacement des marqueurs de chemin selon le systeme
            switch (Utilitaires.getOSType())
            {
                // OS type 1 expands seven Windows markers and type 2 four markers; any other type
                // leaves the destination text as received. Example on type 1: #SSV#/api.ini
                // becomes the WIN_API_SSV value followed by /api.ini. replace substitutes every
                // occurrence of a marker, not only the first.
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

            // The order is fixed: Base64 decoding first, then unzipDataFromBytes on the decoded
            // bytes, so the client must zip before encoding.
            byte[] fichierSource = CompressionZIP.unzipDataFromBytes(b64.decode(fichierSourceStr));
            // FileOutputStream truncates an existing destination, and try-with-resources closes
            // the stream even when a write throws; the bytes go one at a time through the buffered
            // stream, which passes them to disk in blocks.
            try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileNameDestination)))
            {
                for (int i = 0; i < fichierSource.length; i++)
                {
                    fos.write(fichierSource[i]);
                }

                fos.flush();
            }

            if (sckDemon.progressBarFrame != null)
            {
                sckDemon.progressBarFrame.setVisible(false);
            }
            // Success hides the progress frame before replying, and the catch below does the same,
            // so the frame ends hidden on both paths.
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

    /**
     * Signs a client document as S/MIME with the CPS signature key. It reads the PS card through
     * SesamVitaleMT to validate the holder code, loads that code into CryptoLibWrapper, fetches
     * the certificate and private key, checks revocation and expiry, then builds and
     * Base64-encodes a signed MIME message. The outcome reaches the client through the global
     * status only, with api error 0 in every case.
     */
    private void fctCRYPTO_GetCPSCertificate(Element root)
    {
        logger.info("Execution de la fonction : CRYPTO_GetCPSCertificates");
        if (sckDemon.demonFrame != null)
        {
            sckDemon.demonFrame.setFonctionExecutee("CRYPTO_GetCPSCertificates");
        }

        // Style 0 shows the progress frame and style 1 the busy frame; the text and icon of the
        // progress frame are updated even when it stays hidden.
        if (sckDemon.progressBarFrame != null)
        {
            if (sckDemon.showPbar == true && GuiConfiguration.CONST_STYLE == 0)
            {
                sckDemon.progressBarFrame.setVisible(true);
            }
            sckDemon.progressBarFrame.setInfos("Lecture de la carte PS en cours...");
            sckDemon.progressBarFrame.setIco(1);
        }

        // == binds tighter than &, so this reads showPbar & (CONST_STYLE == 1); both sides are
        // evaluated, which gives the same result as && for two booleans.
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

            // DOCUMENTXML is optional: when absent the card is still read and the certificate
            // still checked, and only the final status changes to 7006.
            if (bufferElt.getChild("DOCUMENTXML") != null)
            {
                documentXMLaSigner = b64.decode(bufferElt.getChild("DOCUMENTXML").getValue());
            }

            // true asks getMapRessources to search a CPS reader for CryptoLibWrapper when none was
            // mapped, because the key and certificate are read through that library.
            LecteurRessourcesMapping mapRes =  getMapRessources(root, sckDemon.monDemon, true);
            String ressourcePS = mapRes.getRessourcePS();
            String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();
            String ressourceLecteur = mapRes.getRessourceLecteur();

            // A missing attribute or the text NULL in any case becomes the empty string, which is
            // what the isEmpty test below checks before loading the code into CryptoLibWrapper.
            String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
            if (codePorteurPS == null || codePorteurPS.equalsIgnoreCase("NULL"))
                codePorteurPS = "";

            StreamSV stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);

        ErrorApi errorApiChecked = null;
            // One retry only: if the second read again returns a listed code, it is not retried
            // and the result flows on. errorApiChecked keeps the value from the first read and is
            // passed to the holder-code form below.
            errorApiChecked = checkListeCodesErreurs(stream.getError());
            if (errorApiChecked != null)
            {
                reinitAPISesamVitale();
                stream = SesamVitaleMT.ssvLireCartePS(ressourcePS, ressourceLecteur, codePorteurPS);
            }

            // Saisie du code porteur par l'utilisateur puis nouvelle lecture de la carte
            if (stream.getError() == 65313)
            {
                // 65313 is 0xFF21, the value tested in hex as the holder-code request elsewhere in
                // this class. The busy frame is hidden, the user types the code, and the read is
                // repeated with it; a cancel leaves the stream at 65313 and disposes the busy
                // frame.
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
            // checkCertificat becomes true when CryptoLibWrapper reports a signed state, and the
            // holder-code step below can switch it either way, so a failed code load overrides an
            // earlier true.
            checkCertificat = false;

            if (CryptoLibWrapper.isSigned())
            {
                checkCertificat = true;
            }

            // Only a successful read with a non-empty code loads the code into CryptoLibWrapper;
            // with an empty code the load is skipped and checkCertificat depends on isSigned
            // alone.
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
                // Certificate and private key both come from CryptoLibWrapper's current state; a
                // null certificate leaves objSignatureCPSOutput without certificate or key.
                cert = CryptoLibWrapper.getSignatureCertificate();
                if (cert != null)
                {
                    PrivateKey pkey = CryptoLibWrapper.getSignaturePrivateKey();
                    CertificateTools ct = new CertificateTools();
                    // Validity is set true and then cleared by either flag; revocation and expiry
                    // are both computed before either is applied, so both checks always run.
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

            // The initial 7007 is replaced on every branch below. The values a client can receive
            // are 7006 without document, 7002 when certificate use was not enabled, 7000 when the
            // certificate was marked invalid, 7004 when no certificate object exists, 7005 when
            // signing threw, and 0 with the message on success.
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
                                // The signed multipart is placed in a MimeMessage and written out
                                // with its headers, so the client receives the whole S/MIME
                                // message Base64-encoded, not only the signature part; saveChanges
                                // updates the MIME headers before writeTo serialises them.
                                MimeMultipart mimeMultipart = generateSmimeMessage(documentXMLaSigner, objSignatureCPSOutput);

                                Properties prop = System.getProperties();
                                // Session.getDefaultInstance with the system properties returns
                                // the process-wide default session; it only serves the MimeMessage
                                // constructor, and the message is written to memory, not sent.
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
                                // Returning here skips the generic reply below, so exactly one
                                // reply is sent on the success path.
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
                                // A signing failure replies 7005 with an empty buffer; the
                                // exception itself is only logged.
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
            // Any other failure, such as a missing function or buffer element, replies -1 after
            // hiding both frames.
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

    /**
     * Wraps the XML bytes in a Base64 MIME body part and signs it with the CPS key into a
     * multipart/signed structure. The first body part is the content and the second the PKCS#7
     * signature, whose headers are adjusted before returning.
     */
    private MimeMultipart generateSmimeMessage(byte[] messageXML, SignatureCPS objSignature) throws Exception
    {
        // getMimeEncoder breaks the output into lines of at most 76 characters, matching the
        // BASE64 transfer encoding declared in the headers; the headers are set by hand because
        // the part is built from raw bytes.
        byte[] fichier  = java.util.Base64.getMimeEncoder().encode(messageXML);
        InternetHeaders heads = new InternetHeaders();
        heads.setHeader("Content-Type", "application/EDI-consent");
        heads.setHeader("Content-Transfer-Encoding", "BASE64");
        heads.setHeader("Content-Description", "DEMANDE/dLOI");
        MimeBodyPart mbp = new MimeBodyPart(heads, fichier);

        SMIMESignedGenerator gen = new SMIMESignedGenerator();

        // The store holds the signer certificate alone, so the signature carries that single
        // certificate and no chain.
        Store<X509Certificate> certs = (Store) new JcaCertStore(Arrays.asList(objSignature.getCertificate()));

        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so calling this for every signature does not stack providers.
        Security.addProvider(new BouncyCastleProvider());

        // The signer is built against the provider named SunPKCS11-CPS, which has to be registered
        // under that exact name when this runs; SHA1withRSA is the signature algorithm, and the
        // key and certificate come from the SignatureCPS filled by the caller.
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SunPKCS11-CPS").build("SHA1withRSA", objSignature.getPrivateKeyObj(), objSignature.getCertificate()));

        gen.addCertificates(certs);
        MimeMultipart multiPart = gen.generate(mbp);
        // Index 1 is the signature part of the generated multipart/signed; its Content-Description
        // is removed and its Content-Type rewritten so it names smime.p7s.
        BodyPart mbp2 = multiPart.getBodyPart(1);
        mbp2.removeHeader("Content-Description");
        mbp2.setHeader("Content-Type", "application/pkcs7-signature;   name=\"smime.p7s\"");
        return multiPart;
    }

    /**
     * Replies first and only then raises the shutdown flags on both the socket handler and the
     * daemon, so the disconnect answer is handed to the socket before the connection winds down.
     */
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

    /**
     * Ends the JVM with status 0 at once; no reply is sent and nothing else in this class runs.
     */
    private void fctShutdown()
    {
        logger.info("Execution de la fonction : SHUTDOWN");
        System.exit(0);
    }
    /**
     * Hides the progress frame and acknowledges with status 0; the busy frame is left as it is.
     */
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
    /**
     * The timestamp in the log uses the default locale, so day and month names appear in that
     * language; the reply carries no data.
     */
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

    /**
     * Sets the ping status to 2 and echoes buffer/id back inside <id>, so the client can pair the
     * answer with its request. A missing id element throws a NullPointerException that reaches the
     * constructor's catch, and no reply is sent.
     */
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

    /**
     * Sets ping status 1 and sends no reply, unlike IMPULSION, which sets 2 and answers.
     */
    private void fctPingOn()
    {
        logger.info("Execution de la fonction : PING-ON");
        sckDemon.pingServer.setStatut(1);
    }

    /**
     * Opens one FRM_GroupesInformations window per GRP element. API_NULL always displays; API_STS
     * displays only when the STS display switch is on. Either way the client receives showApiFrame
     * with status 0, even when a record failed to parse.
     */
    private void fctShowApiFrame(Element root, int APItype)
    {
        if (APItype == API_NULL || (DaemonConfiguration.afficherGroupesInformationsSTS==true && APItype == API_STS))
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
                // Each GRP needs BUFFER, ERROR and TITLE children; a missing one stops the loop in
                // the catch, so earlier windows stay open and later records are skipped. DECODE
                // with the text 0 shows the buffer undecoded, any other value or no DECODE decodes
                // it.
                for (int i = 0; i < lstElt.size(); i++)
                {
                    StreamSV stream = new StreamSV();
                    Element record = lstElt.get(i);
                    stream.setBuffer(record.getChild("BUFFER").getValue());
                    stream.setError(Integer.parseInt(record.getChild("ERROR").getValue()));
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

    /**
     * In interactive mode the form receives sckDemon and this method sends nothing itself; it
     * waits, polling every 500 ms, until the form is no longer visible, which keeps the command
     * thread busy for as long as the question is open. Silent mode answers at once with an empty
     * buffer under the name poserQuestion.
     */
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

    /**
     * Same waiting scheme as POSERQUESTION3; in silent mode the reply buffer is the text 0 rather
     * than empty, again under the name poserQuestion.
     */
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

    /**
     * Unlike the two other question handlers there is no silent-mode branch: the form is always
     * shown, and this thread waits in 500 ms steps until it closes.
     */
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

	/**
	 * Silent mode answers an empty <reponse> without showing anything. Otherwise FRM_Popup is
	 * built in mode 1, its return value is read right after the constructor returns, and the
	 * integer is sent as <reponse>n</reponse> under confirmDialog.
	 */
	private void fctConfirmDialog(Element root) {
		logger.info("Execution de la fonction : CONFIRM_DIALOG");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("CONFIRMDIALOG");
		if (DaemonConfiguration.modeSilencieux) {
			String bufferReturn = "<reponse></reponse>";
			sckDemon.sendCommand(generateRequest("confirmDialog", bufferReturn, 0, 0));
		} else {
			Element buffer = root.getChild("function").getChild("buffer");
			FRM_Popup frm = new FRM_Popup(1, buffer);
			int retValue = frm.getReturnValue();
			String bufferReturn = "<reponse>" + retValue + "</reponse>";
			sckDemon.sendCommand(generateRequest("confirmDialog", bufferReturn, 0, 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		}
	}

	/**
	 * Popup mode 0 is built from the buffer and the acknowledgement follows right after
	 * construction with status 0; silent mode is not consulted here.
	 */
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

	/**
	 * noCarte and typeCarte are each optional: a missing element or a non-numeric type leaves the
	 * defaults "" and -1, and then valideCarte is not called and the reply is 0. With a card
	 * number and a type of 0 or more, the integer returned by valideCarte becomes the buffer text.
	 */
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
			typeCarte = Integer.parseInt(buf.getChild("typeCarte").getValue());
		} catch (Exception e) {
		}
		int rep = 0;
		if (noCarte.length() > 0 && typeCarte > -1) {
			CartesVirtuelles cv = new CartesVirtuelles(SesamVitaleMT.getSocle());
			rep = cv.valideCarte(noCarte, typeCarte);
		}
		sckDemon.sendCommand(generateRequest("setCarteVirtuelle", rep + "", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * modeCAS stays true unless the element parses to exactly 0; a missing element or text such as
	 * abc keeps true. The integer returned by update_sesam_ini_modeCAS is sent as plain buffer
	 * text under setSesamIniModeCAS.
	 */
	private void fctUpdateSesamIniModeCas(Element root) {
		logger.info("Execution de la fonction : SESAM_INI MODE CAS");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SESAM_INI_MODE_CAS");
		Element buf = root.getChild("function").getChild("buffer");
		boolean modeCAS = true;
		try {
			int val = Integer.parseInt(buf.getChild("modeCAS").getValue());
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

	/**
	 * Restores sesam.ini through reinitSesam_ini and returns its integer result as buffer text; no
	 * parameter is read.
	 */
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

	/**
	 * Session handshake. It stores the optional server version, RSA public key and security
	 * dialect, reads the SV configuration, writes a requested API base version to
	 * socle.properties, and replies with ECF mode, serial number, configuration, daemon version
	 * and ports. When the requested base differs from the loaded one, the libraries are
	 * reinitialised and the daemon is restarted only after the reply is sent.
	 */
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
		// An empty Base64 value decodes to zero bytes and leaves the current key in place; only a
		// non-empty key replaces it. The value is decoded a second time for the setter, giving the
		// same bytes.
		if (publicKeyNode != null) {
			byte[] publicKey = b64.decode(publicKeyNode.getValue());
			if (publicKey.length > 0)
				sckDemon.setRSAPublicKey(b64.decode(publicKeyNode.getValue()));
		}
		// The dialect is stored upper-cased, so any later comparison with it sees upper case.
		if (securityDialect != null)
			sckDemon.securityDialect = securityDialect.getValue().toUpperCase();
		StreamSV str = SesamVitaleMT.ssvLireConfiguration();

		// Les modes ECF 1 et 2 sont signalés comme mode ECF actif
		int modeECFtrouve = 0;
		// Example: modeECF 1 or 2 reports 1, while 0, 3 or any other value reports 0.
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
				// socle.properties is written in the working directory whenever a socle element is
				// present, even when the value matches the base already loaded.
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
			// The comparison uses the base SesamVitaleMT reports now; an equal value changes
			// nothing beyond rewriting the properties.
			if (!SesamVitaleMT.getSocle().equals(socleApi)) {
				reinitAPISesamVitale();
				mustRestart = true;
			}
		}

		// Values are concatenated into XML; only the serial number goes through xmlFormat, while
		// the configuration buffer is inserted exactly as the library returned it.
		String outputBuf = "<modeECF>" + modeECFtrouve + "</modeECF>" + "<serialnumber>"
				+ util.xmlFormat(sckDemon.monDemon.getSerialNumber()) + "</serialnumber>" + "<ssvinfo>"
				+ str.getBuffer() + "</ssvinfo>" + "<version>" + DemonMain.CONST_DAEMON_VERSION + "</version>" + "<port>"
				+ DaemonConfiguration.webServerPort + "</port>" + "<tomcatPort>" + DaemonConfiguration.tomcatPort
				+ "</tomcatPort>" + "<automap>" + (DaemonConfiguration.automap ? 1 : 0) + "</automap>";

		// The three-argument sendCommand overload is used only here, with true and the ECF mode;
		// the api error is the code of the configuration read.
		sckDemon.sendCommand(generateRequest("access", outputBuf, str.getError(), 0), true, modeECF);
		// The restart is requested after sendCommand returns, so the client has its answer before
		// restartDaemon runs.
		if (mustRestart) {
			logger.warn("Serveur avec socle d'API différent - Redémarrage du lecteur de cartes");
			Utilitaires.restartDaemon();
		}
	}

	/**
	 * Reads the SSV configuration, SRT version and STS version and returns the three buffers in
	 * one record. The api error is the last non-zero code in the order STS, SRT, SSV, so SSV wins:
	 * STS 5 with SSV 7 reports 7, STS 5 alone reports 5.
	 */
	private void fctMajAPI(Element root) {
		logger.info("Execution de la fonction : majAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("majAPI");
		StreamSV ssvConfig = SesamVitaleMT.ssvLireConfiguration();
		StreamSV srtConfig = SesamVitaleMT.srtLireVersion();
		StreamSV stsConfig = SesamVitaleMT.stsLireVersion();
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

	/**
	 * Applies two integer settings from buffer/record to SesamVitaleMT so later library calls use
	 * them; GETMAJAPI reads them back.
	 */
	private void fctSetMajAPI(Element root) {
		logger.info("Execution de la fonction : setMajAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("setMajAPI");
		// A parse failure on modeSV140 skips both setters. A failure on versionBibliothequeSRT
		// keeps modeSV140 already applied. In both cases the reply reports -1.
		try {
			SesamVitaleMT.setModeSV140(
					Integer.parseInt(root.getChild("function").getChild("buffer").getChild("record").getChild("modeSV140").getValue()));
			SesamVitaleMT
					.setVersionBibliothequeSRT(Integer.parseInt(root.getChild("function").getChild("buffer").getChild("record")
							.getChild("versionBibliothequeSRT").getValue()));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("setMajAPI", "", 0, -1));
			return;
		}
		// Reached only when both setters succeeded; the failure path has already sent its own
		// reply and returned.
		sckDemon.sendCommand(generateRequest("setMajAPI", "", 0, 0));
	}

	/**
	 * Returns the two settings currently held by SesamVitaleMT, so a client can check what a
	 * previous SETMAJAPI left in effect.
	 */
	private void fctGetMajAPI(Element root) {
		logger.info("Execution de la fonction : getMajAPI");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("getMajAPI");
		sckDemon.sendCommand(generateRequest("getMajAPI", "<record>" + "<modeSV140>" + SesamVitaleMT.getModeSV140() + "</modeSV140>"
				+ "<versionBibliothequeSRT>" + SesamVitaleMT.getVersionBibliothequeSRT() + "</versionBibliothequeSRT>" + "</record>", 0, 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}

	/**
	 * Plain read of the SSV configuration; there is no reinit-and-retry here, unlike the card
	 * handlers.
	 */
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
		// SRT is terminated and reinitialised with the sesam.ini path before each SRT call in this
		// class, so every referential request starts from a freshly initialised library.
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
		// The STS version is read without the terminate-and-reinitialise step used for SRT.
		StreamSV str = SesamVitaleMT.stsLireVersion();
		if (DaemonConfiguration.afficherGroupesInformationsSTS)
			new FRM_GroupesInformations("STS_LireVersion (sortie)", str, true, true, true, true);
		sckDemon.sendCommand(generateRequest("STS_LireVersion", str.getBuffer(), str.getError(), 0));
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(str.getError());
	}

	/**
	 * The version is a constant of DemonMain; the catch is reached only if building or sending the
	 * reply throws.
	 */
	private void fctGetVersion() {
		logger.info("Execution de la fonction : getVersion()");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("getVersion");
		try {
			sckDemon.sendCommand(generateRequest("getVersion", "<record>" + "<versionDemon>" + DemonMain.CONST_DAEMON_VERSION + "</versionDemon>" + "</record>",
					0, 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(0);
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("getVersion", "", 0, -1));
		}
	}

	/**
	 * The buffer is Base64 of an XML document whose root holds <record> elements; they are handed
	 * to FRM_ZoneMessage, whose output text is sent back under ZONEMSG. The decoded bytes become a
	 * String with the platform default charset, so accented text depends on the machine's
	 * encoding.
	 */
	private void fctZoneMessages(Element root) {
		logger.info("Affichage de la fenêtre ZM de préparation des fichiers ");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("ZONEMSG");
		try {
			Base64 b64 = new Base64();
			String inputBuffer = new String(b64.decode(root.getChild("function").getChild("buffer").getValue()));
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The resolver answers every external entity with an empty input, so a reference to
			// one expands to nothing instead of reading a file or URL.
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
			// Silent mode never shows the window and asks for the output with true; interactive
			// mode shows it modally, so setVisible returns only after the window closes, then asks
			// with false.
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
			sckDemon.sendCommand(generateRequest("ZONEMSG", "", 0, -1));
		}
	}

	/**
	 * Shows the holder-code form and returns the typed code inside <codePorteur>. The displayed
	 * name is nomPS, unless resLect starts with PCSC2, in which case the first PS= token names a
	 * CPS resource whose holder name getCPSName returns. Cancelling replies with an empty element
	 * and global status 2.
	 */
	private void fctGetCodePorteur(Element root) {
		logger.info("Affichage de la fenêtre de saisie du code porteur : getCodePorteur()");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("CODEPORTEUR");
		try {
			String psName = "";
			psName = root.getChild("function").getChild("name").getAttributeValue("nomPS");

			if (root.getChild("function").getChild("name").getAttribute("resLect") != null) {
				String resLect = root.getChild("function").getChild("name").getAttributeValue("resLect");
				// Example: resLect PCSC2@PS=ReaderA splits into PCSC2 and PS=ReaderA; the second
				// token matches, ReaderA goes to getCPSName, and the loop stops at that first PS=
				// token.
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
				// The code is inserted into the XML without escaping, exactly as typed.
				sckDemon.sendCommand(generateRequest("CODEPORTEUR", "<record>" + "<codePorteur>" + codePorteurPS + "</codePorteur>" + "</record>", 0, 0));
				if (sckDemon.demonFrame != null)
					sckDemon.demonFrame.setErreur(0);
			} else {
				sckDemon.sendCommand(generateRequest("CODEPORTEUR", "<record>" + "<codePorteur />" + "</record>", 0, 2));
				if (sckDemon.demonFrame != null)
					sckDemon.demonFrame.setErreur(2);
			}
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("CODEPORTEUR", "", 0, -1));
		}
	}

	/**
	 * Reads the reader clock through the Vitale-side resource and returns it inside <dateHeure>,
	 * with the library code as api error.
	 */
	private void fctSSV_LireDateLecteur(Element root) {
		logger.info("Execution de la fonction : SSV_LireDateLecteur");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_LireDateLecteur");
		try {
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourceLecteur = mapRes.getRessourceLecteur();

			StreamSV str = SesamVitaleMT.ssvLireDateHeure(ressourceLecteur);
			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(str.getError());
			// A listed code triggers one library reinitialisation and a second read; the second
			// result replaces the first whatever it is.
			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				str = SesamVitaleMT.ssvLireDateHeure(ressourceLecteur);
			}
			// 61697 equals 0xF101, which is in the retry table, so the buffer is blanked only when
			// that code comes back after the retry; the code itself is still returned to the
			// client.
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

	/**
	 * Sets the reader clock from record/dateHeure; there is no retry on listed codes and the reply
	 * buffer is empty.
	 */
	private void fctSSV_MajDateLecteur(Element root) {
		logger.info("Execution de la fonction : SSV_MajDateLecteur");
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_MajDateLecteur");
		try {
			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String dateHeure = root.getChild("function").getChild("buffer").getChild("record").getChild("dateHeure").getValue();

			StreamSV str = SesamVitaleMT.ssvMajDateLecteur(ressourceLecteur, dateHeure);
			sckDemon.sendCommand(generateRequest("SSV_MajDateLecteur", "", str.getError(), 0));
			if (sckDemon.demonFrame != null)
				sckDemon.demonFrame.setErreur(str.getError());
		} catch (Exception e) {
			sckDemon.sendCommand(generateRequest("SSV_MajDateLecteur", "", 0, -1));
		}
	}

	/**
	 * Construit la liste des ressources nécessaire aux traitements de lecture CPS et VITALE
	 */
	private LecteurRessourcesMapping getMapRessources(Element root, DemonMain monDemon, boolean searchCryptolibRes) throws Exception
	{
		// Resolves four names: the CPS and Vitale resources passed to SesamVitaleMT, and the CPS
		// and Vitale resources for CryptoLibWrapper. The source depends on the reader mode:
		// per-channel tables in standard mode with canal above 0, request names or the PC/SC map
		// for canal 0, request names only in double PC/SC mode, and DemonMain defaults in the
		// specified mode.
		LecteurRessourcesMapping returnObj = new LecteurRessourcesMapping(); //sera retourné

		// Integer.valueOf throws when canal is absent or not numeric, so every caller needs that
		// attribute; callers catch this and reply -1.
		int canal = Integer.valueOf(root.getChild("function").getChild("name").getAttribute("canal").getValue()); //stocke le n° de canal

		// Both readers are decoded from the same lecteur attribute; only the key read differs, PS=
		// for the first and VITALE= for the second.
		LecteurRessource lecteur = getLecteurFromXml(root, CONST_PCSC_CPS); //décode le XML et enregistre les infos du lecteur 1 (pour carte PS)
		LecteurRessource lecteurVitale = getLecteurFromXml(root, CONST_PCSC_VITALE); //décode le XML et enregistre les infos du lecteur 2 (pour carte vitale)

		//initialisation des lecteurs
		String ressourcePS = ""; //nom de la ressource géré par SV
		String ressourcePSCryptolib = ""; //nom de la ressource géré par Cryptolib
		String ressourceLecteur = ""; //ressource VITALE géré par SV
		String ressourceVitale = ""; //ressource VITALE géré par Cryptolib

		if (monDemon.getModeLecteur()==DemonMain.CONST_MODE_LECTEUR_STANDARD) //mode lecteur auto (Launcher et web services)
		{
			logger.info("Mode Lecteur = "+monDemon.getModeLecteur());
			logger.info("Canal = "+canal+" / Lecteur = "+lecteur.getNoLecteur());
			// Example: canal 2 with reader 1 reads cell [2][1] of the PS, reader and Vitale
			// tables, all indexed by the CPS reader number; the CryptoLib name is the PS name
			// prefixed with PSS Reader on.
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
					// All three cells empty means the channel has no assignment: canal drops to 0
					// so the block below fills names from the request or the PC/SC map, and
					// searchCryptolibRes becomes true so a CPS reader is searched even for callers
					// that passed false.
					canal = 0;
					ressourcePSCryptolib = "";

					//on réinitialise un lecteur spécifiquement pour Cryptolib
					searchCryptolibRes = true;
				}
			}

			// Resource names from the request take priority over the PC/SC map. The map branch
			// fills the PS, Vitale and CryptoLib names at once from the two reader numbers; a
			// Vitale name from the request then overrides the Vitale entry, and the CryptoLib
			// Vitale name is copied from the resulting Vitale name.
			if (canal == 0)
			{
				if (!lecteur.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
				{
					//gestion des lecteurs sans le canal
					ressourcePS = lecteur.getNomRessource();
					ressourcePSCryptolib = lecteur.getNomRessource();
				}
				else if (monDemon.mapPCSC.get(lecteur.getNoLecteur())!=null) //s'il y a un lecteur associé au numéro de lecteur reçu
				{
					// mapPCSC is keyed by the reader numbers decoded from lecteur:
					// PCSC@PS=1@VITALE=2 reads entry 1 for the PS and CryptoLib names and entry 2
					// for the Vitale name.
					ressourcePS = monDemon.mapPCSC.get(lecteur.getNoLecteur());
					ressourceLecteur = monDemon.mapPCSC.get(lecteurVitale.getNoLecteur());
					ressourcePSCryptolib = monDemon.mapPCSC.get(lecteur.getNoLecteur());
				}

				//vitale
				if (!lecteurVitale.getNomRessource().isEmpty()) //on récupère le nom de la ressource qui a été défini en configuration de l'identification par l'utilisateur
				{
					//gestion des lecteurs sans le canal
					ressourceLecteur = lecteurVitale.getNomRessource();
				}

				ressourceVitale = ressourceLecteur;
			}
		}
		else if (monDemon.getModeLecteur()==DemonMain.CONST_MODE_LECTEUR_PCSC_DOUBLE) //mode lecteur défini
		{
			// Double PC/SC mode ignores channels and the PC/SC map; only names sent as
			// PCSC2@PS=...@VITALE=... fill resources, and anything absent stays empty.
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
		else if (monDemon.getModeLecteur()==DemonMain.CONST_MODE_LECTEUR_SPECIFIE) //mode lecteur SV
		{
			// The specified mode asks DemonMain for its default readers; the two-argument CPS call
			// differs only for CryptoLib, which gets the default reader or the first one holding a
			// CPS card.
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

			// Fallback search for a CryptoLib CPS reader in group 67 of the SV configuration. Type
			// 2 selects the reader and stops; type 0 selects it unless its name contains PICC, but
			// the loop goes on. Example: A type 0 then B type 2 gives B; A type 0 then C type 0
			// gives C; a lone reader whose name contains PICC leaves the name empty.
			StreamSV stream = SesamVitaleMT.ssvLireConfiguration(); //récupération de la config SV
			// Decoding runs only when the error is 0 and the buffer is non-empty.
			if (stream.getError()==0 && !stream.getBuffer().isEmpty())
			{
				Base64 b64 = new Base64();
				DecodageAPI decApi = new DecodageAPI();
				ObjGrpInfo groupes = decApi.decodeBufferComplet(b64.decode(stream.getBuffer()));

				ObjGrpInfo objetGrp67 = groupes.getFromType(67);
				List<String> lstReaders = new ArrayList<String>();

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

	/**
	 * Reads the PS card with one retry on listed codes, a holder-code prompt on 65313, and a
	 * certificate check that can replace the API code with 99998 for an expired or 99999 for a
	 * revoked signature certificate. The buffer returned is always the card read's output, while
	 * the error sent may be one of those forced values.
	 */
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
			if (codePorteurPS==null || codePorteurPS.equalsIgnoreCase("NULL"))
			{
				codePorteurPS = "";
			}

			// reinitCodePorteurPS equal to 1 reinitialises the full library set before the first
			// read; other values or no attribute skip this step.
			String reinitCodePorteur = root.getChild("function").getChild("name").getAttributeValue("reinitCodePorteurPS");
			if (reinitCodePorteur!=null && reinitCodePorteur.equals("1"))
			{
				this.reinitAPISesamVitale();
			}

			boolean erreurCryptolibPin = false; //Code erreur Cryptolib

			StreamSV stream = new StreamSV();

			if (!erreurCryptolibPin)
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

				// 65313 is 0xFF21, the holder-code request. The busy frame is hidden so the form
				// is not covered; after confirmation the read is repeated with the typed code and
				// the busy text restored. A cancel keeps 65313 as the result and disposes the busy
				// frame.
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

				// isSigned alone can enable the certificate check, whatever the card read
				// returned.
				if (CryptoLibWrapper.isSigned()) //si la carte est signée, permets les action de certificats
				{
					checkCertificat = true;
				}

				// A successful read with a code loads that code into CryptoLibWrapper; a failed
				// load disables the check even when isSigned was true.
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

						// Revocation is applied after expiry, so a certificate both expired and
						// revoked ends with 99999. Either forced value replaces the code of the
						// card read, including 0.
						if (expirationCertificat)
						{
							//si le certificat est expiré, on renvoie un erreur métier
							stream.setError(99998); //code erreur forcé à 99998
						}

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

			// The debug window is opened with the progress frame hidden and the frame is shown
			// again afterwards only in style 0.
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

			// The busy frame reports failure for any non-zero code, including the forced 99998 and
			// 99999.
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
			
			// Unexpected failures reply api 0 and global -1 after the progress frame is hidden and
			// the busy frame shows the failure and is hidden.
			this.sckDemon.sendCommand(generateRequest("SSV_LireCartePS", "", 0, -1));
		}
	}

	/**
	 * Retourne au client le nom de la ressource du lecteur CPS correspondant à l'une des immatriculations reçues
	 */
	private void fctGetCpsRessource(Element root)
	{
		// Finds the CPS reader resource matching one of several identifiers joined by @ and
		// returns it escaped inside <ressourceCPS>. Example: A@B@A keeps A and B in that order; A
		// is tried first and, when getCpsReaderName gives a non-empty name, B is never queried. An
		// empty name is still sent with status 0 when nothing matched.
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
		for (int i=0; i<tabImmatriculation.length; i++)
		{
			if (!lstImmatriculation.contains(tabImmatriculation[i]))
			{
				lstImmatriculation.add(tabImmatriculation[i]);
			}
		}
		
		logger.info("Nombre immatriculations possibles : "+lstImmatriculation.size());
		// The loop condition stops as soon as ressourceName is non-empty; empty identifiers, such
		// as the one produced by a leading @, are skipped without a lookup.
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
		// Lists every PC/SC reader found in group 67 of the SV configuration with its card type;
		// for a Vitale card it also reads the serial number, and for a CPS card the holder's name,
		// first name and national identifier through CryptoLibWrapper. The result is one
		// <cardReader> element per reader, sent under MapPCSC.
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

						// Card types other than 1, 2 and 3 are not set here, so the reader keeps
						// the initial type of PCSCReader and the switch below does nothing for it.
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
							// stream is reused for the serial read, so once a Vitale card has been
							// seen, the code shown on the busy frame and sent in the reply is that
							// of the last serial read, not of the configuration read.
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

							// setResource points CryptoLibWrapper at this reader and nothing in
							// this method resets it, so after the loop the last CPS reader scanned
							// is the resource CryptoLibWrapper was given.
							CryptoLibWrapper.setResource(reader.getName());
							// A null result from readCardLite leaves the name fields unset; the
							// reader is still listed below with its card type.
							CPSCard cps = CryptoLibWrapper.readCardLite();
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
			for (int i=0; i<lstPCSCCardReader.size(); i++)
			{
				PCSCReader reader = lstPCSCCardReader.get(i);

				// Reader names go through xmlFormat; the description text comes from
				// DataTools.getCardDescription for the numeric type.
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

	/**
	 * Cette fonction permet de lire les données de la carte vitale
	 *
	 * @param root
	 */
	private void fctSSV_LireDroitsVitale(Element root) {
		// Reads insured rights from the Vitale card, through the standard call or through the Mica
		// variant, which also receives the CryptoLib Vitale resource. Before reading, sesam.ini is
		// either set to a chosen virtual card or restored, so every call touches that
		// configuration. Retry and holder-code prompt follow the PS card read.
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

			// With virtual cards enabled the user picks one: no choice restores sesam.ini, a
			// choice validates that card with the type text 1. Without virtual cards sesam.ini is
			// restored on every call.
			if (sckDemon.busyFrame != null) {
				sckDemon.busyFrame.showAction(7, "Attente du choix de la carte virtuelle !");
			}

			FRM_CartesVirtuelles frmCV = new FRM_CartesVirtuelles();
			frmCV.initialize();
			frmCV.setVisible(true);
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
			CartesVirtuelles cvToolBox = new CartesVirtuelles(SesamVitaleMT.getSocle());
			cvToolBox.reinitSesam_ini();
		}
		// ************ Carte virtuelles ********************************

		try {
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

			if ((codePorteurPS == null) || (codePorteurPS.equalsIgnoreCase("NULL"))) {
				codePorteurPS = "";
			}

			logger.debug("Demande de lecture de la carte vitale au : " + dateConsultation);

			// Mica is used only when every condition holds: Mica=1 in the request, the useMica
			// setting, standard reader mode, a non-zero canal and no virtual cards. Example:
			// Mica=1 with canal 0 falls back to the standard read.
			boolean activeMicaFlag = false;

			if ((root.getChild("function").getChild("name").getAttribute("Mica") != null) && root.getChild("function").getChild("name").getAttributeValue("Mica").equals("1")) {
				activeMicaFlag = true;
			}

			if (!DaemonConfiguration.useMica) {
				activeMicaFlag = false;
			}

			if (sckDemon.monDemon.getModeLecteur() != DemonMain.CONST_MODE_LECTEUR_STANDARD) {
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

				errorApiChecked = checkListeCodesErreurs(resultSV.getError());
				if (errorApiChecked != null) {
					reinitAPISesamVitale();
					resultSV = SesamVitaleMT.ssvLireDroitsVitale(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation);
				}

				// 0x0000FF21 is the same value as the decimal 65313 tested in other handlers, the
				// holder-code request.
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
						if (sckDemon.busyFrame != null) {
							sckDemon.busyFrame.dispose();
						}
					}
					frm.dispose();
				}

				// After a successful read the holder code is pushed to CryptoLibWrapper; its
				// boolean result is not used, so an empty or wrong code does not change the reply.
				if (resultSV.getError() == 0) {
					initCodePorteurCryptolib(codePorteurPS, ressourcePSCryptolib);
				}
			} else {
				// Mica path: same retry, but on a holder-code request the busy frame shows a
				// waiting message instead of being hidden, and a cancel leaves it as it is.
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
						resultSV = SesamVitaleMT.ssvLireDroitsVitaleMica(ressourcePS, ressourceLecteur, codePorteurPS, dateConsultation, ressourceVitale);
					}
					frm.dispose();
				}
			}

			// **** Affichage des informations de SSV ****
			if (DaemonConfiguration.afficherGroupesInformationsSSV) {

				if (sckDemon.progressBarFrame != null) {
					sckDemon.progressBarFrame.setVisible(false);
				}
				new FRM_GroupesInformations("SSV_LireDroitsVitale (sortie)", resultSV, true, true, true, true);
				if (sckDemon.showPbar && GuiConfiguration.CONST_STYLE == 0) {
					if (sckDemon.progressBarFrame != null) {
						sckDemon.progressBarFrame.setVisible(true);
					}
				}
			}

			if (sckDemon.progressBarFrame != null) {
				sckDemon.progressBarFrame.setVisible(false);
			}

			if (sckDemon.busyFrame != null) {
				// 0xF001 also counts as success on the busy frame; the reply still carries that
				// code, so the client sees it.
				if (resultSV.getError() == 0 || resultSV.getError() == 0x0000F001) {
					sckDemon.busyFrame.showAction(5, "Carte vitale lue avec succès !");
				} else {
					sckDemon.busyFrame.showAction(6, "Echec de la lecture carte vitale !");
				}
			}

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
		// reinitSSVLibrary runs before anything else, frames included, so each TLA identification
		// starts from a reloaded SSV library; the listed-code retry below is a separate, full
		// reinitialisation.
		logger.info("Execution de la fonction : SSV_IdentifierTLA");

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
			String ressourceLecteur = mapRes.getRessourceLecteur();

			// The fixed version string in CONST_NUM_VERSION_CDC is passed on both attempts
			// together with the Vitale-side resource.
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

		// Passes the request buffer unchanged to the reader behind the Vitale-side resource; no
		// frame is shown and no holder code is involved.
		logger.info("Execution de la fonction : SSV_ChargerDonneesTLA");

		if (sckDemon.demonFrame != null) {
			sckDemon.demonFrame.setFonctionExecutee("SSV_ChargerDonneesTLA");
		}

		try {
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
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

		// Loads PdT invoices into the reader with the NumFacturation attribute; the busy frame is
		// disposed whatever the result, unlike handlers that keep it open to show an error.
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
			String ressourceLecteur = mapRes.getRessourceLecteur();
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

				// The debug windows show the input next to the output, so an input StreamSV is
				// built only to carry the text.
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

		// Unloads PdT invoices. The call needs the PS and Vitale resources and a holder code, so
		// it repeats the retry and prompt steps of the PS read; the form receives null instead of
		// the checked error, so no message from the table is shown there.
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

//======================================================================== BEGINS OF FUNCTION MANAGEMENT ================================================================================

    /**
     * Déchargement des factures du TLA.
     */
    private void fctSSV_DechargerFSETLA(Element root)
    {
        // Same sequence as the PdT unload: PS and Vitale resources, holder code, one retry on
        // listed codes, prompt on 65313, then optional debug display and the reply.
        logger.info("Execution de la fonction : SSV_DechargerFSETLA");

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

        if (this.sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) {
            // BusyFrame
            if (this.sckDemon.busyFrame != null) {
                this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des factures du TLA...");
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

            StreamSV streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);

            ErrorApi errorApiChecked = null;
            errorApiChecked = checkListeCodesErreurs(streamSV.getError());

            if (errorApiChecked != null) {
                reinitAPISesamVitale();
                streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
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
                            this.sckDemon.busyFrame.showAction(4, "D\u00e9chargement des factures du TLA...");
                        }
                    }
                    streamSV = SesamVitaleMT.ssvDechargerFSETLA(ressourcePS, ressourceLecteur, codePorteurPS, numFacturation);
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

            this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", streamSV.getBuffer(), streamSV.getError(), 0));
            if (this.sckDemon.demonFrame != null) {
                this.sckDemon.demonFrame.setErreur(streamSV.getError());
            }
            
        } catch (Exception e) {
            if (this.sckDemon.progressBarFrame != null) {
                this.sckDemon.progressBarFrame.setVisible(false);
            }
            
            if(this.sckDemon.busyFrame != null)
                this.sckDemon.busyFrame.dispose();
            
            this.sckDemon.sendCommand(generateRequest("SSV_DechargerFSETLA", "", 0, -1));
        }
    }

    /**
     * Déchargement des bénéficiaires du TLA.
     */
    private void fctSSV_DechargerBeneficiaires(Element root)
    {
        // Same flow as the invoice unload, calling ssvDechargerBeneficiaires with the same four
        // arguments.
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
        // Decodes an FSE buffer without any reader; there is no retry, and the progress frame is
        // only touched in debug mode.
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
            this.sckDemon.sendCommand(generateRequest("SSV_TraduireFSE", "", 0, -1));
        }
    }

    /**
     * Suppression des informations du TLA.
     */
    private void fctSSV_EffacerTLA(Element root)
    {
        // Erases one kind of data from the reader, chosen by TypeDonnee: TLA, BEN and PDT select a
        // specific progress message, any other value keeps the generic one and is still passed to
        // the API. Unlike the unload handlers, no listed-code retry happens before the holder-code
        // check.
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
            String typeDonnee = root.getChild("function").getChild("name").getAttributeValue("TypeDonnee");

            // Message affiché selon le type de données à supprimer
            String messageSuppression = "Suppression des informations du TLA";
            // equalsIgnoreCase is called on the attribute value, so a missing TypeDonnee throws
            // here and the request ends in the catch with -1.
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
        // MotifAppel contributes only its first character and PorteeAppel must be an integer; an
        // empty MotifAppel makes charAt(0) throw and the reply is -1. Debug windows here follow
        // the STS switch.
        logger.info("Execution de la fonction : STS_Assistance");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("STS_Assistance");
        }

        // Aucune information à afficher via la progressBar
        try {

            char motifAppel = root.getChild("function").getChild("name").getAttributeValue("MotifAppel").charAt(0);
            int porteeAppel = Integer.parseInt(root.getChild("function").getChild("name").getAttributeValue("PorteeAppel"));
            String inputBuffer = root.getChild("function").getChild("buffer").getValue();

            StreamSV streamSV = SesamVitaleMT.stsAssistance(motifAppel, porteeAppel, inputBuffer);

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

        // Same parameter rules as the assistance call, without PorteeAppel.
        logger.info("Execution de la fonction : STS_Tarification");

        if (this.sckDemon.demonFrame != null) {
            this.sckDemon.demonFrame.setFonctionExecutee("STS_Tarification");
        }

        // Aucune information à afficher via la progressBar
        try {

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

        // Installs software in the reader from the buffer. The progress frame is shown whenever
        // showPbar is set, whatever the style, and is hidden only after the reply has been sent.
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
            String ressourceLecteur = mapRes.getRessourceLecteur();
            StreamSV streamSV = SesamVitaleMT.ssvChargerAppli(ressourceLecteur, inputBuffer);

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
            this.sckDemon.sendCommand(generateRequest("SSV_ChargerAppli", "", 0, -1));
        }
    }

//========================================================================= ENDS OF FUNCTION MANAGEMENT =================================================================================

	private void fctSSV_FormaterFichier(Element root) {

		// Formats files without any reader. valeur and maxValeur put the progress frame in
		// determinate mode, so successive calls from the client advance one bar; missing or
		// non-numeric values reply -1 before the API is called.
		logger.info("Execution de la fonction : SSV_FormaterFichier");

		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setFonctionExecutee("SSV_FormaterFichier");

		if (sckDemon.progressBarFrame != null) {
			if ((sckDemon.showPbar == true) && (GuiConfiguration.CONST_STYLE == 0))
				sckDemon.progressBarFrame.setVisible(true);
			sckDemon.progressBarFrame.setInfos("Formatage des fichiers en cours...");
			sckDemon.progressBarFrame.setIco(0);
			sckDemon.progressBarFrame.setIndeterminatedMode(false);
		}

		try {

			int PB_valeur = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("valeur").getValue());
			int PB_valeurMax = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue());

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
	 * Translates an ARL buffer; there is no retry, frame or debug window.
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
	 * Validates an invoice with the card readers and a holder code; FactureACreer and ModeSecur
	 * each contribute their first character. Code 65056 is shown as success on the busy frame but
	 * still returned. The catch replies with global status 10 instead of -1.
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

		if ((sckDemon.showPbar & GuiConfiguration.CONST_STYLE == 1) && sckDemon.busyFrame != null)
			sckDemon.busyFrame.showAction(8, "Validation de la feuille de soins...");

		try {

			LecteurRessourcesMapping mapRes = getMapRessources(root, sckDemon.monDemon, false);
			String ressourcePS = mapRes.getRessourcePS();
			String ressourceLecteur = mapRes.getRessourceLecteur();
			String ressourcePSCryptolib = mapRes.getRessourcePSCryptolib();

			// CODE PORTEUR PS
			String codePorteurPS = root.getChild("function").getChild("name").getAttributeValue("CodePorteurPS");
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
				String CPSName = Utilitaires.getCPSName(ressourcePSCryptolib);

				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.toFront();

				if (sckDemon.busyFrame != null)
					sckDemon.busyFrame.setVisible(false);

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);

				boolean cancelCertif = frm.getCancel();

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
			}

			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures", "", 0, 10));
		}
	}

	/**
	 * Entry for SSV_SECURISERFACTURE: the same handler without the temporary library swap.
	 */
	private void fctSSV_SecuriserFacture(Element root) {
		fctSSV_SecuriserFacture(root, false);
	}

	/**
	 * Secures an invoice. With forceCompatibilityAdd7 the libraries are closed and reloaded from
	 * paths where the current base version is replaced by 1.40.13, the call runs, and the current
	 * paths are reloaded afterwards on both the normal and exception paths. A holder code typed
	 * during an ADD7 call ending with code 0 is returned in the cp attribute.
	 */
	private void fctSSV_SecuriserFacture(Element root, boolean forceCompatibilityAdd7) {

		logger.info("Execution de la fonction : SSV_SecuriserFacture");

		// DEBUT GESTION COMPATIBILITE ADDITIF 7
		String separator = System.getProperty("file.separator");

		String currentApiPath = SesamVitaleMT.getAPIPath();
		String currentSesamIniPath = SesamVitaleMT.getSesamIniPath();

		String codePorteurAdd7 = null;

		if (forceCompatibilityAdd7) {
			// replaceAll treats the base version as a regular expression, so its dots match any
			// character. Example: base 1.40.14 and API path .../1.40.14/lib give .../1.40.13/lib.
			String apiPathAdd7 = SesamVitaleMT.getAPIPath().replaceAll(SesamVitaleMT.getSocle(), "1.40.13");
			String sesamIniPathAdd7 = SesamVitaleMT.getSesamIniPath().replaceAll(SesamVitaleMT.getSocle(), "1.40.13");

			// Close, set the path, then initialise STS, SRT and SSV in that order; the same
			// sequence restores the current libraries later.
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
			// NoLogSituation becomes one char through a single byte and the default charset.
			// Example: 49 gives byte 0x31 and the character 1, while 1 gives the control character
			// U+0001 under an ASCII-compatible charset; values above 127 depend on the charset.
			int noLogInt = Integer.parseInt(root.getChild("function").getChild("name").getAttributeValue("NoLogSituation"));
			noLogByte[0] = (byte) noLogInt;
			char noLogiqueSituation = (new String(noLogByte)).charAt(0);

			// NUMERO DE FACTURATION
			String numFacturation = root.getChild("function").getChild("name").getAttributeValue("NumFacturation");

			// Exéctution de la fonction
			StreamSV streamSV = 	SesamVitaleMT.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);

			ErrorApi errorApiChecked = null;

			// Réinitialisation de l'API et nouvel essai si le code d'erreur est listé
			errorApiChecked = checkListeCodesErreurs(streamSV.getError());
			// In ADD7 mode a listed code is returned as is, with no reinitialisation and no second
			// call.
			if ((errorApiChecked != null) && (forceCompatibilityAdd7 == false)) {
				reinitAPISesamVitale();
				streamSV = SesamVitaleMT.ssvSecuriserFacture(ressourcePS, ressourceLecteur, codePorteurPS, noLogiqueSituation, numFacturation, inputBuffer);
			}

			// Gestion de l'erreur "Demande de code porteur"
			if (streamSV.getError() == 65313) {
				String CPSName = Utilitaires.getCPSName(mapRes.getRessourcePSCryptolib());

				// Unlike the validation handler, the busy frame is neither hidden nor updated
				// around the prompt, and a cancel leaves the stream at 65313.
				if (sckDemon.progressBarFrame != null)
					sckDemon.progressBarFrame.toFront();

				FRM_CodePorteur frm = new FRM_CodePorteur(sckDemon.progressBarFrame, errorApiChecked, CPSName);
				frm.setVisible(true);

				boolean cancelCertif = frm.getCancel();

				if (cancelCertif == false) {
					codePorteurPS = frm.getCodePorteur();
					// The typed code is kept so it can be returned to the caller. It is dropped
					// below unless the final call succeeded.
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
				SesamVitaleMT.close();
				
				SesamVitaleMT.setApiPath(currentApiPath + separator);
				SesamVitaleMT.stsInitLIB2(currentSesamIniPath);
				SesamVitaleMT.srtInitLIB2(currentSesamIniPath);
				SesamVitaleMT.ssvInitLIB2(currentSesamIniPath);

				// Example: ADD7 call, code typed XXXX, final code 0, so the buffer becomes <buffer
				// cp='XXXX' >...</buffer>. Any other code, or a call without ADD7, sends no cp
				// attribute.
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
	 * Formats a batch with the PS and Vitale resources and a holder code; progress values are read
	 * before the API call, so a missing valeur or maxValeur replies -1 without formatting.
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

			int PB_valeur = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("valeur").getValue());
			int PB_valeurMax = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue());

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

	/**
	 * Saves the referential with the Commentaire text after reloading SRT; getAttributeValue gives
	 * null when the attribute is absent, and that null is passed on.
	 */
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

	/**
	 * Execute un appel a la fonction SRT_RechercherParMotCle de l'API et renvoie le resultat au client.
	 * @param root Element d'entree contenant le nom de la fonction et ses parametres
	 */
	private void fctSRT_RechercherParMotCle(Element root){
		// CadreRecherche and MotCle both come from attributes of the name element; SRT is reloaded
		// before the search as for every referential call.
		logger.info("Execution de la fonction : SRT_RechercherParMotCle");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_RechercherParMotCle");
		try{
			// If the attribute is missing or not numeric, Integer.parseInt throws. The catch block then
			// replies with -1.
			int cadreRecherche = Integer.parseInt(root.getChild("function").getChild("name").getAttributeValue("CadreRecherche"));
			String motCle = root.getChild("function").getChild("name").getAttributeValue("MotCle");

			// Reinitialisation de la librairie SRT
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream  = SesamVitaleMT.srtRechercherParMotCle(motCle, cadreRecherche);

			sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_RechercherParMotCle", "", 0, -1));
		}
	}

	/**
	 * Searches the referential with the Filtre attribute after reloading SRT and returns the
	 * library buffer as is.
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

	/**
	 * After a successful cancellation the referential is saved with a fixed comment; the save's
	 * own result is not checked, and the reply reports the cancellation's outcome.
	 */
	private void fctSRT_AnnulerModification(Element root){
		logger.info("Execution de la fonction : SRT_AnnulerModification");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_AnnulerModification");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtAnnulerModification(identifiant,inputBuffer);
			if (stream.getError()== 0)
				SesamVitaleMT.srtSauvegarderReferentiel("referentiel modifie par utilisateur");
			sckDemon.sendCommand(generateRequest("SRT_AnnulerModification", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_AnnulerModification", "", 0, -1));
		}
	}

	/**
	 * Same save-on-success rule as the cancellation; only the modification result reaches the
	 * client.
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

	/**
	 * Identifiant and DateReference come from attributes and the query block from the buffer; SRT
	 * is reloaded first.
	 */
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

	/**
	 * Runs one SRT lookup per <buffer> child with the same identifier and date and returns the
	 * results as several <buffer> elements in input order; three inputs give three outputs. The
	 * reply's api error is always 0; individual codes only reach the daemon frame, which keeps the
	 * last one. No buffer child gives one empty buffer.
	 */
	private void fctSRT_ConsulterDonneeListe(Element root){
		logger.info("Execution de la fonction : SRT_ConsulterDonneeListe");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ConsulterDonneeListe");
		try{
			String identifiant = root.getChild("function").getChild("name").getAttributeValue("Identifiant");
			String dateReference = root.getChild("function").getChild("name").getAttributeValue("DateReference");

			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());

			List listBuffer = root.getChild("function").getChildren("buffer");
			Iterator itBuffer = listBuffer.iterator();
			if (listBuffer.size()>0) {
				String bufferOut[] = new String[listBuffer.size()];
				for (int i=0; i<listBuffer.size();i++) 
				{
					// The iterator and the index advance together; the index fills bufferOut while
					// the iterator supplies the elements.
					Element buffer = (Element) itBuffer.next();
					String inputBuffer = buffer.getValue();
					StreamSV stream = SesamVitaleMT.srtConsulterDonnee(identifiant, dateReference, inputBuffer);
					bufferOut[i] = stream.getBuffer();

					if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
				}
				sckDemon.sendCommand(generateRequest("SRT_ConsulterDonneeListe", bufferOut, 0, 0));

			} else {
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
		// The CLM result's error goes into the global status with api error 0, the reverse of the
		// SV handlers.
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
		// The integer from createSpotFile is the only result and goes to the global status with an
		// empty buffer.
		logger.info("Execution de la fonction : EVP_createSpotFile");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("EVP_createSpotFile");
		try{
			// Appel de la fonction
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			EVP evp = new EVP();
			int errorCode = evp.createSpotFile(inputBuffer);
			/* Retour des infos au client */
			sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, errorCode));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(errorCode);
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("EVP_createSpotFile", "", 0, -1));
		}
	}

	/**
	 * Same shape as createSpotFile for the JSON variant; the returned integer becomes the global
	 * status.
	 */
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

	/**
	 * executeSparam returns nothing, so success means only that it did not throw.
	 */
	private void fctEVP_executeSparam(Element root){
		logger.info("Execution de la fonction : EVP_executeSparam");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("EVP_executeSparam");
		try{
			// Appel de la fonction
			EVP evp = new EVP();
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
		// Reads a card counter through DemonMain.ressourceLecteur indexed by canal and lecteur,
		// without getMapRessources. In double PC/SC mode both indexes are forced to 0. lecteur
		// must be a plain integer here: the PCSC@ forms accepted elsewhere make parseInt throw and
		// the reply is -1.
		logger.info("Execution de la fonction : LireCompteurCarte");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("LireCompteurCarte");
		try{
			int canal = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("canal").getValue());
			int lecteur = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("lecteur").getValue());
			if (sckDemon.monDemon.getModeLecteur() == DemonMain.CONST_MODE_LECTEUR_PCSC_DOUBLE) { canal = 0; lecteur = 0; }

			int numCoupleur = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("NumCoupleur").getValue());

			StreamSV stream = SesamVitaleMT.lireCompteurCarte(DemonMain.ressourceLecteur[canal][lecteur], numCoupleur);

			ErrorApi errorApiChecked = null;
			errorApiChecked = checkListeCodesErreurs(stream.getError());

			if (errorApiChecked != null) {
				reinitAPISesamVitale();
				stream = SesamVitaleMT.lireCompteurCarte(DemonMain.ressourceLecteur[canal][lecteur], numCoupleur);
			}

			sckDemon.sendCommand(generateRequest("LireCompteurCarte", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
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

		// Searches CCAM codes with a filter and, for each code found, looks up its label and
		// price, returning a Base64-encoded XML table made of a three-column header and one
		// <record> per code with a label. When the search fails, only the header is sent, with the
		// search's code.
		logger.info("Execution de la fonction : _SERVEUR_rechercherCodeCCAM");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("_SERVEUR_rechercherCodeCCAM");

		Base64 b64 = new Base64();
		StringBuffer bufferXMLOut = new StringBuffer(32000);
		StringBuffer bufferXMLHeader = new StringBuffer(256);

		DecimalFormat formatMonetaire = new DecimalFormat("#0.00 \u20ac");
		Utilitaires util = new Utilitaires();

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

			if (streamOut.getError() == 0) {
				
				ObjGrpInfo objetGrp3000 = decapi.decodeBufferComplet(b64.decode(streamOut.getBuffer()));
				// Only the first group 3000 is read; its NombreCodesActes bounds the loop over
				// CodeNiemeActeTrouve.
				GRP_3000 grp3000 = (GRP_3000) objetGrp3000.elementAt(0); // on initialise au premier 

				int nbCodesActes = Integer.parseInt(grp3000.NombreCodesActes);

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
					// Every price lookup uses activity 1 and phase 0 for the code.
					grp3102.CodeActeCCAM=grp3000.CodeNiemeActeTrouve[i];
					grp3102.CodeActivite="1";
					grp3102.CodePhase="0";

					ObjGrpInfo grps = new ObjGrpInfo();
					grps.add(grp3102);
					// recuperer la date du jour
					Date dateJour = new Date();
					// Both lookups use the current date as yyyyMMdd, eight digits with no
					// separators.
					SimpleDateFormat dateStandard = new SimpleDateFormat("yyyyMMdd");

					//Conversion d'un bloc dans la logique de l'ElementaryValue
					// Table CCAM-37 is queried with the 3102 block to get the price.
					StreamSV streamPrix = SesamVitaleMT.srtConsulterDonnee("CCAM-37", dateStandard.format(dateJour), b64.encode(grps.genererBloc()));

					// An empty price answer keeps Montant at 0, so such codes are listed with a
					// zero price.
					ObjGrpInfo grps3117 = decapi.decodeBufferComplet(b64.decode(streamPrix.getBuffer()));
					// on l'initialise a zero pour le cas ou l'api ne retourne aucun prix

					GRP_3117 grp3117 = new GRP_3117();
					grp3117.Montant="0";
					if (grps3117.size() > 0)
						grp3117 = (GRP_3117) grps3117.elementAt(0);

					StreamSV streamLibelle =  SesamVitaleMT.srtConsulterDonnee("CCAM-7", dateStandard.format(dateJour), b64.encode(grps2.genererBloc()));
					ObjGrpInfo grps3112 = decapi.decodeBufferComplet(b64.decode(streamLibelle.getBuffer()));

					// On initialise a vide pour le cas ou aucun libelle n'est renvoye
					GRP_3112 grp3112 = new GRP_3112();
					grp3112.Texte="";

					// Codes whose label lookup returns no group keep an empty Texte and are left
					// out of the output.
					if (grps3112.size() > 0)
						grp3112 = (GRP_3112) grps3112.elementAt(0);
					// On n'envoie pas au client les actes dont le libelle est vide
					if (grp3112.Texte.length()> 0) {

						bufferXMLOut.append("<record>");
						bufferXMLOut.append("<CODE>" + grp3000.CodeNiemeActeTrouve[i] + "</CODE>");
						bufferXMLOut.append("<LIBELLE>"+ util.xmlFormat(grp3112.Texte) + "</LIBELLE>");
						// Montant is read as hundredths: 2500 becomes 25.0 and is formatted with
						// two decimals and the euro sign, giving 25,00 € under a French default
						// locale. A non-numeric Montant throws and the reply falls back to the
						// header alone with -1.
						bufferXMLOut.append("<PRIX>" + formatMonetaire.format( Double.parseDouble(grp3117.Montant) / 100) +" </PRIX>");
						bufferXMLOut.append("</record>");
					}
				} // Fin boucle
			}

			// The whole XML is Base64-encoded before being wrapped, unlike most replies whose
			// buffer is the library output as returned.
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
		// Runs the full referential check on the buffer after reloading SRT; the debug windows
		// follow the SRT switch.
		logger.info("Execution de la fonction : SRT_ControleComplet");
		if (sckDemon.demonFrame != null) sckDemon.demonFrame.setFonctionExecutee("SRT_ControleComplet");
		try{
			String inputBuffer = root.getChild("function").getChild("buffer").getValue();
			SesamVitaleMT.srtTermLIB();
			SesamVitaleMT.srtInitLIB2(SesamVitaleMT.getSesamIniPath());
			StreamSV stream = SesamVitaleMT.srtControleComplet(inputBuffer);

			if (DaemonConfiguration.afficherGroupesInformationsSRT) {
				StreamSV strInput = new StreamSV();
				strInput.setBuffer(inputBuffer);
				new FRM_GroupesInformations("SRT_ControleComplet (entr\u00e9e)", strInput, true, true, true, true);
				new FRM_GroupesInformations("SRT_ControleComplet (sortie)", stream, true, true, true, true);
			}

			sckDemon.sendCommand(generateRequest("SRT_ControleComplet", stream.getBuffer(), stream.getError(), 0));
			if (sckDemon.demonFrame != null) sckDemon.demonFrame.setErreur(stream.getError());
		} catch (Exception e){
			sckDemon.sendCommand(generateRequest("SRT_ControleComplet", "", 0, -1));
		}
	}

	/**
	 * ADRi du teleservice
	 * @param root element racine de la commande
	 */
	private void fctTSV_adri(Element root)
	{
		// Calls the ADRi teleservice with the CryptoLib CPS resource and the Vitale resource, or
		// replaces the call with a file response. PRESERIE=1 in the decoded XML always uses a
		// fixed file from the pre-series directory and replies -1 when it is missing; otherwise,
		// with traces on, the user may inject a response file.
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
			// disallow-doctype-decl makes the parser reject any document containing a DOCTYPE, so
			// such a buffer ends in the catch with -1.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document docXml = builder.build(new StringReader(new String(new Base64().decode(inputBuffer))));
			Element root2 = docXml.getRootElement();
			String preserie = "";
	        if(root2.getChild("PRESERIE") != null)
	            preserie = root2.getChild("PRESERIE").getValue();
	        // reponseInjection is set to YES here, so the trace display below, which requires NO,
	        // is skipped for the pre-series file.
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
	            {
	                logger.error("Fichier de préserie inexistant dans le répertoire ! \n");
	                throw new FileNotFoundException(nomFic);
	            }
	        }
	        else
	        {
	        	if(DaemonConfiguration.afficherTracesTeleservices)
	        	{
					logger.info("Affichage des traces du téléservices");
		        	// The dialog can also return CLOSED_OPTION when dismissed; that is neither YES
		        	// nor NO, so the live call runs and the traces below are not shown.
		        	reponseInjection = JOptionPane.showConfirmDialog(sckDemon.busyFrame,
								"Souhaitez-vous injecter un fichier permettant de remplacer la réponse du téléservice ADRI ?", 
								"Mode CNDA - Tests ADRI", JOptionPane.YES_NO_OPTION);
		        	if(reponseInjection == JOptionPane.YES_OPTION)
		        	{
        				// OS type 2 asks for a typed path and checks the file exists; other
        				// systems use a file chooser. Either way, no usable file leads to the live
        				// call.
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
	            // Traces appear only for a live call with both logs present. Each payload starts 9
	            // characters after the Payload: marker, the length of the marker and its space,
	            // and ends at the first ten-dash line found from offset 240 of the log.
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
		// The reply goes out with status 0 whatever the teleservice returned; the outcome is
		// inside bufferOut for the client to read.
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
		// Forwards the buffer to the TPG subscription teleservice with the CryptoLib CPS resource
		// and the Vitale resource; no frame is shown and the busy frame is left as it is.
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
			// Any failure to show the busy message, including a null busy frame, is swallowed so
			// the teleservice call still runs.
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
		// Same structure as the convention call; the finally block disposes the busy frame on
		// every path.
		logger.info("Execution de la fonction : fctTSV_tpg_idb");
		if (sckDemon.demonFrame != null)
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
	        if (sckDemon.demonFrame != null)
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
		// Resources are resolved before the busy message here, so a missing canal replies -1
		// without showing it.
		logger.info("Execution de la fonction : fctTSV_tpg_clc");
		if (sckDemon.demonFrame != null)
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
	        if (sckDemon.demonFrame != null)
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
		// With traces enabled, the returned buffer is deserialised as InterAMC to show the sent
		// and received payloads; a sent log without the Payload: marker is shown raw. Trace
		// problems are only logged, and the buffer is sent unchanged with status 0.
		logger.info("Execution de la fonction : fctTSV_inter_amc");
		if (sckDemon.demonFrame != null)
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
	        if (sckDemon.demonFrame != null)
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
		// Calls IMTI, or with traces enabled lets the user inject a response file picked in a file
		// chooser. A refused dialog or a cancelled chooser leaves isInjectedFile false and the
		// live call runs. The busy frame is disposed after the try, on both paths.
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
		// Forwards the buffer to the ADRi file-replay method; no reader resource is resolved.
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
	

	//=====================
	// Teleservice imti_hf
	//	<buffer>Buffer</buffer>
	private void fctTSV_imti_hf(Element root){

		// Same pass-through as the ADRi file replay, using the IMTI replay method.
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
			sckDemon.sendCommand(this.generateRequest("TSV_imti_hf", "", 0, -1));

		}

	}

	//=====================
	// Application Carte Vitale : lecture de la carte sur le NFC
	//	<buffer></buffer>
	private void fctTSV_apCv_lecture_carte_nfc(Element root){

		// Scans a Vitale card over NFC through AppCv; the code from RetourNFC becomes the reply's
		// global status while the daemon frame is set to 0 regardless.
		logger.info("Execution de la fonction : fctTSV_apCv_lecture_carte");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null)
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
				if (sckDemon.demonFrame != null)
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

		// Calls the ApCV authentication with the CryptoLib CPS resource only, without the Vitale
		// resource. With traces on, the result is deserialised as ApCV and its two logs shown
		// through displayLogInLogOutExchange.
		logger.info("Execution de la fonction : fctTSV_ApCV_Authentifier_Utilisateur_Proximite");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null)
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
			if (sckDemon.demonFrame != null)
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

		// Same shape as the authentication call, for restoring the ApCV context.
		logger.info("Execution de la fonction : fctTSV_ApCV_Restituer_Contexte");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null)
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
			if (sckDemon.demonFrame != null)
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

		// Same shape again, without a busy message; only the dispose calls touch the busy frame.
		logger.info("Execution de la fonction : fctTSV_ApCV_Detruire_Contexte");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null)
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
			if (sckDemon.demonFrame != null)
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

		// Signs through ApCV; when traces are shown, the returned buffer is deserialised as
		// SignerVitale, not ApCV.
		logger.info("Execution de la fonction : fctTSV_ApCV_SignerVitale");

		// Mise à jour du nom de la fonction sur la demonFrame
		if (sckDemon.demonFrame != null)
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
			if (sckDemon.demonFrame != null)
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
		// Single entry point for the reinit-and-retry pattern; each handler's second attempt runs
		// right after this call.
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

		// Invoice validation variant with no reader resource or holder code; FactureACreer,
		// ModeSecur and TypeFlux each contribute their first character. The busy frame is disposed
		// on 0 or 65056 and otherwise left showing an error; the catch replies with global status
		// 10.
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
			}

			// Envoi vers le démon du résultat de cette fonction 
			sckDemon.sendCommand(generateRequest("SSV_FormaterFactures2", "", 0, 10));
		}
	}

	//=====================
	// Progiciel : chiffrement de la facture
	/*    <buffer></buffer>  */
	private void fctSSV_ChiffrerFacture(Element root) {

		// Encrypts an invoice buffer with one retry on listed codes; the debug display hides the
		// progress frame and does not show it again.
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

		// Signs with the Vitale card through the CryptoLib Vitale resource, with a CPS reader
		// search enabled by true. The busy frame is disposed only on success, so the failure
		// message stays visible otherwise.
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

		// NumSerie is passed as received; getAttributeValue gives null when it is absent, and that
		// null goes to the API.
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

	// -------------------------------------------------------------------------------------------------------------------------
	// SDK SESAM-VITALE
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Ajouter la signature de l'assuré sur une facture existante afin de l'envoyer sur le réseau santé
	 * @param root element JDOM à traiter
	 */
	private void fctSSV_AjouterSignatureAssureFacture(Element root)
	{
		// Adds the insured's signature to an existing invoice; only the buffer is read and no
		// reader resource is resolved.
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
		// Signs an invoice with the PS card. After the usual retry and prompt, a code of 61477
		// with a situation number other than 1 triggers one more call with situation 1. Example:
		// NoLogSituation 3 returning 61477 signs again with 1; NoLogSituation 1 never retries.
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
				// The char is rebuilt as at the start, from a one-byte array and the default
				// charset, giving U+0001.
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
		// getMapRessources is called and its result dropped; its effect here is that a missing or
		// invalid canal attribute throws and replies -1 before formatting.
		try
		{
			// Récupération des ressources depuis le mapping
			getMapRessources(root, sckDemon.monDemon, false);
			// Récupération des paramètres progressBar
			int PB_valeur = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("valeur").getValue());
			int PB_valeurMax = Integer.parseInt(root.getChild("function").getChild("name").getAttribute("maxValeur").getValue());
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
		// Batch signing with the PS card: retry and prompt as for invoice signing, without the
		// situation-1 fallback and without busy-frame handling.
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
		// Calls the AMC state teleservice with the buffer only; its trace payloads are parsed with
		// newSecureSAXBuilder, unlike the other teleservice handlers, which build a default
		// SAXBuilder.
		logger.info("Execution de la fonction : fctTSV_etat_amc");
		if (sckDemon.demonFrame != null)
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
								new FRM_AFFICHAGE(payloadEnvoyeFormatted, "Etat AMC - requete envoyée");
								}
							else
							{
								new FRM_AFFICHAGE(retVal.getLogOut(), "Etat AMC - données à envoyer au téléservice");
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
							new FRM_AFFICHAGE(payloadRecuFormatted, "Etat AMC - reponse reçue");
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
			if (sckDemon.demonFrame != null)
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
		// Turns off external general and parameter entities and loading of an external DTD; the
		// last feature name is a Xerces feature identifier.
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
		// Extracts and pretty-prints the XML payload of each log. The payload starts after
		// Payload: and ends at the first dashed line found from offset 240; if the marker is
		// missing, indexOf gives -1 and the slice starts at offset 8. Any parse failure throws to
		// the caller, which only logs it.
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
		// Calls INSI with the CryptoLib CPS resource and the Vitale resource; the busy message is
		// shown only when it can be, and the frame is disposed in finally.
		logger.info("Execution de la fonction : fctTSV_insi");
		if (sckDemon.demonFrame != null)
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
			if (sckDemon.demonFrame != null)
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
		// Reads a QR code with the device chosen by qrCodeReaderType: 1 a serial reader, 2 a
		// webcam, anything else keyboard input in FRM_Douchette. The value is Base64-encoded
		// inside <data> and always sent with status 0; an empty string means nothing was read.
		logger.info("Execution de la fonction : fctScanCode");
		if (sckDemon.demonFrame != null)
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
					// The serial read is started with a 10000 ms argument, while the loop below
					// closes the window after 9000 ms of polling in 100 ms steps, about 90
					// iterations.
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
					// The value is taken from the callback registered with both the form and the
					// serial reader.
					qrCodeValue = lcb.getData();
					frm.dispose();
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
		// Base64 encoding keeps any characters of the scanned code out of the XML structure of the
		// reply.
		String bufferOut = "<data>" + b64.encode(qrCodeValue) + "</data>";
		sckDemon.sendCommand(generateRequest("SCANCODE", bufferOut, 0, 0));  
		if (sckDemon.demonFrame != null)
			sckDemon.demonFrame.setErreur(0);
	}
}
