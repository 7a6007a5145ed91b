/*
 * Builds the wizard step that configures writing output to a VFS directory, using two alternative
 * sets of group panes: a generic set (input style, directory, file, permissions) and a set used
 * for the samba2 and cifs protocols. initializePanel creates and registers the panes and wires
 * listeners between them, and prepareComponents shows or hides panes according to the model's
 * vfs.protocol property. Each pane loads, saves, validates and clears its own keys on a shared
 * ModulePropertyHandler. Several panes write the same keys (vfs.dataStyle, vfs.file,
 * vfs.overwrite, vfs.append, vfs.directory). Choosing a data style in an input pane notifies its
 * file-related panes, which then enable, disable or hide their controls.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * WizardPanel which allows to configure an element to write to
 * a VFS directory.
 */
public class VFSWizardOutputPanel extends AbstractVFSWizardPanel{
	private InputPane inputPane;
	private DirectoryPane dirPane;
	private FilePane filePane;
	private PermissionPane permissionPane;
	private Samba2InputPane samba2InputPane;
	private Samba2DirectoryPane samba2DirectoryPane;
	private Samba2FilePane samba2FilePane;
	private Samba2FileExistsPane samba2FileExistsPane;
	/**
	 * Language key for the source-file timestamp option label under the DATA style; Samba2FilePane
	 * switches that label to an XML-specific key when XML is chosen and back to this key for DATA.
	 */
	private static final String LAST_MODIFIED_SOURCE_TIMESTAMP_DATA = "vfs.output.file.lastmodified.data.sourcefile.timestamp";
	/**
	 * Initializes this panel
	 */
	public VFSWizardOutputPanel() {
		super();
		setTitle(getLangString("vfs.output.title"));
		setDescription(getLangString("vfs.output.description"));
	}

	@Override
	protected void initializePanel() {
		// The samba2 input and directory panes are added before the generic panes, so they come
		// first in the panel order; the samba2 file and file-exists panes are added last, after
		// the permission pane.
		addGroupPane(samba2InputPane = new Samba2InputPane());
		addGroupPane(samba2DirectoryPane = new Samba2DirectoryPane());
		DialogGroupPanel.normalizeDividerPosition(samba2InputPane, samba2DirectoryPane, samba2FilePane, samba2FileExistsPane);
		inputPane = new InputPane();
		addGroupPane(inputPane);
		dirPane = new DirectoryPane();
		addGroupPane(dirPane);
		filePane = new FilePane();
		addGroupPane(filePane);
		permissionPane = new PermissionPane();
		addGroupPane(permissionPane);
		samba2FilePane = new Samba2FilePane();
		addGroupPane(samba2FilePane);
		samba2FileExistsPane = new Samba2FileExistsPane();
		addGroupPane(samba2FileExistsPane);
		DialogGroupPanel.normalizeDividerPosition(inputPane, dirPane, filePane, permissionPane);
        // Style changes in the generic input pane reach FilePane.itemStateChanged, and style
        // changes in the samba2 input pane reach both samba2 file panes, which toggle their file
        // name and existing-file controls.
        inputPane.addItemListener(filePane);
        samba2InputPane.addItemListener(samba2FilePane);
        samba2InputPane.addItemListener(samba2FileExistsPane);
        // Cross-links the safe-writing checkbox and the append radio button so that each one's
        // action listener can change the other; this needs both panes to exist already.
        samba2FilePane.setAppendRadioButton(samba2FileExistsPane.append);
        samba2FileExistsPane.setSafeWritingCheckBox(samba2FilePane.safeWriting);
	}
	
