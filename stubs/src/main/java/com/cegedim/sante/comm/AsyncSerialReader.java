// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

public class AsyncSerialReader {

	public void register(SerialCallBack callback) {
		throw new UnsupportedOperationException();
	}

	public void read(int timeoutMs, boolean flag) {
		throw new UnsupportedOperationException();
	}
}
