package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;

public class DemonXMLRPCServeur extends Thread {

	public DemonXMLRPCServeur(int port, DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
	}
}
