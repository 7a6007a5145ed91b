package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.property.type.FileProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.Rule2Template;

import java.io.File;

import javax.swing.JPanel;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard panel for the flat template export. Checkbox states are stored as model properties, and
 * every model property is passed to the Rule2Template generator as a string parameter.
 */
public class FlatTemplateExportPanel extends AbstractEDIExportPanel {

  /**
   * The file that contains the generated template
   */
  public static final String PROPERTY_KEY_TEMPLATE_FILE = "TemplateFile";
  /**
   * The generated template doc
   */
  public static final String PROPERTY_KEY_TEMPLATE_DOCUMENT = "TemplateDoc";
  /**
   * The file name extension for the template file
   */
  private static final String FILE_NAME_EXTENSION_TEMPLATE_FILE = "-Tmpl";

  private final Logger logger = LoggerFactory.getLogger(FlatTemplateExportPanel.class);
  
  /**
   * Generator that creates the template document.
   */
  private Rule2Template generator = null;

  /** Condition (Required) option */
  private IBISJCheckBox conCB = null;
  /** Type option */
  private IBISJCheckBox typeCB = null;
  /** Repetition Count (Max Loop) option */
  private IBISJCheckBox repCB = null;
  /** Element Name (Element Description) option */
  private IBISJCheckBox desCB = null;
  /** Start Position option */
  private IBISJCheckBox posStartCB = null;
  /** End Position option */
  private IBISJCheckBox posEndCB = null;

