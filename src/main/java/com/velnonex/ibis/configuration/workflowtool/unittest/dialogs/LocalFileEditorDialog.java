/*
 * Dialog that shows and edits a file in an XmlPanel and writes the panel back to that file when
 * the dialog is confirmed. The file name is stored before buildDialog because createInputPane
 * creates the panel from it. After that, the constructor gives the panel a 500 by 400 preferred
 * size, the file name and the text MIME type.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Simple dialog which display an editor for the given file.
 */
public class LocalFileEditorDialog extends AbstractDialog{
	
	private static final long serialVersionUID = 1L;
	
	private final String fileName;
	private XmlPanel xmlPanel;

	/**
	 * @param parent
	 */
	public LocalFileEditorDialog(Component parent, String fileName) {
		super(parent);
		this.fileName = fileName;
		buildDialog();	
		setTitle(getDialogTitle());
		xmlPanel.setPreferredSize(new Dimension(500, 400));
		xmlPanel.setFileName(fileName);
        xmlPanel.setDataMimeType(MimeTypes.textMimeType);
	}
	
	public XmlPanel getXmlPanel(){
		return this.xmlPanel;
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		xmlPanel = new XmlPanel(fileName);	
		panel.add(xmlPanel, BorderLayout.CENTER);
		return panel;
	}
	
	public void setContent(String content){
		// The MIME type is set to text before the content is loaded, and the buttons are refreshed
		// afterwards to match the new content.
		xmlPanel.setDataMimeType(MimeTypes.textMimeType);
		xmlPanel.setText(content);
		xmlPanel.refreshButtons();
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return "Editor";
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return xmlPanel;
	}

	@Override
	protected boolean validateDialog() {
		// The MIME type and file name are applied again before saving so the save targets this
		// dialog's file as text; the dialog always validates as true.
		xmlPanel.setDataMimeType(MimeTypes.textMimeType);
		xmlPanel.setFileName(fileName);
		xmlPanel.save();
		
		return true;
	}
	
	@Override
	public String getComponentName() {
		return "XMLEditor";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void destruct() {
		// The null check and reset let destruct run more than once without touching a released
		// panel.
		if (xmlPanel != null) {
			xmlPanel.destruct();
			xmlPanel = null;
		}
		super.destruct();
	}
}
