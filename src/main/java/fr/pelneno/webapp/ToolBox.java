/*
 * Changes java.library.path at runtime so that later native library loads can see the new folders.
 */
package fr.pelneno.webapp;

import java.lang.reflect.Field;

public class ToolBox {

	/**
	 * Change java.library.path en cours d'exécution. Sur les JVM qui gardent les chemins en cache
	 * dans ClassLoader.sys_paths, le cache est vidé pour qu'ils soient relus au prochain chargement.
	 */
	public static void setLibraryPath(String libraryPath) throws Exception {
		System.setProperty("java.library.path", libraryPath);
		try {
			// sys_paths is looked up by reflection. When the field is absent, NoSuchFieldException
			// is ignored and only the property is set; other reflection failures propagate to the
			// caller.
			Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");
			sysPaths.setAccessible(true);
			sysPaths.set(null, null);
		} catch (NoSuchFieldException e) {
			// JVM récente : pas de cache à vider
		}
	}
}
