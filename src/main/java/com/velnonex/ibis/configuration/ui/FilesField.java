/*
 * Extends the single-file field so that several files can be picked at once. The chooser allows
 * multi-selection, and once the dialog is approved the chosen files are kept as an array while
 * their names, joined by a separator, replace the field's text.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;

import java.io.File;

import javax.swing.JFileChooser;

public class FilesField extends FileField {

	public static final String FILE_LIST_SEPARATOR = ";";

	private File[] selectedFiles = null;
	
	private String parentPath; 

	public FilesField(String label) {
		super(label);
	}

	@Override
	protected IBISFileChooser getFileChooser() {
		IBISFileChooser fileChooser = super.getFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
		return fileChooser;
	}

	private String getFileNames(File[] files) {
		if (files == null || files.length == 0) {
			parentPath = "";
			return "";
		}
		// Only the first file's folder is kept. For example, /data/a.txt and /data/b.txt give the
		// parent /data and the text a.txt;b.txt; with a trailing separator.
		parentPath = files[0].getParentFile().getAbsolutePath();
		StringBuilder fileNames = new StringBuilder("");
		for (File file : files) {
			fileNames.append(file.getName());
			fileNames.append(FILE_LIST_SEPARATOR);
		}
		return fileNames.toString();
	}

	public String getFiles() {
		return getFile(); 
	}
	
	public String getFilesParentPath() {
		return parentPath;
	}

	public File[] getSelectedFiles() {
		return selectedFiles;
	}

	@Override
	protected void openChooseFileDialog() {
		IBISFileChooser fileChooser = getFileChooser();
		// Uses the open dialog whatever chooser type was set.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selectedFiles = fileChooser.getSelectedFiles();
			getTextField().setText(getFileNames(selectedFiles));
			repaint();
		}
	}

}
