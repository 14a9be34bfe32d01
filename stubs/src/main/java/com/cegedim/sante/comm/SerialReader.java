// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

public class SerialReader {

	public static AsyncSerialReader getAsyncReader(String portName) {
		throw new UnsupportedOperationException();
	}
}
