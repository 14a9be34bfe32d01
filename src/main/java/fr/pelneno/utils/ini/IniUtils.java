/*
 * Parses a .ini file into nested case-insensitive maps, from section name to key to value, and
 * then answers lookups. Each load discards whatever was loaded before. Keys and values are
 * trimmed; a repeated section merges into the first one's map, and a repeated key keeps its last
 * value.
 */
package fr.pelneno.utils.ini;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lecture d'un fichier .ini (galss.ini, sesam.ini) : [section] puis cle=valeur ; les lignes
 * commençant par ';' ou '#' sont des commentaires. Sections et clés sans distinction de casse.
 */
public class IniUtils {

	private Map<String, Map<String, String>> sections = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);

	public IniUtils() {
	}

	public void load(String fileName) throws IOException {
		sections.clear();
		Map<String, String> section = null;
		for (String ligne : Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1)) {
			ligne = ligne.trim();
			// A line is dropped as a comment only when the marker opens it; a ';' after a value
			// stays part of the value.
			if (ligne.isEmpty() || ligne.startsWith(";") || ligne.startsWith("#")) {
				continue;
			}
			if (ligne.startsWith("[") && ligne.endsWith("]")) {
				String nom = ligne.substring(1, ligne.length() - 1).trim();
				section = sections.get(nom);
				if (section == null) {
					section = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					sections.put(nom, section);
				}
			} else if (section != null && ligne.indexOf('=') > 0) {
				int egal = ligne.indexOf('=');
				// Only the first '=' splits the line, so "a=b=c" gives key a and value b=c.
				section.put(ligne.substring(0, egal).trim(), ligne.substring(egal + 1).trim());
			}
		}
	}

	/**
	 * @return la valeur de la clé dans la section, ou null si elle est absente
	 */
	public String get(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.get(key);
	}
}
