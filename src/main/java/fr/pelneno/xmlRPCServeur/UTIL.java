/*
 * Answers identification calls by returning the daemon serial number and versions as small
 * hand-built ISO-8859-1 XML documents, or as a bare string. It can also stop the whole process.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.utils.Utilitaires;

public class UTIL
{
	public String getID()
	{     
	    Utilitaires util = new Utilitaires();
		String id = new DemonMain().getSerialNumber();
		
		StringBuilder sb = new StringBuilder();
	    sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
	    sb.append("<stream>");
	    // Only the serial number goes through xmlFormat; the two version values are appended to
	    // the XML as they are.
	    sb.append("<serialNumber>").append(util.xmlFormat(id)).append("</serialNumber>");
	    sb.append("<version>").append(DemonMain.CONST_DAEMON_VERSION).append("</version>");
	    sb.append("<serverVersion>").append(DaemonConfiguration.serveurVersion).append("</serverVersion>");
	    sb.append("</stream>");
	    
	    return sb.toString();
	}
	
	/**
	 * Returns the same serial number as getID, but without any XML wrapping.
	 */
	public String getIDStr()
	{     
		String id = new DemonMain().getSerialNumber();
	    
	    //Chaîne de retour
	    return id;
	}
	
	public String getVersion()
	{     
		StringBuilder sb = new StringBuilder();
	    sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
	    sb.append("<stream>");
	    sb.append("<version>").append(DemonMain.CONST_DAEMON_VERSION).append("</version>");
	    sb.append("<serverVersion>").append(DaemonConfiguration.serveurVersion).append("</serverVersion>");
	    sb.append("</stream>");
	    
	    return sb.toString();
	}
	
	public void shutdown()
	{
		// Ends the whole JVM with exit status 0, so this method never returns to its caller.
		System.exit(0);
	}
}
