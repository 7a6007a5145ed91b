/*
 * Shows one repository file's text in an XML editor panel and reports whether the user changed it.
 * The edited text is handed back as a byte stream in the file's own encoding. setRepositoryObject
 * fills the panel, records the file name and encoding, and stores an MD5 digest of the loaded
 * text. isDirty compares a fresh digest of the current text with that stored one.
 * getDataInputStream encodes the current text with the recorded encoding. The panel is created
 * while the constructor builds the dialog, so setRepositoryObject and the getters are meant to be
 * called after construction.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.dialogs;

import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RepositoryFileEditDialog extends AbstractRepositoryObjectEditDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * The tracer is obtained for the abstract base class, so log entries from this dialog appear
	 * under that class's name.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRepositoryObjectEditDialog.class);
	private XmlPanel fXmlEditorPanel = null;
	private String fFileName = "";
	/**
	 * Encoding used to turn the editor text into bytes; it stays UTF-8 unless the repository
	 * object names another one.
	 */
	private String fEncoding = "UTF-8";
	private String fInitialContentMD5 = "";

	public RepositoryFileEditDialog(Component parent) {
		super(parent);
		init();
	}

	private void init() {
		buildDialog();
		setPreferredSize(new Dimension(800, 600));
		setTitle(getDialogTitle());
	}

	@Override
	protected JComponent createInputPane() {

		final JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);

		fXmlEditorPanel = new XmlPanel("");
		// The panel's own Save and Save As items are disabled. Edited text leaves the dialog only
		// through getContent and getDataInputStream.
		fXmlEditorPanel.setNeuItemEnable(true);
		fXmlEditorPanel.setOpenItemEnable(true);
		fXmlEditorPanel.setSaveItemEnable(false);
		fXmlEditorPanel.setSaveAsItemEnable(false);
		fXmlEditorPanel.setXPathSearchItemEnable(true);

		// Loader menu order is repository, then clipboard, then a separator, then URL.
		XmlPanelUtil.addRepositoryLoader(fXmlEditorPanel);
		XmlPanelUtil.addClipboardLoader(fXmlEditorPanel);
		fXmlEditorPanel.getLoaderMenu().addSeparator();
		XmlPanelUtil.addURLLoader(fXmlEditorPanel);

		panel.add(fXmlEditorPanel, BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return fXmlEditorPanel;
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("Repository.EditFileEntry.Dialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("Repository.EditFileEntry.Title");
	}

	/**
	 * Returns whether the content has been modified compared to the initial content set with method {@link #setRepositoryObject(RepositoryObject)}.
	 * 
	 * @return whether the content has been modified compared to the initial content set with method {@link #setRepositoryObject(RepositoryObject)}
	 */
	@Override
	public boolean isDirty() {
		// Comparing digests means any change to the text, even whitespace, marks the dialog dirty.
		// Editing back to exactly the loaded text clears the dirty state again.
		final String currentContentMD5 = Misc.encodeMD5(fXmlEditorPanel.getText());
		return !currentContentMD5.equals(fInitialContentMD5);
	}

	@Override
	public InputStream getDataInputStream() {
		try {
			// If the JVM does not support the recorded encoding, the error is logged under the
			// label performAction() and null is returned, so callers must handle a null stream.
			return new ByteArrayInputStream(getContent().getBytes(fEncoding));
		} catch (final UnsupportedEncodingException ex) {
			Tracer.error("performAction()", ex);
			return null;
		}
	}

	public String getContent() {
		return fXmlEditorPanel.getText();
	}

	public void setRepositoryObject(RepositoryObject repositoryObject) {
		final String contentEncoding = repositoryObject.getContentEncoding();
		// A missing encoding falls back to UTF-8. For example, an object with no content encoding
		// is later written back as UTF-8 bytes.
		fEncoding = contentEncoding != null ? contentEncoding : "UTF-8";
		fFileName = repositoryObject.getName();

		// The panel title shows the object's repository URL, and its location URI is derived from
		// the same object.
		fXmlEditorPanel.setTitle(RepositoryUtils.getRepositoryURL(repositoryObject).toString());
		fXmlEditorPanel.setLocationURI(UrlUtil.createURIFromRepositoryObject(repositoryObject));

		RepositoryObjectData.prepareXmlPanel(repositoryObject, fXmlEditorPanel);
		// The digest is taken only after prepareXmlPanel has filled the panel, so the baseline is
		// the text as loaded for this object.
		fInitialContentMD5 = Misc.encodeMD5(fXmlEditorPanel.getText());
	}

	@Override
	public String getRepositoryObjectName() {
		// Set by setRepositoryObject; it is an empty string before that call.
		return fFileName;
	}

	@Override
	public String getNewRepositoryObjectParentPath() {
		return null;
	}

	@Override
	protected boolean validateEditDialog() {
		// No extra validation; any editor content is accepted.
		return true;
	}

	@Override
	public String getComponentName() {
		return "RepositoryFileEdit";
	}
}
