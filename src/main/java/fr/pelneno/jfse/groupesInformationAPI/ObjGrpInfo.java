/*
 * Holds decoded groups, or groups to be sent, and writes them back into the binary zone the APIs
 * read. The group number and field list come from numero and champs, which read GRP_Generique
 * directly and use reflection on the public String and String[] fields of GRP_xxxx classes.
 * DecodageAPI fills groups through the same champsClasse, so both directions see the fields in the
 * order getDeclaredFields returns them.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Liste de groupes d'information (objets GRP_xxxx ou GRP_Generique).<br>
 * Zone : suite de groupes ; groupe = numéro sur 2 octets, longueur, champs ; champ = longueur, octets
 * (ISO-8859-1) ; longueur sur 1 octet sous 128, sinon 0x80+n suivi de n octets.
 */
public class ObjGrpInfo extends Vector<Object> {

	private static final long serialVersionUID = 1L;

	public ObjGrpInfo() {
	}

	/** Les groupes de ce numéro. */
	public ObjGrpInfo getFromType(int typeGroupe) {
		// The result is a new list that shares the same group objects, not copies of them.
		ObjGrpInfo retour = new ObjGrpInfo();
		for (Object grp : this) {
			if (numero(grp) == typeGroupe)
				retour.add(grp);
		}
		return retour;
	}

	/** Code les groupes en zone d'entrée des API. */
	public byte[] genererBloc() {
		ByteArrayOutputStream bloc = new ByteArrayOutputStream();
		for (Object grp : this) {
			// Fields are coded into contenu first because the group length, which is written
			// before them, must be known.
			ByteArrayOutputStream contenu = new ByteArrayOutputStream();
			for (String champ : champs(grp)) {
				// A null field is written as an empty field, a single length byte 0.
				byte[] octets = (champ == null ? "" : champ).getBytes(StandardCharsets.ISO_8859_1);
				ecrireLongueur(contenu, octets.length);
				contenu.writeBytes(octets);
			}
			int numero = numero(grp);
			// The number takes two bytes, high byte first: 3117 gives 0x0C 0x2D.
			bloc.write(numero >> 8);
			bloc.write(numero);
			ecrireLongueur(bloc, contenu.size());
			bloc.writeBytes(contenu.toByteArray());
		}
		return bloc.toByteArray();
	}

	/** Numéro d'un groupe : celui du GRP_Generique ou celui du nom de sa classe (GRP_0067 = 67). */
	public static int numero(Object grp) {
		if (grp instanceof GRP_Generique)
			return ((GRP_Generique) grp).numero;
		// Any other class must be named GRP_ followed by digits; substring(4) drops the GRP_
		// prefix, and otherwise parseInt throws NumberFormatException.
		return Integer.parseInt(grp.getClass().getSimpleName().substring(4));
	}

	/** Champs d'un groupe dans l'ordre de déclaration (un String[] donne un champ par valeur). */
	public static List<String> champs(Object grp) {
		if (grp instanceof GRP_Generique)
			return ((GRP_Generique) grp).champs;
		List<String> champs = new ArrayList<String>();
		try {
			for (Field f : champsClasse(grp.getClass())) {
				// A null String[] adds no field; a null String adds a null, which genererBloc
				// writes as an empty field.
				if (f.getType() == String[].class) {
					String[] valeurs = (String[]) f.get(grp);
					if (valeurs != null)
						for (String v : valeurs)
							champs.add(v);
				} else {
					champs.add((String) f.get(grp));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return champs;
	}

	/** Champs publics d'instance (String ou String[]) d'une classe de groupe, dans l'ordre déclaré. */
	public static List<Field> champsClasse(Class<?> classe) {
		List<Field> champs = new ArrayList<Field>();
		for (Field f : classe.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && (f.getType() == String.class || f.getType() == String[].class))
				champs.add(f);
		}
		return champs;
	}

	private static void ecrireLongueur(ByteArrayOutputStream out, int longueur) {
		// A length under 128 takes one byte; otherwise 0x80 plus the byte count comes first, then
		// the value high byte first, so 200 gives 0x81 0xC8 and 300 gives 0x82 0x01 0x2C.
		if (longueur < 128) {
			out.write(longueur);
			return;
		}
		int n = 0;
		for (int l = longueur; l > 0; l >>= 8)
			n++;
		out.write(0x80 + n);
		for (int i = n - 1; i >= 0; i--)
			out.write(longueur >> (8 * i));
	}
}
