package com.pelnovia.apps.md.view.gui;

import java.util.ResourceBundle;

/**
 * The program's texts, from the strings resource.
 */
public class MDResources {

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.pelnovia.apps.md.view.gui.strings");

	public String getString(String key) {
		return bundle.getString(key);
	}

	/** The text for a constant is kept under the constant's name. */
	public String getString(Enum<?> key) {
		return getString(key.name());
	}
}
