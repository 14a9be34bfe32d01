package fr.pelneno.gui;

import java.awt.Color;
import java.awt.Font;

public class GuiConfiguration {

	public static int CONST_STYLE;

	public static Color FORECOLOR_STRONG;

	public static Font MAINFONT_18;

	public GuiConfiguration() {
	}
}
