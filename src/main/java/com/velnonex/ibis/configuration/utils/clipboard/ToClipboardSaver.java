/*
 * Saves panel content to the clipboard instead of a file: a document goes to keep(Document), which
 * shows a success message, and text goes to keep(String). The parent, name and mimeType arguments
 * are ignored, and each save replaces all clipboard content, including variables and workflow.
 */
package com.velnonex.ibis.configuration.utils.clipboard;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelSaver;

import java.awt.Component;

import javax.swing.Icon;

import org.dom4j.Document;

public class ToClipboardSaver implements XmlPanelSaver {

	public ToClipboardSaver() {
		super();
	}

	public String getMenuEntry() {
		return BasePanel.getLangString("SaveToClipboard");
	}

	public Icon getMenuIcon() {
		return ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png");
	}

	@Override
	public void save(final Component parent, final Document document, final String name, final String mimeType) {
		TestResultsClipboard.keep(document);
	}

	@Override
	public void save(final Component parent, final String data, final String name, final String mimeType) {
		TestResultsClipboard.keep(data);
	}

	public boolean isLicenced() {
		return true;
	}

}
