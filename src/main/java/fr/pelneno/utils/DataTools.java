package fr.pelneno.utils;

public class DataTools {

	public static String getCardDescription(int cardType) {
		throw new UnsupportedOperationException();
	}
}
