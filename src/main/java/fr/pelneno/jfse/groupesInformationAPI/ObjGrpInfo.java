package fr.pelneno.jfse.groupesInformationAPI;

import java.util.Vector;

public class ObjGrpInfo extends Vector<Object> {

	public ObjGrpInfo() {
	}

	public ObjGrpInfo getFromType(int typeGroupe) {
		throw new UnsupportedOperationException();
	}

	public byte[] genererBloc() {
		throw new UnsupportedOperationException();
	}
}
