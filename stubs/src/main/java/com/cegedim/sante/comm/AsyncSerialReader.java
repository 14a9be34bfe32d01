// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Lecture asynchrone d'un port série : read() ouvre le port, lit dans un fil à part jusqu'à la fin de ligne
 * (CR ou LF, comme une douchette) ou jusqu'au délai, puis remet les octets lus au callback enregistré
 * (sans la fin de ligne), ou une SerialException si rien n'a été lu ou si le port ne s'ouvre pas.
 */
public class AsyncSerialReader {

	private final SerialPort port;
	private SerialCallBack callback;

	AsyncSerialReader(SerialPort port) {
		this.port = port;
	}

	public void register(SerialCallBack callback) {
		this.callback = callback;
	}

	/** Le booléen de la bibliothèque d'origine n'a pas de rôle connu ici. */
	public void read(int timeoutMs, boolean flag) {
		Thread t = new Thread(() -> lire(timeoutMs), "AsyncSerialReader " + port.getSystemPortPath());
		t.setDaemon(true);
		t.start();
	}

	private void lire(int timeoutMs) {
		ByteArrayOutputStream lu = new ByteArrayOutputStream();
		try {
			if (!port.openPort()) throw new SerialException("Ouverture impossible du port " + port.getSystemPortPath(), null);
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
			long fin = System.currentTimeMillis() + timeoutMs;
			byte[] tampon = new byte[256];
			boolean finLigne = false;
			while (!finLigne && System.currentTimeMillis() < fin) {
				int n = port.readBytes(tampon, tampon.length);
				if (n < 0) throw new SerialException("Erreur de lecture du port " + port.getSystemPortPath(), null);
				for (int i = 0; i < n && !finLigne; i++) {
					if (tampon[i] == '\r' || tampon[i] == '\n') finLigne = lu.size() > 0;
					else lu.write(tampon[i]);
				}
			}
			if (lu.size() == 0) throw new SerialException("Rien lu sur le port " + port.getSystemPortPath() + " en " + timeoutMs + " ms", null);
		} catch (SerialException e) {
			port.closePort();
			if (callback != null) callback.handleException(e);
			return;
		}
		port.closePort();
		if (callback != null) callback.handleDataRead(new ByteArrayInputStream(lu.toByteArray()));
	}
}
