// Stand-in (stubs/) for the outside library com.cegedim: only the members the daemon calls; see README.
package com.cegedim.sante.comm;

import java.io.ByteArrayInputStream;

public interface SerialCallBack {

	public void handleDataRead(ByteArrayInputStream is);

	public void handleException(SerialException exception);
}
