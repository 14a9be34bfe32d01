/*
 * Starts and runs a smart-card reader daemon. main initialises Chromium on the main thread, sets
 * dialog labels and logging, and handles the one-shot -networkconfig option. It then builds a
 * DemonMain whose constructor runs the whole lifecycle and ends the process. That lifecycle shows
 * the splash, loads the environment, checks the Java version, locates galss.ini and reads it with
 * pcsc.xml into the static resource tables, starts timers and the optional servers, then loops
 * opening connections until shutdown is set. The static status and reader-resource fields are
 * shared state that other classes read through the static getters and setters.
 */
package fr.pelneno;

import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.TaskScanPCSC;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.utils.ini.IniUtils;
import fr.pelneno.webServer.ListeningThread_WS;
import fr.pelneno.webServer.TomcatTools;
import fr.pelneno.webapp.ToolBox;
import fr.pelneno.xmlRPCServeur.DemonXMLRPCServeur;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DemonMain {

	/**
	 * Assigned by whichever constructor runs first. Static methods such as restart log through it,
	 * so a DemonMain must be constructed before they are called.
	 */
	public static Logger logger = null;

	/**
	 * Written to the log, drawn on the splash and embedded in htdocs/daemonId.js.
	 */
	public final static String CONST_DAEMON_VERSION = "3.26";

	/**
	 * When true, no DemonFrame is created and the system look and feel is not applied. The
	 * Java-version failure is also logged instead of shown in a dialog.
	 */
	public static boolean modeService=false;
	public static DaemonConfiguration configuration = null;

	/**
	 * Null when -nosplash is given or the JVM shows no splash image; renderSplashFrame then does
	 * nothing.
	 */
	private SplashScreen splash = null;
	/**
	 * Created lazily by the first renderSplashFrame call and reused for every later message.
	 */
	private Graphics2D splashG2D = null;
	DemonMain demonMainObj = null;

	/**
	 * Condition of the constructor's connection loop. setShutdown(true) ends the loop after the
	 * current connection returns; the API is then closed and the process exits.
	 */
	private boolean shutdown=false;

	public void setShutdown(boolean value) {
		shutdown=value;
	}

	public boolean getShutdown() {
		return shutdown;
	}
	
	/**
	 * Gates the frames, API initialisation and connection loop. Nothing in this class changes it
	 * from true.
	 */
	private boolean daemonClient_startup=true;

	public final static int CONST_STATUS_DISCONNECTED=1;
	public final static int CONST_STATUS_CONNECTED=2;
	public final static int CONST_STATUS_BUSY=3;
	
	/**
	 * Shared by all callers through the static getStatus and setStatus.
	 */
	private static int status= CONST_STATUS_DISCONNECTED;
	
	public final static int CONST_MODE_LECTEUR_STANDARD=0;
	public final static int CONST_MODE_LECTEUR_PCSC_DOUBLE=1;
	/**
	 * Of these modes, only CONST_MODE_LECTEUR_SPECIFIE is tested here: it makes the constructor
	 * list readers in the frame.
	 */
	public final static int CONST_MODE_LECTEUR_SPECIFIE=2;

	/**
	 * Raw reader names chosen elsewhere. A name starting with "Lecteur PSS bi-fente" is parsed by
	 * the getters to look up the GALSS tables.
	 */
	private static String ressourceLecteurCPS="";
	private static String ressourceLecteurVitale="";
	
	public static String evpUrl="https://www.service-param.example/sparamV2/";


	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return DaemonConfiguration.serialNumber;
	}

	/**
	 * @return the port
	 */
	public String getPortXmlRpcServeur() {
		return Integer.toString(DaemonConfiguration.portServeurXmlRPC);
	}

	/**
	 * @return the ip
	 */
	public String getIP() {
		// Returns an empty string until DaemonConfiguration.adresseServeur has been resolved.
		String output = "";
		if (DaemonConfiguration.adresseServeur!=null) {
			output=DaemonConfiguration.adresseServeur.getHostAddress();
		}
		return output;
	}
	
	public int getModeLecteur() {
		return DaemonConfiguration.modeLecteur;
	}

	// Ressources GALSS indexées par [canal][PAD]
	public static String[][] ressourceLecteur = new String[15][15];
	/**
	 * Filled by readGalss from LAD entries whose LAD value is 1; ressourceLecteur takes value 0
	 * and ressourceVitale value 2. Index 0 is never filled, and channels or PADs above 14 do not
	 * fit.
	 */
	public static String[][] ressourcePS = new String[15][15];
	public static String[][] ressourceVitale = new String[15][15];

	/**
	 * Reader number to PC/SC reader name, taken from pcsc.xml. readGalss replaces the whole map
	 * and keeps only numbers above 0.
	 */
	public Map<Integer, String> mapPCSC = new HashMap<Integer, String>();

	/**
	 * @return the status
	 */
	public static Map<String, String> getStatus() {

		// Example: with status 3 the map is VALUE "3" and DESCRIPTION "BUSY". Any value outside 1
		// to 3 keeps the description "N/R".
		Map<String, String> output = new HashMap<String, String>();
		
		output.put("VALUE", Integer.toString(status));
		
		String description="N/R";
		
		switch (status) {
		
		case CONST_STATUS_DISCONNECTED:
			description="DISCONNECTED";
			break;
			
		case CONST_STATUS_CONNECTED:
			description="CONNECTED";
			break;
			
		case CONST_STATUS_BUSY:
			description="BUSY";
			break;
		}
		
		output.put("DESCRIPTION", description);
	
		return output;
	}

	/**
	 * @param _status
	 *            the status to set
	 */
	public static void setStatus(int _status) {
		// No range check is made, so getStatus reports unknown values as "N/R".
		status = _status;
	}
	
	/**
	 * @return the ressourceCPS
	 */
	public static String getRessourceLecteurCPS(boolean getApiRessourceName) {
		return getRessourceLecteurCPS(getApiRessourceName,false);
	}	

	/**
	 * @return the ressourceCPS
	 */
	public static String getRessourceLecteurCPS(boolean getApiRessourceName,boolean prefixForCrypto) {

		// Channel digits run from after "CANAL:" to the first "/" in the whole string, and reader
		// digits from after "LECTEUR:" to the first "]". Example: "Lecteur PSS bi-fente
		// [CANAL:2/LECTEUR:1]" gives ressourcePS[2][1]. A missing marker, non-numeric text or an
		// index above 14 throws, is swallowed, and the raw name is returned.
		if (getApiRessourceName && ressourceLecteurCPS.startsWith("Lecteur PSS bi-fente")) {
			try {
				int NoCanal, NoLecteur;
				NoCanal = 1;
				NoLecteur = 1;

				int startCanal=ressourceLecteurCPS.indexOf("CANAL:")+6;
				int endCanal=ressourceLecteurCPS.indexOf("/");
				int startLecteur=ressourceLecteurCPS.indexOf("LECTEUR:")+8;
				int endLecteur=ressourceLecteurCPS.indexOf("]");
				
				NoCanal = Integer.parseInt(ressourceLecteurCPS.substring(startCanal, endCanal));
				NoLecteur = Integer.parseInt(ressourceLecteurCPS.substring(startLecteur, endLecteur));

				// Crypto callers get the slot name with the "PSS Reader on " prefix; other callers
				// get the bare slot name.
				if (prefixForCrypto) {
					return "PSS Reader on "+ressourcePS[NoCanal][NoLecteur];
				} else {
					return ressourcePS[NoCanal][NoLecteur];
				}
			} catch (Exception e) {

			}
		}
		
		// Reached when no API name is requested, the name is not a bi-fente one, or parsing
		// failed.
		return ressourceLecteurCPS;
		
	}
	

	/**
	 * @param resLecteurCPS
	 *            the ressourceCPS to set
	 */
	public static void setRessourceLecteurCPS(String resLecteurCPS) {
		ressourceLecteurCPS = resLecteurCPS;
	}

	/**
	 * @return the ressourceVitale
	 */
	public static String getRessourceLecteurVitale(boolean getApiRessourceName) {
		return getRessourceLecteurVitale(getApiRessourceName,false);
	}	

	/**
	 * @return the ressourceVitale
	 */
	public static String getRessourceLecteurVitale(boolean getApiRessourceName,boolean prefixForCrypto) {

		// Parses the same way as the CPS getter but looks up ressourceLecteur, the LAD 0 table,
		// not ressourceVitale.
		if (getApiRessourceName && ressourceLecteurVitale.startsWith("Lecteur PSS bi-fente")) {
			try {
				int NoCanal, NoLecteur;
				NoCanal = 1;
				NoLecteur = 1;

				int startCanal=ressourceLecteurVitale.indexOf("CANAL:")+6;
				int endCanal=ressourceLecteurVitale.indexOf("/");
				int startLecteur=ressourceLecteurVitale.indexOf("LECTEUR:")+8;
				int endLecteur=ressourceLecteurVitale.indexOf("]");
				
				NoCanal = Integer.parseInt(ressourceLecteurVitale.substring(startCanal, endCanal));
				NoLecteur = Integer.parseInt(ressourceLecteurVitale.substring(startLecteur, endLecteur));

				if (prefixForCrypto) {
					return "PSS Reader on "+ressourceLecteur[NoCanal][NoLecteur];
				} else {
					return ressourceLecteur[NoCanal][NoLecteur];
				}
			} catch (Exception e) {

			}
		}
		
		return ressourceLecteurVitale;

	}

	/**
	 * @param resLecteurVitale
	 *            the ressourceVitale to set
	 */
	public static void setRessourceLecteurVitale(String resLecteurVitale) {
		ressourceLecteurVitale = resLecteurVitale;
	}

	public ConnexionSocket_Demon sckDemon = null;
	
	/**
	 * Both flags stay false in this class. They are passed unchanged to the web server, the
	 * XML-RPC server and DemonFrame.
	 */
	private boolean useProgramDataConfigFile=false;
	private boolean saveIntoProgramData=false;

	/**
	 * Constructeur de la classe DemonMain
	 */
	public DemonMain() {
		// Only ensures the shared logger exists. Unlike the String[] constructor, it starts
		// nothing and does not exit the process.
		if (DemonMain.logger==null) {
			DemonMain.logger = LogManager.getLogger(DemonMain.class);
		}
	}
	
	/**
	 * Logs the runtime and forces the French default locale for all later formatting. On 64-bit
	 * Windows it puts ./win64 first in the library path. It then writes the PID file and removes
	 * old JVM crash logs from the working directory.
	 */
	private void loadConfiguration() throws Exception {
		logger.warn("VERSION : "+CONST_DAEMON_VERSION);
		logger.info("JAVA    : "+System.getProperty("java.version"));
		logger.info("RUNTIME : "+System.getProperty("java.runtime.name"));
		logger.info("OS      : "+System.getProperty("os.name"));
		logger.info("ARCH    : "+System.getProperty("sun.arch.data.model")+" bits");
		Locale.setDefault(Locale.FRANCE);
		
		String arch = System.getProperty("sun.arch.data.model");
		if (!arch.equals("32")) {
			if (Utilitaires.getOSType()==1) {
				try {
					String javaLibraryPath = System.getProperty("java.library.path");
					// Puts win64 before the existing path so its native libraries are found first,
					// and adds the working directory last. The path is changed only on non-32-bit
					// JVMs when the OS type is 1.
					javaLibraryPath=new File("win64").getAbsolutePath() + File.pathSeparator + javaLibraryPath + File.pathSeparator +".";
					
					ToolBox.setLibraryPath(javaLibraryPath);
		            
					logger.info("  JAVA LIBRARY PATH (modified) : "+javaLibraryPath);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		}
		
		// Built for its side effects only; the instance is not kept.
		new GuiConfiguration();	
		
		try {
			File ficPID = new File("LecteurSV.pid");
			String pid = Utilitaires.getPID();
			FileOutputStream fos = new FileOutputStream(ficPID);
			fos.write(pid.getBytes());
			fos.flush();
			fos.close();
			// The PID file is removed when the JVM exits normally. Any failure here only logs a
			// warning and startup continues.
			ficPID.deleteOnExit();
			logger.info("PID     : "+pid);
		} catch (Exception e) {
			logger.warn("Impossible de générer un fichier de PID !\n",e);
		}
		
		try {
		   File[] ficHS = (new File(".")).listFiles();
			
			for (int i=0;i<ficHS.length;i++) {
				if (ficHS[i].isFile()) {
					// The hs_err_pid files are crash logs left by the JVM. Only plain files in the
					// working directory are checked, and the name test ignores case.
					if (ficHS[i].getName().toLowerCase().startsWith("hs_err_pid")) {
						ficHS[i].delete();
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Impossible de supprimer les fichier hs_err_pid !\n",e);
		}
		
	}

	/**
	 * Does nothing until a splash exists. All exceptions are swallowed, so calls made after the
	 * splash is closed are harmless.
	 */
	public void renderSplashFrame(String loadingString) {
	    try {
			if(splashG2D == null && splash != null) 
			    splashG2D = splash.createGraphics();

			if(splashG2D != null) {
			    splashG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			     RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			    // Clears the bottom message band (x 30 to 480, y 320 to 370) and the top band (y
			    // 10 to 40) so the new text does not overlap the old.
			    splashG2D.setComposite(AlphaComposite.Clear);
			    splashG2D.fillRect(30,320, 450, 50);
			    splashG2D.fillRect(30,10, 450, 30);
			    // Paint mode must be restored, or the text would be drawn with the Clear composite
			    // and erase pixels instead.
			    splashG2D.setPaintMode();
			    splashG2D.setColor(new Color(0,159,203));
			    splashG2D.setFont(new Font("Tahoma", Font.BOLD, 12));
			    splashG2D.drawString(loadingString, 30, 350);
				
				splashG2D.setFont(new Font("Tahoma", Font.BOLD, 10));
			    // The version is drawn at x 400, y 20, inside the top band cleared above.
			    splashG2D.drawString("Version "+DemonMain.CONST_DAEMON_VERSION, 400, 20);


			    // The overlay only reaches the screen on update.
			    splash.update();
			}
	    } catch (Exception e) {}
	}
	
	/**
	 * Constructeur de la classe DemonMain
	 */
	public DemonMain(String[] args) {

		
		if (DemonMain.logger==null) {
			DemonMain.logger = LogManager.getLogger(DemonMain.class);
		}
		
		logger.info("Programme de gestion du lecteur de carte ");

		boolean launchSplash=true;
	
		for (int i = 0; i < args.length; i++) {

			// The -nosplash test ignores case. Without the flag, a splash the JVM already shows is
			// reused; with it, that splash is closed at once.
			if (args[i].equalsIgnoreCase("-nosplash")) {
				launchSplash=false;
				break;
			}
		}
		
		if (launchSplash) {
			splash = SplashScreen.getSplashScreen();
		} else if (SplashScreen.getSplashScreen() != null) {
			SplashScreen.getSplashScreen().close();
		}
		
		InetAddress ipServeur = null;

		try {
	
			renderSplashFrame("Démarrage du lecteur de cartes : chargement de la configuration...");
			loadConfiguration();
			
			String arch = System.getProperty("sun.arch.data.model");
			// Chromium is set up only on non-32-bit JVMs and only if not already initialised. A
			// client is created and disposed at once, so only the CefApp stays alive. Failure is
			// logged and startup continues.
			if (!arch.equals("32")) {
				try {
		            logger.info("Initialisation du module chromium");
		            
		            renderSplashFrame("Démarrage du lecteur de cartes : initialisation du module chromium...");

		            if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
		                boolean osrEnabled=false;
		                boolean transparentPaintingEnabled=false;
		                CefSettings settings = new CefSettings();
		                settings.locale="fr";
		                settings.windowless_rendering_enabled=osrEnabled;
		                
		                // redéfinition du cache JCEF
		                Path jcefPath = Paths.get(System.getProperty("user.home")).resolve(".jcef");
		    			// The cache goes under the user's home in .jcef/cache.
		    			settings.cache_path=jcefPath.resolve("cache").toString();

		                // create a CefApp instance
		                CefApp cefApp = CefApp.getInstance(args, settings);
		                logger.info("JCEF     Version : "+cefApp.getVersion().getJcefVersion()+" ");
		                logger.info("CHROMIUM Version : "+cefApp.getVersion().getChromeVersion()+" ");

		               

		                // create a new CefClient instance
		                CefClient cefClient = null;
		                cefClient = cefApp.createClient();

		                // release the resources from CefClient instance manually
		                if (cefClient != null) {
		                    cefClient.dispose();
		                }
		            }
				} catch (Exception e) {
					logger.error("Impossible d'initialiser le contexte CEF", e);
				}
			}

			renderSplashFrame("Démarrage du lecteur de cartes : initialisation des services...");

			demonMainObj = this;

			String versionJavaRunning = System.getProperty("java.version");
			// Example: "1.7.0_80" splits into 1 and 7, which is below 8, so the process exits.
			// "1.8.0_202" and "17.0.2" pass. A version with no dot, such as "17", skips the check.
			String[] versionSplit = versionJavaRunning.split("\\.");
			if (versionSplit.length>1) {
				int mainVersionJava = Integer.parseInt(versionSplit[0]);
				int revisionVersionJava = Integer.parseInt(versionSplit[1]);
				if ((mainVersionJava==1 && revisionVersionJava<8) || (mainVersionJava<1)) {
					if (!modeService) {
						JOptionPane.showMessageDialog(null,"cette application nécessite une machine virtuelle Java 8 minimum\nVersion installée : "+System.getProperty("java.version"),"ERREUR - Lecteur SESAM-Vitale",JOptionPane.ERROR_MESSAGE);
					} else {
						logger.fatal("Cette application nécessite une machine virtuelle Java 8 minimum");
					}
					System.exit(0);
				}
			}

			// The native look and feel is applied only for Windows (OS type 1) in GUI mode.
			if ((getOSType()==1) && (!modeService)) {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			DaemonConfiguration.checkLibraries();
				
			// Chemin d'accès au fichier galss.ini 
			int OSType = getOSType();
			String galssIni = "galss.ini";
			
			switch (OSType) {
		
			case 1:
				galssIni = System.getenv("WINDIR") + "\\galss.ini";
				try {
					File ficGalssTest = new File(System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini");
					if (ficGalssTest.exists()) {
						galssIni = System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini";
						logger.debug("Galss.ini => "+galssIni);
					}
				} catch (Exception e) {
				}
				break;
				
			case 2:
				galssIni = "/Library/Preferences/galss.ini";
				try {
					Runtime runtime = Runtime.getRuntime();
					// Stops the galsvosx process on Mac; any failure is ignored.
					runtime.exec("killall galsvosx");
				} catch (Exception e) {}
				break;
				
			case 3:
				galssIni = "/usr/local/galss/galss.ini";
				break;
			}
	
			// Built before daemonId.js is written and before any DaemonConfiguration startup
			// flags, ports or addresses are read below.
			DemonMain.configuration = new DaemonConfiguration(this);

			ListeningThread_WS threadWebServer = null;

			DemonXMLRPCServeur threadDemonXMLRPCServeur = null;
			
			
			generateJsDaemonId();
			
			
			// readGalss always returns true, so this block always runs.
			if (readGalss(galssIni)) {
				
				
				// Both timers are daemon threads, so they do not keep the JVM alive. PC/SC
				// scanning starts at once and repeats every 1000 ms; CertificateTools runs at once
				// and then hourly.
				Timer timerScanPCSC = new Timer(true);
				timerScanPCSC.schedule(new TaskScanPCSC(), 0, 1000);

				Timer timerCRLDownload = new Timer(true);
				timerCRLDownload.schedule(new CertificateTools(), 0, 3600*1000);		// 1 hour in ms 
				
				
				if (DaemonConfiguration.tomcat_startup) {

					renderSplashFrame("Démarrage du lecteur de cartes : initialisation du service web Tomcat...");

					// The multi-mode file is written only when multi-mode is on and tomcatPortMax
					// is above 0.
					if (DaemonConfiguration.multiMode && (DaemonConfiguration.tomcatPortMax>0)) {
						DaemonConfiguration.creationFichierMultiMode(DaemonConfiguration.tomcatPort);
					}
					
					TomcatTools tomcatTools = new TomcatTools(DaemonConfiguration.tomcatPort);
					tomcatTools.tomcat.start();
				}
								
				
				if (DaemonConfiguration.webServer_startup) {

					renderSplashFrame("Démarrage du lecteur de cartes : initialisation du service web...");

					// The server objects are held only in locals of this constructor.
					threadWebServer = new ListeningThread_WS(DaemonConfiguration.webServerPort, this, useProgramDataConfigFile,saveIntoProgramData);
				}

				if (DaemonConfiguration.webService_startup) {

					renderSplashFrame("Démarrage du lecteur de cartes : initialisation du service xml-rpc...");
					
					threadDemonXMLRPCServeur = new DemonXMLRPCServeur(DaemonConfiguration.webServicePort,this,useProgramDataConfigFile,saveIntoProgramData);
				}

				if (daemonClient_startup) {
				
					DemonFrame demonFrame = null;
					FRM_ProgressBar progressBarFrame = null;
					FRM_BusyFrame busyFrame = null;
							
					// In service mode demonFrame stays null. That is why listerLecteurs below is
					// guarded by the same test, and why null is passed to each connection.
					if (!modeService) {
						demonFrame = new DemonFrame(this,useProgramDataConfigFile,saveIntoProgramData);
					}
					
					// The progress and busy frames are created even in service mode and handed to
					// every connection.
					progressBarFrame = new FRM_ProgressBar();
					busyFrame = new FRM_BusyFrame();
	
					renderSplashFrame("Démarrage du lecteur de cartes : initialisation des api Sesam Vitale...");
	
					// Initialised before readers are listed and before the loop. It is closed
					// after the loop and again in finally, with exceptions ignored.
					SesamVitaleMT.init();
	
					if (!modeService) {
						if (DaemonConfiguration.modeLecteur == CONST_MODE_LECTEUR_SPECIFIE) {
							demonFrame.listerLecteurs(false);
						}
					}
					
					try {
						if (splash!=null) {
							splash.close();	
						}
					} catch (Exception e) {}
					
					//Sleep de 1000 milli/sec
					long delay = 1000;

					boolean determineAdresseServeur = true;
					
					// Each pass builds one ConnexionSocket_Demon and then only reads its
					// generalException flag. The server address is resolved on the first pass,
					// again after a general exception, and whenever it is still null.
					while(!shutdown) {

						if ((DaemonConfiguration.adresseServeur==null) || (determineAdresseServeur==true)) {
							DaemonConfiguration.setAdresseIP();
							determineAdresseServeur=false;
						}
					
						ConnexionSocket_Demon cd = new ConnexionSocket_Demon(DaemonConfiguration.adresseServeur, DaemonConfiguration.portServeur, this, demonFrame, progressBarFrame, busyFrame, DaemonConfiguration.cryptage, DaemonConfiguration.showPbar, DaemonConfiguration.modeECF);
						
						if (cd.generalException) {
							determineAdresseServeur = true;
						}
						
						// Waits 1000 ms between attempts while no address is known, and 100 ms
						// otherwise.
						if (DaemonConfiguration.adresseServeur==null) {
							Thread.sleep(delay);
						} else {
							Thread.sleep(100);
						}
					}
	
					try {
						SesamVitaleMT.close();
					} catch (Exception e) {
					}
	
				}
			}

		} catch (Exception e) {
			// Any startup failure is logged and shown in a dialog, even in service mode, before
			// finally exits the process.
			logger.fatal("Impossible de démarrer le programme d'accès au lecteur Sesam vitale",e);
			
			JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale\nMessage système : "+e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				SesamVitaleMT.close();
			} catch (Exception e) {
			}
			System.exit(0);
		}

	}

	/**
	 * Restart.
	 */
	public static void restart() {
		
		// Despite its name, it only logs every system property at debug level and restarts
		// nothing.
		Enumeration liste=System.getProperties().propertyNames();
		String cle;
		
		while (liste.hasMoreElements()) {
			cle = (String) liste.nextElement();
			logger.debug(cle+ " = " + System.getProperty(cle));
		}
	}
	
	/**
	 * Creates htdocs if needed and overwrites htdocs/daemonId.js with two functions returning the
	 * serial number and version. A failure is logged and startup continues.
	 */
	private void generateJsDaemonId() {
		
		try {
			File fic = new File("htdocs");
			if (!fic.exists()) {
				fic.mkdir();
			}
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("htdocs/daemonId.js")));
			out.write("function getDaemonSerialNumber(){return \""+DaemonConfiguration.serialNumber+"\";}"+"\n");
			out.write("function getDaemonVersion() {return \""+CONST_DAEMON_VERSION+"\";}");
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.error("Impossible de générer le script identifiant le lecteur de cartes",e);
		}
	}
	
	/**
	 * Methode principale
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		JFrame initialiserJCEF = new JFrame();
		
        // Initialisation de CEF sur le thread principal
        if (!CefApp.startup(args)) {
            // If Chromium cannot start, an error is shown and main returns before any daemon
            // setup.
            JOptionPane.showMessageDialog(null,"Impossible d'initialiser le module Chromium !","Erreur",JOptionPane.ERROR_MESSAGE);
        	System.out.println("JCEF Startup initialization failed!");
            return;
        }

		
		// Runs before the UIManager settings and the log configuration below.
		initComposantsMac();
		
		// French labels for every JOptionPane button the daemon shows afterwards.
		UIManager.put("OptionPane.cancelButtonText", "Annuler");
		UIManager.put("OptionPane.noButtonText", "Non");
		UIManager.put("OptionPane.okButtonText", "OK");
		UIManager.put("OptionPane.yesButtonText", "Oui");

		try {
			// Loaded from logs/log4j2.xml under the working directory before DemonMain obtains its
			// logger. If the file is missing, a message goes to stdout and the log4j defaults
			// apply.
			File configFileL4J = new File("logs/log4j2.xml");
			if (configFileL4J.exists()) {
				Configurator.initialize(null, configFileL4J.getAbsolutePath());
			} else {
				System.out.println("Impossible de charger le fichier de configuration : "+configFileL4J.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Gestion du fichier de configuration
		for (int i = 0; i < args.length; i++) {
	
			// The prefix test ignores case, but the value keeps its case. Example:
			// "-NetworkConfig=abc" passes "abc" to InstallTools for lecteurSV.xml in user.dir,
			// then the process exits without starting the daemon.
			if (args[i].toLowerCase().startsWith("-networkconfig=")) {

				String appPath;
				appPath = System.getProperty("user.dir") + System.getProperty("file.separator");
		
				String ficConfig;
				ficConfig = appPath + "lecteurSV.xml";
				
				int lengthDashNetwork = "-networkconfig=".length();
				
				String value = args[i].substring(lengthDashNetwork);
				
				InstallTools it = new InstallTools();
				it.updateNetworkConfiguration(ficConfig, value);
				
				System.exit(0);
			}
		}
		
		// The constructor runs the whole daemon and exits the JVM itself, so nothing after this
		// line would run.
		DemonMain demonMain = new DemonMain(args);
	}

	private static void initComposantsMac() {
		// On Mac only, an undecorated utility frame with an empty popup menu is shown to set up
		// AWT menus. javax.smartcardio is pointed at the system PCSC framework.
		if (Utilitaires.getOSType()==2) {
			
			//---init UIManager for java.awt.Menu
			PopupMenu menuAwt = new PopupMenu("");
			Frame framePopup = new Frame("");
			framePopup.setUndecorated(true);
			framePopup.setType(Window.Type.UTILITY);
			framePopup.add(menuAwt);
			framePopup.setVisible(true);
			menuAwt.show(framePopup, 0, 0);
	
			System.setProperty("sun.security.smartcardio.library","/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
			
		}
	}
	

	/**
	 * @param filenameGalss
	 */
	private boolean readGalss(String filenameGalss) {

		// Any failure while reading galss.ini (missing file, missing key, or an index above 14)
		// stops the scan but keeps the slots filled so far, logs a warning and goes on to
		// pcsc.xml.
		try {
			logger.info("Lecture du fichier galss.ini");
			
			int PROTOCOLE_PSS=-1;
			int PROTOCOLE_PCSC=-1;
			
			// Replaced rather than cleared, so only entries from the current pcsc.xml remain.
			mapPCSC = new HashMap<Integer,String>();
			
			int NbCanaux, NbPad, NbLad, LAD;
			String valueProtocole;
			String NomLAD = "";

			NbPad = 0;
			NbLad = 0;
			LAD = 0;

			// Every slot is reset to an empty string, so empty or unparsed slots read as "" rather
			// than null.
			for (int i = 0; i < 15; i++)
				for (int j = 0; j < 15; j++) {
					ressourceLecteur[i][j] = "";
					ressourcePS[i][j] = "";
					ressourceVitale[i][j] = "";
				}

			IniUtils ini = new IniUtils();
			ini.load(filenameGalss);

			// nb PROTOCOLES
			for (int i=0;i<5;i++) {

				valueProtocole=ini.get("PROTOCOLE"+i, "NomLib");

				if (valueProtocole!=null) {
					if (valueProtocole.toUpperCase().contains("PCSC")) {
						PROTOCOLE_PCSC=i;
					} else if	(valueProtocole.toUpperCase().contains("PSS")) {
						PROTOCOLE_PSS=i;
					}
				} 
			}
			
			// Parsed even when there is no PSS protocol, so a missing NbCanaux key still throws
			// and skips straight to pcsc.xml.
			NbCanaux =  Integer.parseInt(ini.get("CONFIG", "NbCanaux"));
			
			if (PROTOCOLE_PSS!=-1) {
				for(int i = 1; i <= NbCanaux; i++){
					
					// nb PADs
					NbPad =  Integer.parseInt(ini.get("CANAL"+i, "NbPAD"));

					for(int j = 1; j <= NbPad; j++){
						
						// nb LADs
						NbLad =  Integer.parseInt(ini.get("CANAL"+i+".PAD"+j, "NbLAD"));
						
						for(int k = 1; k <= NbLad; k++){
							
							// Example: CANAL1.PAD1 with NbLAD=2, where LAD1 has LAD=0 and NomLAD X
							// and LAD2 has LAD=1 and NomLAD Y, gives ressourceLecteur[1][1]=X and
							// ressourcePS[1][1]=Y. A later LAD of the same type overwrites the
							// slot.
							LAD =  Integer.parseInt(ini.get("CANAL"+i+".PAD"+j+".LAD"+k,"LAD"));

							NomLAD = ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "NomLAD");

							if(LAD == 0) {
								ressourceLecteur[i][j] = NomLAD;
							}

							if(LAD == 1) {
								ressourcePS[i][j] = NomLAD;
							}

							if(LAD == 2) {
								ressourceVitale[i][j] = NomLAD;
							}

						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Impossible d'accéder au fichier galss.ini");
		}
		
		logger.info("Lecture du fichier pcsc.xml");
		
		// Lecture du fichier PCSC.xml
		try {
			
			// pcsc.xml in the working directory is optional. Each "lecteur" child of the root
			// gives its num attribute and text; numbers of 0 or less are skipped, and a repeated
			// number keeps the last name. A parse error shows a dialog even in service mode.
			File ficPcscConfig = new File("pcsc.xml");

			if (ficPcscConfig.exists()) {

				Document docPcsc = new SAXBuilder().build(ficPcscConfig);
				List<Element> lstLecteursPcscElt = docPcsc.getRootElement().getChildren("lecteur");
			
				for (int i=0; i<lstLecteursPcscElt.size(); i++){
					
					Element lecPcscElt = lstLecteursPcscElt.get(i);
					int numLecteur = Integer.parseInt(lecPcscElt.getAttributeValue("num"));
					String nomLecteur = lecPcscElt.getValue();
					if (numLecteur>0) {
						mapPCSC.put(numLecteur, nomLecteur);
					}
				}
			}
			
		} catch (Exception e){
			JOptionPane.showMessageDialog(null, "Impossible d'accéder au fichier pcsc.xml\nou structure du fichier pcsc.xml incorrecte !", "ERREUR", JOptionPane.ERROR_MESSAGE);
		}
		
		return true;
	}
	
	/**
	 * Retourne le type de l'OS 
	 * @return 1 (Windows) | 2 (Mac) | 3 (Unix)
	 */
	public int getOSType() {
		// Any name containing WINDOWS gives 1, any containing MAC gives 2, and everything else,
		// Linux included, gives 3.
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.indexOf("WINDOWS") > -1) {
			return 1;
		} else if (osName.indexOf("MAC") > -1) {
			return 2;
		} else {
			return 3;
		}
	}
	

	
	/**
	 * Convertit un octet en entier
	 * 
	 * @param Octet
	 * @return Octet converti en entier
	 */
	public int Byte_Val(byte Octet) {
		// Returns the unsigned value of the byte, the same as Octet & 0xFF. Example: -1 gives 255,
		// -128 gives 128, and 5 stays 5.
		int Calcul = 0;

		Calcul = Octet;

		if (Calcul < 0) {
			Calcul = Calcul + 256;
		}

		return Calcul;
	}

	
	
}
