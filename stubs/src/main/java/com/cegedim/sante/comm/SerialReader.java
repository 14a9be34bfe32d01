// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Donne le lecteur asynchrone du port série nommé (ex. /dev/ttyUSB0, /dev/pts/3, COM3), par jSerialComm.
 */
public class SerialReader {

	public static AsyncSerialReader getAsyncReader(String portName) throws SerialException {
		try {
			return new AsyncSerialReader(SerialPort.getCommPort(portName));
		} catch (Exception e) {
			throw new SerialException("Port série introuvable : " + portName, e);
		}
	}
}
