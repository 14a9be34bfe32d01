/*
 * Shared window style settings kept as public static fields, which windows read directly.
 */
package fr.pelneno.gui;

import java.awt.Color;
import java.awt.Font;

/**
 * Aspect des fenêtres : style d'affichage des traitements, couleurs et polices.
 */
public class GuiConfiguration {

	// 0 = fenêtre de progression (FRM_ProgressBar), 1 = fenêtre d'attente (FRM_BusyFrame)
	public static int CONST_STYLE = 1;

	/**
	 * RGB components 0, 159 and 203.
	 */
	public static Color FORECOLOR_STRONG = new Color(0, 159, 203);

	public static Font MAINFONT_18 = new Font(Font.SANS_SERIF, Font.BOLD, 18);

	public GuiConfiguration() {
		// les valeurs sont posées à la déclaration, avant toute fenêtre
	}
}
