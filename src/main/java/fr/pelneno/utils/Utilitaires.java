package fr.pelneno.utils;

public class Utilitaires {

	public static String WIN_PROGRAMFILES;

	public static String WIN_WINDIR;

	public static String WIN_SYSTEM32;

	public static String WIN_API_SSV;

	public static String WIN_API_SRT;

	public static String WIN_API_STS;

	public static String WIN_API_ADM;

	public static String MAC_API_SSV;

	public static String MAC_API_SRT;

	public Utilitaires() {
	}

	public static int getOSType() {
		throw new UnsupportedOperationException();
	}

	public static String getPID() {
		throw new UnsupportedOperationException();
	}

	public static void appleScriptActivateWindow() {
		throw new UnsupportedOperationException();
	}

	public static void restartDaemon() {
		throw new UnsupportedOperationException();
	}

	public static String getCPSName(String ressourcePSCryptolib) {
		try {
			// carte lue une seule fois par lecteur : gardée dans la cartographie
			com.cegedim.clm.cryptolib.model.CPSCard cps = fr.pelneno.TraitementSV.cacheCartographie.get(ressourcePSCryptolib);
			if (cps == null) {
				com.cegedim.clm.cryptolib.CryptoLibWrapper.setResource(ressourcePSCryptolib);
				cps = com.cegedim.clm.cryptolib.CryptoLibWrapper.readCardLite();
				if (cps == null) {
					return "";
				}
				fr.pelneno.TraitementSV.cacheCartographie.put(ressourcePSCryptolib, cps);
			}
			return cps.getInfosPS().getPrenomUsuel() + " " + cps.getInfosPS().getNomExerc();
		} catch (Exception e) {
			org.apache.logging.log4j.LogManager.getLogger(Utilitaires.class).error("Lecture du porteur de la CPS du lecteur " + ressourcePSCryptolib + " impossible", e);
			return "";
		}
	}

	public static String getCpsReaderName(String immatriculation) {
		try {
			// lecteurs qui portent une carte CPS (type 2), selon la configuration SESAM-Vitale
			fr.pelneno.StreamSV stream = fr.pelneno.SesamVitaleMT.ssvLireConfiguration();
			fr.pelneno.jfse.groupesInformationAPI.ObjGrpInfo grp67 = new fr.pelneno.jfse.serveur.decodageAPI.DecodageAPI()
					.decodeBufferComplet(new fr.pelneno.jfse.serveur.decodageAPI.Base64().decode(stream.getBuffer())).getFromType(67);
			for (int i = 0; i < grp67.size(); i++) {
				fr.pelneno.jfse.groupesInformationAPI.GRP_0067 lecteur = (fr.pelneno.jfse.groupesInformationAPI.GRP_0067) grp67.elementAt(i);
				if (lecteur.TypeCarte.equals("2")) {
					com.cegedim.clm.cryptolib.model.CPSCard cps = fr.pelneno.TraitementSV.cacheCartographie.get(lecteur.NomLecteurPCSC);
					if (cps == null) {
						com.cegedim.clm.cryptolib.CryptoLibWrapper.setResource(lecteur.NomLecteurPCSC);
						cps = com.cegedim.clm.cryptolib.CryptoLibWrapper.readCardLite();
						if (cps != null) {
							fr.pelneno.TraitementSV.cacheCartographie.put(lecteur.NomLecteurPCSC, cps);
						}
					}
					if (cps != null && immatriculation.equals(cps.getInfosPS().getIdNatPS())) {
						return lecteur.NomLecteurPCSC;
					}
				}
			}
		} catch (Exception e) {
			org.apache.logging.log4j.LogManager.getLogger(Utilitaires.class).error("Recherche du lecteur de la CPS " + immatriculation + " impossible", e);
		}
		return "";
	}

	public String xmlFormat(String value) {
		throw new UnsupportedOperationException();
	}

	public void lireSesamIni() {
		throw new UnsupportedOperationException();
	}
}
