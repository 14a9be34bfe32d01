/*
 * Fallback group for numbers that have no GRP_xxxx class; ObjGrpInfo uses numero and champs
 * directly when coding, without reflection.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Groupe d'information sans classe dédiée : son numéro et ses champs, dans l'ordre.
 */
public class GRP_Generique {

	public int numero;

	public List<String> champs = new ArrayList<String>();

	public GRP_Generique(int numero, List<String> champs) {
		this.numero = numero;
		// The caller's list is stored, not copied.
		this.champs = champs;
	}
}
