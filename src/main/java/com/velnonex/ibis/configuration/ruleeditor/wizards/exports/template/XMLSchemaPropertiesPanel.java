package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.FileProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XMLSchemaGenerator;
import com.velnonex.ibis.utils.xml.XMLSchemaGeneratorFactory;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * 
 * <em>Rule Editor</em> specific panel for generating an XML schema. It extends
 * {@link AbstractEDIExportPanel} by options like Interchange Header / Trailer, Functional Group,
 * Annotation and Schema Style.
 * 
 */
public class XMLSchemaPropertiesPanel extends AbstractEDIExportPanel {


  private static final IBISTracer Tracer = IBISTracer.getTracer(XMLSchemaPropertiesPanel.class);

  /** The annotation property key */
  private static final String PROPERTY_KEY_ANNOTATION = "annotation";

  /** The key for the property 'XMLSchemaFile' */
  public static final String PROPERTY_KEY_XML_SCHEMA_FILE = "XMLSchemaFile";

  /** The key for the XML document property 'XMLSchemaDoc' */
  public static final String PROPERTY_KEY_XML_SCHEMA_DOCUMENT = "XMLSchemaDoc";

  /**
   * Must be set through setProperties before addOptionalPanelNorth runs, which reads "standard"
   * from it without a null check.
   */
  private Properties properties = null;

  /**
   * generator instances are accessed via factory: a rule document is necessary!
   */
  private Document fRuleDocument = null;
  /**
   * Optional. It reaches the generator only when it is non-null.
   */
  private Document fEnvRule = null;
  private Document fQualifier = null;

  /**
   * Option: Schema Style: Russian doll.
   */
  private IBISJRadioButton fBtnRussianDoll = null;


  /**
   * Option: Schema Style: Venetian blind.
   */
  private IBISJRadioButton fBtnVenetianBlind = null;
  /**
   * Option: Schema Style checkbox.
   */
  private IBISJCheckBox fCkbSchemaStyle = null;

