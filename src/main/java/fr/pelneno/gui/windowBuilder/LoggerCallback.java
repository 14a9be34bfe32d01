/*
 * Receives serial reads, keeps the payload as UTF-8 text for getData, and disposes the dialog it
 * was built with on both success and error.
 */
package fr.pelneno.gui.windowBuilder;

import com.cegedim.sante.comm.SerialCallBack;
import com.cegedim.sante.comm.SerialException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serial callback - stores the data read and closes the scanner window
 */
public class LoggerCallback implements SerialCallBack {

	private String data = "";
	private FRM_Douchette frm = null;
	public String getData() {
		return data;
	}
	
	public LoggerCallback(FRM_Douchette frm) {this.frm = frm;}
	
    @Override
    public void handleDataRead(ByteArrayInputStream is) {
    	// Each read replaces the previous data rather than appending to it.
    	data = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    	if (frm != null) frm.dispose();
    }

    @Override
    public void handleException(SerialException exception) {
    	exception.printStackTrace();
    	// After a failure getData returns empty even if an earlier read succeeded.
    	data = "";
    	if (frm != null) frm.dispose();
    }
}
