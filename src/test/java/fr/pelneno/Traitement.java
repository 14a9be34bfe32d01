/*
 * Test helper that runs one request through TraitementSV without a network. connexion builds a
 * ConnexionSocket_Demon with no address and port 0, whose sendCommand appends to a list instead of
 * writing to a socket. executer builds the request and runs TraitementSV, then returns that list.
 * executerAvecFenetre runs the same work on another thread so the test can drive the window the
 * request opens, using trouver and cliquer to find and press its buttons.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.fail;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Fait traiter une requête par TraitementSV et rend les réponses qu'il envoie au serveur.
 */
public final class Traitement {

	static {
		// bibliothèques SESAM-Vitale : le stand-in construit par stubs/pom.xml (lecteurs dans stubs/target/lecteurs)
		DaemonConfiguration.dossierAPISesamVitale = "stubs/target/fsv";
	}

	private Traitement() {
	}

	/** Connexion sans serveur dont les réponses sont gardées. */
	public static ConnexionSocket_Demon connexion(List<ExchangeMessage> reponses) {
		return new ConnexionSocket_Demon(null, 0, new DemonMain(), null, null, null, false, false, 0) {
			@Override
			public void sendCommand(ExchangeMessage message) {
				// The ArrayList is not synchronized; callers read it only after processing has
				// ended.
				reponses.add(message);
			}
		};
	}

	/** Traite la requête (nom, attributs de name, contenu de buffer) et rend les réponses envoyées. */
	public static List<ExchangeMessage> executer(String nom, String arguments, String buffer) {
		return executer(nom, arguments, buffer, null);
	}

	/** Idem, la connexion ayant cadre pour fenêtre principale du démon, fermée après le traitement. */
	public static List<ExchangeMessage> executer(String nom, String arguments, String buffer, DemonFrame cadre) {
		ExchangeMessage requete = new ExchangeMessage();
		requete.setNomFonction(nom);
		requete.setArguments(arguments);
		requete.setBuffer("<buffer>" + buffer + "</buffer>");
		List<ExchangeMessage> reponses = new ArrayList<ExchangeMessage>();
		ConnexionSocket_Demon connexion = connexion(reponses);
		// The frame is set after construction, so TraitementSV finds it on the connection.
		connexion.demonFrame = cadre;
		// The request goes in as XML from toXML; callers read the list right after, so they rely
		// on processing being done when the constructor returns.
		new TraitementSV(requete.toXML(), connexion, 0, 0L, "");
		if (cadre != null)
			cadre.dispose();
		return reponses;
	}

	/** Traite la requête dans un autre fil, agit sur la fenêtre qu'elle ouvre (fil de Swing), rend les réponses envoyées. */
	public static List<ExchangeMessage> executerAvecFenetre(String nom, String arguments, String buffer, Consumer<Window> action) throws Exception {
		// Runs on the common ForkJoinPool so that this thread stays free to look for the window.
		CompletableFuture<List<ExchangeMessage>> reponses = CompletableFuture.supplyAsync(() -> executer(nom, arguments, buffer));
		Window fenetre = null;
		// Checks every 100 ms for up to 100 tries, about 10 s, for a showing window whose class is
		// in fr.pelneno.gui; the last match in getWindows wins.
		for (int i = 0; i < 100 && fenetre == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getClass().getName().startsWith("fr.pelneno.gui"))
					fenetre = w;
		}
		if (fenetre == null)
			fail("pas de fenêtre pour " + nom);
		final Window w = fenetre;
		// invokeAndWait runs the action on the Swing event thread and waits for it; exceptions
		// from the action come back wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> action.accept(w));
		// Blocks until TraitementSV ends, which usually happens once the action has closed the
		// window.
		return reponses.get();
	}

	public static void cliquer(Window w, String texte) {
		// Throws NullPointerException when no button carries that text.
		trouver(w, AbstractButton.class, texte).doClick();
	}

	/** Premier composant du type (bouton de ce texte si texte est donné). */
	public static <T extends Component> T trouver(Container c, Class<T> type, String texte) {
		for (Component comp : c.getComponents()) {
			// When texte is given, the component is cast to AbstractButton, so types other than
			// buttons must be searched with texte null. The search is depth-first, parent before
			// children.
			if (type.isInstance(comp) && (texte == null || texte.equals(((AbstractButton) comp).getText())))
				return type.cast(comp);
			if (comp instanceof Container) {
				T t = trouver((Container) comp, type, texte);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
