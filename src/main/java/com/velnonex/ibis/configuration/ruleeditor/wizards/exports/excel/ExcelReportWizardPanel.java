/*
 * Wizard page for a rule report export that collects a target file, an output format ("xls" or
 * "csv") and a set of column options, then stores them as properties on the wizard model.
 * initializePanel builds two groups: the file group holding the path field and format combo box,
 * and the group of option check boxes. prepareComponents applies the default ticks, validatePanel
 * checks the choices, and savePanel copies them into the model. The check box and field members
 * stay null until initializePanel has run, so prepareComponents, validatePanel and savePanel all
 * depend on it having been called first. A listener on the format combo box keeps the file filter
 * and the path's extension in step with the chosen format.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.CSVFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.ExcelFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExcelReportWizardPanel extends DefaultWizardBasePanel 
	implements ActionListener {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ExcelReportWizardPanel.class);
	
	/**
	 * Keys under which savePanel writes its flags into the wizard model; the element and segment
	 * variants are set separately, although several share one check box.
	 */
	public static final String PROPERTY_SHOW_ELEMENT_ID = "element.id"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_DESCR = "element.description"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_TAG_NAME = "element.tag.name"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_CONDITION = "element.condition";
	public static final String PROPERTY_SHOW_ELEMENT_TYPE = "element.type"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_POS = "element.pos"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_LENGTH = "element.length"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_ELEMENT_ALIGN = "element.align"; //$NON-NLS-1$
	
	public static final String PROPERTY_SHOW_SEGMENT_ID = "segment.id"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_SEGMENT_DESCR = "segment.description"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_SEGMENT_TAG_NAME = "segment.tag.name"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_SEGMENT_CONDITION = "segment.condition"; //$NON-NLS-1$
	public static final String PROPERTY_SHOW_SEGMENT_REPITITION = "segment.repitition"; //$NON-NLS-1$
	
	/**
	 * The report file key holds the path text from the file field, and the report type key holds
	 * the selected combo item, which is either REPORT_TYPE_EXCEL or REPORT_TYPE_CSV.
	 */
	public static final String PROPERTY_REPORT_FILE = "excel.file"; //$NON-NLS-1$
	public static final String PROPERTY_REPORT_TYPE = "report_type"; //$NON-NLS-1$
	
	private static final String FILE_EXTENSION_XLS = ".xls"; //$NON-NLS-1$
	private static final String FILE_EXTENSION_CSV = ".csv"; //$NON-NLS-1$
	/**
	 * Dropping the leading dot gives ".xls".substring(1) = "xls" and ".csv".substring(1) = "csv".
	 * These strings are both the combo box items and the stored report type.
	 */
	public static final String REPORT_TYPE_EXCEL = FILE_EXTENSION_XLS.substring(1);
	public static final String REPORT_TYPE_CSV = FILE_EXTENSION_CSV.substring(1);
	
	/**
	 * Seeds the file field when it is built and takes the result of a chooser selection; savePanel
	 * reads the field itself, not this value.
	 */
	private String fTargetPath = "";
	
	//--- some instances of UI-components -----
	private FileField fileField = null;
	private IBISJComboBox outputFormatCB = null;
	private IBISJCheckBox cbDescription = null;
	private IBISJCheckBox cbXMLName = null;
	private IBISJCheckBox cbCondition = null;
	private IBISJCheckBox cbSegmentRepetition = null;
	private IBISJCheckBox cbElementType = null;
	private IBISJCheckBox cbElementLength = null;
	private IBISJCheckBox cbElementStartEnd = null;
	private IBISJCheckBox cbElementAlignment = null;
	
	public ExcelReportWizardPanel(String targetPath)
	{
		super();
		// The incoming path is passed through FileUtil.getCorrectFileName with the .xls extension,
		// because Excel is the format first selected in the combo box.
		fTargetPath = FileUtil.getCorrectFileName(targetPath, FILE_EXTENSION_XLS);
		setTitle(getTitle());
	}
	
	/**
	 * Lets the user select a target file
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A cancelled or closed chooser returns null, which leaves both the stored path and the
		// field unchanged.
		File lFile = getSelectedFileFromChooser();
		if (lFile != null)
		{
			fTargetPath = FileUtil.getCorrectFileName(lFile.getAbsolutePath(), FILE_EXTENSION_XLS);
			fileField.setFilePath( fTargetPath );
		}
	}
	

	/*
	 * <PANEL>
	 * Structure :
	 * +------------------------------------------------------+
	 * | Output file                                          |
	 * +------------------------------------------------------+
	 * | File : <path>                                <button>|
	 * | Output format : <combobox>                           |
	 * +------------------------------------------------------+
	 */
	private DialogGroupPanel createOutputFilePanel()
	{
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("createOutputFilePanel()"); //$NON-NLS-1$
		}
		
		// File : <path>                                <button>
		fileField = new FileField(getLangString("File") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		// The field is created before the combo box, because the combo listener reads and rewrites
		// it.
		fileField.setFilePath( fTargetPath );
		fileField.addFileFilter(new ExcelFileFilter());
		
		JPanel outputFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// The array order makes "xls" the first item, matching the .xls extension applied in the
		// constructor.
		outputFormatCB = (IBISJComboBox) IBISComponentFactory.createComboBox(
				new String[] {REPORT_TYPE_EXCEL, REPORT_TYPE_CSV}
		    ).withName("OutputFormat");

		// (UI-helper)
		// - select the right file filter for the file chooser
		// - replace the file extension according to the selected format
		outputFormatCB.addItemListener(new ItemListener() {

			// Strips at most one trailing .xls or .csv before re-applying the target extension, so
			// switching formats swaps the extension instead of stacking them. For example,
			// "out.csv" with ".xls" becomes "out" before going to FileUtil. The endsWith check is
			// case-sensitive, so "OUT.XLS" is not stripped.
			private String getCorrectFileName(String fileName, String fileExtension) {
				if ( fileName.endsWith(FILE_EXTENSION_XLS) ) {
					fileName = fileName.substring(0, (fileName.length() - FILE_EXTENSION_XLS.length()));
				}else if ( fileName.endsWith(FILE_EXTENSION_CSV) ) {
					fileName = fileName.substring(0, (fileName.length() - FILE_EXTENSION_CSV.length()));
				}			
				
				return FileUtil.getCorrectFileName(fileName, fileExtension);
			}
		
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A combo box switch also fires a DESELECTED event for the old item; ignoring it
				// means the path is rewritten once per switch.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String lItem = (String)e.getItem();
					// This is the current field text, which may have been typed by the user rather
					// than set from fTargetPath.
					String f = fileField.getFile();
					
					if ( lItem.equals( REPORT_TYPE_EXCEL ) ) {
						fileField.setFileFilter(new ExcelFileFilter());
						f = getCorrectFileName(f, FILE_EXTENSION_XLS);
					}else if ( lItem.equals( REPORT_TYPE_CSV ) ) {
						fileField.setFileFilter(new CSVFileFilter());
						f = getCorrectFileName(f, FILE_EXTENSION_CSV);
					} 
					// Any other item leaves the filter and f unchanged, so the path is written
					// back as it was.
					fileField.setFilePath( f );
				}
			}});
		
		outputFormatPanel.add( new JLabel( BasePanel.getLangString("REWizardExportExcelReportOutputFormat") + ":" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		outputFormatPanel.add(outputFormatCB);

		DialogGroupPanel filePanel = new DialogGroupPanel(getLangString("REWizardTmplFile")); //$NON-NLS-1$
		filePanel.addAsRow( fileField );
		filePanel.addAsRow( outputFormatPanel );
		
		return filePanel;
	}

	@Override
	public String getDescription() {
		return getLangString("REWizardExportExcelReportDescription"); //$NON-NLS-1$
	}
	
	private File getSelectedFileFromChooser()
	{
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("getSelectedFileFromChooser()"); //$NON-NLS-1$
		}
		
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SaveResultFile")); //$NON-NLS-1$
		fileChooser.setFileFilter(new ExcelFileFilter());
		int choice = fileChooser.showSaveDialog(this);
		if (choice == JFileChooser.APPROVE_OPTION)
		{
			return fileChooser.getSelectedFile();
		}
		return null;
	}
	
	@Override
	public String getTitle() {
	    
		return getLangString("REWizardExportExcelReportTitle"); //$NON-NLS-1$
	}
	
	// Drawing 

	@Override
	protected void initializePanel() {
		
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("initializePanel()"); //$NON-NLS-1$
		}
		
		// The file group goes to NORTH and the options group fills CENTER; both builders assign
		// the member fields used later by validation and saving.
		DialogGroupPanel outputFilePanel = createOutputFilePanel();
		DialogGroupPanel settingPanel = createSettingPanel();
		
		JPanel wizardPanel = new JPanel(new BorderLayout(5, 5));
		
		wizardPanel.add( outputFilePanel, BorderLayout.NORTH );
		wizardPanel.add( settingPanel, BorderLayout.CENTER );
		
		addCentered(wizardPanel);
	}
	
	/**
	 * Checks the eight boxes in turn and returns false at the first selected one; it returns true
	 * only when none is ticked.
	 */
	private boolean isNoCheckBoxSelected()
	{
		if (cbDescription.isSelected())
			return false;
		if (cbXMLName.isSelected())
			return false;
		if (cbCondition.isSelected())
			return false;
		if ( cbSegmentRepetition.isSelected() )
			return false;		
		if ( cbElementType.isSelected() )
			return false;
		if ( cbElementStartEnd.isSelected() )
			return false;
		if ( cbElementLength.isSelected() )
			return false;
		if ( cbElementAlignment.isSelected() )
			return false;
		return true;
	}
	
	/*
	 * Creates the group of output option check boxes
	 */
	private DialogGroupPanel createSettingPanel()
	{				
		DialogGroupPanel settingPanel = new DialogGroupPanel(getLangString("REExportOutputOptionsTitle"));
		
		cbDescription = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementDescription")).withName("Description");
		cbXMLName = IBISComponentFactory.createCheckBox(getLangString("REWizardExportExcelReportButtonShowXMLTagName")).withName("XMLTagName");
		cbCondition = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementCondition")).withName("Condition");		
		cbSegmentRepetition = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementRepetition")).withName("Repetition");
		cbElementType = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementType")).withName("Type");
		cbElementLength = IBISComponentFactory.createCheckBox(getLangString("REWizardExportExcelReportButtonShowElementLength")).withName("Length");
		cbElementStartEnd = IBISComponentFactory.createCheckBox(getLangString("REWizardExportExcelReportButtonShowElementStartEnd")).withName("StartEnd");
		cbElementAlignment = IBISComponentFactory.createCheckBox(getLangString("REWizardExportExcelReportShowAlignment")).withName("Alignment");
		
		// Rows are added in display order, which differs from the creation order above: tag name
		// and condition come first, since those are the defaults.
		settingPanel.addAsRow( cbXMLName );
		settingPanel.addAsRow( cbCondition );
		settingPanel.addAsRow( cbDescription );
		settingPanel.addAsRow( cbSegmentRepetition );
		settingPanel.addAsRow( cbElementType );
		settingPanel.addAsRow( cbElementStartEnd );		
		settingPanel.addAsRow( cbElementLength );
		settingPanel.addAsRow( cbElementAlignment );
		
		return settingPanel;
	}

	@Override
	protected void prepareComponents() {
		// Ticks the XML tag name and condition boxes, so with defaults the at-least-one-box check
		// in validatePanel passes.
		setDefaultCheckBoxSelection();
	}
	
	@Override
	public void savePanel() {
		
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("savePanel()"); //$NON-NLS-1$
		}
		
		// The field text is stored, so an extension changed by the format listener is kept.
		getModel().setProperty(PROPERTY_REPORT_FILE, this.fileField.getFile() );
		getModel().setProperty(PROPERTY_REPORT_TYPE, (String)outputFormatCB.getSelectedItem() );
		
		// ID columns have no check box and are always enabled.
		getModel().setProperty(PROPERTY_SHOW_SEGMENT_ID, true );
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_ID, true );
			
		// One check box drives both the segment and element keys for description, tag name and
		// condition.
		getModel().setProperty(PROPERTY_SHOW_SEGMENT_DESCR, cbDescription.isSelected() );
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_DESCR, cbDescription.isSelected() );
		
		getModel().setProperty(PROPERTY_SHOW_SEGMENT_TAG_NAME, cbXMLName.isSelected() );
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_TAG_NAME, cbXMLName.isSelected() );

		getModel().setProperty(PROPERTY_SHOW_SEGMENT_CONDITION, cbCondition.isSelected() );
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_CONDITION, cbCondition.isSelected() );
		
		// Repetition exists only as a segment key; type, position, length and alignment exist only
		// as element keys.
		getModel().setProperty(PROPERTY_SHOW_SEGMENT_REPITITION, cbSegmentRepetition.isSelected());	
		
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_TYPE, cbElementType.isSelected() );
		
		// The StartEnd box is stored under the element position key.
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_POS, cbElementStartEnd.isSelected() );
		
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_LENGTH, cbElementLength.isSelected() );
		
		getModel().setProperty(PROPERTY_SHOW_ELEMENT_ALIGN, cbElementAlignment.isSelected() );
	}

	private void setDefaultCheckBoxSelection()
	{
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("setDefaultCheckBoxSelection()");//$NON-NLS-1$
		}
		
		// XML tag name and condition are selected by default
		cbXMLName.setSelected( true );
		cbCondition.setSelected( true );
	}
	
	@Override
	public WizardErrors validatePanel() {
		
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug("validatePanel()"); //$NON-NLS-1$
		}
		
		// Collects at most one message, because each failed check returns at once.
		WizardErrors error = new WizardErrors(getLangString("Error")); //$NON-NLS-1$
		
		if (isNoCheckBoxSelected())
		{
			error.addError(getErrorLangString("REWizardExportExcelReport_NoCheckboxSelected")); //$NON-NLS-1$
			return error;
		}
		
		// Writability is checked before the overwrite question, so the user is not asked about a
		// file that cannot be written.
		if (!FileUtil.isFileWritable(this, this.fileField.getFile()))
		{
			// maybe the user has selected a read-only file. Then we have to return
			// (the user will have to define the filename)
			error.addError(getErrorLangString("REWizardInvalidFile"), fileField);//$NON-NLS-1$
			return error;
		}
		if (FileUtil.shouldOverwriteFile(this, new File(this.fileField.getFile())) == false)
		{
			// the user selected an existing file but don't want to overwrite the file .. so we have to return
			// (the user will have to define the filename)
			error.addError(getErrorLangString("SelectDifferentFile"), fileField);//$NON-NLS-1$
			return error;
		}
		
		// Null signals that the page passed every check.
		return null;
	}
}
