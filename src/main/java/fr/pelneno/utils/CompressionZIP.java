/*
 * Reads a ZIP archive held in memory and returns the bytes of its first entry only; any other
 * entries are ignored.
 */
package fr.pelneno.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Compression ZIP en mémoire.
 */
public class CompressionZIP {

	public CompressionZIP() {
	}

	/**
	 * Rend le contenu du premier fichier d'une archive ZIP.
	 */
	public static byte[] unzipDataFromBytes(byte[] zipped) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			// An archive with no entry raises IOException instead of returning an empty array, and
			// readAllBytes then reads to the end of that first entry.
			if (zis.getNextEntry() == null) {
				throw new IOException("Archive ZIP vide");
			}
			return zis.readAllBytes();
		}
	}
}
