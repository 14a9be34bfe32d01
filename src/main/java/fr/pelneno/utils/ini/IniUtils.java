package fr.pelneno.utils.ini;

public class IniUtils {

	public IniUtils() {
	}

	public void load(String fileName) {
		throw new UnsupportedOperationException();
	}

	public String get(String section, String key) {
		throw new UnsupportedOperationException();
	}
}
