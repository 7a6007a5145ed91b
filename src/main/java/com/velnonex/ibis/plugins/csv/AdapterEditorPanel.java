/*
 * Provides the editor panel for a CSV-to-XML adapter module: a form of delimiter, qualifier,
 * encoding, naming and flag controls sits above a table of field names. Data moves both ways
 * through a CSVAdapterModel. savePanelToProperties reads the controls and table rows into a model,
 * and preparePropertiesBeforeSaving turns that model into the module properties.
 * refreshPanelAfterLoadingProperties and the two import buttons go the other way, passing a model
 * to prepareComponents, which redraws the form and table. The protected editability hooks decide
 * which controls initialize and setEditable enable and which model values prepareComponents
 * applies.
 */
package com.velnonex.ibis.plugins.csv;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.CSVFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.plugins.csv.ui.imports.FieldValueImporter;
import com.velnonex.ibis.plugins.csv.ui.imports.FieldValueImporterFactory;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTable;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTableModel;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTableRow;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AdapterEditorPanel
    extends AbstractIBISModuleEditorClientPluginPanel
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(AdapterEditorPanel.class);

  /**
   * Used only as hints for the root tag and segment name fields; nothing in this class writes them
   * into the text or the model.
   */
  private static final String DEFAULT_ROOT_TAG_NAME = "CsvRootTag";
  private static final String DEFAULT_SEGMENT_NAME = "Csv";

  /**
   * Suggested entries for the combo boxes; initialize makes three of them editable, so typed
   * values outside these lists can also reach the model. The record delimiter entry "\\n" is the
   * two characters backslash and n, not a newline character.
   */
  private static final String[] SUPPORTED_COLUMN_DELIMITER = {";" , "," , ":" , "-"};
  private static final String[] SUPPORTED_TEXT_QUALIFIER = {"\"" , "'" , "#"};
  private static final String[] SUPPORTED_LINE_DELIMITER = {"\\n" , "@"};
  
  /**
   * All of these controls are created in initialize, and every other method here reads them, so
   * initialize has to run before any of those methods.
   */
  protected IBISJComboBox adapterFieldDelimiter;
  protected IBISJComboBox adapterTextQualifier;
  protected IBISJComboBox adapterRecordDelimiter;
  protected IBISJComboBox adapterCharacterEncoding;
  protected IBISJTextField myAdapterSegmentName;
  protected IBISJTextField myRootTagName;
  protected IBISJCheckBox myAdapterLeadingFieldNames;
  protected IBISJCheckBox myAdapterIgnoreTooManyFields;
  protected IBISJCheckBox myAdapterIgnoreTooLessFields;
  protected IBISJCheckBox segmentDelimiterAtTheEnd;
  protected IBISJCheckBox myFixedLengthColumns;
  protected IBISJButton loadFieldNames;
  protected IBISJButton loadXmlFieldNames;
  protected AdapterTable adapterTable;
  
  /**
   * Constructs the panel
   */
  public AdapterEditorPanel()
  {
    TRACER.debug("AdapterEditorPanel()");
  }

  @Override
  public String getPluginName()
  {
    return "CSV-XML Adapter";
  }
  
  @Override
  public String getImageName()
  {
    return null;
  }
  
  @Override
  public boolean isModuleEditorPlugin()
  {
    return true;
  }
  
  /**
   * Initializes the user interface
   */
  @Override
  public void initialize()
  {
    TRACER.debug("initialize()");
    setLayout(new BorderLayout());

    // Both name fields filter input with the same pattern that validatePanel applies to table
    // rows; its trailing ^$ alternative lets empty text through, and validatePanel then reports
    // the empty name as missing.
    myAdapterSegmentName = IBISComponentFactory.createTextField().withName("SegmentName");
    myAdapterSegmentName.setAllowWhitespaces(false);
    myAdapterSegmentName.setColumns(10);
    myAdapterSegmentName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/",
      getLangString("LimitedIdentifierXML"), true);
    myAdapterSegmentName.setMandatory(true);
    // The default name is only given as a hint, so an untouched field still holds empty text.
    myAdapterSegmentName.setHint(DEFAULT_SEGMENT_NAME);

    myRootTagName = IBISComponentFactory.createTextField().withName("RootName");
    myRootTagName.setAllowWhitespaces(false);
    myRootTagName.setColumns(10);
    myRootTagName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/",
      getLangString("LimitedIdentifierXML"), true);
    myRootTagName.setMandatory(true);
    myRootTagName.setHint(DEFAULT_ROOT_TAG_NAME);

    myAdapterLeadingFieldNames = IBISComponentFactory.createCheckBox().withName("LeadingFieldNames");
    myAdapterIgnoreTooManyFields = IBISComponentFactory.createCheckBox().withName("IgnoreTooManyFields");
    myAdapterIgnoreTooLessFields = IBISComponentFactory.createCheckBox().withName("IgnoreTooLessFields");
    segmentDelimiterAtTheEnd = IBISComponentFactory.createCheckBox().withName("SegmentDelimiter");
    myFixedLengthColumns = IBISComponentFactory.createCheckBox().withName("FixedLengthColumns");

    // Both buttons share one label; they differ only in the handler, which opens a chooser with a
    // CSV or an XML file filter.
    loadFieldNames = IBISComponentFactory.createButton(getLangString("CSVXMLAdapterDialogButtonImport") + "...").withName("ImportFieldNames");
    loadFieldNames.addActionListener(evt -> importFieldNames());

    loadXmlFieldNames = IBISComponentFactory.createButton(getLangString("CSVXMLAdapterDialogButtonImport") + "...").withName("ImportXmlFieldNames");
    loadXmlFieldNames.addActionListener(evt -> importXmlFieldNames());

    adapterFieldDelimiter = (IBISJComboBox)IBISComponentFactory.createComboBox(SUPPORTED_COLUMN_DELIMITER).withName("FieldDelimiter");
    adapterTextQualifier = (IBISJComboBox)IBISComponentFactory.createComboBox(SUPPORTED_TEXT_QUALIFIER).withName("TextQualifier");
    adapterRecordDelimiter = (IBISJComboBox)IBISComponentFactory.createComboBox(SUPPORTED_LINE_DELIMITER).withName("RecordDelimiter");
    adapterCharacterEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("CharacterEncoding");

    adapterTable = new AdapterTable();

    GridBagLayout adapterPropertiesPanelLayout = new GridBagLayout();
    JPanel adapterPropertiesPanel = new JPanel(adapterPropertiesPanelLayout);
    adapterPropertiesPanel.setBorder(DEFAULT_BORDER);
    // Four constraints are reused for every row. Labels in col1 and col3 get weightx 0, while the
    // controls in col2 and col4 get weightx 1. col4's REMAINDER width closes the grid row, so each
    // group of four add calls forms one line, and col3's larger left inset separates the two
    // label-control pairs.
    GridBagConstraints col1 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0);
    GridBagConstraints col2 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    GridBagConstraints col3 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0);
    GridBagConstraints col4 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0);
    
    adapterPropertiesPanel.add(new JLabel(getLangString("CSVXMLAdapterDialogXMLRootTag")), col1);
    adapterPropertiesPanel.add(myRootTagName, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("FieldDelimiter")), col3);
    adapterPropertiesPanel.add(adapterFieldDelimiter, col4);

    adapterPropertiesPanel.add(new JLabel(getLangString("SegmentName")), col1);
    adapterPropertiesPanel.add(myAdapterSegmentName, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("RecordDelimiter")), col3);
    adapterPropertiesPanel.add(adapterRecordDelimiter, col4);
    
    adapterPropertiesPanel.add(new JLabel(getLangString("TextQualifier")), col1);
    adapterPropertiesPanel.add(adapterTextQualifier, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("RecordDelimiterEnd")), col3);
    adapterPropertiesPanel.add(segmentDelimiterAtTheEnd, col4);
    
    adapterPropertiesPanel.add(new JLabel(getLangString("FieldNames")), col1);
    adapterPropertiesPanel.add(myAdapterLeadingFieldNames, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("CharacterEncodingCSV")), col3);
    adapterPropertiesPanel.add(adapterCharacterEncoding, col4);

    adapterPropertiesPanel.add(new JLabel(getLangString("CVSXMLAdapterIgnoreTooManyFields")), col1);
    adapterPropertiesPanel.add(myAdapterIgnoreTooManyFields, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("CSVXMLAdapterDialogButtonImportLabel")), col3);
    adapterPropertiesPanel.add(loadFieldNames, col4);

    adapterPropertiesPanel.add(new JLabel(getLangString("CVSXMLAdapterIgnoreTooLessFields")), col1);
    adapterPropertiesPanel.add(myAdapterIgnoreTooLessFields, col2);
    adapterPropertiesPanel.add(new JLabel(getLangString("CSVXMLAdapterDialogButtonXmlImportLabel")), col3);
    adapterPropertiesPanel.add(loadXmlFieldNames, col4);

    adapterPropertiesPanel.add(new JLabel(getLangString("CVSXMLAdapterFixedLengthColumns")), col1);
    // This last row has only a label and a col4 control, so the checkbox sits right after the
    // label and fills the rest of the row.
    adapterPropertiesPanel.add(myFixedLengthColumns, col4);

    // Applies the editability hooks once at construction. setEditable applies them again after its
    // blanket enable.
    myAdapterIgnoreTooManyFields.setEnabled(isAdapterIgnoreTooManyFieldsEditable());
    myAdapterIgnoreTooLessFields.setEnabled(isAdapterIgnoreTooLessFieldsEditable());
    segmentDelimiterAtTheEnd.setEnabled(isSegmentDelimiterAtTheEndEditable());
    adapterRecordDelimiter.setEnabled(isAdapterRecordDelimiterEditable());
    myFixedLengthColumns.setEnabled(isFixedLengthColumnsEditable());

    // Lets the user type a delimiter or qualifier that is not in the suggested lists.
    adapterFieldDelimiter.setEditable(true);
    adapterTextQualifier.setEditable(true);
    adapterRecordDelimiter.setEditable(true);
    
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(adapterPropertiesPanel);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    JPanel adapterAllPanel = new JPanel(new BorderLayout());
    adapterAllPanel.add(scrollPane, BorderLayout.NORTH);
    adapterAllPanel.add(new TableDecorator(adapterTable), BorderLayout.CENTER);
    add(adapterAllPanel, BorderLayout.CENTER);
  }

  /**
   * Protected hooks that initialize, setEditable and prepareComponents consult. In this class the
   * two ignore options are enabled, while the segment delimiter, record delimiter and fixed-length
   * controls stay disabled.
   */
  protected boolean isAdapterIgnoreTooManyFieldsEditable() {
    return true;
  }

  protected boolean isAdapterIgnoreTooLessFieldsEditable() {
    return true;
  }

  protected boolean isSegmentDelimiterAtTheEndEditable() {
    return false;
  }

  protected boolean isAdapterRecordDelimiterEditable() {
    return false;
  }

  protected boolean isFixedLengthColumnsEditable() {
    return false;
  }

  /**
   * XML Feldliste hochladen
   */
  private void importXmlFieldNames() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("importXmlFieldNames");
    }
    // A null file means the chooser was cancelled or the file was rejected, and in that case
    // nothing is imported.
    File file = getXmlFile();
    if (file != null) {
      importFieldNamesFromFile(file);
    }
  }

  /**
   * CSV Feldliste hochladen
   */
  private void importFieldNames()
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("importFieldNames");
    }
    File file = getCsvFile();
    if (file != null) {
      importFieldNamesFromFile(file);
    }
  }

  private void importFieldNamesFromFile(File file) {
    // Replaces the current configuration only after the user confirms; any answer other than Yes
    // leaves the panel unchanged.
    int question = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("CSVXMLAdapterDialogOverwriteConfig"));
    if (question == JOptionPane.YES_OPTION)
    {
      // Captures the current settings and rows into a model first, so the importer receives them
      // together with the file and the module name.
      CSVAdapterModel model = savePanelToProperties();
      try
      {
        FieldValueImporter importer = FieldValueImporterFactory.createImporter(file, model, getModuleName());
        importer.importFieldValues();
      }
      catch (VelnonexException e)
      {
        // Shows the message by its error key alone when there is no cause; otherwise the cause is
        // passed along for display.
        if (e.getCause() == null) {
          IBISMessage.getInstance().showErrorByKey(this, e.getErrorKey());
        }
        else {
          IBISMessage.getInstance().showErrorByKey(this, "", e.getErrorKey(), e.getCause());
        }
      }
      // Runs whether or not the import threw, so after a confirmed import the form and table are
      // always redrawn from the model.
      prepareComponents(model);
    }
  }

  private File getCsvFile()
  {
    // Returns null when the dialog is cancelled, the file does not exist or cannot be read, or any
    // exception occurs; each rejection other than cancel first shows an error.
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("Open"));
    fileChooser.setFileFilter(new CSVFileFilter());
    int result = fileChooser.showOpenDialog(this);
    if (result != JFileChooser.APPROVE_OPTION)
    {
      return null;
    }
    try
    {
      File file = fileChooser.getSelectedFile();
      if (!file.exists())
      {
        IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotExists"));
        return null;
      }
      if (!file.canRead()) {
        IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotReadable"));
        return null;
      }
      return file;
    }
    catch (Exception e)
    {
      IBISMessage.getInstance().showErrorByKey("CSVXMLAdapterDialogCSVFileNotReadable");
    }
    return null;
  }

  private File getXmlFile()
  {
    // Applies the same checks as getCsvFile; only the chooser's file filter differs.
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("Open"));
    fileChooser.setFileFilter(new XmlFileFilter());
    int result = fileChooser.showOpenDialog(this);
    if (result != JFileChooser.APPROVE_OPTION)
    {
      return null;
    }
    try
    {
      File file = fileChooser.getSelectedFile();
      if (!file.exists())
      {
        IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotExists"));
        return null;
      }
      if (!file.canRead()) {
        IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotReadable"));
        return null;
      }
      return file;
    }
    catch (Exception e)
    {
      IBISMessage.getInstance().showErrorByKey("CSVXMLAdapterDialogCSVFileNotReadable");
    }
    return null;
  }

  @Override
  public void initializeToolBar(IBISJToolBar toolBar)
  {
    addStandardToolBarItems(this, toolBar);
  }
  
  @Override
  public void initializeServerSideToolBar(IBISJToolBar toolBar)
  {
    addStandardServerSideToolBarItems(this, toolBar);
  }

  /**
   * Leaves the toolbar untouched when the panel is shown in the module editor wizard.
   */
  @Override
  public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode)
  {
  }
  
  @Override
  public void restoreWorkSpace()
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("restoreWorkSpace() -> empty");
    }
  }
  
  @Override
  public ModuleErrors validatePanel()
  {
    // Starts from the errors the base class reports and appends this panel's checks to them.
    ModuleErrors moduleErrors = super.validatePanel();
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("validatePanel()");
    }
    // A delimiter is only required when there is more than one row. For example, a table with a
    // single field passes with an empty field delimiter, but two rows produce the error.
    if (adapterFieldDelimiter.getSelectedItemString().isEmpty() && adapterTable.getRowCount() > 1)
    {
      moduleErrors.addError("CSVXMLAdapterDialogDelimiterMustBeSet");
    }
    if (adapterRecordDelimiter.getSelectedItemString().isEmpty() && adapterTable.getRowCount() > 1)
    {
      moduleErrors.addError("CSVXMLAdapterDialogRecordDelimiterMustBeSet");
    }
    if (StringUtil.isNotSet(myAdapterSegmentName.getText()))
    {
      moduleErrors.addError("CSVXMLAdapterDialogSegmentNameMustBeSet");
    }
    if (StringUtil.isNotSet(myRootTagName.getText()))
    {
      moduleErrors.addError("CSVXMLAdapterDialogXMLRootTagMustBeSet");
    }
    // Commits any cell still being edited, so the text being typed is included in the rows checked
    // below.
    adapterTable.stopCellEditing();
    List<AdapterTableRow> rows = getTableRows();
    if (!rows.isEmpty()) {
      for (AdapterTableRow row : rows) {
        String fieldName = row.getValue();
        if ("1".equals(row.getID()) && removeBomCharacterFromInputCsvFile(fieldName)) {
          fieldName = fieldName.substring(1);
        }
        // Rejects a name that fails the XML name pattern or starts with "xml" in any case, such as
        // "XmlData". The loop stops at the first offending row, so at most one field-name error is
        // added.
        if (!IBISRegExp.match("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/",
            fieldName) || fieldName.toLowerCase().startsWith("xml")) {
          moduleErrors.addError("LimitedIdentifierXML");
          break;
        }
        else if (fieldName.equals("")) {
          moduleErrors.addError("CSVXMLAdapterDialogFieldnameMustBeSet");
          break;
        }
      }
    } else {
      moduleErrors.addError("CSVXMLAdapterDialogAtleastOneFieldMustBeSet");
    }
    return moduleErrors;
  }

  /**
   * Checks whether the field name starts with a BOM character that has to be removed
   * because the selected encoding is UTF-8.
   */
  private boolean removeBomCharacterFromInputCsvFile(String fieldName) {
    // The comparison ignores case, so "utf-8" also triggers BOM removal.
    String selectedCharacterEncoding = adapterCharacterEncoding.getSelectedItemString();
    return selectedCharacterEncoding.equalsIgnoreCase("UTF-8") && fieldName.startsWith("\uFEFF");
  }

  @Override
  public void preparePropertiesBeforeSaving()
  {
    CSVAdapterModel model = savePanelToProperties();
    IBISPropertyHandler properties = model.toPropertyHandler();
    // Clears the module model before setting the freshly built properties, so nothing from the
    // previous property set is left beside them.
    getModel().clear();
    getModel().setProperties(properties);
  }
  
  private CSVAdapterModel savePanelToProperties()
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("savePanelToProperties()");
    }
    // A new model is built on every call, so it reflects only the current state of the controls.
    CSVAdapterModel model = new CSVAdapterModel();
    model.setXmlRootElementName(myRootTagName.getText());
    model.setSegmentName(myAdapterSegmentName.getText());
    model.setFieldDelimiter(adapterFieldDelimiter.getSelectedItemString());
    model.setEncoding(adapterCharacterEncoding.getSelectedItemString());
    model.setTextQualifier(adapterTextQualifier.getSelectedItemString());
    model.setRecordDelimiter(adapterRecordDelimiter.getSelectedItemString());
    model.setUseLeadingFieldNames(myAdapterLeadingFieldNames.isSelected());
    model.setIgnoreTooManyFields(myAdapterIgnoreTooManyFields.isSelected());
    model.setIgnoreTooLessFields(myAdapterIgnoreTooLessFields.isSelected());
    model.setUseSegmentDelimiterAtTheEnd(segmentDelimiterAtTheEnd.isSelected());
    model.setUseFixedColumnLength(myFixedLengthColumns.isSelected());
    // Commits a pending cell edit so the value being typed is saved.
    adapterTable.stopCellEditing();
    List<AdapterTableRow> rows = getTableRows();
    // Blank rows are skipped and cnt only advances for kept rows, so the stored indexes stay
    // contiguous. For example, rows "a", "", "b" are stored at indexes 0 and 1.
    int cnt = 0;
    for (AdapterTableRow row : rows) {
      String fieldName = row.getValue();
      if (StringUtil.isSet(fieldName)) {
        // The escaped flag of each row decides which setter stores it, and prepareComponents uses
        // the model's isEscaped to restore it.
        if (row.isEscaped()) {
          model.setEscapedFieldValue(cnt, fieldName);
        }
        else {
          model.setFieldValue(cnt, fieldName);
        }
        cnt++;
      }
    }
    return model;
  }

  private List<AdapterTableRow> getTableRows()
  {
    // Relies on the table's base model being an AdapterTableModel; the cast throws otherwise.
    return ((AdapterTableModel)adapterTable.getBaseTableModel()).getRows();
  }
  
  @Override
  public boolean isShowModuleEditorInWizard()
  {
    return true;
  }
  
  @Override
  public void setEditable(boolean editable)
  {
    // The blanket enable would also switch on controls the hooks keep disabled, so when editing is
    // turned on the hooks are applied again afterwards.
    ComponentUtils.setEnableComponents(this, editable);
    if (editable)
    {
      myAdapterIgnoreTooManyFields.setEnabled(isAdapterIgnoreTooManyFieldsEditable());
      myAdapterIgnoreTooLessFields.setEnabled(isAdapterIgnoreTooLessFieldsEditable());
      segmentDelimiterAtTheEnd.setEnabled(isSegmentDelimiterAtTheEndEditable());
      adapterRecordDelimiter.setEnabled(isAdapterRecordDelimiterEditable());
      myFixedLengthColumns.setEnabled(isFixedLengthColumnsEditable());
    }
  }

  @Override
  protected ModulePropertyHandler getModulePropertyHandler()
  {
    ModulePropertyHandler propertyHandler = super.getModulePropertyHandler();
    // When the inherited handler holds no properties, falls back to reading the module properties
    // file through CSVAdapterModel if that file exists and is readable.
    if (propertyHandler.isEmpty()) {
      File modulePropertyFile = new File(getModulePropertiesFilePath());
      if (modulePropertyFile.exists() && modulePropertyFile.canRead()) {
        IBISPropertyHandler handler = new CSVAdapterModel(modulePropertyFile).toPropertyHandler();
        // Gives the rebuilt handler the original handler's file, so it stays tied to the same
        // file.
        handler.setFile(propertyHandler.getFile());
        return new ModulePropertyHandler(handler);
      }
    }
    return propertyHandler;
  }
  
  @Override
  public void refreshPanelAfterLoadingProperties()
  {
    // Wraps the loaded module properties in a CSVAdapterModel and reuses the same redraw path as
    // the import.
    CSVAdapterModel model = new CSVAdapterModel(getModel());
    prepareComponents(model);
  }

  private void prepareComponents(CSVAdapterModel model) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("prepareComponents");
    }
    // The names are set unconditionally, so an empty model clears both fields.
    myRootTagName.setText(model.getXmlRootElementName());
    myAdapterSegmentName.setText(model.getSegmentName());
    // Empty delimiter and encoding values are not applied, so the combo boxes keep their current
    // selection.
    String fieldDelimiter = model.getFieldDelimiter();
    if (StringUtil.isSet(fieldDelimiter)) {
      adapterFieldDelimiter.setSelectedItem(fieldDelimiter);
    }
    String encoding = model.getEncoding();
    if (StringUtil.isSet(encoding)) {
      adapterCharacterEncoding.setSelectedItem(encoding);
    }
    String textQualifier = model.getTextQualifier();
    // Only null is skipped here, so an empty text qualifier from the model is applied, unlike the
    // delimiter and encoding.
    if (textQualifier != null) {
      adapterTextQualifier.setSelectedItem(textQualifier);
    }
    // The stored record delimiter is shown only when its control is editable; in this class it is
    // not, so a loaded value is not displayed.
    if (isAdapterRecordDelimiterEditable())
    {
      String recordDelimiter = model.getRecordDelimiter();
      if (StringUtil.isSet(recordDelimiter))
      {
        adapterRecordDelimiter.setSelectedItem(recordDelimiter);
      }
    }
    myAdapterLeadingFieldNames.setSelected(model.isUseLeadingFieldNames());
    // The flags guarded by hooks are loaded only when their control is editable. In this class
    // that means the two ignore options, not the segment delimiter or fixed-length flags.
    if (isAdapterIgnoreTooManyFieldsEditable())
    {
      myAdapterIgnoreTooManyFields.setSelected(model.isIgnoreTooManyFields());
    }
    if (isAdapterIgnoreTooLessFieldsEditable())
    {
      myAdapterIgnoreTooLessFields.setSelected(model.isIgnoreTooLessFields());
    }
    if (isSegmentDelimiterAtTheEndEditable())
    {
      segmentDelimiterAtTheEnd.setSelected(model.isUseSegmentDelimiterAtTheEnd());
    }
    if (isFixedLengthColumnsEditable())
    {
      myFixedLengthColumns.setSelected(model.isUseFixedColumnLength());
    }
    // Rebuilds the table from scratch in model index order, keeping each field's escaped state.
    adapterTable.getBaseTableModel().deleteAllRows();
    for (int i = 0; i < model.getFieldCount(); i++)
    {
      String fieldValue = model.getFieldValue(i);
      if (model.isEscaped(i)) {
        adapterTable.addEscapedTableRow(fieldValue);
      }
      else {
        adapterTable.addTableRow(fieldValue);
      }
    }
    // Always leaves at least one row, even when the model has no fields, so there is a row to type
    // into; left empty, it fails validatePanel's field name check.
    if (adapterTable.getRowCount() == 0)
    {
      adapterTable.addTableRow("");
    }
  }

  @Override
  public String getComponentName()
  {
      // Returns a fixed name that identifies this editor component.
      return "CSVAdapterEditor";
  }

}