  /**
   * Creates a new FlatTemplateExportPanel
   * 
   * @param templatePath
   *          the file path of the template export file
   * @param generator
   *          the document generator
   */
  public FlatTemplateExportPanel(final String templatePath, final Rule2Template generator) {
    super(new XmlFileFilter());
    setTitle(getTitle());
    this.generator = generator;

    // The "-Tmpl" suffix goes before the extension, so "orders.xml" becomes "orders-Tmpl.xml", and
    // a name that already ends in "-Tmpl" is left unchanged.
    String path = prepareFileName(FileUtil.getCorrectFileName(templatePath,
        ".xml"));
    setExportPath(path);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JPanel addOptionalPanelNorth() {
    JPanel ediSettingsPanel = new JPanel(new PropertyLayout(5, 0));

    String conDescr = getLangString("REExportOptionShowElementCondition");
    conCB = IBISComponentFactory.createCheckBox(conDescr).withName("Condition");

    String typeDescr = getLangString("REExportOptionShowElementType");
    typeCB = IBISComponentFactory.createCheckBox(typeDescr).withName("Type");
    
    String repDescr = getLangString("REExportOptionShowElementRepetition");
    repCB = IBISComponentFactory.createCheckBox(repDescr).withName("Repetition");
    
    String desDescr = getLangString("REExportOptionShowElementDescription");
    desCB = IBISComponentFactory.createCheckBox(desDescr).withName("Description");
    

    // the panel with the Start/End Pos checkboxes is optional and is added last
    JPanel lengthPanel = addLengthPanel();

    // Rows appear in the order they are added, so the optional length panel always comes last.
    ediSettingsPanel.add(conCB, "FullRow");
    ediSettingsPanel.add(typeCB, "FullRow");
    ediSettingsPanel.add(repCB, "FullRow");
    ediSettingsPanel.add(desCB, "FullRow");
    
    // addLengthPanel may be overridden to return null. The start and end checkboxes are then never
    // created, and storeWizardPanelProperties skips them.
    if (lengthPanel != null) {
      ediSettingsPanel.add(lengthPanel, "FullRow");
    }

    return ediSettingsPanel;
  }

  /**
   * create a panel for properties concerning length. Can be null!
   * 
   * @return the panel with the start and end position options
   */
  protected JPanel addLengthPanel() {
    JPanel panel = new JPanel(new PropertyLayout(0, 0));

    String posStartDescr = getLangString("REExportOptionShowElementStartPos");
    posStartCB = IBISComponentFactory.createCheckBox(posStartDescr).withName(
        "StartPos");
    panel.add(posStartCB, "FullRow");

    String posEndDescr = getLangString("REExportOptionShowElementEndPos");
    posEndCB = IBISComponentFactory.createCheckBox(posEndDescr).withName("EndPos");
    panel.add(posEndCB, "FullRow");
    return panel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JPanel addOptionalPanelSouth() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Document generatePreview() {
    // With no generator there is no preview, and validatePanel reports this as a failed template
    // creation.
    if (generator == null) {
      return null;
    }
    // Current checkbox states are stored first so the generator sees the latest choices, including
    // the file field.
    storeWizardPanelProperties();
    IBISProperty[] props = getModel().getPropertyArray();
    // All model properties are passed, not only the checkbox options, including those that have no
    // checkbox.
    for (IBISProperty prop : props) {
      generator.addParam(prop.getName(), prop.getStringValue());

    }
    try {
      generator.generateTemplate();

      return generator.getDOM4JTemplate();
    }
    catch (Exception e) {
      logger.error("generatePreview()", e);
      IBISMessage.getInstance().showErrorByKey("REErrorExport", e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return getLangString("REWizardTmplDescription");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return getLangString("REWizardTmpl");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initializePanel() {
    // Defaults are written before the base class initialization runs.
    initializeProperties();
    super.initializePanel();
  }

  /**
   * Sets all option properties of the model to their initial value.
   */
  protected void initializeProperties() {
    // initialize checkbox properties ...
    getModel().setProperty("xmlTag", false);
    // xmlTag, minLength and maxLength have no checkbox on this panel, so they keep this false
    // value for every export.
    getModel().setProperty("required", false);
    getModel().setProperty("type", false);

    getModel().setProperty("minLength", false);
    getModel().setProperty("maxLength", false);
    getModel().setProperty("posStart", false);
    getModel().setProperty("posEnd", false);

    getModel().setProperty("loop", false);
    getModel().setProperty("name", false);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareComponents() {
  }

  /**
   * adds the template suffix to the file name, before the extension if there is one
   * 
   * @param templateFile
   *          the file to correct if necessary
   * @return the name or path of file +"-Tmpl" + extension
   */
  private String prepareFileName(final String templateFile) {
    // A null or empty name is returned unchanged, with no suffix.
    if ((templateFile == null) || (templateFile.isEmpty()))
      return templateFile;
    int idx = templateFile.lastIndexOf('.');
    // With no dot, the suffix is simply appended: "orders" becomes "orders-Tmpl".
    if (idx == -1) {
      return templateFile + FILE_NAME_EXTENSION_TEMPLATE_FILE;
    }
    else {
      String fileName = templateFile.substring(0, idx);
      // This check keeps the suffix from being doubled when the panel is opened again on an
      // existing template file.
      if (!fileName.endsWith(FILE_NAME_EXTENSION_TEMPLATE_FILE)) {
        fileName = fileName + FILE_NAME_EXTENSION_TEMPLATE_FILE;
      }
      String fileExt = templateFile.substring(idx + 1);
      return fileName + "." + fileExt; //$NON-NLS-1$
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void savePanel() {
    storeWizardPanelProperties();

    Document doc = generatePreview();
    // The document is stored only when generation succeeded, so a failed run leaves any earlier
    // value in place.
    if (doc != null) {
      getModel().setProperty(new XMLDocumentProperty(PROPERTY_KEY_TEMPLATE_DOCUMENT, doc));
    }

  }

  /**
   * this method retrieves all the specific settings made within the wizard and sets the properties
   * entries accordingly.
   */
  protected void storeWizardPanelProperties() {
    // checkbox selected? -> true : false
    getModel().setProperty("required", conCB.isSelected());
    getModel().setProperty("type", typeCB.isSelected());
    // The start and end checkboxes exist only if addLengthPanel created them. Otherwise posStart
    // and posEnd keep the false value set in initializeProperties.
    if (posStartCB != null) {
      getModel().setProperty("posStart", posStartCB.isSelected());
    }

    if (posEndCB != null) {
      getModel().setProperty("posEnd", posEndCB.isSelected());
    }

    getModel().setProperty("loop", repCB.isSelected());
    getModel().setProperty("name", desCB.isSelected());
    // The file is read from the file field on every store, so user edits override the path set in
    // the constructor.
    File templateFile = new File(getFileField().getFile());
    getModel().setProperty(new FileProperty(PROPERTY_KEY_TEMPLATE_FILE, templateFile));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardErrors validatePanel() {
    logger.debug("validatePanel()");
    // first check "out" file which will be generated
    // abort if file exist and user does not want to overwrite
    // --> shouldOverwriteFile() with user-input / -selection
    if (!FileUtil.shouldOverwriteFile(this, new File(getFileField().getFile()))) {
      logger.debug("validatePanel(): Error - file exist!");
      WizardErrors error = new WizardErrors(getLangString("Error"));
      error.addError(getErrorLangString("SelectDifferentFile"), getFileField());
      return error;
    }
    // second, check if the file is writable
    // abort if access is denied ..
    if (!FileUtil.isFileWritable(this, getFileField().getFile())) {
      logger.debug("validatePanel(): Error - file is not writable!");
      WizardErrors error = new WizardErrors(getLangString("Error"));
      error.addError(getErrorLangString("REWizardInvalidFile"), getFileField());
      return error;
    }
    // check for any generation errors!
    // no preview is no file!
    Document doc = generatePreview();
    // Validation runs the full generation, so a template that cannot be built blocks the wizard
    // step.
    if (doc == null) {
      logger.debug("validatePanel(): Error - template creation failed!");
      WizardErrors error = new WizardErrors(getLangString("Error"));
      error.addError(getErrorLangString("REWizardTmpl.Error.CreationFailed"), getFileField());
      return error;
    }
    return null;
  }
}
