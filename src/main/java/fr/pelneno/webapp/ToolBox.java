package fr.pelneno.webapp;

public class ToolBox {

	public static void setLibraryPath(String libraryPath) {
		throw new UnsupportedOperationException();
	}
}
