/*
 * Thread that starts an Apache XML-RPC WebServer on the loopback address and registers the UTIL
 * handler class; the constructor starts the thread at once. A failure to bind is only logged, so
 * the daemon keeps running without this service.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Service XML-RPC du démon : le gestionnaire "UTIL" (getID, getIDStr, getVersion, shutdown) sur le port donné.
 */
public class DemonXMLRPCServeur extends Thread {

	private static final Logger logger = LogManager.getLogger(DemonXMLRPCServeur.class);

	private int port;

	public DemonXMLRPCServeur(int port, DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
		super("DemonXMLRPCServeur");
		this.port = port;
		start();
	}

	@Override
	public void run() {
		try {
			WebServer webServer = new WebServer(port, InetAddress.getLoopbackAddress());
			PropertyHandlerMapping phm = new PropertyHandlerMapping();
			// UTIL.shutdown ne rend rien
			phm.setVoidMethodEnabled(true);
			// Each public method of UTIL is exposed as UTIL.<method name>.
			phm.addHandler("UTIL", UTIL.class);
			webServer.getXmlRpcServer().setHandlerMapping(phm);
			// WebServer.start runs its own listener thread, so run returns right after it and this
			// thread ends.
			webServer.start();
			logger.info("Service xml-rpc démarré sur le port " + port);
		} catch (Exception e) {
			logger.error("Impossible de démarrer le service xml-rpc sur le port " + port, e);
		}
	}
}
