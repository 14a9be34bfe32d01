package fr.pelneno.jfse.serveur.decodageAPI;

import fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo;

public class DecodageAPI {

	public DecodageAPI() {
	}

	public ObjGrpInfo decodeBufferComplet(byte[] buffer) {
		throw new UnsupportedOperationException();
	}
}
