package fr.pelneno.socket;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class PingServer extends Thread {

	public PingServer(int statut, long periodMs, ObjectOutputStream fluxOut, ObjectInputStream fluxIn, Socket sock) {
	}

	public void setStatut(int statut) {
		throw new UnsupportedOperationException();
	}
}
