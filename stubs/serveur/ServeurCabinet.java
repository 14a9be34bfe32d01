/*
 * Stand-in du serveur du logiciel de cabinet (serveur JFSE), l'autre bout de la socket du démon.
 * Écoute sur le port que lecteurSV.xml donne (portServeur), accepte le démon, lit des commandes sur
 * l'entrée standard, une par ligne :  NOM attr="valeur" ... | <contenu du buffer>
 * envoie chacune comme ExchangeMessage et affiche chaque réponse (nom, erreurApi, erreurglobale, buffer).
 * Dans le buffer, {{1101|a|b;1102|c}} est remplacé par le Base64 des groupes d'information (GRP_Generique).
 * Avec cryptage : ACCESS envoie la clé publique RSA du serveur, la réponse rend la clé de session, puis
 * les échanges sont chiffrés dans les deux sens.
 * Lancement : java -cp target/lecteursv.jar:target/lib/*:stubs/target/cegedim-stubs-1.0.jar \
 *             stubs/serveur/ServeurCabinet.java <port> [cryptage]
 */
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.EncryptionAlgorithm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class ServeurCabinet {

	static final Base64 b64 = new Base64();
	static KeyPair cleRSA;
	static boolean cryptage;
	static volatile ObjectOutputStream fluxOut;
	static volatile EncryptionAlgorithm session;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		cryptage = args.length > 1 && (args[1].equals("true") || args[1].equals("cryptage"));
		if (cryptage) {
			KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
			generateur.initialize(2048);
			cleRSA = generateur.generateKeyPair();
		}
		ServerSocket serveur = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("Serveur du cabinet en écoute sur le port " + port + (cryptage ? " (cryptage)" : "")
				+ " ; commandes : NOM attr=\"valeur\" ... | <buffer>");
		Thread connexions = new Thread(() -> accepter(serveur));
		connexions.setDaemon(true);
		connexions.start();
		BufferedReader entree = new BufferedReader(new InputStreamReader(System.in));
		String ligne;
		while ((ligne = entree.readLine()) != null) {
			if (ligne.isBlank())
				continue;
			ObjectOutputStream out = fluxOut;
			if (out == null) {
				System.out.println("Aucun démon connecté");
				continue;
			}
			try {
				ExchangeMessage message = commande(ligne);
				synchronized (out) {
					out.writeObject(session != null ? session.chiffrer(message) : message);
					out.flush();
					out.reset();
				}
			} catch (Exception e) {
				System.out.println("Commande non envoyée : " + e);
			}
		}
	}

	/** Accepte le démon, affiche ses réponses, puis attend la connexion suivante. */
	static void accepter(ServerSocket serveur) {
		while (true) {
			try (Socket sock = serveur.accept()) {
				ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(sock.getInputStream());
				session = null;
				fluxOut = out;
				System.out.println("Démon connecté");
				while (true) {
					afficher((ExchangeMessage) in.readObject());
				}
			} catch (Exception e) {
				if (fluxOut != null)
					System.out.println("Démon déconnecté");
				fluxOut = null;
				session = null;
			}
		}
	}

	static void afficher(ExchangeMessage reponse) throws Exception {
		boolean chiffre = reponse.getNomFonction().startsWith("#");
		if (chiffre) {
			reponse.setNomFonction(new String(session.decrypt(b64.decode(reponse.getNomFonction().substring(1)))));
			String buffer = reponse.getBuffer();
			reponse.setBuffer(new String(session.decrypt(b64.decode(buffer.substring(8, buffer.length() - 9)))));
		}
		if (reponse.getNomFonction().equals("PING")) {
			System.out.println("PING " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
			return;
		}
		Matcher cle = Pattern.compile("<cleSession>(.*)</cleSession>").matcher(reponse.getBuffer());
		if (cle.find()) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, cleRSA.getPrivate());
			session = new EncryptionAlgorithm(rsa.doFinal(b64.decode(cle.group(1))));
			reponse.setBuffer(reponse.getBuffer().replace(cle.group(0), "<cleSession>(reçue)</cleSession>"));
		}
		System.out.println((chiffre ? "[chiffré] " : "") + reponse.getNomFonction() + " erreurApi=" + reponse.getErreurApi()
				+ " erreurglobale=" + reponse.getErreurglobale() + " " + reponse.getBuffer());
	}

	/** NOM attr="valeur" ... | contenu du buffer */
	static ExchangeMessage commande(String ligne) throws Exception {
		int barre = ligne.indexOf('|');
		String tete = (barre < 0 ? ligne : ligne.substring(0, barre)).trim();
		String buffer = barre < 0 ? "" : ligne.substring(barre + 1).trim();
		Matcher groupes = Pattern.compile("\\{\\{(.*?)\\}\\}").matcher(buffer);
		StringBuffer sb = new StringBuffer();
		while (groupes.find()) {
			ObjGrpInfo bloc = new ObjGrpInfo();
			for (String groupe : groupes.group(1).split(";")) {
				String[] champs = groupe.split("\\|", -1);
				bloc.add(new GRP_Generique(Integer.parseInt(champs[0].trim()), Arrays.asList(champs).subList(1, champs.length)));
			}
			groupes.appendReplacement(sb, b64.encode(bloc.genererBloc()));
		}
		buffer = groupes.appendTail(sb).toString();
		String[] nomArguments = tete.split("\\s+", 2);
		ExchangeMessage message = new ExchangeMessage();
		message.setNomFonction(nomArguments[0]);
		message.setArguments(nomArguments.length > 1 ? nomArguments[1] : "");
		if (cryptage && nomArguments[0].equalsIgnoreCase("ACCESS") && !buffer.contains("<publicKey>"))
			buffer += "<publicKey>" + b64.encode(cleRSA.getPublic().getEncoded()) + "</publicKey>";
		message.setBuffer("<buffer>" + buffer + "</buffer>");
		return message;
	}
}
