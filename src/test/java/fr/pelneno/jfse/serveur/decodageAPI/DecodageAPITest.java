/*
 * Encodes a block of three information groups with genererBloc: group 67, a generic group 101 with
 * a 300-character field, and group 3000 with two codes. It checks the leading bytes of two groups,
 * then decodes the block with DecodageAPI.decodeBufferComplet. The fields and group order must
 * survive, and re-encoding must give the same bytes.
 */
package fr.pelneno.jfse.serveur.decodageAPI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.jfse.groupesInformationAPI.GRP_0067;
import fr.pelneno.jfse.groupesInformationAPI.GRP_3000;
import fr.pelneno.jfse.groupesInformationAPI.GRP_Generique;
import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DecodageAPITest {

	@Test
	void zoneAvecChampLongCodeeEtDecodee() {
		// 300 characters, too long for a one-byte length, so the field and its group need the
		// two-byte form.
		String longTexte = "é".repeat(300);
		GRP_0067 lecteur = new GRP_0067();
		lecteur.NomLecteurPCSC = "PSS_VITALE";
		lecteur.TypeCarte = "1";
		GRP_3000 recherche = new GRP_3000();
		recherche.NombreCodesActes = "2";
		recherche.CodeNiemeActeTrouve = new String[] { "AAAA001", "BBBB002" };
		ObjGrpInfo groupes = new ObjGrpInfo();
		groupes.add(lecteur);
		groupes.add(new GRP_Generique(101, Arrays.asList("x", longTexte)));
		groupes.add(recherche);

		// Group 67 takes 2 number bytes, 1 length byte and 13 content bytes (1+10 and 1+1), so
		// group 101 starts at offset 16. After 0x82 the two bytes read big-endian: 1*256+49 = 305
		// and 1*256+44 = 300.
		byte[] bloc = groupes.genererBloc();
		// groupe 67 : numéro, longueur 13, champs "PSS_VITALE" et "1"
		assertArrayEquals(new byte[] { 0, 67, 13, 10, 'P' }, Arrays.copyOf(bloc, 5));
		// groupe 101 : longueur 2 + 3 + 300 = 305 sur deux octets, champ de 300 octets sur deux octets
		assertArrayEquals(new byte[] { 0, 101, (byte) 0x82, 1, 49, 1, 'x', (byte) 0x82, 1, 44 }, Arrays.copyOfRange(bloc, 16, 26));

		ObjGrpInfo relus = new DecodageAPI().decodeBufferComplet(bloc);
		assertEquals(3, relus.size());
		assertEquals("1", ((GRP_0067) relus.getFromType(67).elementAt(0)).TypeCarte);
		// The decoder keeps the groups in their encoding order, so elementAt(1) is group 101.
		assertEquals(Arrays.asList("x", longTexte), ((GRP_Generique) relus.elementAt(1)).champs);
		assertArrayEquals(new String[] { "AAAA001", "BBBB002" }, ((GRP_3000) relus.elementAt(2)).CodeNiemeActeTrouve);
		// Identical bytes after re-encoding show that decoding lost nothing.
		assertArrayEquals(bloc, relus.genererBloc());
	}
}
