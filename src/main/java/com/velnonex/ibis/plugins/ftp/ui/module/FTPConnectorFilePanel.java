/*
 * Builds a wizard page that edits the file settings of an FTP connector module, with one layout
 * for input (read) connectors and another for output (write) connectors, chosen from the module
 * model. initializePanel creates every control once and wires item listeners that enable, hide or
 * clear dependent controls as the user changes modes. prepareComponents then sets visibility,
 * hints and mandatory flags from the model's direction, scheduler flag and server name. In edit
 * and view mode setFields copies model properties into the controls, validatePanel checks the file
 * and folder names, and savePanel writes the controls back after removing the other direction's
 * properties. All these steps share the control fields, so initializePanel must run before any of
 * the others.
 */
package com.velnonex.ibis.plugins.ftp.ui.module;

import com.velnonex.ibis.configuration.admin.actions.OpenRemoteFileChooserAction;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class FTPConnectorFilePanel extends ModuleEditorWizardBasePanel {

	/**
	 * Card keys for configurationPanel: the file-check card is shown in file mode and the
	 * folder-limits card in folder mode, both through showCard.
	 */
	private static final String FILE_VALIDATION_PANEL = "file_validation_panel";
	private static final String FOLDER_CONFIGURATION_PANEL = "folder_configuration_panel";

	private JComponent remoteFileChooserComponent;
	
	/**
	 * Model key for the remote path: folder plus file name in wildcard mode, but only the folder
	 * in regex mode, where the pattern goes to RegExpExpression instead; see getPathName and
	 * setFields.
	 */
	private static final String PROPERTY_KEY_FILENAME = "FileName";
	private static final String PROPERTY_KEY_USE_WILDCARD_FROM_WFC = "UseFileWildcardNameFromWF";
	private static final String PROPERTY_KEY_DELETE_FILE = "DeleteFile";
	/**
	 * DeleteNonEmptyFolder and DeleteEmptyFolder back ckbDeleteBaseDirectory and
	 * ckbDeleteEmptyDirectory; on load, a DeleteFolder flag also checks the empty-folder box.
	 */
	private static final String PROPERTY_KEY_DELETE_NON_EMPTY_DIRECTORY = "DeleteNonEmptyFolder";
	private static final String PROPERTY_KEY_DELETE_EMPTY_DIRECTORY = "DeleteEmptyFolder";
	public static final String PROPERTY_KEY_RENAME_FILE = "RenameFile";
	private static final String PROPERTY_KEY_FILENAME_RENAME_SUFFIX = "SuffixName";
	public static final String PROPERTY_KEY_FILENAME_RENAME_PREFIX = "PrefixName";
	/**
	 * Fallback suffix used by setFields when the model has no SuffixName; a newly built panel
	 * shows .Ok in the suffix field until setFields runs.
	 */
	private static final String DEFAULT_SUFFIX_NAME = ".ok";
	private static final String DEFAULT_PREFIX_NAME = "";
	/**
	 * Holds the max-read-per-call spinner value; setFields parses it as an integer, defaulting to
	 * DEFAULT_MAX_READ_PER_CALL.
	 */
	private static final String PROPERTY_KEY_MAX_FILE_NUMBERS = "MaxFileNumbers";
	/**
	 * The three file-check flags are written together only when a check other than the default
	 * no-check option is chosen, and removed otherwise; setFields tests them in this order and the
	 * first true one wins.
	 */
	private static final String PROPERTY_KEY_CHECK_EXISTS = "CheckExists";
	private static final String PROPERTY_KEY_CHECK_NOT_EXISTS_XML = "CheckNotExistsXML";
	private static final String PROPERTY_KEY_CHECK_NOT_EXISTS = "CheckNotExists";
	/**
	 * Read as a boolean in prepareComponents to decide whether the max-read-per-call spinner is
	 * enabled for input connectors.
	 */
	private static final String PROPERTY_KEY_SCHEDULER = "SCHEDULER";
	private static final String PROPERTY_KEY_USE_FILENAME_FROM_WFC = "UseFileNameFromWF";
	/**
	 * Server name property whose text gates SFTP-only options: containing sftp shows the
	 * delete-empty-folder box and the permission panel, starting with SFTP (any case) restores and
	 * adjusts permissions, and containing ftps: or sftp: disables the browse button.
	 */
	private static final String PROPERTY_KEY_SERVER_NAME = "ServerName";

	private static final String DEFAULT_MAX_READ_PER_CALL = "1";
	private static final String DEFAULT_MAX_FILE_SIZE = "10MB";
	/**
	 * Folder-mode file-count spinner starts at 100 and is bounded to 1..100000000 with step 1.
	 */
	private static final int DEFAULT_MAX_FILE_COUNT = 100;
	private static final int MAX_FILE_COUNT = 100000000;
	private static final int MIN_FILE_COUNT = 1;

	private static final String PANEL_FILE_INPUT = "file_input";
	private static final String PANEL_FILE_OUTPUT = "file_output";
	
	//Input panels
	// Folder panel components
	private IBISJTextField txtFolderName;

	// File panel components
	private IBISJTextField txtFileName;
	private IBISJTextField txtSuffix;
	private IBISJTextField txtPrefix;
	/**
	 * Shows the three-digit octal permission string built by the R/W/X listeners; made read-only
	 * for SFTP output in prepareComponents and saved as PermissionValue.
	 */
	private IBISJTextField txtPermissionValue;
	/**
	 * Applies only in wildcard mode; regex mode disables it, and saveInputProperties then stores
	 * false even if it is checked.
	 */
	private IBISJCheckBox ckbUsePreviousWildcardContent;
	private IBISJSpinner spnMaxFileCount;
	/**
	 * Files per call, 1..1000; its row is visible only when the scheduler is active.
	 */
	private IBISJSpinner spnMaxReadPerCall;
	
	/**
	 * Wraps txtMaxFileSize with a button that opens FileSizeDialog; enabled only while
	 * ckbMaxFileSize is checked.
	 */
	private BrowsableTextComponent txtMemoryUsage;
	/**
	 * Cannot be typed into; holds a size string such as 10MB that is saved as a FileSizeProperty.
	 */
	private IBISJTextField txtMaxFileSize;

	// Mode panel components
	private IBISJRadioButton rBtnFile;
	/**
	 * rBtnFile and rBtnFolder choose file or folder mode; selecting one swaps the card shown in
	 * configurationPanel.
	 */
	private IBISJRadioButton rBtnFolder;
	private IBISJRadioButton rBtnWildcard;
	/**
	 * Choose whether txtFileName is matched as a wildcard or as a regular expression for input
	 * connectors.
	 */
	private IBISJRadioButton rBtnRegEx;

	// Sort panel components
	private IBISJRadioButton rBtnSortAlphabet;
	private IBISJRadioButton rBtnOrderAsc;
	
	private IBISJRadioButton rBtnSortTime;
	private IBISJRadioButton rBtnOrderDesc;
	
	// Validation panel components
	private IBISJRadioButton rBtnFileNotExists;
	/**
	 * Selected by setFields when CheckExists is true, and its state is saved as CheckExists.
	 */
	private IBISJRadioButton rBtnFileExists;
	private IBISJRadioButton rBtnCreateXMLMsg;
	private IBISJRadioButton rBtnCreateOrDie;

	// Output message panel components
	private IBISJRadioButton rBtnData;
	/**
	 * XML output style writes only to a folder: it hides the file name section and saves FileName
	 * as empty with the folder in DirectoryName.
	 */
	private IBISJRadioButton rBtnIBISDirectory;
	
	/**
	 * Enabled only while ckbDeleteFilesAfterRead is checked; saved as true only when it is both
	 * enabled and checked.
	 */
	private IBISJCheckBox ckbErrorIfDeleteFailed;
	private IBISJCheckBox ckbReadData;
	private IBISJCheckBox ckbDeleteFilesAfterRead;
	/**
	 * Rename and delete after read each disable the other while checked.
	 */
	private IBISJCheckBox ckbRenameFilesAfterRead;
	private IBISJCheckBox ckbMaxFileCount;
	private IBISJCheckBox ckbMaxFileSize;
	private IBISJCheckBox ckbIncludeDirectories;
	private IBISJCheckBox ckbIncludeSubDirectories;
	// Output panel components
	private IBISJRadioButton rBtnAppendData;
	private IBISJRadioButton rBtnOverwriteData;
	private IBISJRadioButton rBtnSkipFileExist;

	/**
	 * When checked, the output file name may stay empty; validatePanel honours it only while the
	 * box is visible and enabled.
	 */
	private IBISJCheckBox ckbUseFileNameOfPreviousFileConnector;
	private IBISJCheckBox ckbPassDataThrough;
	private IBISJCheckBox ckbCreateFolder;
	private IBISJCheckBox ckbDeleteEmptyDirectory;
	private IBISJCheckBox ckbDeleteBaseDirectory;
	/**
	 * Shown only when the model has a server name; its state is stored as CreateTmp.
	 */
	private IBISJCheckBox ckbCreateTmpFile;

	// Panels
	private CardLayoutPanel configurationPanel;
	private CardLayoutPanel filePanel;
	/**
	 * Input-only and output-only sections of the file panel; showInputFileCard and
	 * showOutputFileCard make exactly one of them visible.
	 */
	private IBISJPanel fileInputPanel;
	private IBISJPanel fileOutputPanel;

	private IBISJPanel fileReadModePanel;
	private IBISJPanel additionalPanel;
	private IBISJPanel modePanel;
	private IBISJPanel maxReadPerCallPanel;
	private IBISJPanel ioFilePanel;
	private IBISJPanel inputFormatPanel;
	private IBISJPanel appendOverwritePanel;
	private IBISJPanel outputMessagePanel;
	private IBISJPanel permissionOutputPanel;

	// Permission file panel components
	private IBISJCheckBox chbxOwnerWrite;
	private IBISJCheckBox chbxOwnerRead;
	private IBISJCheckBox chbxOwnerExecute;
	private IBISJCheckBox chbxGroupWrite;
	private IBISJCheckBox chbxGroupRead;
	private IBISJCheckBox chbxGroupExecute;
	private IBISJCheckBox chbxOthersWrite;
	private IBISJCheckBox chbxOthersRead;
	private IBISJCheckBox chbxOthersExecute;
	/**
	 * Header checkbox of the permission group; it enables the nine R/W/X boxes and is cleared and
	 * disabled when Append or Skip is chosen.
	 */
	private IBISJCheckBox chbxFilePermission;

	/**
	 * Component names of rBtnData and rBtnIBISDirectory, saved as InputStyle; setFields compares
	 * the stored value with XML ignoring case.
	 */
	public static final String STYLE_DATA = "DATA";
	public static final String STYLE_XML = "XML";

	public IBISJTextField getTxtFolderName(){
		return txtFolderName;
	}

	public IBISJTextField getTxtFileName(){
		return txtFileName;
	}

	public IBISJTextField getTxtSuffixName(){
		return txtSuffix;
	}

	public IBISJTextField getTxtPrefixName(){
		return txtPrefix;
	}
	/**
	 * Octal permission digits: index 0 owner, 1 group, 2 others, each 0..7, joined into
	 * txtPermissionValue by the checkbox listeners.
	 */
	private final int[] octalValue = new int[4];

	/**
	 * True in folder mode; decides whether the delete-folder options are shown.
	 */
	public boolean getrBtnFolderSelected(){
		return rBtnFolder.isSelected();
	}

	@Override
	public String getDescription() {
		// The description text comes from the FTP connector's language strings and differs for
		// input and output connectors.
		if(getModel().isInputConnector()){
			return FTPConnectorClient.getLangString("FTPConnectorInputInfoText");
		}
		return FTPConnectorClient.getLangString("FTPConnectorOutputInfoText");
	}

	@Override
	public String getTitle() {
		// Input connectors use the shared InputFileName title; output connectors use an
		// FTP-specific title.
		if(getModel().isInputConnector()){
			return getLangString("InputFileName");
		}
		return FTPConnectorClient.getLangString("FTPConnectorOutputInfoTitle");
	}
	
	@Override
	protected void initializePanel() {
		// Creation order matters: configurationPanel (built inside the additional panel) must
		// exist before the mode panel selects file mode, and ioFilePanel and rBtnSkipFileExist
		// must exist before the input format panel selects Data, because those setSelected calls
		// fire listeners that use them.
		DialogPanel panel = new DialogPanel();
		additionalPanel = createAdditionalPanel();
		modePanel = createReadModePanel();
		ioFilePanel = createFilePanel();
	
		appendOverwritePanel = createAppendOverwritePanel();
		outputMessagePanel = createFileOutputPanel();
		inputFormatPanel = createInputFormatPanel();
		permissionOutputPanel = createPermissionPanel();
		
		// Rows are laid out in a different order than the panels were created: mode, output style,
		// folder, file, write mode, pass-through, read options, permissions.
		panel.addAsRow(modePanel);
		panel.addAsRow(inputFormatPanel);
		panel.addAsRow(createFolderPanel());
		panel.addAsRow(ioFilePanel);
		panel.addAsRow(appendOverwritePanel);
		panel.addAsRow(outputMessagePanel);
		
		panel.addAsRow(additionalPanel);
		panel.addAsRow(permissionOutputPanel);
		addScrollable(panel);
		
		// Registered last because the listeners need the permission checkboxes and
		// txtPermissionValue created by createPermissionPanel.
		addItemListener();
	}

	private IBISJPanel createFileOutputPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorOutputStyleConfig"));

		ckbPassDataThrough = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPDataPassThrough")).withName("PassDataThrough");
		panel.addAsRow(ckbPassDataThrough);

		return panel;
	}
	
	private IBISJPanel createAppendOverwritePanel() {
		// Three write modes: overwrite, append, or skip if the file exists. Append and Skip both
		// clear and disable the file-permission option, and leaving either one re-enables it and
		// sets the R/W/X boxes to follow the header checkbox.
		DialogGroupPanel panel = new DialogGroupPanel(FTPConnectorClient.getLangString("WriteMode"));

		// Overwrite data
		rBtnOverwriteData = IBISComponentFactory.
				createRadioButton().withName("OverwriteData");
		// Skip is selected before its listener is attached, so this initial selection does not
		// touch the permission controls, which do not exist yet.
		rBtnOverwriteData.setSelected(false);
		// Overwrite info label
		JPanel overWriteLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(
				new IBISJLabel(FTPConnectorClient.getLangString("FTPOverwrite")),
				FTPConnectorClient.getLangString("FTPOverwriteBalloon"));

		// Append data
		rBtnAppendData = IBISComponentFactory.
				createRadioButton().withName("AppendData");
		// Selecting append turns permissions off; deselecting it re-enables the header box and
		// sets the nine boxes to its current state.
		rBtnAppendData.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				chbxFilePermission.setEnabled(false);
				chbxFilePermission.setSelected(false);
				enableOrDisablePermission(false);
			} else {
				chbxFilePermission.setEnabled(true);
				enableOrDisablePermission(chbxFilePermission.isSelected());
			}
		});
		// Append info label
		JPanel appendLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(
				new IBISJLabel(FTPConnectorClient.getLangString("FTPAppend")),
				FTPConnectorClient.getLangString("FTPAppendBalloon"));

		// Skip writing, if file already exists
		rBtnSkipFileExist = IBISComponentFactory.
				createRadioButton().withName("SkipifFileAlreadyExist");
		rBtnSkipFileExist.setSelected(true);
		rBtnSkipFileExist.addItemListener(e -> {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					chbxFilePermission.setEnabled(false);
					chbxFilePermission.setSelected(false);
					enableOrDisablePermission(false);
				} else {
					chbxFilePermission.setEnabled(true);
					enableOrDisablePermission(chbxFilePermission.isSelected());
				}
			});
		// Skip file info label
		JPanel skipFileAlreadyExistLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(new IBISJLabel(FTPConnectorClient.getLangString("FTPSkipOverWrite")),
				FTPConnectorClient.getLangString("FTPSkipOverWriteBalloon"));
	
		// ComponentUtils.group ties the three buttons together; the listeners above react to both
		// their SELECTED and DESELECTED events.
		ComponentUtils.group(
				rBtnOverwriteData, rBtnAppendData, rBtnSkipFileExist);

		panel.addAsRow(rBtnOverwriteData, overWriteLabel);
		panel.addAsRow(rBtnAppendData, appendLabel);
		panel.addAsRow(rBtnSkipFileExist, skipFileAlreadyExistLabel);

		return panel;
	}

	private IBISJPanel createInputFormatPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorInputStyleConfig"), new FlowLayout(FlowLayout.LEADING,5,0));

		rBtnData = IBISComponentFactory.createRadioButton(getLangString("FileConnectorContentOutputStyle.DATA")).withName(STYLE_DATA);
		// Data style shows the file name section and the skip option.
		rBtnData.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) { 
				ioFilePanel.setVisible(true);
				rBtnSkipFileExist.setVisible(true);
			}
		});

		rBtnIBISDirectory = IBISComponentFactory.createRadioButton(getLangString("FileConnectorContentOutputStyle.XML")).withName(STYLE_XML);
		// XML style enables the permission option and hides the file name section. When XML is
		// deselected while Append is selected, the permission option is cleared and disabled
		// again.
		rBtnIBISDirectory.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) { 
				chbxFilePermission.setEnabled(true);
				enableOrDisablePermission(chbxFilePermission.isSelected());
				ioFilePanel.setVisible(false);
				rBtnSkipFileExist.setVisible(true);
			} else if (rBtnAppendData.isSelected()){
				chbxFilePermission.setEnabled(false);
				chbxFilePermission.setSelected(false);
				enableOrDisablePermission(chbxFilePermission.isSelected());
			} 
		});

		ComponentUtils.group(rBtnData,  rBtnIBISDirectory);
		// Selected after the listener is attached, so this call fires it; ioFilePanel and
		// rBtnSkipFileExist must already exist (see initializePanel).
		rBtnData.setSelected(true);
		panel.addAsRow(rBtnData, rBtnIBISDirectory);
		return panel;
	}
	
	private DialogGroupPanel createFolderPanel(){
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorDirConfig"));

		JLabel lblName = new JLabel(getLangString("FileConnectorDirName") + ":");
		txtFolderName = IBISComponentFactory.createTextField().withName("FolderName");
		txtFolderName.setHint(getLangString("HintPathMissing"));
		txtFolderName.setMandatory(true);
		// Bring up the remote folder chooser or local file/folder chooser
		OpenRemoteFileChooserAction buttonAction = new OpenRemoteFileChooserAction(this, getModel());
		// Stored as a JComponent, but it is only ever assigned here as a BrowsableTextComponent,
		// and enableDisableBrowsableComponent casts it back.
		remoteFileChooserComponent = new BrowsableTextComponent(txtFolderName, BasePanel.getLangString("WizardInputFileNameType.selectdirectory"), buttonAction);
		
		// Enable or disable the browse button
		enableDisableBrowsableComponent();
		
		panel.addAsRow(lblName, remoteFileChooserComponent);
		
		ckbCreateFolder = IBISComponentFactory.createCheckBox(getLangString("FileConnectorMKDirs")).withName("CreateFolder");
		panel.addAsRow(ckbCreateFolder);
		
		ckbDeleteBaseDirectory = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FileConnectorDeleteDirectoriesAfterReading")).withName("DeleteNonEmptyDirectory");
		// Checking delete-base-folder clears and disables delete-empty-folder and clears
		// delete-files, leaving delete-files enabled only in file mode. Unchecking it re-enables
		// delete-files, and re-enables delete-empty-folder only when the server name contains
		// sftp; a null name keeps it disabled.
		ckbDeleteBaseDirectory.addItemListener(e -> {
			if(ckbDeleteBaseDirectory.isSelected()){
				ckbDeleteEmptyDirectory.setSelected(false);
				ckbDeleteEmptyDirectory.setEnabled(false);
				ckbDeleteFilesAfterRead.setSelected(false);
				ckbDeleteFilesAfterRead.setEnabled(rBtnFile.isSelected());
			}else {
				String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
				ckbDeleteEmptyDirectory.setEnabled(serverName != null && serverName.contains("sftp"));
				ckbDeleteFilesAfterRead.setEnabled(true);
			}
		});
		// Created after the listener that refers to it; this works because the listener runs only
		// on later state changes.
		ckbDeleteEmptyDirectory = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteEmptySubDirectoriesAfterReading")).withName("DeleteEmptyDirectory");
	
		panel.addAsRow(ckbDeleteBaseDirectory);
		panel.addAsRow(ckbDeleteEmptyDirectory);

		return panel;
	}

	private IBISJPanel createFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorFileConfig"));

		fileReadModePanel = createFileReadModePanel();
		panel.addAsRow(fileReadModePanel);

		IBISJPanel fileNamePanel = IBISComponentFactory.createPanel(new BorderLayout(5,5)).
				withName(PROPERTY_KEY_FILENAME);
		JLabel lblName = new JLabel(getLangString("FileConnectorFileName") + ":");
		fileNamePanel.add(lblName, BorderLayout.WEST);
	
		// Shared by both directions: the wildcard or regex pattern for input, the target file name
		// for output. The mode listeners and prepareComponents reset its hint and mandatory flag.
		txtFileName = IBISComponentFactory.createTextField().withName(PROPERTY_KEY_FILENAME);
		txtFileName.setMandatory(true);
	
		fileNamePanel.add(txtFileName, BorderLayout.CENTER);

		panel.addAsRow(fileNamePanel);

		ckbUsePreviousWildcardContent = IBISComponentFactory.createCheckBox(getLangString("FileConnectorUseWildcardNameFromWF")).withName("UsePreviousWildcardContent");
		panel.addAsRow(ckbUsePreviousWildcardContent);

		fileInputPanel = createInputFileGroupPanel();
		panel.addAsRow(fileInputPanel);

		fileOutputPanel = createOutputFileGroupPanel();
		panel.addAsRow(fileOutputPanel);

		return panel;
	}

	private IBISJPanel createPermissionPanel() {
		// The anonymous subclass fixes the component name to FilePermission; the group's checkbox
		// becomes chbxFilePermission.
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("PermissionPanel")) {			
			@Override
			public String getComponentName() {
				return "FilePermission";
			}
		};
		chbxFilePermission = panel.getCheckBox();
		String fTxtPermissionHintLabel = FTPConnectorClient.getLangString("FTPConnectorPermissionHint");
		IBISJLabel ownerLabel = new IBISJLabel(getLangString("OwnerDescription"));
		IBISJLabel groupLabel = new IBISJLabel(getLangString("GroupDescription"));
		IBISJLabel othersLabel = new IBISJLabel(getLangString("OthersDescription"));
		IBISJLabel valueLabel = new IBISJLabel(getLangString("OctalDescription"));
		txtPermissionValue = IBISComponentFactory.createTextField().withName("PermissionValue");
		chbxOwnerRead = IBISComponentFactory.createCheckBox("R").withName("OwnerRead");
		chbxOwnerWrite = IBISComponentFactory.createCheckBox("W").withName("OwnerWrite");
		chbxOwnerExecute = IBISComponentFactory.createCheckBox("X").withName("OwnerExecute");
		chbxGroupRead = IBISComponentFactory.createCheckBox("R").withName("GroupRead");
		chbxGroupWrite = IBISComponentFactory.createCheckBox("W").withName("GroupWrite");
		chbxGroupExecute = IBISComponentFactory.createCheckBox("X").withName("GroupExecute");
		chbxOthersRead = IBISComponentFactory.createCheckBox("R").withName("OthersRead");
		chbxOthersWrite = IBISComponentFactory.createCheckBox("W").withName("OthersWrite");
		chbxOthersExecute = IBISComponentFactory.createCheckBox("X").withName("OthersExecute");
		GradientDescriptionPanel permissionHintPanel = new GradientDescriptionPanel(fTxtPermissionHintLabel, 4, false);
		panel.addAsRow(permissionHintPanel);		
		// Each row is an eight-column grid: a label, three boxes (or the octal field), and empty
		// labels as padding so the columns of all rows line up.
		JPanel ownerPanel = new JPanel(new GridLayout(1,8));
		ownerPanel.add(ownerLabel);
		ownerPanel.add(chbxOwnerRead);
		ownerPanel.add(chbxOwnerWrite);
		ownerPanel.add(chbxOwnerExecute);
		ownerPanel.add(new JLabel(""));
		ownerPanel.add(new JLabel(""));
		ownerPanel.add(new JLabel(""));
		ownerPanel.add(new JLabel(""));
		panel.addAsRow(ownerPanel);
		JPanel groupPanel = new JPanel(new GridLayout(1,8));
		groupPanel.add(groupLabel);
		groupPanel.add(chbxGroupRead);
		groupPanel.add(chbxGroupWrite);
		groupPanel.add(chbxGroupExecute);
		groupPanel.add(new JLabel(""));
		groupPanel.add(new JLabel(""));
		groupPanel.add(new JLabel(""));
		groupPanel.add(new JLabel(""));
		panel.addAsRow(groupPanel);
		JPanel othersPanel = new JPanel(new GridLayout(1,8));
		othersPanel.add(othersLabel);
		othersPanel.add(chbxOthersRead);
		othersPanel.add(chbxOthersWrite);
		othersPanel.add(chbxOthersExecute);
		othersPanel.add(new JLabel(""));
		othersPanel.add(new JLabel(""));
		othersPanel.add(new JLabel(""));
		othersPanel.add(new JLabel(""));
		panel.addAsRow(othersPanel);
		JPanel valuePanel = new JPanel(new GridLayout(1,8));
		valuePanel.add(valueLabel);
		valuePanel.add(txtPermissionValue);
		valuePanel.add(new JLabel(""));
		valuePanel.add(new JLabel(""));
		valuePanel.add(new JLabel(""));
		valuePanel.add(new JLabel(""));
		valuePanel.add(new JLabel(""));
		valuePanel.add(new JLabel(""));
		panel.addAsRow(valuePanel);
		
		// Turns the nine R/W/X boxes on or off with the header checkbox; their checked state and
		// the octal value stay as they are.
		chbxFilePermission.addItemListener(e -> enableOrDisablePermission((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		
		return panel;
	}

	/**
	 * Changes only whether the nine boxes are enabled, not whether they are checked, so octalValue
	 * and the octal text keep their value.
	 */
	private void enableOrDisablePermission(boolean filePermission) {
		chbxOwnerRead.setEnabled(filePermission);
		chbxOwnerWrite.setEnabled(filePermission);
		chbxOwnerExecute.setEnabled(filePermission);
		chbxGroupRead.setEnabled(filePermission);
		chbxGroupWrite.setEnabled(filePermission);
		chbxGroupExecute.setEnabled(filePermission);
		chbxOthersRead.setEnabled(filePermission);
		chbxOthersWrite.setEnabled(filePermission);
		chbxOthersExecute.setEnabled(filePermission);
	}

	/**
	 * Each helper keeps its own running total for one octal digit.
	 */
	private void addItemListener(){
		addItemListenerForOwner();
		addItemListenerForGroup();
		addItemListenerForOthers();
	}

	/**
	 * Others digit, stored in octalValue[2]. permValue is a one-element array so the three lambdas
	 * can share and update one total: R adds 4, W adds 2, X adds 1, and deselecting subtracts the
	 * same amount. The total starts at 0, so it matches the boxes only if all three are unchecked
	 * when these listeners are added. Example: R and X checked gives 4+1=5.
	 */
	private void addItemListenerForOthers() {
		int[] permValue = new int[1];
		chbxOthersRead.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 4;
			else
				permValue[0] -= 4;
			// Every change rewrites the whole three-digit string; for example owner 6, group 4 and
			// others 4 give 644.
			octalValue[2] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxOthersWrite.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 2;
			else
				permValue[0] -= 2;
			octalValue[2] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxOthersExecute.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 1;
			else
				permValue[0] -= 1;
			octalValue[2] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
	}

	/**
	 * Group digit, stored in octalValue[1], using the same add-and-subtract scheme as
	 * addItemListenerForOthers.
	 */
	private void addItemListenerForGroup() {
		int[] permValue = new int[1];
		chbxGroupRead.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 4;
			else
				permValue[0] -= 4;
			octalValue[1] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxGroupWrite.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 2;
			else
				permValue[0] -= 2;
			octalValue[1] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxGroupExecute.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 1;
			else
				permValue[0] -= 1;
			octalValue[1] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
	}

	/**
	 * Owner digit, stored in octalValue[0]; for example R and W checked gives 4+2=6.
	 */
	private void addItemListenerForOwner() {
		int[] permValue = new int[1];
		chbxOwnerRead.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 4;
			else
				permValue[0] -= 4;
			octalValue[0] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxOwnerWrite.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
				permValue[0] += 2;
			else
				permValue[0] -= 2;
			octalValue[0] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
		chbxOwnerExecute.addItemListener(e -> {
			if(e.getStateChange()==ItemEvent.SELECTED)
					permValue[0] += 1;
			else
				permValue[0] -=1;
			octalValue[0] = permValue[0];
			txtPermissionValue.setText(""+octalValue[0]+octalValue[1]+octalValue[2]);
		});
	}

	private DialogPanel createFileReadModePanel(){
		// No button is selected here; prepareElementsForModeNew or setFields chooses one. Wildcard
		// mode allows reusing the previous wildcard content, and regex mode disables that option.
		DialogPanel panel = new DialogPanel();
		rBtnWildcard = IBISComponentFactory.createRadioButton(getLangString("FileConnectorModWC")).withName("WildcardMode");
		rBtnWildcard.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				txtFileName.setHint(getLangString("HintFileNameWithWildcard"));
				ckbUsePreviousWildcardContent.setEnabled(true);
			}
		});

		rBtnRegEx = IBISComponentFactory.createRadioButton(getLangString("FileConnectorModRegExp")).withName("RegExMode");
		rBtnRegEx.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				txtFileName.setHint(getLangString("HintFileNameWithRegEx"));
				ckbUsePreviousWildcardContent.setEnabled(false);
			}
		});

		ComponentUtils.group(rBtnWildcard, rBtnRegEx);
		panel.addAsRow(rBtnWildcard, rBtnRegEx);
		return panel;
	}

	private IBISJPanel createAdditionalPanel(){
		DialogPanel panel = new DialogPanel();
		DialogGroupPanel readDirectionPanel = createReadDirectionPanel();

		DialogGroupPanel fileValidationPanel = createFileValidationPanel();
		DialogGroupPanel folderConfigurationPanel = createFolderConfigurationPanel();
		// Card panel named Configuration, keyed by FILE_VALIDATION_PANEL and
		// FOLDER_CONFIGURATION_PANEL.
		configurationPanel = new CardLayoutPanel() {
			@Override
			public String getComponentName() {
				return "Configuration";
			}
		};
		configurationPanel.addCard(fileValidationPanel, FILE_VALIDATION_PANEL);
		configurationPanel.addCard(folderConfigurationPanel, FOLDER_CONFIGURATION_PANEL);

		panel.addAsRow(readDirectionPanel);
		panel.addAsRow(configurationPanel);
		return panel;
	}

	private DialogGroupPanel createReadModePanel(){
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorMode"));

		rBtnFile = IBISComponentFactory.createRadioButton(getLangString("FileConnectorFileMode")).withName("FileMode");
		rBtnFile.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				showFileConfiguration();
			}
		});

		rBtnFolder = IBISComponentFactory.createRadioButton(getLangString("FileConnectorDirectoryMode")).withName("FolderMode");
		// Entering folder mode shows the folder card. It checks and enables
		// delete-files-after-read unless delete-base-folder is checked, shows the base-folder
		// option, and shows delete-empty-folder only for sftp server names. Leaving folder mode
		// hides both folder-delete options and re-enables delete-files.
		rBtnFolder.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				showFolderConfiguration();
				ckbDeleteFilesAfterRead.setSelected(!ckbDeleteBaseDirectory.isSelected());
				ckbDeleteFilesAfterRead.setEnabled(!ckbDeleteBaseDirectory.isSelected());
				ckbDeleteBaseDirectory.setVisible(getrBtnFolderSelected());
				String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
				ckbDeleteEmptyDirectory.setVisible(serverName != null && serverName.contains("sftp"));
			}else{
				ckbDeleteBaseDirectory.setVisible(false);
				ckbDeleteEmptyDirectory.setVisible(false);
				ckbDeleteFilesAfterRead.setEnabled(true);
			}
		});

		ComponentUtils.group(rBtnFile, rBtnFolder);
		// Selecting file mode here fires showFileConfiguration, which needs configurationPanel;
		// that is why createAdditionalPanel runs first.
		rBtnFile.setSelected(true);
		panel.addAsRow(rBtnFile, rBtnFolder);
		return panel;
	}

	private DialogPanel createInputFileGroupPanel() {
		DialogPanel panel = new DialogPanel();
		panel.setBorder(BorderFactory.createLineBorder(new Color(0.0F, 0.0F, 0.0F, 0.0F)));

		panel.addAsRow(createRenamePanel());

		ckbDeleteFilesAfterRead = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteButton")).withName("DeleteFilesAfterRead");
		// While delete-after-read is checked, the delete-error box is enabled and rename is
		// disabled; unchecking reverses both.
		ckbDeleteFilesAfterRead.addItemListener(e -> ckbErrorIfDeleteFailed.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		ckbDeleteFilesAfterRead.addItemListener(e -> ckbRenameFilesAfterRead.setEnabled((e.getStateChange()!=ItemEvent.SELECTED)?true:false));
		
		panel.addAsRow(ckbDeleteFilesAfterRead);

		ckbErrorIfDeleteFailed = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteErrorCheckbox")).withName("ErrorIfDeleteFailed");
		// Starts disabled because delete-after-read starts unchecked.
		ckbErrorIfDeleteFailed.setEnabled(false);

		ComponentUtils.addComponentRelative(panel, ckbErrorIfDeleteFailed);

		JLabel lblMaxRead = new JLabel(getLangString("FileConnectorMaxAmountFiles") + ":");
		// Range 1..1000, starting at 1 with step 1.
		spnMaxReadPerCall = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 1000, 1)).withName("MaxReadPerCall");
		
		// Kept as a field so prepareComponents can hide the whole row when no scheduler is active.
		maxReadPerCallPanel = DialogPanel.createRow(new DlgCellFixed(lblMaxRead), new DlgCellFixed(spnMaxReadPerCall));
		panel.addAsRow(maxReadPerCallPanel);

		return panel;
	}

	private DialogPanel createRenamePanel(){
		// Rename file checkbox
		DialogPanel panel = new DialogPanel();
		ckbRenameFilesAfterRead = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPConnectorRenameCheckbox")).withName("RenameFilesAfterRead");
		InfoButtonWithBalloonTip renameFilesLabel = IBISComponentFactory.createInfoButtonWithBalloonTip(FTPConnectorClient.getLangString("FTPConnectorRenameLabel")).withName("RenameInfo");
		// Checking rename disables delete-after-read and enables the prefix and suffix fields;
		// unchecking reverses this.
		ckbRenameFilesAfterRead.addItemListener(e -> ckbDeleteFilesAfterRead.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?false:true));
		ckbRenameFilesAfterRead.addItemListener(e -> txtSuffix.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		ckbRenameFilesAfterRead.addItemListener(e -> txtPrefix.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));

		// Prefix
		JLabel lblRenamePrefixField = new JLabel(FTPConnectorClient.getLangString("FTPConnectorRenamePrefixTextField") + ":");
		txtPrefix = IBISComponentFactory.createTextField(8).withName("RenamePrefixTextField");
		// Starts disabled to match the unchecked rename box; the listeners above keep it in step
		// afterwards.
		txtPrefix.setEnabled(ckbRenameFilesAfterRead.isSelected());
		// Whitespace is not allowed in the prefix or suffix.
		txtPrefix.setAllowWhitespaces(false);
		txtPrefix.setText(DEFAULT_PREFIX_NAME);

		IBISJPanel renamePrefixTextFieldPanel = DialogPanel.createRow(new DlgCellFixed(lblRenamePrefixField), new DlgCellFixed(txtPrefix));

		// Suffix
		JLabel lblRenameSuffixField = new JLabel(FTPConnectorClient.getLangString("FTPConnectorRenameSuffixTextField") + ":");
		txtSuffix = IBISComponentFactory.createTextField(8).withName("RenameSuffixTextField");
		txtSuffix.setEnabled(ckbRenameFilesAfterRead.isSelected());
		txtSuffix.setAllowWhitespaces(false);
		// Initial suffix only; setFields replaces it with the stored SuffixName or
		// DEFAULT_SUFFIX_NAME.
		txtSuffix.setText(".Ok");

		IBISJPanel renameSuffixTextFieldPanel = DialogPanel.createRow(new DlgCellFixed(lblRenameSuffixField), new DlgCellFixed(txtSuffix));
		IBISJPanel renamePanel = DialogPanel.createRow(new DlgCellFixed(renamePrefixTextFieldPanel), new DlgCellFixed(renameSuffixTextFieldPanel));
		IBISJPanel renamePanelInfo = DialogPanel.createRow(new DlgCellFixed(ckbRenameFilesAfterRead), new DlgCellFixed(renameFilesLabel));

		//add components
		panel.addAsRow(renamePanelInfo);
		ComponentUtils.addComponentRelative(panel, renamePanel);

		return panel;
	}

	private DialogGroupPanel createReadDirectionPanel(){
		// Sort by name or time, ascending or descending; alphabetical and ascending start
		// selected. They are saved as WildcardSort Alphanumeric/Timestamp and WildcardOrder
		// Asc/Desc.
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorWildcardConfig"));

		DialogPanel sortPanel = new DialogPanel();
		rBtnSortAlphabet = IBISComponentFactory.createRadioButton(getLangString("FileConnectorSortAlpha")).withName("SortByAlphabet");
		rBtnSortAlphabet.setSelected(true);
		rBtnSortTime = IBISComponentFactory.createRadioButton(getLangString("FileConnectorSortTime")).withName("SortByTime");
		sortPanel.addAsRow(rBtnSortAlphabet, rBtnSortTime);
		ComponentUtils.group(rBtnSortAlphabet, rBtnSortTime);
		panel.addAsRow("FileConnectorSort", sortPanel);

		DialogPanel orderPanel = new DialogPanel();
		rBtnOrderAsc = IBISComponentFactory.createRadioButton(getLangString("FileConnectorOrderAsc")).withName("OrderAscending");
		rBtnOrderAsc.setSelected(true);
		rBtnOrderDesc = IBISComponentFactory.createRadioButton(getLangString("FileConnectorOrderDesc")).withName("OrderDescending");
		orderPanel.addAsRow(rBtnOrderAsc, rBtnOrderDesc);
		ComponentUtils.group(rBtnOrderAsc, rBtnOrderDesc);
		panel.addAsRow("FileConnectorOrder", orderPanel);
		return panel;
	}

	private DialogGroupPanel createFileValidationPanel(){
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorFileCheck"));

		rBtnFileNotExists = IBISComponentFactory.createRadioButton().withName("FileNotExists");
		// No-check is the default; saveInputProperties removes all three check keys when it is
		// selected.
		rBtnFileNotExists.setSelected(true);
		MultilineLabel lblFileNotExists = new MultilineLabel(getLangString("FileConnectorFileCheckNoFileExistsCheck"));

		rBtnFileExists = IBISComponentFactory.createRadioButton().withName("FileExists");
		rBtnCreateXMLMsg = IBISComponentFactory.createRadioButton().withName("CreateXMLOutputMessage");
		MultilineLabel lblCreateXMLMsg = new MultilineLabel(getLangString("FileConnectorFileCheckFileNotExistsCheck1"));

		rBtnCreateOrDie = IBISComponentFactory.createRadioButton().withName("CreateOrDie");
		MultilineLabel lblCreateOrDie = new MultilineLabel(getLangString("FileConnectorFileCheckFileNotExistsCheck2"));

		ComponentUtils.group(rBtnFileNotExists, rBtnCreateXMLMsg, rBtnCreateOrDie);

		panel.addAsRow(rBtnFileNotExists, lblFileNotExists);
		panel.addAsRow(rBtnCreateXMLMsg, lblCreateXMLMsg);
		panel.addAsRow(rBtnCreateOrDie, lblCreateOrDie);
		return panel;
	}

	private DialogGroupPanel createFolderConfigurationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorDirectoryModeTitle"));
		
		ckbMaxFileCount = IBISComponentFactory.createCheckBox(getLangString("FileConnectorReadFileLimit")).withName("MaxFileCount");
		// The count spinner follows its checkbox, and so does the size field below; both start
		// disabled.
		ckbMaxFileCount.addItemListener(e -> spnMaxFileCount.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		spnMaxFileCount = IBISComponentFactory.createSpinner(new SpinnerNumberModel(DEFAULT_MAX_FILE_COUNT, MIN_FILE_COUNT, MAX_FILE_COUNT, 1)).withName("MaxFileCount");
		spnMaxFileCount.setEnabled(false);
		ckbMaxFileSize = IBISComponentFactory.createCheckBox(getLangString("FileConnectorReadSizeLimit")).withName("MaxFileSize");
		ckbMaxFileSize.addItemListener(e -> txtMemoryUsage.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		txtMaxFileSize = IBISComponentFactory.createTextField(DEFAULT_MAX_FILE_SIZE).withName("MemoryUsage");
		// The ... button opens FileSizeDialog preloaded with the current text. When the dialog is
		// not canceled, the field gets the dialog's value followed by its unit, in the same form
		// as the default 10MB.
		txtMemoryUsage = new BrowsableTextComponent(txtMaxFileSize, "...", new AbstractToolsetAction(getLangString("WorkflowMemoryUsage")) {
			@Override
			public void perform(ActionEvent event) throws VelnonexException {
				FileSizeDialog dialog = new FileSizeDialog(FTPConnectorFilePanel.this);
				dialog.setValue(txtMaxFileSize.getText());
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);
				if (!dialog.isCanceled()) {
					txtMaxFileSize.setText(dialog.getValue()+dialog.getUnit());
				}
			}			
		});
		// Not editable, so a size can only be entered through the dialog.
		txtMaxFileSize.setEditable(false);
		txtMemoryUsage.setEnabled(false);
		ckbReadData = IBISComponentFactory.createCheckBox(getLangString("FileConnectorContentOutputXmlInclusiveData")).withName("ReadData");
		ckbIncludeDirectories = IBISComponentFactory.createCheckBox(getLangString("FileConnectorIncludeDirectories")).withName("IncludeDirectories");
		// Recursive listing is available only while directories are included; saveInputProperties
		// stores DirectoriesRecursive as false while the box is disabled.
		ckbIncludeDirectories.addItemListener(e -> ckbIncludeSubDirectories.setEnabled((e.getStateChange()==ItemEvent.SELECTED)?true:false));
		ckbIncludeSubDirectories = IBISComponentFactory.createCheckBox(getLangString("FileConnectorIncludeDirectoriesRecursively")).withName("IncludeDirectoriesRecursively");
		ckbIncludeSubDirectories.setEnabled(false);
		
		panel.addAsRow(ckbMaxFileCount, spnMaxFileCount);
		panel.addAsRow(ckbMaxFileSize, txtMemoryUsage);
		panel.addAsRow(ckbReadData);
		panel.addAsRow(ckbIncludeDirectories);
		ComponentUtils.addComponentRelative(panel, ckbIncludeSubDirectories);
		return panel;
	}

	private DialogPanel createOutputFileGroupPanel() {
		DialogPanel panel = new DialogPanel();
		ckbUseFileNameOfPreviousFileConnector = IBISComponentFactory.createCheckBox(getLangString("FileConnectorUseNameFromWF")).withName("UsePreviousFileConnector");
		// Unchecking makes the file name mandatory again; checking lets it stay empty.
		ckbUseFileNameOfPreviousFileConnector.addItemListener(e -> txtFileName.setMandatory((e.getStateChange()==ItemEvent.DESELECTED)?true:false));
	
		panel.addAsRow(ckbUseFileNameOfPreviousFileConnector);
		
		// Create tmp file checkbox
		ckbCreateTmpFile = IBISComponentFactory.createCheckBox(FTPConnectorClient.getLangString("FTPConnectorCreateTmpFile")).withName("CreateTmpFile");
		panel.addAsRow(ckbCreateTmpFile);
		// Initial visibility; prepareComponents and setFields recompute it from the server name.
		String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
		ckbCreateTmpFile.setVisible(StringUtil.isSet(serverName));
		
		return panel;
	}

	/**
	 * Enables all nine boxes and checks owner R and W, group R and others R. Starting from all
	 * boxes unchecked, the listeners turn this into the octal text 644 (owner 4+2=6, group 4,
	 * others 4).
	 */
	private void enablePermissions() {
		chbxOwnerRead.setEnabled(true);
		chbxOwnerRead.setSelected(true);
		chbxOwnerWrite.setEnabled(true);
		chbxOwnerWrite.setSelected(true);
		chbxOwnerExecute.setEnabled(true);
		chbxGroupRead.setEnabled(true);
		chbxGroupRead.setSelected(true);
		chbxGroupWrite.setEnabled(true);
		chbxGroupExecute.setEnabled(true);
		chbxOthersRead.setEnabled(true);
		chbxOthersRead.setSelected(true);
		chbxOthersWrite.setEnabled(true);
		chbxOthersExecute.setEnabled(true);
	}

	private void showFileConfiguration(){
		showCard(FILE_VALIDATION_PANEL);
	}

	private void showFolderConfiguration(){
		showCard(FOLDER_CONFIGURATION_PANEL);
	}

	/**
	 * The input and output sections of the file panel are never shown together.
	 */
	private void showInputFileCard() {
		fileOutputPanel.setVisible(false);
		fileInputPanel.setVisible(true);
	}

	private void showOutputFileCard() {
		fileInputPanel.setVisible(false);
		fileOutputPanel.setVisible(true);
	}

	private void showFileCard(String panelName) {
		filePanel.showCard(panelName);
	}

	private void showCard(String panelName) {		
		// The null check avoids a failure if a mode listener fires before configurationPanel has
		// been built.
		if(configurationPanel != null) {
			configurationPanel.showCard(panelName);
		}
	}

	@Override
	protected void prepareComponents() {
		maxReadPerCallPanel.setVisible(getModel().isSchedulerActive());
		enableDisableBrowsableComponent();
		
		String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
		// Input: only the input section of the file panel is shown, with no write mode or output
		// style. The hint follows the match mode, and reuse of wildcard content is disabled in
		// regex mode.
		if (getModel().isInputConnector()) {
			showInputFileCard();
			ioFilePanel.setVisible(true);
			appendOverwritePanel.setVisible(false);
			outputMessagePanel.setVisible(false);
			txtFileName.setMandatory(true);
			if(rBtnWildcard.isSelected()) {
				txtFileName.setHint(getLangString("HintFileNameWithWildcard"));
			} else {
				txtFileName.setHint(getLangString("HintFileNameWithRegEx"));
			}
		
			ckbUsePreviousWildcardContent.setEnabled(!rBtnRegEx.isSelected());
			spnMaxReadPerCall.setEnabled(getModel().getBoolProperty(PROPERTY_KEY_SCHEDULER, false));
		} else {
			// Output: the file section is shown only for Data style. The file name is mandatory
			// unless the previous connector's name is used, and the temp-file box appears only
			// when a server name is set.
			showOutputFileCard();
			ioFilePanel.setVisible(rBtnData.isSelected());
			appendOverwritePanel.setVisible(true);
			outputMessagePanel.setVisible(true);
			txtFileName.setMandatory(!ckbUseFileNameOfPreviousFileConnector.isSelected());
			txtFileName.setHint(getLangString("HintFileNameWithWildcard"));
			ckbUsePreviousWildcardContent.setEnabled(true);
			
			if (StringUtil.isSet(serverName)){
				ckbCreateTmpFile.setVisible(true);
				ckbCreateTmpFile.setSelected(getModel().getBoolProperty("CreateTmp", false));
			}else{
				ckbCreateTmpFile.setVisible(false);
			}
			
		}
		// SFTP output only. In a new wizard the default 644 boxes are set and follow the header
		// checkbox; Data with Append then turns the boxes off; XML in a new wizard re-enables the
		// header box. The three ifs run one after another, so a later one overrides an earlier
		// one. The octal field is made read-only here.
		if(StringUtil.isSet(serverName) && serverName.toUpperCase().startsWith("SFTP") && getModel().isOutputConnector()){
			if(getWizard().isModeNew()){
				enablePermissions();
				enableOrDisablePermission(chbxFilePermission.isSelected());
			}if (rBtnData.isSelected() && rBtnAppendData.isSelected()){
				enableOrDisablePermission(false);
			}if (rBtnIBISDirectory.isSelected() && getWizard().isModeNew()){
				chbxFilePermission.setEnabled(true);
				enableOrDisablePermission(chbxFilePermission.isSelected());
			}
			txtPermissionValue.setEditable(false);
		}

		// Input connectors show the mode, read mode and additional read options; output connectors
		// show folder creation and the output style. The permission panel appears only for output
		// with sftp in the server name, and the delete-folder options only for input in folder
		// mode.
		ckbCreateFolder.setVisible(!getModel().isInputConnector());
		inputFormatPanel.setVisible(!getModel().isInputConnector());
		fileReadModePanel.setVisible(getModel().isInputConnector());
		modePanel.setVisible(getModel().isInputConnector());
		additionalPanel.setVisible(getModel().isInputConnector());
		permissionOutputPanel.setVisible(getModel().isOutputConnector() && ((getModel().getProperty(PROPERTY_KEY_SERVER_NAME) != null)? getModel().getProperty(PROPERTY_KEY_SERVER_NAME).contains("sftp"): false));
		ckbDeleteBaseDirectory.setVisible(getModel().isInputConnector() && getrBtnFolderSelected());
		ckbDeleteEmptyDirectory.setVisible(getModel().isInputConnector() && ((getModel().getProperty(PROPERTY_KEY_SERVER_NAME) != null)?getModel().getProperty(PROPERTY_KEY_SERVER_NAME).contains("sftp"):false) && getrBtnFolderSelected());
	}

	/**
	 * First enables the browse button, then disables it when the server name contains ftps: or
	 * sftp:, or when the os.name system property equals Windows 10 ignoring case.
	 */
	private void enableDisableBrowsableComponent() {
		((BrowsableTextComponent)remoteFileChooserComponent).getBrowseButton().setEnabled(true);
		String temp = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
		
		if ((temp != null && (temp.contains("ftps:") || temp.contains("sftp:"))) ||
				"Windows 10".equalsIgnoreCase(System.getProperty("os.name"))){
			((BrowsableTextComponent)remoteFileChooserComponent).getBrowseButton().setEnabled(false);
		}
	}
	
	@Override
	public void prepareElementsForModeEdit() {
		// Edit and view mode both load the stored properties through setFields.
		setFields();
	}

	@Override
	public void prepareElementsForModeNew() {
		// New-mode defaults: wildcard matching, read data, delete after read with error reporting,
		// and no rename. Checking delete enables the error box through its listener, so the error
		// box can then be checked.
		rBtnWildcard.setSelected(true);
		ckbReadData.setSelected(true);
		ckbDeleteFilesAfterRead.setSelected(true);
		ckbRenameFilesAfterRead.setSelected(false);
		ckbErrorIfDeleteFailed.setSelected(true);
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	private void setFields() {
		boolean isRegExpMode = getModel().getBoolProperty("RegExp",false);
		
		// Regex mode stores the folder in FileName and the pattern in RegExpExpression, matching
		// getPathName, which returns only the folder in regex mode.
		if (isRegExpMode) {
			rBtnRegEx.setSelected(true);
			txtFolderName.setText(getModel().getProperty(PROPERTY_KEY_FILENAME,""));
			txtFileName.setText(getModel().getProperty("RegExpExpression",""));
		} else {
			rBtnWildcard.setSelected(true);
			String origFileName = getModel().getProperty(PROPERTY_KEY_FILENAME,"");
			if (origFileName.contains("\\")) {
				txtFolderName.setText(origFileName.substring(0, origFileName.lastIndexOf("\\")));
				txtFileName.setText(origFileName.substring(origFileName.lastIndexOf("\\") + 1));
			} else if (origFileName.contains("/")) {
				String folderName = origFileName.substring(0, origFileName.lastIndexOf("/"));
				txtFolderName.setText(folderName.isEmpty() ? "/" : folderName);
				txtFileName.setText(origFileName.substring(origFileName.lastIndexOf("/") + 1));
			} else {
				txtFileName.setText(origFileName);
			}
		}
		
		// File mode is selected first so that selecting folder mode afterwards is a real state
		// change that fires the folder listener.
		rBtnFile.setSelected(true);
		if(getModel().getBoolProperty("DirectoryMode")){
			rBtnFolder.setSelected(true);
		}
		// Integer.valueOf throws NumberFormatException if MaxFileNumbers is not a plain integer.
		spnMaxReadPerCall.setValue(Integer.valueOf(getModel().getProperty(PROPERTY_KEY_MAX_FILE_NUMBERS, DEFAULT_MAX_READ_PER_CALL)));
		ckbDeleteFilesAfterRead.setSelected(getModel().getBoolProperty(PROPERTY_KEY_DELETE_FILE, false));
		ckbErrorIfDeleteFailed.setSelected(getModel().getBoolProperty("DeleteFileError",false));
		ckbRenameFilesAfterRead.setSelected(getModel().getBoolProperty(PROPERTY_KEY_RENAME_FILE, false));
		txtSuffix.setText(getModel().getProperty(PROPERTY_KEY_FILENAME_RENAME_SUFFIX, DEFAULT_SUFFIX_NAME));
		txtPrefix.setText(getModel().getProperty(PROPERTY_KEY_FILENAME_RENAME_PREFIX, DEFAULT_PREFIX_NAME));
		ckbDeleteBaseDirectory.setSelected(getModel().getBoolProperty(PROPERTY_KEY_DELETE_NON_EMPTY_DIRECTORY, false));
		// The empty-folder box is checked when either DeleteFolder or DeleteEmptyFolder is true.
		if (!getModel().getBoolProperty("DeleteFolder") && !getModel().getBoolProperty(PROPERTY_KEY_DELETE_EMPTY_DIRECTORY )){
			ckbDeleteEmptyDirectory.setSelected(false);
		}else{
			ckbDeleteEmptyDirectory.setSelected(true);
		}
		// Reset to the defaults first, so only an explicit Timestamp or Desc property selects the
		// other button.
		rBtnSortAlphabet.setSelected(true);
		if(getModel().isProperty("WildcardSort", "Timestamp")){
			rBtnSortTime.setSelected(true);
		}
		rBtnOrderAsc.setSelected(true);
		if ( getModel().isProperty("WildcardOrder", "Desc")){
			rBtnOrderDesc.setSelected(true);
		}

		// Folder limits are loaded only in folder mode. In file mode the first true flag among
		// CheckExists, CheckNotExistsXML and CheckNotExists picks the check button, and otherwise
		// no-check is selected.
		if(rBtnFolder.isSelected()) {
			ckbMaxFileCount.setSelected(getModel().getBoolProperty("DirectoryFileLimit"));
			String maxFileCount = getModel().getProperty("DirectoryFileLimitValue", String.valueOf(DEFAULT_MAX_FILE_COUNT));
			spnMaxFileCount.setValue(Integer.valueOf(maxFileCount));
			ckbMaxFileSize.setSelected(getModel().getBoolProperty("DirectorySizeLimit"));
			String sizeLimitValue = getModel().getProperty("DirectorySizeLimitvalue", DEFAULT_MAX_FILE_SIZE);
			txtMaxFileSize.setText(sizeLimitValue);
			ckbReadData.setSelected(getModel().getBoolProperty("XMLData", true));
			ckbIncludeDirectories.setSelected(getModel().getBoolProperty("DirectoriesInclusive"));
			// The sub-directory flag is restored only if checking IncludeDirectories above has
			// enabled this box through its listener.
			if(ckbIncludeSubDirectories.isEnabled()) {
				ckbIncludeSubDirectories.setSelected(getModel().getBoolProperty("DirectoriesRecursive"));
			}
		} else if(getModel().containsProperty(PROPERTY_KEY_CHECK_EXISTS) && getModel().getBoolProperty(PROPERTY_KEY_CHECK_EXISTS)) {
			rBtnFileExists.setSelected(true);
		} else if(getModel().containsProperty(PROPERTY_KEY_CHECK_NOT_EXISTS_XML) && getModel().getBoolProperty(PROPERTY_KEY_CHECK_NOT_EXISTS_XML)) {
			rBtnCreateXMLMsg.setSelected(true);
		} else if(getModel().containsProperty(PROPERTY_KEY_CHECK_NOT_EXISTS) && getModel().getBoolProperty(PROPERTY_KEY_CHECK_NOT_EXISTS)) {
			rBtnCreateOrDie.setSelected(true);
		} else {
			rBtnFileNotExists.setSelected(true);
		}

		ckbCreateFolder.setSelected(getModel().getBoolProperty("mkDirs"));
		String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
		// XML style: the folder comes from DirectoryName only when the path split above left the
		// folder field empty.
		if (getModel().containsProperty("InputStyle") && getModel().getProperty("InputStyle").equalsIgnoreCase("XML")) {
			rBtnIBISDirectory.setSelected(true);
			if (txtFolderName.getText().length() == 0) {
				txtFolderName.setText(getModel().getProperty("DirectoryName", ""));
			}
		} else {
			rBtnData.setSelected(true);
			ckbUseFileNameOfPreviousFileConnector.setSelected(getModel().getBoolProperty(PROPERTY_KEY_USE_FILENAME_FROM_WFC));
			ckbUsePreviousWildcardContent.setSelected(getModel().getBoolProperty(PROPERTY_KEY_USE_WILDCARD_FROM_WFC));
	
			if (StringUtil.isSet(serverName)){
				ckbCreateTmpFile.setVisible(true);
				ckbCreateTmpFile.setSelected(getModel().getBoolProperty("CreateTmp", false));
			}else{
				ckbCreateTmpFile.setVisible(false);
			}
		}
		ckbPassDataThrough.setSelected(getModel().getBoolProperty("DataPassThrough", false));
		// Set in the order append, skip, overwrite; OverwriteData defaults to true, so with no
		// stored flags overwrite is the last one selected.
		rBtnAppendData.setSelected(getModel().getBoolProperty("AppendData"));
		rBtnSkipFileExist.setSelected(getModel().getBoolProperty("SkipIfFileExist"));
		rBtnOverwriteData.setSelected(getModel().getBoolProperty("OverwriteData", true));
	
		// Permissions are restored only for server names starting with SFTP. The checkbox changes
		// fire the digit listeners, and then the stored PermissionValue (default 644) replaces the
		// text.
		if(StringUtil.isSet(serverName) && serverName.toUpperCase().startsWith("SFTP")){
			chbxFilePermission.setSelected(getModel().getBoolProperty("FilePermission", false));
			chbxOwnerRead.setSelected(getModel().getBoolProperty("OwnerRead", true));
			chbxOwnerWrite.setSelected(getModel().getBoolProperty("OwnerWrite", true));
			chbxOwnerExecute.setSelected(getModel().getBoolProperty("OwnerExecute", false));
			chbxGroupRead.setSelected(getModel().getBoolProperty("GroupRead", true));
			chbxGroupWrite.setSelected(getModel().getBoolProperty("GroupWrite", false));
			chbxGroupExecute.setSelected(getModel().getBoolProperty("GroupExecute", false));
			chbxOthersRead.setSelected(getModel().getBoolProperty("OthersRead", true));
			chbxOthersWrite.setSelected(getModel().getBoolProperty("OthersWrite", false));
			chbxOthersExecute.setSelected(getModel().getBoolProperty("OthersExecute", false));
			txtPermissionValue.setText(getModel().getProperty("PermissionValue","644"));
			// A stored value other than 644 with no FilePermission key turns the permission option
			// on; for example PermissionValue 755 without FilePermission.
			if (getModel().getProperty("PermissionValue") != null && ("644".equals(getModel().getProperty("PermissionValue")) == false && getModel().getProperty("FilePermission") == null) ){
				chbxFilePermission.setSelected(true);
			}
			enableOrDisablePermission(chbxFilePermission.isSelected());
		}
	}

	@Override
	public WizardErrors validatePanel() {
		// Collects every problem found, each tied to the field it concerns, instead of stopping at
		// the first.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		// An empty name is reported for input in regex mode; for output with Data style when the
		// previous connector's name is not used; and for output with XML style when the folder is
		// empty too. An empty name in input wildcard mode is not reported here.
		if (StringUtil.isNotSet(txtFileName.getText().trim())) {
			if(getModel().isInputConnector() && rBtnRegEx.isSelected()) {
				errors.addError(getLangString("FileConnectorMissingRegExpExpression"), txtFileName);
			}
			if(getModel().isOutputConnector()){
				if(rBtnData.isSelected() && !isPreviousFileConnectorResultSelected()){
					// if a input is set to "Data" the filename is required
					errors.addError(getLangString("FileConnectorMissingFilename"), txtFileName);
				}else if (rBtnIBISDirectory.isSelected() && StringUtil.isNotSet(txtFolderName.getText().trim())) {
					// if a input/output is set to "XML" the folder name is required
					errors.addError(getLangString("FileConnectorMissingFoldername"), txtFolderName);
				}
			}
		} 
		else if(getModel().isOutputConnector() && "*".equals(txtFileName.getText().trim())){
			// An output file name of just * is rejected.
			errors.addError(getLangString("FileConnectorInvalidFilename"), txtFileName);
		}
		else if(getModel().isInputConnector() && rBtnRegEx.isSelected()) {
			// Checks the pattern by calling IBISRegExp.match with the entered text and an empty
			// string; any exception is reported as an invalid expression.
			try {
				IBISRegExp.match(txtFileName.getText(), "");
			} catch(Exception ex) {
				errors.addError(getLangString("FileConnectorErrorRegExp"), txtFileName);
			}
		}
		
		return errors;
	}
	
	private boolean isPreviousFileConnectorResultSelected() {
		// The checkbox counts only while it is shown and usable; otherwise the file name stays
		// required.
		if (ckbUseFileNameOfPreviousFileConnector.isVisible() 
				&& ckbUseFileNameOfPreviousFileConnector.isEnabled()) {
			return ckbUseFileNameOfPreviousFileConnector.isSelected();
		}
		return false;
	}

	@Override
	public void savePanel() {
		// Removes the other direction's keys first, so a connector that changed direction keeps
		// none of its old settings; FileName is written by both directions.
		if(getModel().isInputConnector()) {			
			removeOutputProperties(getModel());
			saveInputProperties();
		} else {
			removeInputProperties(getModel());
			saveOutputProperties();
		}
	}

	private void saveOutputProperties() {
		// Data style stores the full path from getPathName and the reuse flags; XML style stores
		// the folder as DirectoryName and empties FileName.
		if(rBtnData.isSelected()) {
			getModel().setProperty("InputStyle", rBtnData.getComponentName());
			getModel().setProperty(PROPERTY_KEY_FILENAME, getPathName());
			getModel().setProperty(PROPERTY_KEY_USE_WILDCARD_FROM_WFC, ckbUsePreviousWildcardContent.isSelected());
			getModel().setProperty(PROPERTY_KEY_USE_FILENAME_FROM_WFC, ckbUseFileNameOfPreviousFileConnector.isSelected());
			String serverName = getModel().getProperty(PROPERTY_KEY_SERVER_NAME);
			// CreateTmp is written only when a server name is set, the same condition under which
			// the checkbox is shown.
			if (StringUtil.isSet(serverName)){
				getModel().setProperty("CreateTmp", ckbCreateTmpFile.isSelected());
			}
			
		}
	
		if(rBtnIBISDirectory.isSelected()) {
			getModel().setProperty("InputStyle", rBtnIBISDirectory.getComponentName());
			getModel().setProperty("DirectoryName", FileUtil.getDirectoryName(txtFolderName.getText().trim()));
			getModel().setProperty(PROPERTY_KEY_FILENAME, "");
		}

		// Written for every output connector, whatever the style or server type, including all
		// permission flags and the octal text.
		getModel().setProperty("DataPassThrough", ckbPassDataThrough.isSelected());
		getModel().setProperty("AppendData", rBtnAppendData.isSelected());
		getModel().setProperty("OverwriteData", rBtnOverwriteData.isSelected());
		getModel().setProperty("SkipIfFileExist", rBtnSkipFileExist.isSelected());
		getModel().setProperty("mkDirs", ckbCreateFolder.isSelected());
		getModel().setProperty("FilePermission", chbxFilePermission.isSelected());
		getModel().setProperty("OwnerRead", chbxOwnerRead.isSelected());
		getModel().setProperty("OwnerWrite", chbxOwnerWrite.isSelected());
		getModel().setProperty("OwnerExecute", chbxOwnerExecute.isSelected());
		getModel().setProperty("GroupRead", chbxGroupRead.isSelected());
		getModel().setProperty("GroupWrite", chbxGroupWrite.isSelected());
		getModel().setProperty("GroupExecute", chbxGroupExecute.isSelected());
		getModel().setProperty("OthersRead", chbxOthersRead.isSelected());
		getModel().setProperty("OthersWrite", chbxOthersWrite.isSelected());
		getModel().setProperty("OthersExecute", chbxOthersExecute.isSelected());

		getModel().setProperty("PermissionValue", txtPermissionValue.getText().trim());
	}

	private void saveInputProperties() {
		getModel().setProperty(PROPERTY_KEY_FILENAME, getPathName());
		// Stored as false while the box is disabled (regex mode), even if it is checked.
		getModel().setProperty(PROPERTY_KEY_USE_WILDCARD_FROM_WFC, (ckbUsePreviousWildcardContent.isEnabled() && ckbUsePreviousWildcardContent.isSelected()));
		getModel().setProperty(PROPERTY_KEY_DELETE_FILE, ckbDeleteFilesAfterRead.isSelected());
		getModel().setProperty("DeleteFileError", (ckbErrorIfDeleteFailed.isEnabled() && ckbErrorIfDeleteFailed.isSelected()));
		getModel().setProperty(PROPERTY_KEY_RENAME_FILE, ckbRenameFilesAfterRead.isSelected());
		getModel().setProperty(PROPERTY_KEY_FILENAME_RENAME_SUFFIX, txtSuffix.getText());
		getModel().setProperty(PROPERTY_KEY_FILENAME_RENAME_PREFIX, txtPrefix.getText());
		// The spinner's SpinnerNumberModel was built with int values, so its value is an Integer.
		getModel().setProperty(PROPERTY_KEY_MAX_FILE_NUMBERS, ((Integer)spnMaxReadPerCall.getValue()).intValue());
		getModel().setProperty(PROPERTY_KEY_DELETE_NON_EMPTY_DIRECTORY, ckbDeleteBaseDirectory.isSelected());
		getModel().setProperty(PROPERTY_KEY_DELETE_EMPTY_DIRECTORY, ckbDeleteEmptyDirectory.isSelected());
		getModel().setProperty("WildcardOrder", rBtnOrderAsc.isSelected()?"Asc":"Desc");
		getModel().setProperty("WildcardSort", rBtnSortAlphabet.isSelected()?"Alphanumeric":"Timestamp");

		// RegExp is always written; RegExpExpression is written only in regex mode, and
		// removeInputProperties clears it when saving an output connector.
		getModel().setProperty("RegExp", getModel().isInputConnector() && rBtnRegEx.isSelected());
		if(getModel().isInputConnector() && rBtnRegEx.isSelected()) {
			getModel().setProperty("RegExpExpression", txtFileName.getText());
		}

		// Folder mode writes the directory limits and listing flags; file mode writes the three
		// check flags, or removes them all for the no-check default.
		if(rBtnFolder.isSelected()){
			getModel().setProperty(new BooleanProperty("DirectoryMode", Boolean.TRUE));
			getModel().setProperty("DirectoryFileLimit", ckbMaxFileCount.isSelected());
			getModel().setProperty(new IntegerProperty("DirectoryFileLimitValue", (Integer)spnMaxFileCount.getValue()));
			getModel().setProperty("DirectorySizeLimit", ckbMaxFileSize.isSelected());
			// A size text such as 10MB is stored as a FileSizeProperty.
			FileSizeProperty propDirectorySizeLimit = new FileSizeProperty("DirectorySizeLimitvalue", txtMaxFileSize.getText().trim());
			getModel().setProperty(propDirectorySizeLimit);
			getModel().setProperty("XMLData", ckbReadData.isSelected());
			getModel().setProperty("DirectoriesInclusive", ckbIncludeDirectories.isSelected());
			getModel().setProperty("DirectoriesRecursive", ckbIncludeSubDirectories.isEnabled() && ckbIncludeSubDirectories.isSelected());
		}else{
			getModel().setProperty(new BooleanProperty("DirectoryMode", Boolean.FALSE));
			if(rBtnFileNotExists.isSelected()) {
				getModel().removeProperty(PROPERTY_KEY_CHECK_EXISTS);
				getModel().removeProperty(PROPERTY_KEY_CHECK_NOT_EXISTS_XML);
				getModel().removeProperty(PROPERTY_KEY_CHECK_NOT_EXISTS);
			} else {
				getModel().setProperty(PROPERTY_KEY_CHECK_EXISTS, rBtnFileExists.isSelected());
				getModel().setProperty(PROPERTY_KEY_CHECK_NOT_EXISTS_XML, rBtnCreateXMLMsg.isSelected());
				getModel().setProperty(PROPERTY_KEY_CHECK_NOT_EXISTS, rBtnCreateOrDie.isSelected());
			}
		}
	}

	/**
	 * Joins folder and file name using the folder's own separator style: /data and a.txt give
	 * /data/a.txt, C:\in and a.txt give C:\in\a.txt, a folder already ending in a separator is
	 * used as it is, and an empty folder gives just the file name.
	 */
	private String getPathName(){
		// Folder name
		String directoryName = txtFolderName.getText().trim();
		// In regex mode only the folder is returned; the pattern is saved separately as
		// RegExpExpression.
		if(getModel().isInputConnector() && rBtnRegEx.isSelected()) return directoryName;
		
		if (StringUtil.isSet(directoryName)
				&& !directoryName.endsWith("/")
				&& !directoryName.endsWith("\\")) {
			// path separator "\" on Windows server
			if (directoryName.contains("\\")) {
				directoryName += ("\\");
			} else {
				directoryName += ("/");
			}
		} 
		
		// File name
		return directoryName + txtFileName.getText();
	}

	/**
	 * Keys written by saveInputProperties, cleared when an output connector is saved.
	 */
	private void removeInputProperties(IBISPropertyHandler handler){
		handler.removeProperty(PROPERTY_KEY_DELETE_FILE);
		handler.removeProperty(PROPERTY_KEY_DELETE_EMPTY_DIRECTORY);
		handler.removeProperty(PROPERTY_KEY_DELETE_NON_EMPTY_DIRECTORY);
		handler.removeProperty(PROPERTY_KEY_RENAME_FILE);
		handler.removeProperty(PROPERTY_KEY_MAX_FILE_NUMBERS);
		handler.removeProperty("WildcardOrder");
		handler.removeProperty("WildcardSort");
		handler.removeProperty("RegExpExpression");
		handler.removeProperty("DirectoryFileLimit");
		handler.removeProperty("DirectoryFileLimitValue");
		handler.removeProperty("DirectoryMode");
		handler.removeProperty("DirectorySizeLimitvalue");
		handler.removeProperty("XMLData");
		handler.removeProperty(PROPERTY_KEY_CHECK_EXISTS);
		handler.removeProperty(PROPERTY_KEY_CHECK_NOT_EXISTS_XML);
		handler.removeProperty(PROPERTY_KEY_CHECK_NOT_EXISTS);
	}
	
	/**
	 * Output-side keys cleared when an input connector is saved.
	 */
	private void removeOutputProperties(IBISPropertyHandler handler){
		handler.removeProperty(PROPERTY_KEY_USE_FILENAME_FROM_WFC);
		handler.removeProperty("AppendData");
		handler.removeProperty("OverwriteData");
		handler.removeProperty("SkipIfFileExist");
		handler.removeProperty("DataPassThrough");
		handler.removeProperty("mkDirs");
	}
}
