/*
 * Keeps a client connection for the daemon, reading ExchangeMessage objects until shutdown. The
 * constructor registers itself on the DemonMain and calls run() directly, so it does not return
 * until the connection ends. Messages whose function name starts with "#" are decrypted, and every
 * non-PING message is passed as XML to TraitementSV while the DemonFrame shows connected, busy or
 * disconnected.
 */
package fr.pelneno.socket;

import fr.pelneno.DemonMain;
import fr.pelneno.TraitementSV;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnexionSocket_Demon extends ConnexionSocket{
	public static final Logger logger = LogManager.getLogger(ConnexionSocket_Demon.class);
	
	public DemonMain monDemon = null;
	public DemonFrame demonFrame = null;
	public FRM_ProgressBar progressBarFrame = null;
	public FRM_BusyFrame busyFrame = null;
	public boolean showPbar = false;
	public PingServer pingServer;

	public ConnexionSocket_Demon(InetAddress ip, int port, DemonMain monDemon, DemonFrame demonFrame, FRM_ProgressBar progressBarFrame, FRM_BusyFrame busyFrame, boolean cryptage, boolean showPbar, int modeECF) {
		super(ip, port, cryptage);
		this.monDemon = monDemon;
		this.demonFrame = demonFrame;
		// Set before run() blocks, so the daemon can reach this connection while messages are
		// processed.
		this.monDemon.sckDemon = this;
		this.progressBarFrame = progressBarFrame;
		this.busyFrame = busyFrame;
		this.showPbar = showPbar;
		this.modeECF = modeECF;
		run();
	}

	@Override
	public void setRSAPublicKey(byte[] key) {
		this.rsaPublicKey = key;
	}

	@Override
	public void run() {
		// lancement du ping
		pingServer = new PingServer(2, 5000L, fluxOut, fluxIn, sock);
		// After a read timeout GetDatafromSocket returns without setting shutdown, so this loop
		// re-enters it and reading resumes.
		while(!super.getShutdown()) {
			GetDatafromSocket();
		}
		pingServer.setStatut(0);
		if (demonFrame != null) demonFrame.setStatut(DemonMain.CONST_STATUS_DISCONNECTED);
	} // run

	
	private void GetDatafromSocket() {
		ExchangeMessage message;
		Base64 b64 = new Base64();
		
		try {
			//Boucle de traitement des messages de reception
			while(!super.getShutdown()){
				// Set on each pass, which also restores the connected state after a busy message
				// has been processed.
				if (demonFrame != null) demonFrame.setStatut(DemonMain.CONST_STATUS_CONNECTED); 
				message = (ExchangeMessage)fluxIn.readObject();
				if(message != null){
					// decryptage du message
					if (message.getNomFonction().startsWith("#")) {
						message.setNomFonction(new String(encryptionAlgorithm.decrypt(b64.decode(message.getNomFonction().substring(1)))));
						// Fixed-length wrappers are trimmed before Base64 decoding; a buffer
						// shorter than 17 characters makes substring throw, which the last catch
						// turns into a shutdown.
						message.setBuffer(new String(encryptionAlgorithm.decrypt(b64.decode(message.getBuffer().substring(8, message.getBuffer().length()-9)))));
						message.setArguments(new String(encryptionAlgorithm.decrypt(b64.decode(message.getArguments().substring(7, message.getArguments().length()-1)))));
					}
					if (!message.getNomFonction().equalsIgnoreCase("PING")) {
						if (demonFrame != null) demonFrame.setStatut(DemonMain.CONST_STATUS_BUSY);
						new TraitementSV(message.toXML(), this, modeECF, 0L, "");
					    // Only the first non-PING message in mode 2 does this: modeECF becomes 1
					    // and the ping gets status 1.
					    if (modeECF == 2) {
					    	modeECF = 1;
					    	pingServer.setStatut(1);
					    }
					} 
				} else {
					// A null object ends the exchange.
					super.setShutdown(true);
					sock.close();
				}
			}
		} 
		catch (SocketTimeoutException timeoutE) { // timeout : les flux (et la socket) restent ouverts, la lecture reprend
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String monHeure = sdf.format(new Date());
			logger.info("TimeOutException - "+monHeure+" : "+timeoutE.getMessage()+" - (cause probable d'inactivité)");
		}
		catch (InterruptedIOException e){ // autres erreurs d'IO
				logger.error("Erreur - InterruptedIOException ", e);
				generalException = true;
				super.setShutdown(true);
		} catch (Exception e) {
			// Any other failure, such as end of stream, ends the connection; it is logged only
			// when it carries a message.
			if (e.getMessage() != null) logger.error("Erreur : ", e);
			generalException = true;
			super.setShutdown(true);
		} 
	}
}
