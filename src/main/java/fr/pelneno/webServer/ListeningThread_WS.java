package fr.pelneno.webServer;

import fr.pelneno.DemonMain;

public class ListeningThread_WS extends Thread {

	public ListeningThread_WS(int port, DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
	}
}
