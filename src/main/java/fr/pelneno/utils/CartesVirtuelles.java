/*
 * Edits the socle's sesam.ini in place to point the API at virtual card files or to switch CAS
 * mode. The constructor picks the ini path once: the current socle's own path from SesamVitaleMT,
 * otherwise <dossierAPISesamVitale>/<socle>/lib/sesam.ini. Each public method turns its request
 * into a single call to modifier. modifier rewrites the whole file in ISO-8859-1, changes only the
 * targeted section and returns the 1 / 0 / -1 code.
 */
package fr.pelneno.utils;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.SesamVitaleMT;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cartes virtuelles (cartes de test) et mode CAS, posés dans le sesam.ini du socle : section
 * [CARTES_VIRTUELLES], une clé carte&lt;type&gt;= par type de carte (1 Vitale, 2 CPS) donnant le fichier de la
 * carte (&lt;numéro&gt;.txt du dossier des cartes virtuelles), lue par l'API à la place de la carte insérée ;
 * section [CAS], clé actif= (0 ou 1). Les autres sections de sesam.ini restent telles quelles.
 * Chaque méthode rend 1 si sesam.ini est modifié, 0 si rien n'est fait (carte inconnue), -1 en erreur.
 */
public class CartesVirtuelles {

	private static final Logger logger = LogManager.getLogger(CartesVirtuelles.class);

	private static final String SECTION_CARTES = "CARTES_VIRTUELLES";

	private final Path sesamIni;

	/**
	 * socle must not be null, since equals is called on it before any fallback.
	 */
	public CartesVirtuelles(String socle) {
		sesamIni = Path.of(socle.equals(SesamVitaleMT.getSocle()) ? SesamVitaleMT.getSesamIniPath()
				: DaemonConfiguration.dossierAPISesamVitale + File.separator + socle + File.separator + "lib" + File.separator + "sesam.ini");
	}

	/**
	 * Returns 0 and leaves the ini untouched when <dossierCartesVirtuelles>/<noCarte>.txt is not a
	 * regular file. Otherwise it stores that file's absolute path under carte<typeCarte>; for
	 * example, noCarte "vitale2" with type 1 gives carte1=/…/vitale2.txt.
	 */
	public int valideCarte(String noCarte, int typeCarte) {
		File carte = new File(DaemonConfiguration.dossierCartesVirtuelles, noCarte + ".txt");
		if (!carte.isFile()) {
			logger.warn("Carte virtuelle inconnue : " + carte.getAbsolutePath());
			return 0;
		}
		logger.info("Carte virtuelle de type " + typeCarte + " : " + noCarte);
		return modifier(SECTION_CARTES, "carte" + typeCarte, carte.getAbsolutePath());
	}

	public int valideCarte(String noCarte, String typeCarte) {
		// A type that is not numeric throws NumberFormatException instead of returning a code.
		return valideCarte(noCarte, Integer.parseInt(typeCarte.trim()));
	}

	public int reinitSesam_ini() {
		// A null key removes every line of the section, and the empty-section check then removes
		// the header as well.
		return modifier(SECTION_CARTES, null, null);
	}

	public int update_sesam_ini_modeCAS(boolean modeCAS) {
		logger.info("Mode CAS : " + modeCAS);
		return modifier("CAS", "actif", modeCAS ? "1" : "0");
	}

	/**
	 * Pose cle=valeur dans la section (valeur null : retire la clé ; cle null : retire la section) ; une
	 * section restée sans clé est retirée.
	 */
	private int modifier(String section, String cle, String valeur) {
		try {
			List<String> lignes = new ArrayList<String>(Files.readAllLines(sesamIni, StandardCharsets.ISO_8859_1));
			// debut is the header index and fin is the first line after the section. The loop
			// stops as soon as fin is set, so only the first header that matches (ignoring case)
			// is used.
			int debut = -1, fin = lignes.size();
			for (int i = 0; i < lignes.size() && fin == lignes.size(); i++) {
				String ligne = lignes.get(i).trim();
				if (ligne.startsWith("[") && debut >= 0)
					fin = i;
				else if (ligne.equalsIgnoreCase("[" + section + "]"))
					debut = i;
			}
			if (debut < 0) {
				// A missing section is appended at the end of the file, and fin points just past
				// its header.
				debut = lignes.size();
				lignes.add("[" + section + "]");
				fin = lignes.size();
			}
			// Scanning backwards keeps the indices not yet visited valid while lines are removed,
			// and fin is decremented to keep the section bound. egal > 0 ignores lines that start
			// with '=', and comment lines without '=' are kept unless cle is null.
			for (int i = fin - 1; i > debut; i--) {
				String ligne = lignes.get(i);
				int egal = ligne.indexOf('=');
				if (cle == null || (egal > 0 && ligne.substring(0, egal).trim().equalsIgnoreCase(cle))) {
					lignes.remove(i);
					fin--;
				}
			}
			if (cle != null && valeur != null)
				lignes.add(fin++, cle + "=" + valeur);
			// A section left with no key=value line is removed together with its header, which is
			// how reinitSesam_ini restores the file to its earlier text.
			boolean vide = true;
			for (int i = debut + 1; i < fin; i++)
				vide &= lignes.get(i).indexOf('=') < 0;
			if (vide)
				lignes.subList(debut, fin).clear();
			// Files.write adds a line separator after every line, the last one included.
			Files.write(sesamIni, lignes, StandardCharsets.ISO_8859_1);
			return 1;
		} catch (IOException e) {
			logger.error("Modification du fichier " + sesamIni + " impossible", e);
			return -1;
		}
	}
}