	@Override
	protected void prepareComponents() {
		// Visibility follows vfs.protocol. repository shows the permission pane. samba2 shows all
		// four samba2 panes and hides the generic input, directory and file panes. cifs shows the
		// samba2 input, file and file-exists panes next to the generic directory pane. Any other
		// value, including a missing one, shows the generic input, directory and file panes. The
		// samba2 and cifs comparisons ignore case; the repository comparison does not.
		this.permissionPane.setVisible("repository".equals(getModel().getProperty("vfs.protocol")));
		this.samba2InputPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")) || "cifs".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.samba2DirectoryPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.inputPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")) && !"cifs".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.dirPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.filePane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")) && !"cifs".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.samba2FilePane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")) || "cifs".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
		this.samba2FileExistsPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")) || "cifs".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
	}
	
    /**
     * Chooses the data style (DATA, XML or ZIP) and, for ZIP, an encoding; addItemListener lets
     * the outer panel attach FilePane to the style combo.
     */
    private static class InputPane extends AbstractVFSDialogGroupPanel{
    	private IBISJComboBox style;
    	private IBISJComboBox zipEncoding;
    	private JLabel zipEncodingLabel;
    	private IBISJButton zipDefaultButton;
    	
    	InputPane() {
    		super("vfs.output.input.title");
			style = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"DATA", "XML", "ZIP"}).withName("Style");
			zipEncodingLabel = new JLabel(getLangString("vfs.encoding"));
			zipEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");
			// The encoding box starts on the default ZIP charset but disabled; the style listener
			// below enables it when ZIP is picked.
			zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
			zipEncoding.setEnabled(false);
			zipDefaultButton = IBISComponentFactory.createButton(getLangString("vfs.default")).withName("Default");
			zipDefaultButton.setEnabled(false);
			
			// Both ZIP controls are reset to disabled first and re-enabled just for ZIP, so
			// switching away from ZIP disables them again. The chosen encoding is kept and is
			// still saved under other styles.
			style.addItemListener(e -> {
				zipEncoding.setEnabled(false);
				zipDefaultButton.setEnabled(false);
				if ("ZIP".equals(style.getSelectedItem())){
					zipEncoding.setEnabled(true);
					zipDefaultButton.setEnabled(true);
				}
			});
			
			// Restores the default ZIP charset without changing whether the controls are enabled.
			zipDefaultButton.addActionListener((ActionEvent e) -> {
	                zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
		    });
			
			addAsRow("vfs.output.input.style", new DlgCellFixed(style));
			addAsRow(zipEncodingLabel, new DlgCellFixed(zipEncoding), new DlgCellSmallButton(zipDefaultButton));
    	}
    	
    	/**
    	 * Listeners added here also fire when loadSettings changes the selected style, because a
    	 * changed selection in a Swing combo box raises item events.
    	 */
    	public void addItemListener(ItemListener listener){
    		style.addItemListener(listener);
    	}
    		
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Missing keys fall back to DATA and the default ZIP charset. A changed style fires
			// the style listeners, so the ZIP controls and FilePane adjust to the loaded style.
			style.setSelectedItem(ph.getProperty("vfs.dataStyle", "DATA"));
			zipEncoding.setSelectedItem(ph.getProperty("vfs.zip.encoding", VFSUtils.getDefaultZIPCharset()));
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.dataStyle", (String)style.getSelectedItem());
			ph.setProperty("vfs.zip.encoding", (String)zipEncoding.getSelectedItem());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			// An encoding is checked just when ZIP is selected; under DATA or XML any encoding
			// value passes.
			if ("ZIP".equals(style.getSelectedItem()) && !StringUtil.isSet((String)zipEncoding.getSelectedItem())){
				errors.addError(getLangString("vfs.missingEncoding"), zipEncoding);
			}
		}

		@Override
		public void clearSettings(ModulePropertyHandler ph) {
			ph.removeProperty("vfs.dataStyle");
			ph.removeProperty("vfs.zip.encoding");
		}
    }
    
    /**
     * Edits the target directory and the mkdirs option; the path is stored trimmed under
     * vfs.directory.
     */
    private static class DirectoryPane extends AbstractVFSDialogGroupPanel{
    	private IBISJTextField directory;
    	private IBISJCheckBox mkdirs;
    	
    	DirectoryPane() {
    		super("vfs.input.dir.title");
			directory = IBISComponentFactory.createTextField().withName("Directory");
			directory.setHint(getLangString("HintWorkingDirectoryMissing"));
			directory.setMandatory(true);
			
			mkdirs = IBISComponentFactory.createCheckBox(getLangString("vfs.output.dir.mkdirs")).withName("Mkdirs");
			
			
			addAsRow("vfs.path", directory);
			addAsRow(mkdirs);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			directory.setText(ph.getProperty("vfs.directory", ""));
			mkdirs.setSelected(ph.getBoolProperty("vfs.mkDirs"));
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.directory", directory.getText().trim());
			ph.setProperty("vfs.mkDirs", mkdirs.isSelected());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			if (!directory.getText().trim().startsWith("/")){
				errors.addError(getLangString("vfs.dirMustBeAbsolute"), directory);
			}
			if (directory.getText().contains("*")){
				errors.addError(getLangString("vfs.dirMustNotContainWildcards"), directory);
			}
		}

		@Override
		public void clearSettings(ModulePropertyHandler ph) {
			ph.removeProperty("vfs.directory");
			ph.removeProperty("vfs.mkDirs");
		}
    }
    
    /**
     * Edits the output file name and the existing-file behaviour, with three mutually exclusive
     * radio buttons that default to throwing an error. As a listener on InputPane's style combo it
     * disables these controls for any style other than DATA.
     */
    private static class FilePane extends AbstractVFSDialogGroupPanel implements ItemListener{
    	private IBISJTextField file;
    	
    	private IBISJRadioButton overwrite;
    	private IBISJRadioButton append;
    	private IBISJRadioButton throwError;
    	
    	FilePane(){
    		super("vfs.input.file.title");
    		file = IBISComponentFactory.createTextField().withName("OutputFile");
    		file.setHint(getLangString("HintFileNameEmpty"));
    		file.setMandatory(true);
    		
    		overwrite = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.overwrite")).withName("Overwrite");
    		append = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.append")).withName("Append");
    		throwError = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.throw")).withName("ThrowError");
    		throwError.setSelected(true);
    		
    		ButtonGroup grp = new ButtonGroup();
    		grp.add(this.overwrite);
    		grp.add(this.append);
    		grp.add(this.throwError);
    		
    		addAsRow("vfs.file", file);
    		addAsRow(overwrite);
    		addAsRow(append);
    		addAsRow(throwError);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			file.setText(ph.getProperty("vfs.file", ""));
			// Overwrite wins if both stored flags are true, then append; with neither set,
			// throwError is chosen, since that choice has no key of its own.
			if (ph.getBoolProperty("vfs.overwrite")){
				overwrite.setSelected(true);
			}else if (ph.getBoolProperty("vfs.append")){
				append.setSelected(true);
			}else{
				throwError.setSelected(true);
			}
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.file", file.getText().trim());
			// The throw-error choice is saved as both flags false.
			ph.setProperty("vfs.overwrite", overwrite.isSelected());
			ph.setProperty("vfs.append", append.isSelected());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			// A disabled file field, as under XML or ZIP, skips the name check, so an empty name
			// is accepted there.
			if (file.isEnabled() && !StringUtil.isSet(file.getText())){
				errors.addError(getLangString("vfs.missingFile"), file);
			}
		}
		
	    @Override
	    public void clearSettings(ModulePropertyHandler ph){
            ph.removeProperty("vfs.file");
            ph.removeProperty("vfs.overwrite");
            ph.removeProperty("vfs.append");
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Styles other than DATA clear the file name and select overwrite before disabling the
			// group, so a later save stores an empty file name with vfs.overwrite true and
			// vfs.append false. Switching back to DATA re-enables the controls but does not
			// restore the previous name or choice.
			if ("DATA".equals(((JComboBox)e.getSource()).getSelectedItem())){
				file.setEnabled(true);
				overwrite.setEnabled(true);
				append.setEnabled(true);
				throwError.setEnabled(true);
			}else{
				file.setText("");
				file.setEnabled(false);
				overwrite.setEnabled(false);
				overwrite.setSelected(true);
				append.setEnabled(false);
				throwError.setEnabled(false);
			}
		}	
    }
    
    
    /**
     * Offers one checkbox for read access by others, stored as a permission string under
     * vfs.permissions; prepareComponents shows this pane for the repository protocol.
     */
    private static class PermissionPane extends AbstractVFSDialogGroupPanel{
    	private IBISJCheckBox readOthers;
    	
    	PermissionPane(){
    		super("vfs.output.permission.title");
    		readOthers = IBISComponentFactory.createCheckBox(getLangString("vfs.output.permission.readothers")).withName("readOthers");
    		addAsRow(readOthers);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Parses the stored string, or 600 when the key is missing, with VFSFilePermission,
			// and ticks the box when its other-permissions part is readable.
			readOthers.setSelected(new VFSFilePermission(ph.getProperty("vfs.permissions", "600")).getOtherPermissions().isReadable());
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			// Saving writes one of two fixed strings, so any other stored permission value is
			// replaced.
			if (this.readOthers.isSelected()){
				ph.setProperty("vfs.permissions", "604");
			}else{
				ph.setProperty("vfs.permissions", "600");
			}
		}

		@Override
		public void validateSettings(WizardErrors errors) {
		}
		
	    @Override
	    public void clearSettings(ModulePropertyHandler ph){
	    	ph.removeProperty("vfs.permissions");
		}
    }
    
    /**
     * Same controls, keys and behaviour as InputPane, shown for samba2 and cifs; its style
     * listeners drive Samba2FilePane and Samba2FileExistsPane instead of FilePane.
     */
    private static class Samba2InputPane extends AbstractVFSDialogGroupPanel{
    	private IBISJComboBox style;
    	private IBISJComboBox zipEncoding;
    	private JLabel zipEncodingLabel;
    	private IBISJButton zipDefaultButton;
    	
    	Samba2InputPane() {
    		super("vfs.output.input.title");
			style = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"DATA", "XML", "ZIP"}).withName("Style");
			zipEncodingLabel = new JLabel(getLangString("vfs.encoding"));
			zipEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");
			zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
			zipEncoding.setEnabled(false);
			zipDefaultButton = IBISComponentFactory.createButton(getLangString("vfs.default")).withName("Default");
			zipDefaultButton.setEnabled(false);
			
			style.addItemListener(e -> {
				zipEncoding.setEnabled(false);
				zipDefaultButton.setEnabled(false);
				if ("ZIP".equals(style.getSelectedItem())){
					zipEncoding.setEnabled(true);
					zipDefaultButton.setEnabled(true);
				}
			});
			
			zipDefaultButton.addActionListener((ActionEvent e) -> {
	                zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
		    });
			
			addAsRow("vfs.output.input.style", new DlgCellFixed(style));
			addAsRow(zipEncodingLabel, new DlgCellFixed(zipEncoding), new DlgCellSmallButton(zipDefaultButton));
    	}
    	
    	public void addItemListener(ItemListener listener){
    		style.addItemListener(listener);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Missing keys fall back to DATA and the default ZIP charset; a changed selection
			// fires the style listeners, so both samba2 file panes adjust their controls to the
			// loaded style.
			style.setSelectedItem(ph.getProperty("vfs.dataStyle", "DATA"));
			zipEncoding.setSelectedItem(ph.getProperty("vfs.zip.encoding", VFSUtils.getDefaultZIPCharset()));
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.dataStyle", (String)style.getSelectedItem());
			ph.setProperty("vfs.zip.encoding", (String)zipEncoding.getSelectedItem());
		}
		
	    @Override
	    public void clearSettings(ModulePropertyHandler ph){
			ph.removeProperty("vfs.dataStyle");
			ph.removeProperty("vfs.zip.encoding");
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			if ("ZIP".equals(style.getSelectedItem()) && !StringUtil.isSet((String)zipEncoding.getSelectedItem())){
				errors.addError(getLangString("vfs.missingEncoding"), zipEncoding);
			}
		}
		
    }
    
    /**
     * Duplicates DirectoryPane for the samba2 protocol, sharing the vfs.directory and vfs.mkDirs
     * keys and the same absolute-path and wildcard checks.
     */
    private static class Samba2DirectoryPane extends AbstractVFSDialogGroupPanel{
    	private IBISJTextField directory;
    	private IBISJCheckBox mkdirs;
    	
    	Samba2DirectoryPane() {
    		super("vfs.input.dir.title");
			directory = IBISComponentFactory.createTextField().withName("Directory");
			directory.setHint(getLangString("HintWorkingDirectoryMissing"));
			directory.setMandatory(true);
			
			mkdirs = IBISComponentFactory.createCheckBox(getLangString("vfs.output.dir.mkdirs")).withName("Mkdirs");
			
			
			addAsRow("vfs.path", directory);
			addAsRow(mkdirs);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			directory.setText(ph.getProperty("vfs.directory", ""));
			mkdirs.setSelected(ph.getBoolProperty("vfs.mkDirs"));
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.directory", directory.getText().trim());
			ph.setProperty("vfs.mkDirs", mkdirs.isSelected());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			// A blank entry such as "   " trims to "" and fails the absolute-path check.
			if (!directory.getText().trim().startsWith("/")){
				errors.addError(getLangString("vfs.dirMustBeAbsolute"), directory);
			}
			if (directory.getText().contains("*")){
				errors.addError(getLangString("vfs.dirMustNotContainWildcards"), directory);
			}
		}

		@Override
		public void clearSettings(ModulePropertyHandler ph) {
			ph.removeProperty("vfs.directory");
			ph.removeProperty("vfs.mkDirs");
		}
    }
    
    /**
     * Edits the output file name, a safe-writing option with an info button, and whether the
     * written file's last-modified time is the current time or the source file's. It listens to
     * Samba2InputPane's style: DATA shows and enables everything, XML hides safe writing and
     * disables the name, and other styles also hide the timestamp options.
     */
    private static class Samba2FilePane extends AbstractVFSDialogGroupPanel implements ItemListener{
    	private final IBISJTextField file;
    	private final IBISJCheckBox safeWriting;
    	private final JPanel safeWritingLabel;
    	private final IBISJLabel lastModifiedLabel = new IBISJLabel(getLangString("vfs.output.file.lastmodified"));
    	private final IBISJRadioButton currentTimestamp;
    	private final IBISJRadioButton sourceFileTimestamp;
    	
    	
    	Samba2FilePane(){
    		super("vfs.input.file.title");
    		file = IBISComponentFactory.createTextField().withName("OutputFile");
    		file.setHint(getLangString("HintFileNameEmpty"));
    		file.setMandatory(true);
    		
    		safeWriting = IBISComponentFactory.createCheckBox(getLangString("vfs.output.file.safe.writing"))
                                                             .withName("SafeWriting");
    		// The info button is grouped with an empty label and placed in the same row as the
    		// safe-writing checkbox, so the hint appears beside it.
    		safeWritingLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(new IBISJLabel(),
    		                                                                         getLangString("vfs.output.file.safe.writing.hint"));
    		
    		currentTimestamp = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.lastmodified.current.timestamp"))
									                         .withName("CurrentTimestamp");
    		sourceFileTimestamp = IBISComponentFactory.createRadioButton(getLangString(LAST_MODIFIED_SOURCE_TIMESTAMP_DATA))
    		                                                       .withName("SourceFileTimestamp");
    		// Current time is the default until loadSettings reads vfs.source.lastModified.
    		currentTimestamp.setSelected(true);
    		
    		ButtonGroup timeStamp = new ButtonGroup();
    		timeStamp.add(currentTimestamp);
    		timeStamp.add(sourceFileTimestamp);
    		
    		addAsRow("vfs.file", file);
    		addAsRow(lastModifiedLabel);
    		addAsRow(safeWriting, safeWritingLabel);
    		addAsRow(currentTimestamp);
    		addAsRow(sourceFileTimestamp);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// A missing style counts as DATA. For DATA or XML the option label switches to that
			// style's text and safe writing is loaded; for any other style, such as ZIP, both stay
			// as they were.
			String style = ph.getProperty("vfs.dataStyle", "DATA");
			if ("DATA".equals(style)){
    			sourceFileTimestamp.setText(getLangString(LAST_MODIFIED_SOURCE_TIMESTAMP_DATA)); 
    			safeWriting.setSelected(ph.getBoolProperty("vfs.output.file.safe.writing"));
    		}else if ("XML".equals(style)){
    			sourceFileTimestamp.setText(getLangString("vfs.output.file.lastmodified.xml.sourcefile.timestamp")); 
    			safeWriting.setSelected(ph.getBoolProperty("vfs.output.file.safe.writing"));
    		}
    		// Both radio buttons are set from the single source flag; vfs.current.lastModified is
    		// written on save but not read here.
    		sourceFileTimestamp.setSelected(ph.getBoolProperty("vfs.source.lastModified"));
    		currentTimestamp.setSelected(!ph.getBoolProperty("vfs.source.lastModified"));
    		file.setText(ph.getProperty("vfs.file", ""));
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			// Both timestamp flags are written; safe writing is saved even while it is hidden
			// under XML or ZIP, since hiding does not untick it.
			ph.setProperty("vfs.source.lastModified",sourceFileTimestamp.isSelected());
			ph.setProperty("vfs.current.lastModified",currentTimestamp.isSelected());
			ph.setProperty("vfs.output.file.safe.writing", safeWriting.isSelected());
			ph.setProperty("vfs.file", file.getText().trim());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			if (file.isEnabled() && !StringUtil.isSet(file.getText())){
				errors.addError(getLangString("vfs.missingFile"), file);
			}
		}
		
	    @Override
	    public void clearSettings(ModulePropertyHandler ph){
            ph.removeProperty("vfs.file");
            ph.removeProperty("vfs.source.lastModified");
            ph.removeProperty("vfs.current.lastModified");
            ph.removeProperty("vfs.output.file.safe.writing");
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// String.valueOf turns a null selection into the text "null", which falls through to
			// the last branch like ZIP.
			String selectedOption = String.valueOf(((JComboBox)e.getSource()).getSelectedItem());
			if ("DATA".equals(selectedOption)){
				file.setEnabled(true);
				setFieldsVisible(true);
				safeWriting.setVisible(true);
				safeWritingLabel.setVisible(true); 
				sourceFileTimestamp.setText(getLangString(LAST_MODIFIED_SOURCE_TIMESTAMP_DATA)); 
				
			}else if ("XML".equals(selectedOption)){
				// XML clears and disables the file name but keeps the timestamp options,
				// relabelled with XML wording.
				file.setText("");
				file.setEnabled(false);
				safeWriting.setVisible(false);
				safeWritingLabel.setVisible(false);
				setFieldsVisible(true);
				sourceFileTimestamp.setText(getLangString("vfs.output.file.lastmodified.xml.sourcefile.timestamp")); 
			}else{
				// Any other style empties the name and hides safe writing and the timestamp
				// options; the timestamp label text is left from the previous style.
				file.setText("");
				safeWriting.setVisible(false);
				safeWritingLabel.setVisible(false);
				file.setEnabled(false);
				setFieldsVisible(false);
			}
		}
		
		/**
		 * Keeps the last-modified heading and its two options shown or hidden together.
		 */
		private void setFieldsVisible(boolean iSVisible) {
		    currentTimestamp.setVisible(iSVisible);
		    sourceFileTimestamp.setVisible(iSVisible);
		    lastModifiedLabel.setVisible(iSVisible);
		}
		
		/**
		 * Receives the append button from Samba2FileExistsPane; ticking safe writing disables
		 * append and unticking re-enables it. A null argument leaves the checkbox unlinked. The
		 * listener runs on action events, which clicks raise but setSelected does not, so
		 * loadSettings does not recompute append's enabled state.
		 */
		private void setAppendRadioButton(IBISJRadioButton append){
		    safeWriting.addActionListener((ActionEvent e) -> {
	            if (append != null){
	                append.setEnabled(!safeWriting.isSelected());
	                
	                if (safeWriting.isSelected() && append.isSelected()){
	                    append.setSelected(false);
	                }
	            }
	        });
		}	
		
    }
    
    /**
     * Holds the existing-file choice for samba2 and cifs, using the same vfs.overwrite and
     * vfs.append keys and precedence as FilePane. Styles other than DATA from Samba2InputPane
     * force overwrite and disable the group.
     */
    private static class Samba2FileExistsPane extends AbstractVFSDialogGroupPanel implements ItemListener{
    	private final IBISJRadioButton overwrite;
    	private final IBISJRadioButton append;
    	private final IBISJRadioButton throwError;
    	
    	Samba2FileExistsPane(){
    		super("vfs.output.file.exists");
    		
    		overwrite = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.overwrite")).withName("Overwrite");
    		append = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.append")).withName("Append");
    		throwError = IBISComponentFactory.createRadioButton(getLangString("vfs.output.file.throw")).withName("ThrowError");
    		throwError.setSelected(true);
    		
    		ButtonGroup grp = new ButtonGroup();
    		grp.add(this.overwrite);
    		grp.add(this.append);
    		grp.add(this.throwError);
    		addAsRow(overwrite);
    		addAsRow(append);
    		addAsRow(throwError);
    	}
    	
		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Overwrite takes precedence, then append, otherwise throw error.
			if (ph.getBoolProperty("vfs.overwrite")){
				overwrite.setSelected(true);
			}else if (ph.getBoolProperty("vfs.append")){
				append.setSelected(true);
			}else{
				throwError.setSelected(true);
			}
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("vfs.overwrite", overwrite.isSelected());
			ph.setProperty("vfs.append", append.isSelected());
		}

		@Override
		public void validateSettings(WizardErrors errors) {
		}
		
	    @Override
	    public void clearSettings(ModulePropertyHandler ph){
            ph.removeProperty("vfs.overwrite");
            ph.removeProperty("vfs.append");
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Unlike FilePane there is no file name here; under XML or ZIP the saved flags become
			// overwrite true and append false.
			if ("DATA".equals(((JComboBox)e.getSource()).getSelectedItem())){
				overwrite.setEnabled(true);
				append.setEnabled(true);
				throwError.setEnabled(true);
			}else{
				overwrite.setEnabled(false);
				overwrite.setSelected(true);
				append.setEnabled(false);
				throwError.setEnabled(false);
			}
		}
		
        /**
         * One listener on all three radio buttons recomputes safe writing after each choice:
         * picking append disables the checkbox and unticks it, picking overwrite or throw error
         * re-enables it. Action events come from clicks, not from the setSelected calls in
         * loadSettings or itemStateChanged.
         */
        private void setSafeWritingCheckBox(IBISJCheckBox safeWriting){
            ActionListener updateSafeWriting = (ActionEvent e) -> {
	                if (safeWriting != null){
	                    safeWriting.setEnabled(!append.isSelected());
	                    if (append.isSelected() && safeWriting.isSelected()){
	                        safeWriting.setSelected(false);
	                    }
	                }
            };
	       
	        append.addActionListener(updateSafeWriting);
            overwrite.addActionListener(updateSafeWriting);
            throwError.addActionListener(updateSafeWriting);
        }
    }
    
}
