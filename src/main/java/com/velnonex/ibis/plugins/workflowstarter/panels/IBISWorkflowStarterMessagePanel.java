/*
 * Wizard step that lets the user attach a static output message from a local file, a repository
 * object or the test results clipboard. Each source fills the shared doc field, and
 * addDocumentProperty mirrors its name, size and content type into read-only fields. savePanel
 * writes the flag, the document and an encoded checksum into the model, which the runtime execute
 * method reads back by the same keys. The setFields method must run when a mode is prepared so
 * that doc and the controls reflect the stored model.
 */
package com.velnonex.ibis.plugins.workflowstarter.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.StartFileContentDialog;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;

public class IBISWorkflowStarterMessagePanel extends ConnectorWizardBasePanel implements I_FileChangeListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowStarterMessagePanel.class);
	private IBISJCheckBox useStaticOutputMessage;
	private FileField filename;
	private IBISJTextField filesize, filetype;
	private IBISJButton removeFileButton;
	private IBISImageButton fBtnShowContent;
	/**
	 * Current document. reInitInternalDocument and setFields replace it outright rather than
	 * clearing it.
	 */
	private InternalDocumentProperty doc;
	
	/**
	 * Property keys that the runtime plugin reads, so renaming one here breaks the lookup in
	 * IBISWorkflowStarter.
	 */
	public final static class Property {

		public final static String USEOUTPUTMESSAGEFILE = "UseStaticOutputMessageFile";
		public final static String OUTPUTMESSAGE = "StaticOutputMessage";
		public final static String OUTPUTMESSAGEMD5 = "StaticOutputMessageMD5";

	}
	
	public IBISWorkflowStarterMessagePanel() {
		setTitle(getLangString("WorkflowStarter.Wizard.title"));
		setDescription(getLangString("WorkflowStarter.Wizard.description"));
		// Starts with an empty document, so savePanel can run before any file has been chosen.
		doc = new InternalDocumentProperty(Property.OUTPUTMESSAGE);
	}

	@Override
	public void initializePanel() {
		Tracer.debug("initializePanel()");
		JPanel wizardPanel = new JPanel();
		wizardPanel.setLayout(new BorderLayout());
		wizardPanel.add(createFilePanel(), BorderLayout.CENTER);
		add(wizardPanel);
	}

	private JPanel createRightButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		IBISImageButton btnLoadFromRepository =
			IBISComponentFactory.createImageButton("16x16/colored/context-menu_repository-open_16.png",
					getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.RepositoryBrowse"), 
					new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					loadFromRepository();
				}

			}).withName("RepositoryBrowse");
		IBISImageButton btnLoadFromClipboard = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_PASTE,
				getLangString("PasteFromClipboard"), 
				new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				loadFromClipboard();
			}

		}).withName("VariablesFromClipboard");
		fBtnShowContent = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_EDIT,
				BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.ShowContent"),
				new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showContent();
			}
		}).withName("ShowContent");
		// Showing content needs a document, so the button stays disabled until
		// internalDocumentAdded enables it.
		fBtnShowContent.setEnabled(false);

		buttonPanel.add(btnLoadFromRepository);
		buttonPanel.add(btnLoadFromClipboard);
		buttonPanel.add(fBtnShowContent);
		return buttonPanel;
	}

	/**
	 * Setting the path while this panel listens on the field is what loads the file, through
	 * fileChanged. If no result file exists, the user is informed and nothing changes.
	 */
	private void loadFromClipboard() {
		if (!TestResultsClipboard.existsTestResultFile()) {
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("TestResultsClipboard.loader.empty"));
			return;
		}
		File testResultFile = TestResultsClipboard.getTestResultFile();
		filename.setFilePath(testResultFile.getAbsolutePath());
	}

	/**
	 * The selection is read only after setVisible returns. A cancelled dialog leaves doc
	 * untouched.
	 */
	private void loadFromRepository() {
		RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(
				this, 1);
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		}
		RepositoryObject repObj = dialog.getSelectedRepositoryObject();
		setRepositoryObject(repObj);
	}

	/**
	 * Watch point files are unpacked to their data stream and closed in a finally block. Other
	 * objects are streamed as they are, with the repository's content type. Either way the
	 * document takes the repository object's name. Errors are logged and shown, and doc may
	 * already hold part of the update.
	 */
	private void setRepositoryObject(RepositoryObject repObj) {
		try {
			WatchPointFile wpf = WatchPointRepositoryUtil.getWatchPointFile(repObj);
			if (wpf != null) {
				try {
					setWatchPointFile(wpf);
				}
				finally {
					wpf.close();
				}
			}
			else {
				doc.setValue(GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repObj.getPath(), null));
				doc.setDocContentType(repObj.getContentType());
			}
			doc.setDocName(repObj.getName());
			addDocumentProperty(doc);
		} catch (IOException e) {
			Tracer.warn("setRepositoryObject()", e);
			IBISMessage.getInstance().showError(this, e);
		} catch (VelnonexException e) {
			Tracer.warn("setRepositoryObject()", e);
			IBISMessage.getInstance().showError(this, e);
		}
	}

	private void setWatchPointFile(WatchPointFile wpf) throws VelnonexException {
		doc.setValue(wpf.getDataStreamFileContent());
		// The content type is worked out from the data stream file itself, not taken from the
		// repository.
		doc.setDocContentType(IBISContentType.newInstance(wpf.getDataStreamFile()).toString());
	}
	
	private void showContent() {
		StartFileContentDialog dialog = new StartFileContentDialog(this, getRepositoryPath());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// First tries to parse the content as XML. When that yields no document, a second stream
		// is read and shown as plain text.
		NamespaceAware nsa = new NamespaceAware(doc.getInputStream());
		if (nsa.getDocument() == null) {
			dialog.setContent(FileUtil.readInputStream(doc.getInputStream(),
					true));
		} else {
			dialog.setContent(nsa);
		}
		dialog.setVisible(true);
	}

	/**
	 * Returns whatever the filename field shows, which for repository picks is the object name set
	 * through setFileName.
	 */
	public String getRepositoryPath() {
		return getFileName();
	}

	private String getFileName(){
		return filename.getFile();
	}
	
	/**
	 * Drops the document in favour of a fresh one with no content, and unchecks and disables the
	 * checkbox. A later savePanel then takes the removal branch whenever the new document's size
	 * is not above zero.
	 */
	private void reInitInternalDocument(){
		doc = new InternalDocumentProperty(Property.OUTPUTMESSAGE);
		useStaticOutputMessage.setSelected(false);
		useStaticOutputMessage.setEnabled(false);
		removeFileButton.setEnabled(false);
		fBtnShowContent.setEnabled(false);
		
		setFileName("");
		setFileSize(0);
		setFileType("");
	}
	
	/**
	 * Picking a document also turns the static message option on, so the user has to uncheck it
	 * explicitly to keep the file without using it.
	 */
	private void  internalDocumentAdded(){
		useStaticOutputMessage.setEnabled(true);
		useStaticOutputMessage.setSelected(true);
		removeFileButton.setEnabled(true);
		fBtnShowContent.setEnabled(true);
	}
	
	/**
	 * Name, size and type fields are read-only. The file only changes through the chooser, the
	 * load buttons or the remove button.
	 */
	private JPanel createFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowStarter.Wizard.GroupFile.headerTitle"));
		useStaticOutputMessage = IBISComponentFactory.createCheckBox(getLangString("WorkflowStarter.Wizard.GroupFile.useFileCheckBox")).withName("UseStaticOutputMessage");
		JPanel filenamePanel = new JPanel(new BorderLayout(5, 5));
		filename = new FileField(getLangString("WorkflowStarter.Wizard.GroupFile.filenameLabel"), FileField.FILECHOOSER_TYPE_OPEN);
		filename.addFileChangeListener(this);
		filenamePanel.add(filename, BorderLayout.CENTER);
		filenamePanel.add(createRightButtonPanel(), BorderLayout.EAST);
		filesize = IBISComponentFactory.createTextField().withName("FileSize");
		filetype = IBISComponentFactory.createTextField().withName("FileType");
		removeFileButton = IBISComponentFactory.createButton(getLangString("WorkflowStarter.Wizard.GroupFile.removeFileButton")).withName("RemoveFile");
		removeFileButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				reInitInternalDocument();
			}
		});

		panel.addAsRow(useStaticOutputMessage);
		panel.addAsRow(filenamePanel);
		panel.addAsRow("WorkflowStarter.Wizard.GroupFile.fileSizeLabel", filesize);
		panel.addAsRow("WorkflowStarter.Wizard.GroupFile.fileTypeLabel", filetype);
		panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{removeFileButton}));
		
		filename.setEditable(false);
		filesize.setEditable(false);
		filetype.setEditable(false);
		return panel;
	}


	/**
	 * Called by the file field for local files. It handles watch point files the same way as
	 * setRepositoryObject, but names the document after the local file. Any exception is logged
	 * and shown, and doc may already be partly changed.
	 */
	public void fileChanged(File newFile) {
			try {
				if (WatchPointRepositoryUtil.isWatchPointFile(newFile)) {
					WatchPointFile wpf = null;
					try {
						wpf = new WatchPointFile(newFile);
						setWatchPointFile(wpf);
					}
					finally {
						if (wpf != null) {
							wpf.close();
						}
					}
				}
				else {
					doc.setValue(newFile);
				}
				doc.setDocName(newFile.getName());
				addDocumentProperty(doc);
			}
			catch (Exception e) {
				Tracer.warn("fileChanged()", e);
				IBISMessage.getInstance().showError(this, e);
			}
	}

	public void prepareComponents() {

	}

	/**
	 * The parent disables every component in view mode. This override restores the show-content
	 * button so a saved document can still be viewed.
	 */
	@Override
	protected void disableComponentsInModeView() {
		boolean enabled = fBtnShowContent.isEnabled();
		super.disableComponentsInModeView();
		fBtnShowContent.setEnabled(enabled);
	}

	public void prepareElementsForModeView() {
		setFields();
	}

	public void prepareElementsForModeEdit() {
		setFields();
	}

	public void prepareElementsForModeNew() {
		setFields();

	}

	/**
	 * Every state is accepted, including the checkbox being checked with no document. In that case
	 * savePanel removes the message properties and execute writes nothing.
	 */
	public WizardErrors validatePanel() {
		//nothing to validate here...
		return new WizardErrors();
	}

	/**
	 * Controls are disabled first, and addDocumentProperty enables them again only when a stored
	 * document exists. Because internalDocumentAdded also checks the box, the final line overrides
	 * it with the saved flag. For example, a stored document with the flag false ends up shown but
	 * unchecked.
	 */
	private void setFields() {
		useStaticOutputMessage.setEnabled(false);
		removeFileButton.setEnabled(false);
		IBISProperty outputMessageProperty = getModel().get(Property.OUTPUTMESSAGE);
		if(outputMessageProperty instanceof InternalDocumentProperty ) {
			doc = (InternalDocumentProperty)outputMessageProperty;
			addDocumentProperty(doc);
		}
		else {
			reInitInternalDocument();
		}
		
		useStaticOutputMessage.setSelected(getModel().getBoolProperty(Property.USEOUTPUTMESSAGEFILE));
	}

	private void addDocumentProperty(InternalDocumentProperty docProperty) {
		setFileName(docProperty.getDocName());
		setFileSize(docProperty.getDocSize());
		setFileType(docProperty.getDocContentType());
		internalDocumentAdded();
	}
	
	private void setFileType(String fileType) {
		filetype.setText(fileType);
	}
	
	private void setFileSize(long size) {
		filesize.setText(Formatter.formatFileSize(size));
	}
	
	/**
	 * The listener is detached while the path is set so that this call does not trigger
	 * fileChanged. Otherwise fileChanged would treat a repository name, or the empty string used
	 * on reset, as a local file.
	 */
	private void setFileName(String fileName){
		filename.removeFileChangeListener(this);
		filename.setFilePath(fileName);
		filename.addFileChangeListener(this);
	}


	/**
	 * The flag is always saved. The document is stored under the key it was created with, together
	 * with its encoded checksum, only when its size is above zero. If encoding throws an
	 * IOException, only a warning is logged and the checksum property is not updated.
	 */
	public void savePanel() {
		getModel().setProperty(Property.USEOUTPUTMESSAGEFILE, useStaticOutputMessage.isSelected());
		if (doc.getDocSize() > 0) {
			getModel().setProperty(doc);
			try {
				getModel().setProperty(Property.OUTPUTMESSAGEMD5, new String(Encoder.encode(doc.getInputStream(), 7)));
			} catch (IOException ex) {
				Tracer.warn("savePanel()", ex);
			}
		}
		else {
			// Removing both keys makes execute find no document, so it writes nothing even when
			// the flag is saved as true.
			getModel().removeProperty(Property.OUTPUTMESSAGE);
			getModel().removeProperty(Property.OUTPUTMESSAGEMD5);
		}
	}

}
