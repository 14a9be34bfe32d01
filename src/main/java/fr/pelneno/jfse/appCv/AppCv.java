/*
 * Reads an application's data from a phone held on a contactless PC/SC reader and returns it in
 * Base64 with a status code. scanNFC runs every step in order: it picks the first reader whose
 * name looks contactless, waits for a phone, selects the application by AID, then reads its file
 * block by block. Each failure returns an empty string with its own code, and the card connection
 * is released in finally on every path.
 */
package fr.pelneno.jfse.appCv;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

/**
 * Application carte Vitale (ApCV) : lecture des données de l'application sur le téléphone posé sur le
 * lecteur sans contact (PC/SC, javax.smartcardio).
 */
public class AppCv {
	public final static Logger logger = LogManager.getLogger(AppCv.class);

	/** Identifiant (AID) de l'application carte Vitale sur le téléphone. */
	public final static String AID_APCV = "F0415043560001";

	/**
	 * These are the values carried in RetourNFC; once a reader is found, any exception ends as
	 * CODE_PAS_DE_TELEPHONE, including a non-hexadecimal or odd-length AID.
	 */
	public final static int CODE_OK = 0;
	public final static int CODE_PAS_DE_LECTEUR = 1;
	public final static int CODE_PAS_DE_TELEPHONE = 2;
	public final static int CODE_SELECTION_REFUSEE = 3;
	public final static int CODE_ERREUR_LECTURE = 4;

	/** Délai d'attente du téléphone sur le lecteur, en ms. */
	private final static long DELAI_TELEPHONE = 15000L;

	/**
	 * Lit les données de l'ApCV : sélection de l'application par son AID (celui du buffer d'entrée s'il en
	 * donne un, en hexadécimal, sinon AID_APCV), puis lecture de ses données (READ BINARY jusqu'à la fin).
	 * La chaîne rendue est ces données en Base64.
	 */
	public static RetourNFC scanNFC(String inputBuffer) {
		String aid = inputBuffer == null || inputBuffer.trim().isEmpty() ? AID_APCV : inputBuffer.trim();
		CardTerminal lecteur = null;
		try {
			// Without a PC/SC service, list() throws; the catch leaves lecteur null, so the result
			// is CODE_PAS_DE_LECTEUR.
			List<CardTerminal> lecteurs = TerminalFactory.getDefault().terminals().list();
			for (CardTerminal t : lecteurs) {
				// lecteur sans contact : PCD (proximity coupling device), PICC, NFC, contactless, CL
				if (t.getName().matches("(?i).*(contactless|sans contact|nfc|picc|pcd|\\bcl\\b).*")) {
					lecteur = t;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Lecture NFC : pas de service PC/SC", e);
		}
		if (lecteur == null) {
			logger.error("Lecture NFC : aucun lecteur sans contact");
			return new RetourNFC("", CODE_PAS_DE_LECTEUR);
		}
		logger.info("Lecture NFC sur le lecteur " + lecteur.getName());

		Card carte = null;
		try {
			if (!lecteur.waitForCardPresent(DELAI_TELEPHONE)) {
				logger.error("Lecture NFC : aucun téléphone sur le lecteur");
				return new RetourNFC("", CODE_PAS_DE_TELEPHONE);
			}
			carte = lecteur.connect("*");
			CardChannel canal = carte.getBasicChannel();

			// SELECT by name (P1 0x04) with Le 256, so the response may carry data; only status
			// 9000 counts as accepted.
			ResponseAPDU rep = canal.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, HexFormat.of().parseHex(aid), 256));
			if (rep.getSW() != 0x9000) {
				logger.error("Lecture NFC : sélection de l'application " + aid + " refusée (" + Integer.toHexString(rep.getSW()) + ")");
				return new RetourNFC("", CODE_SELECTION_REFUSEE);
			}

			// Lecture des données par blocs, jusqu'à un bloc incomplet ou la fin du fichier
			ByteArrayOutputStream donnees = new ByteArrayOutputStream();
			while (true) {
				int offset = donnees.size();
				// P1-P2 carry the offset on 15 bits with the top bit of P1 cleared; for example,
				// offset 300 (0x12C) gives P1 0x01 and P2 0x2C.
				rep = canal.transmit(new CommandAPDU(0x00, 0xB0, (offset >> 8) & 0x7F, offset & 0xFF, 256));
				if (rep.getSW() != 0x9000 && rep.getSW() != 0x6282) {
					// 6B00 (wrong P1-P2, here an offset past the end) after some data means the
					// previous block ended exactly at the file end; a 512-byte file gives two full
					// blocks, then 6B00 at offset 512, and returns 512 bytes. At offset 0, 6B00 is
					// an error.
					if (offset > 0 && rep.getSW() == 0x6B00) break;
					logger.error("Lecture NFC : lecture refusée (" + Integer.toHexString(rep.getSW()) + ")");
					return new RetourNFC("", CODE_ERREUR_LECTURE);
				}
				donnees.write(rep.getData());
				// Status 6282 or a block shorter than 256 bytes marks the end; an empty file
				// answers 9000 with no data, so the result is an empty string with CODE_OK.
				if (rep.getSW() == 0x6282 || rep.getData().length < 256) break;
			}
			logger.info("Lecture NFC : " + donnees.size() + " octets lus");
			return new RetourNFC(new Base64().encode(donnees.toByteArray()), CODE_OK);
		} catch (Exception e) {
			logger.error("Lecture NFC : erreur de communication avec le téléphone", e);
			return new RetourNFC("", CODE_PAS_DE_TELEPHONE);
		} finally {
			if (carte != null) {
				// disconnect(false) leaves the card unreset; its exceptions are swallowed so they
				// cannot replace the value already returned.
				try { carte.disconnect(false); } catch (Exception e) { }
			}
		}
	}
}
