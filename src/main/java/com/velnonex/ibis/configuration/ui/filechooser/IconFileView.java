/*
 * Keeps a map from lower-cased file suffix to icon; getIcon looks up the text after a file's last
 * dot. A null result lets the chooser fall back to the look and feel's icon.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * File view that shows an icon per file suffix; files with other suffixes and folders keep the
 * look and feel's icon.
 */
public class IconFileView extends FileView {

	private final Map<String, Icon> icons = new HashMap<>();

	/**
	 * @param suffix the file suffix without the dot, e.g. "xml"; compared ignoring case
	 */
	public void putIcon(String suffix, Icon icon) {
		// Locale.ROOT lower-cases the same way under any default locale, so stored keys and
		// lookups always agree.
		icons.put(suffix.toLowerCase(Locale.ROOT), icon);
	}

	@Override
	public Icon getIcon(File f) {
		if (f.isDirectory()) {
			return null;
		}
		String name = f.getName();
		// The last dot decides the suffix: "a.tar.gz" yields "gz", "notes." yields an empty
		// suffix, and a name with no dot gets null.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : icons.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}
}
