/*
 * Reads the field's comma-separated text as a list of trimmed tag names, and writes a list back
 * joined with ", ".
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/**
 * Tag names typed with commas between them.
 */
public class TagsField extends JTextField {

	public List<String> getSelectedTags() {
		List<String> tags = new ArrayList<>();
		for (String tag : getText().split(",")) {
			// Blank entries are dropped, e.g. "a, ,b," gives [a, b].
			if (!tag.trim().isEmpty()) {
				tags.add(tag.trim());
			}
		}
		return tags;
	}

	public void setSelectedTags(List<String> tags) {
		setText(String.join(", ", tags));
	}
}