  /**
   * Constructor.
   * 
   * @param schemaPath
   *          the file path of the schema export file
   * @param ruleDocument
   *          the rule document used by the schema generators
   * @param envRule
   *          the environment rule, may be null
   * @param qualifier
   *          the qualifier document
   */
  public XMLSchemaPropertiesPanel(final String schemaPath,
      final Document ruleDocument,
      final Document envRule,
      final Document qualifier) {
    super(new XsdFileFilter());
    fRuleDocument = ruleDocument;
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("XMLSchemaPropertiesPanel(): rule doc=" + fRuleDocument); //$NON-NLS-1$
    }
    fEnvRule = envRule;
    fQualifier = qualifier;
    String path = FileUtil.getCorrectFileName(schemaPath, ".xsd");
    setExportPath(path);
    setTitle(getTitle());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JPanel addOptionalPanelNorth() {
    JPanel panel = new JPanel(new PropertyLayout(5, 5));
    // checkbox
    final IBISJCheckBox checkBoxAnnotation = IBISComponentFactory.createCheckBox(
        getLangString("REWizardAnnotation")).withName("Annotation");
    // The listener writes the checkbox state straight to the model. The false default comes from
    // prepareComponents.
    checkBoxAnnotation.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        getModel().setProperty(PROPERTY_KEY_ANNOTATION, checkBoxAnnotation.isSelected());
        
      }
    });
    panel.add(checkBoxAnnotation, "FullRow");
    String standard = getProperties().getProperty("standard");//$NON-NLS-1$
    // Header options are offered only for these three standards, compared ignoring case. Any other
    // standard shows the annotation and style options only.
    if (StringUtil.equalsIgnoreCase(standard, "EDIFACT", "X12", "DATANORM")) {
      String lblCkbHeader = ""; //$NON-NLS-1$
      String lblCkbHeaderForFunctionalGroup = ""; //$NON-NLS-1$
      // Only EDIFACT gets a functional group label. For X12 and DATANORM it stays empty and is
      // never used.
      if (StringUtil.equalsIgnoreCase(standard, "EDIFACT")) {
        lblCkbHeader = getLangString("REExportOptionExchangeEDIFACTHeaderTrailer");
        lblCkbHeaderForFunctionalGroup = getLangString("REExportOptionExchangeEDIFACTHeaderTrailerFunctionalGroup");
      } else if (StringUtil.equalsIgnoreCase(standard, "X12")) {
        lblCkbHeader = getLangString("REExportOptionExchangeX12HeaderTrailer");
      } else if (StringUtil.equalsIgnoreCase(standard, "DATANORM")) {
        lblCkbHeader = getLangString("REExportOptionExchangeDATANORMHeaderTrailer");
      }
      final IBISJCheckBox checkBoxHeader = IBISComponentFactory.createCheckBox(
          lblCkbHeader).withName("Header");
      checkBoxHeader.addItemListener(new ItemListener() {
        
        @Override
        public void itemStateChanged(ItemEvent e) {
          getModel().setProperty("InterchangeHeader", checkBoxHeader.isSelected());
        }
      });
      // The listener is attached before this call, so selecting the box fires it and writes
      // InterchangeHeader as true, matching the prepareComponents default.
      checkBoxHeader.setSelected(true);
      panel.add(checkBoxHeader, "FullRow");

      if (StringUtil.equalsIgnoreCase(standard, "EDIFACT")) {
        final IBISJCheckBox checkBoxHeaderFG =
            IBISComponentFactory.createCheckBox(lblCkbHeaderForFunctionalGroup)
                .withName("HeaderFG");
        // FunctionalGroupHeader is written to the model only when this box changes state. It
        // starts unselected.
        checkBoxHeaderFG.addItemListener(new ItemListener() {
          
          @Override
          public void itemStateChanged(ItemEvent e) {
            getModel().setProperty("FunctionalGroupHeader", checkBoxHeaderFG.isSelected());
          }
        });
        panel.add(checkBoxHeaderFG, "FullRow");
      }
    }
    // Schema Style options!
    
    JPanel schemaStylePanel = createSchemaStylePanel();
    // Subclasses return null here to leave out the style options.
    if (schemaStylePanel != null)
      panel.add(schemaStylePanel, "FullRow");
    return panel;
  }
  
  /**
   * creates a <em>Schema Style</em> panel.
   * 
   * @return <code>SchemaStyle</code> panel with <em>Russian Doll</em> or <em>Venetian Blind</em>.
   */
  protected JPanel createSchemaStylePanel() {
    // radio button for Russian Doll style
    // ---------------------------------
    fBtnRussianDoll =
        IBISComponentFactory.createRadioButton(
            getLangString("EDIAdapterDialogSchemaStyleRussianDoll")).withName("RussianDoll");
    // Russian Doll is preselected, and both style buttons stay disabled until the style checkbox
    // is ticked.
    fBtnRussianDoll.setSelected(true);
    fBtnRussianDoll.setEnabled(false);

    // radio button for Venetian Blind style
    // -------------------------------------
    fBtnVenetianBlind =
        IBISComponentFactory.createRadioButton(
            getLangString("EDIAdapterDialogSchemaStyleVenetianBlind")).withName("VenetianBlind");
    fBtnVenetianBlind.setEnabled(false);

    // Russian Doll Radio and Venetian Blind Radio
    ButtonGroup group = new ButtonGroup();
    // Grouping keeps exactly one style selected, because one button starts selected.
    group.add(fBtnRussianDoll);
    group.add(fBtnVenetianBlind);

    // panel with checkbox
    final CheckBoxedGroupPanel schemaStylePanel = new CheckBoxedGroupPanel(
        getLangString("EDIAdapterDialogSchemaStyle")) {

      @Override
      public String getComponentName() {
        return "SchemaStyle";
      }
    };
    fCkbSchemaStyle = schemaStylePanel.getCheckBox();
    fCkbSchemaStyle.setEnabled(true);
    fCkbSchemaStyle.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Both buttons follow the checkbox, so a style can be changed only while style mode is
        // ticked.
        fBtnRussianDoll.setEnabled(schemaStylePanel.getCheckBox().isSelected());
        fBtnVenetianBlind.setEnabled(schemaStylePanel.getCheckBox().isSelected());
      }
    });

    // add to checkbox panel
    schemaStylePanel.addAsRow(fBtnRussianDoll);
    schemaStylePanel.addAsRow(fBtnVenetianBlind);
    return schemaStylePanel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JPanel addOptionalPanelSouth() {
    return null;
  }

  /**
   * Generates the XML schema with the options which were collected in the UI.
   * 
   * @return Returns the generated schema as a structured XML document.
   */
  @Override
  public Document generatePreview() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("generatePreview(): Properties: " + getModel()); //$NON-NLS-1$
    }
    // init new generator for each call of generatePreview()
    XMLSchemaGenerator generator = getGenerator();
    if (generator == null) {
      return null;
    }

    generator.setQualifier(fQualifier);
    if (fEnvRule != null)
      generator.setEnvRules(fEnvRule);
    generator.setAnnotation(getModel().getBoolProperty(PROPERTY_KEY_ANNOTATION));

    // set the interchange header properties
    generator.setInterchangeHeader(getModel().getBoolProperty("InterchangeHeader"));
    generator.setFunctionalGroupHeader(getModel().getBoolProperty("FunctionalGroupHeader"));

    // Tag names come from the "id" attribute when short names are chosen, and from "xmlTag"
    // otherwise.
    if (useShortTagNames()) {
      generator.setTagNameAttribute("id");
    } else {
      generator.setTagNameAttribute("xmlTag");
    }


    try {
      // generate it ...
      Document schemaDoc = generator.generate();

      // The returned document is parsed again from the pretty-printed text. It is a separate
      // object from the generator's result and carries the formatting whitespace.
      String xml = XmlUtil.serializePretty(schemaDoc);
      return XmlUtil.getDocument(new StringReader(xml));

    }
    catch (Exception e) {
      Tracer.error(e);
      IBISMessage.getInstance().showErrorByKey("REErrorExport", e);
      return null;
    }
  }

  /**
   * Getter for the instance of <code>Generator</code> to use for generating the actual XML-Schema.
   * The schema style, if selected, determines the schema mode of the generator.
   * 
   * @return the <code>Generator</code> instance to use
   */
  public XMLSchemaGenerator getGenerator() {

    // A style mode is used only when the style panel exists and its checkbox is ticked. Because
    // the button group always holds one selection, the fallback below applies only when style is
    // off or the panel is absent.
    if (fCkbSchemaStyle != null && fCkbSchemaStyle.isSelected()) {
      if (fBtnRussianDoll.isSelected()) {
        // schema mode 0: Russian Doll
        return XMLSchemaGeneratorFactory.getInstance(fRuleDocument, 0);
      }
      if (fBtnVenetianBlind.isSelected()) {
        // schema mode 1: Venetian Blind
        return XMLSchemaGeneratorFactory.getInstance(fRuleDocument, 1);
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getGenerator(): rule doc=" + fRuleDocument); //$NON-NLS-1$
    }
    // This is the factory's default schema mode, used when no style was chosen.
    return XMLSchemaGeneratorFactory.getInstance(fRuleDocument);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return getLangString("REGenerateSchemaDescription");
  }

  /**
   * @return the properties
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return getLangString("REGenerateSchemaTitle");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareComponents() {
    // init required properties
    getModel().setProperty(PROPERTY_KEY_ANNOTATION, false);
    // This true default matches the header checkbox, which is selected when it is shown.
    getModel().setProperty("InterchangeHeader", true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void savePanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("savePanel()"); //$NON-NLS-1$
    }
    // The file is taken from the field's selected file here, while validatePanel checks the
    // field's file path.
    getModel().setProperty(
        new FileProperty(PROPERTY_KEY_XML_SCHEMA_FILE, getFileField().getSelectedFile()));
    Document doc = generatePreview();
    // The schema document is stored only when generation succeeded.
    if (doc != null) {
      getModel().setProperty(new XMLDocumentProperty(PROPERTY_KEY_XML_SCHEMA_DOCUMENT, doc));
    }
  }

  /**
   * @param prop
   *          the properties to set
   */
  public void setProperties(final Properties prop) {
    this.properties = prop;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardErrors validatePanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validatePanel()"); //$NON-NLS-1$
    }
    // first check "out" file which will be generated
    // abort if file exist and user does not want to overwrite
    // --> shouldOverwriteFile() with user-input / -selection
    if (!FileUtil.shouldOverwriteFile(this, new File(getFileField().getFile()))) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validatePanel(): Error - file exist!"); //$NON-NLS-1$
      }
      WizardErrors error = new WizardErrors(getLangString("Error"));
      error.addError(getErrorLangString("SelectDifferentFile"), getFileField());
      return error;
    }

    // second, check if the file is writable
    // abort if access is denied ..
    if (!FileUtil.isFileWritable(this, getFileField().getFile())) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validatePanel(): Error - file is not writable!"); //$NON-NLS-1$
      }
      WizardErrors error = new WizardErrors(getLangString("Error"));
      error.addError(getErrorLangString("REWizardInvalidFile"), getFileField());
      return error;
    }
    return null;
  }
}
