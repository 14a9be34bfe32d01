package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ConnexionSocket {

	protected Socket sock;

	protected ObjectOutputStream fluxOut;

	protected ObjectInputStream fluxIn;

	protected int modeECF;

	protected byte[] rsaPublicKey;

	protected EncryptionAlgorithm encryptionAlgorithm;

	public boolean generalException;

	public String securityDialect;

	public ConnexionSocket(InetAddress ip, int port, boolean cryptage) {
	}

	public boolean getShutdown() {
		throw new UnsupportedOperationException();
	}

	public void setShutdown(boolean shutdown) {
		throw new UnsupportedOperationException();
	}

	public void setRSAPublicKey(byte[] key) {
		throw new UnsupportedOperationException();
	}

	public void run() {
		throw new UnsupportedOperationException();
	}

	public void sendCommand(ExchangeMessage message) {
		throw new UnsupportedOperationException();
	}

	public void sendCommand(ExchangeMessage message, boolean flag, int modeECF) {
		throw new UnsupportedOperationException();
	}
}
