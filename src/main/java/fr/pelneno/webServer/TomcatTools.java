package fr.pelneno.webServer;

import org.apache.catalina.startup.Tomcat;

public class TomcatTools {

	public Tomcat tomcat;

	public TomcatTools(int port) {
	}
}
