package fr.pelneno;

public class InstallTools {

	public InstallTools() {
	}

	public void updateNetworkConfiguration(String configFileName, String value) {
		throw new UnsupportedOperationException();
	}
}
