/*
 * Turns an API output zone into an ObjGrpInfo using a cursor held in zone and pos: for each group
 * it reads the number and length, then the length-prefixed fields up to the group's end, and
 * creerGroupe builds a typed GRP_xxxx by reflection or falls back to GRP_Generique. The cursor is
 * instance state reset by each decodeBufferComplet call, so one instance decodes one buffer at a
 * time.
 */
package fr.pelneno.jfse.serveur.decodageAPI;

import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Décode une zone de sortie des API SESAM-Vitale en groupes d'information (format dans ObjGrpInfo) : un
 * GRP_xxxx quand la classe existe, sinon un GRP_Generique.
 */
public class DecodageAPI {

	private byte[] zone;

	private int pos;

	public DecodageAPI() {
	}

	public ObjGrpInfo decodeBufferComplet(byte[] buffer) {
		ObjGrpInfo groupes = new ObjGrpInfo();
		zone = buffer;
		pos = 0;
		while (pos < zone.length) {
			int numero = ((zone[pos] & 0xFF) << 8) | (zone[pos + 1] & 0xFF);
			pos += 2;
			int fin = lireLongueur();
			// fin becomes the absolute end of this group, and fields are read until pos reaches
			// it.
			fin += pos;
			List<String> champs = new ArrayList<String>();
			while (pos < fin) {
				int longueur = lireLongueur();
				champs.add(new String(zone, pos, longueur, StandardCharsets.ISO_8859_1));
				pos += longueur;
			}
			groupes.add(creerGroupe(numero, champs));
		}
		return groupes;
	}

	private int lireLongueur() {
		// This mirrors ObjGrpInfo's length coding: 0x82 0x01 0x2C reads as 300.
		int octet = zone[pos++] & 0xFF;
		if (octet < 0x80)
			return octet;
		int longueur = 0;
		for (int i = 0; i < octet - 0x80; i++)
			longueur = (longueur << 8) | (zone[pos++] & 0xFF);
		return longueur;
	}

	/** Remplit les champs publics du GRP_xxxx dans l'ordre déclaré ; un String[] prend les champs restants. */
	private Object creerGroupe(int numero, List<String> champs) {
		Class<?> classe;
		try {
			// The number is zero-padded to four digits, so 67 looks up GRP_0067; a number with no
			// such class gives a GRP_Generique.
			classe = Class.forName(String.format("fr.pelneno.jfse.groupesInformationAPI.GRP_%04d", numero));
		} catch (ClassNotFoundException e) {
			return new GRP_Generique(numero, champs);
		}
		try {
			Object grp = classe.getDeclaredConstructor().newInstance();
			int i = 0;
			for (Field f : ObjGrpInfo.champsClasse(classe)) {
				if (f.getType() == String[].class) {
					// The String[] takes every field still unused, possibly none, and sets i to
					// the end, so any String field after it gets "".
					f.set(grp, champs.subList(Math.min(i, champs.size()), champs.size()).toArray(new String[0]));
					i = champs.size();
				} else {
					// Missing trailing fields become "", never null.
					f.set(grp, i < champs.size() ? champs.get(i) : "");
					i++;
				}
			}
			return grp;
		} catch (ReflectiveOperationException e) {
			// A class without a public no-arg constructor, or a failed field access, also falls
			// back to GRP_Generique with the raw fields.
			return new GRP_Generique(numero, champs);
		}
	}
}
