/*
 * Lets a file chooser list only directories, showing the description given to the constructor as
 * the filter's name.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories only.
 */
public class IBISDirectoryFilter extends FileFilter {

	private final String description;

	public IBISDirectoryFilter(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
