/*
 * Minimal HTTP/1.0 file server bound to the loopback address. The constructor opens the socket and
 * starts the thread, which serves one connection at a time until the socket closes. For each
 * request it parses the request line for GET or HEAD, URL-decodes the path and resolves it under
 * htdocs. It then sends the whole file with a guessed content type, and every response closes the
 * connection.
 */
package fr.pelneno.webServer;

import fr.pelneno.DemonMain;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serveur web du démon : sert les fichiers du dossier htdocs/ (daemonId.js...) sur le port donné.
 */
public class ListeningThread_WS extends Thread {

	private static final Logger logger = LogManager.getLogger(ListeningThread_WS.class);

	private ServerSocket serverSocket;

	/**
	 * Resolved against the working directory when the object is built, so the directory at startup
	 * decides which folder is served.
	 */
	private Path htdocs = Paths.get("htdocs").toAbsolutePath().normalize();

	public ListeningThread_WS(int port, DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
		super("ListeningThread_WS");
		try {
			// When binding fails, the constructor returns before start, so the thread never runs.
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			logger.error("Impossible de démarrer le serveur web sur le port " + port, e);
			return;
		}
		// Marked as a daemon thread so it does not keep the JVM alive.
		setDaemon(true);
		logger.info("Serveur web démarré sur le port " + port + " (" + htdocs + ")");
		start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			// try-with-resources closes each client socket after the reply. The 5 s read timeout
			// stops a silent client from blocking the single accept loop.
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(5000);
				repondre(socket);
			} catch (Exception e) {
				logger.warn("Serveur web : requête non traitée", e);
			}
		}
	}

	private void repondre(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String ligne = in.readLine();
		if (ligne == null) {
			return;
		}
		// Les en-têtes sont lus et ignorés
		for (String entete = in.readLine(); entete != null && !entete.isEmpty(); entete = in.readLine()) {
		}
		String[] requete = ligne.split(" ");
		OutputStream out = socket.getOutputStream();
		if (requete.length < 2 || !(requete[0].equals("GET") || requete[0].equals("HEAD"))) {
			envoyer(out, "405 Method Not Allowed", "text/plain", "Méthode non prise en charge\n".getBytes(StandardCharsets.UTF_8), true);
			return;
		}
		// The query string is cut off before decoding, so an encoded %3F stays part of the file
		// name.
		String chemin = URLDecoder.decode(requete[1].split("\\?")[0], StandardCharsets.UTF_8);
		// Leading slashes are stripped so that resolve treats the path as relative. normalize then
		// folds any .. segments, and startsWith rejects any result outside htdocs; for example,
		// /../x resolves above htdocs and gets a 404.
		Path fichier = htdocs.resolve(chemin.replaceFirst("^/+", "")).normalize();
		if (!fichier.startsWith(htdocs) || !Files.isRegularFile(fichier)) {
			logger.info("Serveur web : " + chemin + " introuvable");
			envoyer(out, "404 Not Found", "text/plain", "Fichier introuvable\n".getBytes(StandardCharsets.UTF_8), true);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(fichier.getFileName().toString());
		// HEAD receives the same headers, Content-Length included, but no body.
		envoyer(out, "200 OK", type == null ? "application/octet-stream" : type, Files.readAllBytes(fichier), requete[0].equals("GET"));
	}

	private void envoyer(OutputStream out, String statut, String type, byte[] contenu, boolean avecContenu) throws Exception {
		String entetes = "HTTP/1.0 " + statut + "\r\nContent-Type: " + type + "\r\nContent-Length: " + contenu.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(entetes.getBytes(StandardCharsets.ISO_8859_1));
		if (avecContenu) {
			out.write(contenu);
		}
		out.flush();
	}
}
