// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

@SuppressWarnings("serial")
public class SerialException extends Exception {

	public SerialException(String message, Throwable cause) {
		super(message, cause);
	}
}
