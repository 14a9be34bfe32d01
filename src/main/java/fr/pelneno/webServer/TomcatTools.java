/*
 * Configures an embedded Tomcat on localhost at the given port without starting it. A single
 * servlet at /rest/id serializes a new RestGetId to JSON with Jackson on each GET. The public
 * tomcat field is left to the caller to start and stop.
 */
package fr.pelneno.webServer;

import fr.pelneno.webServer.restapi.objects.RestGetId;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Tomcat embarqué : /rest/id rend l'identité du démon (RestGetId) en JSON.
 */
public class TomcatTools {

	public Tomcat tomcat;

	public TomcatTools(int port) {
		tomcat = new Tomcat();
		// The base directory under the temp folder carries the port as a suffix, so instances on
		// different ports keep separate working files.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "lecteurSV-tomcat." + port).getAbsolutePath());
		tomcat.setHostname("localhost");
		tomcat.setPort(port);
		// The address property binds the connector to localhost only, not to every interface.
		tomcat.getConnector().setProperty("address", "localhost");

		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "id", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				new ObjectMapper().writeValue(response.getOutputStream(), new RestGetId());
			}
		});
		context.addServletMappingDecoded("/rest/id", "id");
	}
}
