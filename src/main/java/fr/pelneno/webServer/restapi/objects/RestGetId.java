/*
 * Builds a snapshot describing the running daemon for the REST API. The constructor gathers
 * everything once, from the daemon's serial number and version constants, the configured server
 * version, the platform properties of the JVM, the process id and the daemon's current status map.
 * The getters only return those captured values, so each new instance reflects the state at the
 * moment it was created.
 */
package fr.pelneno.webServer.restapi.objects;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitaleMT;

import java.lang.management.ManagementFactory;
import java.util.Map;

public class RestGetId {
	private String id;
	private String version;
	private String pid = null;
	private String serverVersion = null;
	private int status = 0;
	private String statusDescription = "N/R";
	private String socle = null;
	private String operatingSystem = null;
	private String architecture = null;
	private String javaVersion = null;
	private String javaRuntime = null;
	
	public RestGetId() {
		this.id = new DemonMain().getSerialNumber();
		this.version = DemonMain.CONST_DAEMON_VERSION;
		this.serverVersion = DaemonConfiguration.serveurVersion;
		this.socle = SesamVitaleMT.getSocle();
		this.operatingSystem = System.getProperty("os.name");
		// If the JVM does not define sun.arch.data.model, this string becomes "null bits".
		this.architecture = System.getProperty("sun.arch.data.model") + " bits";
		this.javaVersion = System.getProperty("java.version");
		this.javaRuntime = System.getProperty("java.runtime.name");
		
		try {
            String processName =  ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is usually in the form "pid@host", so "1234@myhost" gives "1234";
            // on any exception pid stays null.
            this.pid = processName.split("@")[0];
        } catch (Exception e) {

        }
		
		// On recupere le statut du demon
		Map<String, String> mapStatut = DemonMain.getStatus();
		if ( mapStatut != null ) {
			// Status stays 0 when VALUE is missing or not an integer, because parseInt throws and
			// the exception is swallowed.
			try { this.status = Integer.parseInt(mapStatut.get("VALUE")); } catch ( Exception e ) {}
			// "N/R" is kept only when the status map is null; a map without DESCRIPTION replaces
			// it with null.
			try { this.statusDescription = mapStatut.get("DESCRIPTION"); } catch ( Exception e ) {}
		}
	}	
	
	// GETTERS
	public String getId() { return this.id; }
	public String getVersion() { return this.version; }
	public String getPid() { return this.pid; }
	public String getServerVersion() { return this.serverVersion; }
	public int getStatus() { return this.status; }
	public String getStatusDescription() { return this.statusDescription; }
	public String getOperatingSystem() { return this.operatingSystem; }
	public String getArchitecture() { return this.architecture; }
	public String getJavaVersion() { return this.javaVersion; }
	public String getJavaRuntime() { return this.javaRuntime; }
}
