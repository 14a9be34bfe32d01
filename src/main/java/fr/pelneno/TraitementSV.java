package fr.pelneno;

import com.cegedim.clm.cryptolib.CryptoLibWrapper;
import com.cegedim.clm.cryptolib.model.CPSCard;
import fr.pelneno.dataModels.ErrorApi;
import fr.pelneno.gui.windowBuilder.FRM_ZoneMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.LecteurRessource;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Handles one XML request received over the daemon socket, routing it by function name to the
 * matching handler.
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
        // The map is static, so it is built once and shared by every instance.
        if (listeCodesErreurs == null) {
            listeCodesErreurs = new HashMap<Integer, ErrorApi>();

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
            // This put replaces the entry stored earlier for 0x0000FFFF, so that code maps to this
            // message and not to the reader message.
            listeCodesErreurs.put(0x0000FFFF, new ErrorApi(0x0000FFFF, "Erreurs internes aux Services SESAM-Vitale"));

            // Override possible si le fichier est present dans le dossier courant
            final String ficOverrideFileName = "reinitSV.xml";
            // The relative name resolves against the process working directory. The file is read
            // only once per JVM, because the map is already non-null on every later call, even
            // when reading failed.
            final File ficOverride = new File(ficOverrideFileName);
            if (ficOverride.exists()) {
                try {
                    final Document docX = new SAXBuilder().build(ficOverride);
                    final List<Element> lstElt = docX.getRootElement().getChildren("error");
                    for (int i = 0; i < lstElt.size(); i++) {
                        final Element elt = lstElt.get(i);
                        // Integer.parseInt reads decimal only. A hex text such as "0xF001", or a
                        // missing code attribute, throws. Entries read before the failing one stay
                        // in the map.
                        final int code = Integer.parseInt(elt.getAttributeValue("code"));
                        final String description = (elt.getAttributeValue("description") != null ? elt.getAttributeValue("description") : "NR");
                        // Override entries are added to the built-in ones or replace them; the
                        // defaults are never cleared. An error without a description is stored
                        // with "NR".
                        listeCodesErreurs.put(code, new ErrorApi(code, description));
                    }
                    return;
                } catch (final Exception e) {
                    logger.error(new StringBuilder("Impossible de lire le fichier ").append(ficOverride.getAbsolutePath()).toString(), e);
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
        // Lookups work only after the map is built, so the build must run first.
        initListeCodesErreurs();

        // On regarde si l'erreur est interceptée
        ErrorApi retVal = null;
        if (listeCodesErreurs != null) {
            retVal = listeCodesErreurs.get(codeErreur);
        }

        // Si erreur connue, alors on trace un message
        if (retVal != null) {
            // Only codes found in the map are logged. An unknown code returns null without a
            // trace.
            logger.info(new StringBuilder("Code erreur intercepté : ").append(codeErreur).append(" -> Traitement spécifique avant nouvel appel").toString());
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
            // Only null, "NULL" in any case, or a code of exactly 4 characters reaches the
            // library. Any other length returns false without touching it.
            try {
                logger.info("Initialisation de la librairie Cryptographique avec le code porteur...");

                // Mode and resource are set before readCard so the card read uses them.
                CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
                CryptoLibWrapper.setResource(ressourcePSCryptolib);

                // Lecture de la carte avec le code porteur
                CryptoLibWrapper.readCard(codePorteurPS);

                return true;

            } catch (final Exception e) {
                // Any failure in the three library calls ends up here, and the method returns
                // false.
                logger.error("Erreur sur la fonction d'initialisation du code pin CryptolibWrapper.readCard !\n", e);
            }
        }

        return false;
    }

    /**
     * Standalone entry point that opens the message-zone window on one hard-coded record. It takes
     * no part in socket dispatch.
     */
    public static void main(final String[] args) {

        final String msg = "<root><record organisme=\"013499881349000\" adresse=\"demo.boite@messagerie.example\" msg=\"PELNENO JFSE 1 72\" /></root>";
        try {
            final Document doc = new SAXBuilder().build(new StringReader(msg));
            final List<Element> lst = doc.getRootElement().getChildren("record");
            final FRM_ZoneMessage frm = new FRM_ZoneMessage(lst);
            // The window is modal, so setVisible does not return until it is closed.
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
        // All the work is done in this constructor: parse the message, run the matching function,
        // and report failures. Nothing happens later.
        try {
            this.sckDemon = sckDemon;
            this.modeECF = modeECF;
            this.idFonction = idFonction;
            this.idLecteur = idLecteur;

            final StringReader sr = new StringReader(message);
            final SAXBuilder sxb = new SAXBuilder();
            // Pas de resolution des entites externes dans les messages recus
            sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // External general and parameter entities are turned off before build(), so the
            // received XML cannot pull in outside content.
            sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document xmldoc = sxb.build(sr);
            final Element root = xmldoc.getRootElement();

            // sckDemon must be non-null here. Otherwise the exception goes to the catch below and
            // nothing is dispatched. The progress frame is optional.
            if (sckDemon.progressBarFrame != null) {
                sckDemon.progressBarFrame.setIndeterminatedMode(true);
            }

            // The name is upper-cased, so matching is case-insensitive. A missing function or name
            // element throws and ends in the catch below.
            final String nomFonction = root.getChild("function").getChild("name").getValue().toUpperCase();

            // =============================================================================================================
            // 0 = methodes utilitaires
            // =============================================================================================================
            if (nomFonction.equals("DISCONNECT")) {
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
                // SHOWSTS and VISUGROUPES share one handler and differ only in the API selector
                // passed.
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
                // Same handler as SSV_SECURISERFACTURE, through the overload with the extra true
                // argument.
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
                logger.warn(new StringBuilder("la fonction [").append(nomFonction).append("] n'est pas disponible !").toString());
                // An unknown name still gets a reply, built from the name with empty content and
                // the values 0 and -1.
                sckDemon.sendCommand(generateRequest(nomFonction, "", 0, -1));
            }

        } catch (final Exception e) {
            // Exceptions from parsing or from any handler land here. The user sees a generic
            // dialog and nothing further is sent from this method.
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
        // Builds the reader for one card type (CONST_PCSC_CPS or CONST_PCSC_VITALE) from the
        // lecteur attribute of function/name.
        final LecteurRessource ressource = new LecteurRessource();
        // This default of 1 is kept when the attribute is numeric-free and matches neither known
        // prefix.
        ressource.setNoLecteur(1);

        try {
            // A numeric lecteur attribute is used as is. A non-numeric one falls into the catch,
            // where it is parsed as a PCSC@ or PCSC2@ form.
            ressource.setNoLecteur(Integer.valueOf(root.getChild("function").getChild("name").getAttribute("lecteur").getValue()));

        } catch (final Exception e) {
            // ******************************************************************************
            // APPEL AVEC NOM DU LECTEUR
            // ******************************************************************************
            // PCSC@PS=OMNIKEY@VITALE=GEXPC
            final String argument = root.getChild("function").getChild("name").getAttribute("lecteur").getValue();
            // PCSC@ is tested before PCSC2@, but "PCSC2@..." never starts with "PCSC@", so the two
            // branches are exclusive. A value with neither prefix leaves the reader number at the
            // default of 1.
            if (argument.startsWith("PCSC@")) {
                // Construction du lecteur
                ressource.setNoLecteur(0);
                // '@' separates the entries, so no value can contain '@'. Element 0 is the "PCSC"
                // prefix itself, which is why the loops start at index 1.
                final String[] tabArgs = argument.split("@");

                if (tabArgs.length > 1) {
                    // Keys are matched case-insensitively. If a key appears twice, the later entry
                    // wins because each match overwrites the earlier one.
                    for (int i = 1; i < tabArgs.length; i++) {
                        final String valCompare = tabArgs[i].toUpperCase();

                        if (type == CONST_PCSC_CPS && valCompare.startsWith("PS=")) {
                            try {
                                // A non-numeric value is ignored and the number stays 0. With
                                // "PCSC@PS=2@VITALE=3", a CPS lookup gives 2 and a Vitale lookup
                                // gives 3. With "PCSC@PS=OMNIKEY@VITALE=GEXPC", both stay 0.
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
                final String[] tabArgs = argument.split("@");

                if (tabArgs.length > 1) {
                    for (int i = 1; i < tabArgs.length; i++) {
                        final String valCompare = tabArgs[i].toUpperCase();

                        if (type == CONST_PCSC_CPS && valCompare.startsWith("PS=")) {
                            try {
                                // The name is cut from the original tabArgs entry, not from the
                                // upper-cased copy, so its case is kept. "PCSC2@PS=Lecteur A"
                                // gives the resource name "Lecteur A" with reader number 0.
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

        return ressource;
    }

}
