/*
 * Starts the daemon's network services on free local ports and checks them over HTTP: the XML-RPC
 * identity call, static files from htdocs, the REST identity through embedded Tomcat, and the port
 * choice in multi mode. envoyer retries while a service is still starting, and portLibre picks a
 * port in 17710–17799. Tests set static DaemonConfiguration and DemonMain values before starting
 * the service that reads them.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.webServer.ListeningThread_WS;
import fr.pelneno.webServer.TomcatTools;
import fr.pelneno.xmlRPCServeur.DemonXMLRPCServeur;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ServicesWebTest {

	private final HttpClient client = HttpClient.newHttpClient();

	/** Envoie la requête, en réessayant tant que le service n'écoute pas encore. */
	private HttpResponse<String> envoyer(HttpRequest requete) throws Exception {
		// Up to 52 attempts with 100 ms pauses between them, about 5 s, before the connection
		// error is thrown.
		for (int essai = 0;; essai++) {
			try {
				return client.send(requete, HttpResponse.BodyHandlers.ofString());
			} catch (ConnectException e) {
				if (essai > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Premier port libre de la plage des essais (un autre build peut tourner en même temps). */
	private static int portLibre() throws Exception {
		for (int port = 17710;; port++) {
			try (ServerSocket essai = new ServerSocket(port)) {
				// try-with-resources closes the probe socket before the port is returned, so the
				// service can bind it.
				return port;
			} catch (java.io.IOException e) {
				// The last port tried is 17799; its bind error is thrown if every port of the
				// range is taken.
				if (port >= 17799) {
					throw e;
				}
			}
		}
	}

	private HttpResponse<String> get(String url) throws Exception {
		return envoyer(HttpRequest.newBuilder(URI.create(url)).build());
	}

	@Test
	void xmlRpcGetIdRendLeNumeroDeSerieEtLesVersions() throws Exception {
		DaemonConfiguration.serialNumber = "SN-XMLRPC-42";
		DaemonConfiguration.serveurVersion = "5.1";
		int port = portLibre();
		// The serial number and server version are set before the server is built, so the reply
		// carries them.
		new DemonXMLRPCServeur(port, new DemonMain(), false, false);
		String appel = "<?xml version=\"1.0\"?><methodCall><methodName>UTIL.getID</methodName><params/></methodCall>";
		HttpResponse<String> reponse = envoyer(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/RPC2"))
				.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(appel)).build());
		// The identity comes back as text inside params/param/value; getValue returns that text,
		// which is itself an XML fragment.
		Element valeur = new SAXBuilder().build(new StringReader(reponse.body())).getRootElement()
				.getChild("params").getChild("param").getChild("value");
		String id = valeur.getValue();
		assertTrue(id.contains("<serialNumber>SN-XMLRPC-42</serialNumber>"), id);
		assertTrue(id.contains("<version>3.26</version><serverVersion>5.1</serverVersion>"), id);
	}

	@Test
	void serveurWebRendLesFichiersDeHtdocsEtRienHors() throws Exception {
		Path htdocs = Paths.get("htdocs");
		// Remembers whether the test creates htdocs, so that only a folder it made is removed
		// afterwards.
		boolean cree = !Files.exists(htdocs);
		Path fichier = htdocs.resolve("essai-serveur-web.txt");
		try {
			Files.createDirectories(htdocs);
			Files.writeString(fichier, "contenu servi");
			int port = portLibre();
			new ListeningThread_WS(port, new DemonMain(), false, false);
			String url = "http://localhost:" + port + "/";

			HttpResponse<String> reponse = get(url + "essai-serveur-web.txt");
			assertEquals(200, reponse.statusCode());
			assertEquals("contenu servi", reponse.body());
			assertEquals(404, get(url + "absent.txt").statusCode());
			// %2e%2e is an encoded "..": a path leaving htdocs must give 404, like a missing file.
			assertEquals(404, get(url + "%2e%2e/pom.xml").statusCode());
		} finally {
			Files.deleteIfExists(fichier);
			if (cree) {
				Files.deleteIfExists(htdocs);
			}
		}
	}

	@Test
	void tomcatRendRestGetIdEnJson() throws Exception {
		DaemonConfiguration.serialNumber = "SN-REST-7";
		// The status is set before the request, so statusDescription must read CONNECTED; finally
		// puts it back to disconnected.
		DemonMain.setStatus(DemonMain.CONST_STATUS_CONNECTED);
		int port = portLibre();
		TomcatTools tomcatTools = new TomcatTools(port);
		tomcatTools.tomcat.start();
		try {
			HttpResponse<String> reponse = get("http://localhost:" + port + "/rest/id");
			assertEquals(200, reponse.statusCode());
			JsonNode id = new ObjectMapper().readTree(reponse.body());
			assertEquals("SN-REST-7", id.get("id").asText());
			assertEquals("CONNECTED", id.get("statusDescription").asText());
			// Tomcat runs inside the test JVM, so the pid returned is the test's own.
			assertEquals(Long.toString(ProcessHandle.current().pid()), id.get("pid").asText());
		} finally {
			DemonMain.setStatus(DemonMain.CONST_STATUS_DISCONNECTED);
			tomcatTools.tomcat.stop();
			tomcatTools.tomcat.destroy();
		}
	}

	@Test
	void modeMultiPrendLePremierPortLibreDeLaPlageEtLEcrit(@TempDir Path dossier) throws Exception {
		String home = System.getProperty("user.home");
		DaemonConfiguration.tomcatPortMax = 17706;
		// With 17704 held and a maximum of 17706, the first free port of the range is 17705.
		try (ServerSocket occupe = new ServerSocket(17704)) {
			// user.home is redirected only for this call, so the properties file is written into
			// the temporary folder.
			System.setProperty("user.home", dossier.toString());
			DaemonConfiguration.creationFichierMultiMode(17704);
		} finally {
			System.setProperty("user.home", home);
		}
		assertEquals(17705, DaemonConfiguration.tomcatPort);
		Properties fichier = new Properties();
		try (FileInputStream in = new FileInputStream(dossier.resolve("lecteurSV_multiMode.properties").toFile())) {
			fichier.load(in);
		}
		assertEquals("17705", fichier.getProperty("tomcatPort"));
	}
}
