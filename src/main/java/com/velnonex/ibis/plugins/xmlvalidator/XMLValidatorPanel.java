/*
 * Builds a wizard page where the user picks how an XML validator step checks its input: plain
 * parse, DTD, XML Schema or Schematron. It can also take an external schema, either from a URI or
 * from files loaded into the model, and offers fail-fast and error-branch options. initializePanel
 * must run first because it creates every component the other methods touch. setFields, reached
 * through prepareElementsForModeEdit or prepareElementsForModeView, copies model properties into
 * the controls, and savePanel clears current and legacy keys before writing them back. One
 * actionPerformed handler routes button clicks, while item listeners keep dependent controls in
 * step, and schemaListMap and the schemaList combo box are updated together wherever entries are
 * added or removed.
 */
package com.velnonex.ibis.plugins.xmlvalidator;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.RepositoryURLField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

import org.dom4j.Document;

/**
 * Wizard panel for the XML validator settings
 *
 */
public class XMLValidatorPanel extends ModuleEditorWizardBasePanel implements ActionListener
{
  /**
   * Logger
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(XMLValidatorPanel.class);

  /**
   * Bundle for fetching messages
   */
  private final transient ResourceManager bundle;

  /**
   * Options
   */
  private IBISJRadioButton dtdButton;
  private IBISJRadioButton schemaButton;
  private IBISJRadioButton uriButton;
  private IBISJRadioButton staticFileButton;
  private IBISJRadioButton parseButton;
  private IBISJRadioButton schematronButton;
  /**
   * When failFast is checked this box is forced on and locked by the failFast listener in
   * initializePanel.
   */
  private IBISJCheckBox checkBoxErrorBranch;
  private IBISJCheckBox cacheSchemaCheck;
  /**
   * Enabled only for DTD and XML Schema; Parse and Schematron disable and clear it.
   */
  private IBISJCheckBox failFast;

  /**
   * Holds the URIRefreshInterval value; it starts as "60", is set read-only and hidden here, and
   * is enabled only while URI mode and caching are both selected.
   */
  private IBISJTextField cacheSchemaTimeout;

  private RepositoryURLField externalURI;
  private IBISImageButton testURIButton;

  private IBISJComboBox<String> schemaList;
  /**
   * Maps each document name shown in schemaList to its loaded document; a file whose name is
   * already a key replaces the stored document under that key.
   */
  private final Map<String, InternalDocumentProperty> schemaListMap = new HashMap<>();
  /**
   * Size and type details for the selected static file; they stay hidden until a non-empty item is
   * selected in schemaList.
   */
  private IBISJLabel filesizeLabel;
  private IBISJTextField filesize;
  private IBISJLabel filetypeLabel;
  private IBISJTextField filetype;

  private IBISImageButton deleteSchemaButton;
  private IBISImageButton addSchemaButton;
  private IBISImageButton saveSchemaButton;
  /**
   * Checkbox-headed group around all external schema controls; its checkbox is enabled only for
   * DTD, XML Schema and Schematron.
   */
  private CheckBoxedGroupPanel externalSchemaPanel;


  /** standard repositoryObjectsPanel */
  private StandardRepositoryObjectsPanel standardRepositoryObjectsPanel;

  /** xmlSchemaRepositoryObjectsPanel */
  private SchemaRepositoryObjectsPanel xmlSchemaRepositoryObjectsPanel;

  /** schematronRepositoryObjectsPanel */
  private SchemaRepositoryObjectsPanel schematronRepositoryObjectsPanel;

  /**
   * Creates an {@link XMLValidatorPanel}
   */
  public XMLValidatorPanel()
  {
    // The bundle must be loaded before setTitle and setDescription, because getLangString reads
    // it.
    bundle = ResourceManager.getInstance(XMLValidatorPanel.class, "bundle");
    this.setTitle(getLangString("XMLValidatorDialogTitle"));
    this.setDescription(getLangString("XMLValidatorDialogInfoText"));
  }

  @Override
  public void initializePanel()
  {
    dtdButton = IBISComponentFactory.createRadioButton(getLangString("XMLValidatorDialogDTDButton")).withName("DTD");
    dtdButton.addActionListener(this);
    schemaButton = IBISComponentFactory.createRadioButton(getLangString("XMLValidatorDialogSchemaButton")).withName("XmlSchema");
    schemaButton.addActionListener(this);
    parseButton = IBISComponentFactory.createRadioButton(getLangString("XMLValidatorDialogParseButton")).withName("Parse");
    parseButton.addActionListener(this);
    schematronButton = IBISComponentFactory.createRadioButton(getLangString("XMLValidatorDialogSchematronButton")).withName("Schematron");
    schematronButton.addActionListener(this);

    // Selecting Schematron disables failFast, and deselecting it re-enables failFast; the action
    // handler for the newly chosen button then sets failFast's state for that method, so Parse
    // still ends with it disabled.
    final ItemListener schematronRadioButtonListener = e -> failFast.setEnabled(!schematronButton.isSelected());

    schematronButton.addItemListener(schematronRadioButtonListener);

    checkBoxErrorBranch = IBISComponentFactory.createCheckBox(getLangString("XMLValidatorError2Branch"), false).withName("ErrorBranch");

    failFast = IBISComponentFactory.createCheckBox(getLangString("XMLValidatorFailFast"), false).withName("FailFast");
    // Fail-fast implies routing errors to the error branch: while failFast is checked the
    // error-branch box is forced on and locked, and unchecking failFast unlocks the box and clears
    // it, so an earlier manual choice is lost.
    failFast.addItemListener(e -> {
      if (failFast.isSelected())
      {
        checkBoxErrorBranch.setEnabled(false);
        checkBoxErrorBranch.setSelected(true);
      }
      else
      {
        checkBoxErrorBranch.setEnabled(true);
        checkBoxErrorBranch.setSelected(false);
      }
    });
    // Starts disabled to match the default Parse selection made below.
    failFast.setEnabled(false);

    // The group makes the four methods mutually exclusive; Parse is the default, the same method
    // setFields falls back to for a missing or unknown ValidateMethod.
    ButtonGroup group = new ButtonGroup();
    group.add(dtdButton);
    group.add(schemaButton);
    group.add(parseButton);
    group.add(schematronButton);
    parseButton.setSelected(true);

    DialogGroupPanel validationOptionsPanel = new DialogGroupPanel(getLangString("XMLValidatorDialogParseTitle"));
    validationOptionsPanel.addAsRow(parseButton);
    validationOptionsPanel.addAsRow(schemaButton);
    validationOptionsPanel.addAsRow(dtdButton);
    validationOptionsPanel.addAsRow(schematronButton);


    DialogGroupPanel otherSettingsPanel = new DialogGroupPanel(getLangString("XMLValidatorFurtherSettings"));
    otherSettingsPanel.addAsRow(failFast);
    otherSettingsPanel.addAsRow(checkBoxErrorBranch);

    // Creates the URI and static-file controls that actionPerformed, setFields and savePanel read
    // later.
    externalSchemaPanel = createExternalSchemaPanel();

    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(validationOptionsPanel);
    wizardPanel.add(externalSchemaPanel);
    wizardPanel.add(otherSettingsPanel);
    addScrollable(wizardPanel);
  }

  @Override
  protected String getLangString(String i18nKey)
  {
    // All texts come from this panel's own bundle.
    return bundle.getString(i18nKey);
  }

  private CheckBoxedGroupPanel createExternalSchemaPanel()
  {
    // URI is the default source; its label is a literal rather than a bundle text.
    uriButton = IBISComponentFactory.createRadioButton("URI:").withName("URI");
    uriButton.addActionListener(this);
    uriButton.setSelected(true);

    standardRepositoryObjectsPanel = new StandardRepositoryObjectsPanel(false);
    xmlSchemaRepositoryObjectsPanel = new SchemaRepositoryObjectsPanel(
        false,
        RepositoryFilter.createFileExtensionFilters(List.of("xs", "xsd"))
    );
    schematronRepositoryObjectsPanel = new SchemaRepositoryObjectsPanel(
        false,
        RepositoryFilter.createFileExtensionFilters(List.of("sch"))
    );

    List<AbstractRepositoryFilterPanel> panelList = new ArrayList<>(2);
    panelList.add(standardRepositoryObjectsPanel);
    panelList.add(xmlSchemaRepositoryObjectsPanel);
    panelList.add(schematronRepositoryObjectsPanel);

    externalURI = new RepositoryURLField("");
    externalURI.setRepositoryFilterPanel(panelList);
    staticFileButton = IBISComponentFactory.createRadioButton(getLangString("XMLValidatorDialogStaticFile")).withName("StaticFile");
    staticFileButton.addActionListener(this);
    schemaList = IBISComponentFactory.<String>createComboBox().withName("Schema");
    // Item events fire on both selection and deselection. An empty or null item hides the details
    // only once the list is empty. A real item is looked up in schemaListMap, which must already
    // hold it, to show its formatted size and content type.
    schemaList.addItemListener(e -> {
      String item = (String) e.getItem();
      if (item == null || item.isEmpty())
      {
        if (schemaList.getItemCount() < 1)
        {
          filesizeLabel.setVisible(false);
          filesize.setVisible(false);
          filetypeLabel.setVisible(false);
          filetype.setVisible(false);
          saveSchemaButton.setEnabled(false);
          deleteSchemaButton.setEnabled(false);
        }
      }
      else
      {
        InternalDocumentProperty doc = schemaListMap.get(item);
        filesize.setText(Formatter.formatFileSize(doc.getDocSize()));
        filetype.setText(doc.getDocContentType());
        // The size label's visibility stands for the whole detail block, so the block is shown and
        // the save and delete buttons enabled only on the first change from hidden.
        if (!filesizeLabel.isVisible())
        {
          filesizeLabel.setVisible(true);
          filesize.setVisible(true);
          filetypeLabel.setVisible(true);
          filetype.setVisible(true);
          saveSchemaButton.setEnabled(true);
          deleteSchemaButton.setEnabled(true);
        }
      }
    });

    testURIButton = IBISComponentFactory.createImageButton("16x16/colored/context-menu_host_16.png", getLangString("XMLValidatorURITest"), this).withName("TestURI");
    testURIButton.setPreferredSize(new Dimension(20, 20));
    testURIButton.setMargin(new Insets(2,2,2,2));
    cacheSchemaTimeout = IBISComponentFactory.createTextField().withName("SchemaCacheTimeout");
    // Default text for the refresh interval, replaced in setFields when the model has a
    // URIRefreshInterval value.
    cacheSchemaTimeout.setText("60");
    cacheSchemaTimeout.setEditable(false);
    cacheSchemaTimeout.setVisible(false);

    cacheSchemaCheck = IBISComponentFactory.createCheckBox(getLangString("XMLValidatorDialogCacheSchema")).withName("SchemaCache");
    // The timeout applies only to URI sources, so it is enabled only when caching is checked and
    // URI mode is selected.
    cacheSchemaCheck.addItemListener(e ->
                                         cacheSchemaTimeout
                                             .setEnabled(uriButton.isSelected() && cacheSchemaCheck.isSelected()));

    // A separate group from the method buttons, so the source choice (URI or static files) is
    // independent of the validation method.
    ButtonGroup gr = new ButtonGroup();
    gr.add(uriButton);
    gr.add(staticFileButton);

    // Anonymous subclass only to give the group a fixed component name.
    CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("XMLValidatorDialogExternalUse")){
      /**
       * {@inheritDoc}
       */
      @Override
      public String getComponentName()
      {
        return "ExternalUse";
      }
    };

    // Toggling the group's checkbox enables or disables its content; when turned on, the
    // per-source enabling is reapplied so only the chosen source's controls stay active. The size
    // and type fields are made read-only again each time.
    panel.addItemListener(e -> {
      externalSchemaPanel.setContentEnabledOrDisabled();
      if (externalSchemaPanel.isSelected())
      {
        enableOrDisableExternalConfiguration();
      }
      filesize.setEditable(false);
      filetype.setEditable(false);
    });

    addSchemaButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_OPEN_16,
        getLangString("XMLValidatorAddFile"), this).withName("AddSchema");
    deleteSchemaButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
        getLangString("XMLValidatorRemoveFile"), this).withName("DeleteSchema");
    deleteSchemaButton.setEnabled(false);
    saveSchemaButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_SAVE_16,
        getLangString("XMLValidatorSaveFile"), this).withName("SaveSchema");
    deleteSchemaButton.setEnabled(false);

    // Details stay hidden until a file is selected.
    filesizeLabel = new IBISJLabel(getLangString("XMLValidator.Wizard.GroupFile.fileSizeLabel") + ":");
    filesizeLabel.setVisible(false);
    filesize = IBISComponentFactory.createTextField().withName("FileSize");
    filesize.setEditable(false);
    filesize.setVisible(false);
    filetypeLabel = new IBISJLabel(getLangString("XMLValidator.Wizard.GroupFile.fileTypeLabel") + ":");
    filetypeLabel.setVisible(false);
    filetype = IBISComponentFactory.createTextField().withName("FileType");
    filetype.setVisible(false);
    filetype.setEditable(false);

    // Rows: URI field with test button, static file list with add, delete and save, the two detail
    // rows, then the cache checkbox.
    panel.addAsRow(uriButton, DialogPanel.createBoxLayoutPanel(new Component[]{externalURI, testURIButton}));
    panel.addAsRow(staticFileButton, DialogPanel.createBoxLayoutPanel(new Component[]{schemaList, addSchemaButton, deleteSchemaButton, saveSchemaButton}));
    panel.addAsRow(filesizeLabel, filesize);
    panel.addAsRow(filetypeLabel, filetype);

    panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{cacheSchemaCheck}));

    // The group starts unchecked with its checkbox locked, since Parse is the default method and
    // external schemas are offered only for DTD, XML Schema and Schematron.
    panel.setSelected(false);
    panel.setCbEnabled(false);
    panel.setContentEnabled(false);
    externalURI.getTextField().setHint(getLangString("HintXMLValidatorDialogSelectURI"));
    return panel;
  }

  /**
   * Adds {@link InternalDocumentProperty} to list of xmlschemas
   */
  private void addInternalDocument()
  {
    IBISFileChooser chooser = new IBISFileChooser(getLangString("XMLValidatorAddFile"));
    chooser.addChoosableFileFilter(new XsdFileFilter());
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Only CANCEL_OPTION returns early here.
    if (chooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION)
    {
      return;
    }
    try
    {
      // The document is named after the bare file name, which becomes both its key in
      // schemaListMap and its label in the combo box.
      InternalDocumentProperty doc = new InternalDocumentProperty(chooser.getSelectedFile().getName());
      doc.setValue(new File(chooser.getSelectedFile().getPath()));
      // For XML Schema and Schematron the file is parsed and turned into a schema document up
      // front, so a bad schema is reported now rather than stored; in DTD and Parse mode the file
      // is added unchecked.
      if (schemaButton.isSelected() || schematronButton.isSelected())
      {
        Document document = XmlUtil.getDocument(doc.getInputStream());
        try {
          XsdHelper.createDocument(document);
        }
        catch (Exception ee) {
          // Wraps any schema failure in a VelnonexException with a message key; the outer catch
          // shows it in an error dialog and nothing is added.
          throw new VelnonexException("XMLValidatorCanNotParseXMLSchema", ee);
        }
      }
      // The map entry is stored before the combo item is added, because adding and selecting the
      // item fires the schemaList listener, which looks the name up in the map.
      schemaListMap.put(doc.getDocName(), doc);
      schemaList.addItem(doc.getDocName());
      schemaList.setSelectedItem(doc.getDocName());
    }
    catch (Exception e) {
      IBISMessage.getInstance().showError(this, e);
    }
  }

  /**
   * Saves selected {@link InternalDocumentProperty}
   */
  private void saveDocument()
  {
    String item = schemaList.getSelectedItemString();
    // An empty selection means there is nothing to save.
    if (!item.isEmpty())
    {
      InternalDocumentProperty doc = schemaListMap.get(item);
      IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SaveFile"));
      try
      {
        // Pre-fills the save dialog with the document's name; if that fails, the dialog opens
        // without a suggestion.
        fileChooser.setSelectedFile(new File(doc.getDocName()));
      }
      catch (Exception e)
      { //ignore if not set
      }
      if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        // Writes only when the target passes the writability check; the document's stream is
        // copied into the file, and the output stream is closed in finally on success or failure.
        if (FileUtil.isFileWritable(this, file.getAbsolutePath()))
        {
          FileOutputStream outstream = null;
          try
          {
            outstream = new FileOutputStream(file);
            IBISPluginStreamUtils.readStream(doc.getInputStream(), outstream);
          }
          catch (Exception e)
          {
            return;
          }
          finally
          {
            IBISPluginStreamUtils.close(outstream);
          }
        }
      }
    }
  }

  /**
   * Removes the selected document and hides the file details once the list is empty
   */
  private void removeInitInternalDocument()
  {
    // Removing the combo item fires its item listener with the removed name, which must still find
    // the map entry, so the map entry is dropped only afterwards.
    String item = schemaList.getSelectedItemString();
    if (!item.isEmpty())
    {
      schemaList.removeItem(item);
      schemaListMap.remove(item);
    }
    // Runs even when nothing was selected, so setFields can call this to reset the details when
    // the model holds no static schemas.
    if (schemaList.getItemCount() < 1)
    {
      filesizeLabel.setVisible(false);
      filesize.setVisible(false);
      filetypeLabel.setVisible(false);
      filetype.setVisible(false);
      saveSchemaButton.setEnabled(false);
      deleteSchemaButton.setEnabled(false);
    }
  }

  /**
   * Enables or disables the external configuration elements
   */
  private void enableOrDisableExternalConfiguration()
  {
    // URI mode enables the URI field and its test button; static-file mode enables the list and
    // its add, delete and save buttons instead.
    externalURI.setEnabled(uriButton.isSelected());
    testURIButton.setEnabled(uriButton.isSelected());
    addSchemaButton.setEnabled(!uriButton.isSelected());
    deleteSchemaButton.setEnabled(!uriButton.isSelected());
    saveSchemaButton.setEnabled(!uriButton.isSelected());
    schemaList.setEnabled(!uriButton.isSelected());

    // Same rule as the cacheSchemaCheck listener, reapplied whenever the source changes.
    cacheSchemaTimeout.setEnabled(uriButton.isSelected() && cacheSchemaCheck.isSelected());

    // The hint is shown only while URI entry is active.
    if (uriButton.isSelected())
    {
      externalURI.getTextField().setHint(getLangString("HintXMLValidatorDialogSelectURI"));
    }
    else
    {
      externalURI.getTextField().setHint("");
    }
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    // One listener serves every button; each branch compares the event source with a stored
    // component.
    Object source = e.getSource();
    if (source.equals(addSchemaButton))
    {
      addInternalDocument();
    }
    else if (source.equals(deleteSchemaButton))
    {
      removeInitInternalDocument();
    }
    else if (source.equals(uriButton) || source.equals(staticFileButton))
    {
      enableOrDisableExternalConfiguration();
    }
    else if (source.equals(parseButton))
    {
      // Parse takes no external schema, so the external group is unchecked and locked and
      // fail-fast is cleared.
      externalSchemaPanel.setSelected(false);
      externalSchemaPanel.setCbEnabled(false);
      failFast.setEnabled(false);
      failFast.setSelected(false);
      repaint();
    }
    else if (source.equals(dtdButton) || source.equals(schemaButton))
    {
      // DTD and XML Schema allow an external schema and fail-fast; the URI field's repository
      // browsers are rebuilt to match the chosen method.
      externalSchemaPanel.setCbEnabled(true);
      failFast.setEnabled(true);

      externalURI.setRepositoryFilterPanel(getRepositoryFilterPanelsForExternalURI());
      repaint();
    }
    else if (source.equals(saveSchemaButton))
    {
      saveDocument();
    }
    else if (source.equals(schematronButton))
    {
      // Schematron allows an external schema but not fail-fast.
      externalSchemaPanel.setCbEnabled(true);
      failFast.setEnabled(false);
      failFast.setSelected(false);

      externalURI.setRepositoryFilterPanel(getRepositoryFilterPanelsForExternalURI());
      repaint();
    }
    else if (source.equals(testURIButton))
    {
      testConnection();
    }
  }

  /**
   * Always includes the standard browser and adds the XSD browser only in XML Schema mode and the
   * Schematron browser only in Schematron mode, so DTD gets the standard browser alone.
   */
  private List<AbstractRepositoryFilterPanel> getRepositoryFilterPanelsForExternalURI() {
    final List<AbstractRepositoryFilterPanel> panelList = new ArrayList<>(2);
    panelList.add(standardRepositoryObjectsPanel);
    if(schemaButton.isSelected())
    {
      panelList.add(xmlSchemaRepositoryObjectsPanel);
    }
    if(schematronButton.isSelected())
    {
      panelList.add(schematronRepositoryObjectsPanel);
    }
    return panelList;
  }

  @Override
  public void prepareComponents()
  {
  }

  @Override
  public WizardErrors validatePanel()
  {
    // Source settings are checked only while the external group is checked: URI mode needs a
    // non-empty location, and static-file mode needs at least one loaded file.
    if (externalSchemaPanel.isSelected())
    {
      if (uriButton.isSelected() && externalURI.getFile().isEmpty())
      {
        TRACER.debug("validate - uri button selected externalURI: " + externalURI.getFile());
        WizardErrors error = new WizardErrors(getLangString("Error"));
        error.addError(getLangString("XMLValidatorDialogSelectURI"));
        return error;
      }
      else if (staticFileButton.isSelected() && schemaListMap.isEmpty())
      {
        TRACER.debug("validate - schemabutton selected and file is empty ");
        WizardErrors error = new WizardErrors(getLangString("Error"));
        error.addError(getLangString("XMLValidatorDialogSelectStaticFile"));
        return error;
      }
    }
    // An empty WizardErrors marks the page as valid.
    return new WizardErrors();
  }

  @Override
  public void prepareElementsForModeEdit()
  {
    setFields();
  }

  @Override
  public void prepareElementsForModeView()
  {
    setFields();
    // The fields are filled before the base class switches the page to view mode.
    super.prepareElementsForModeView();
  }

  /**
   * Sets current Field Settings
   */
  @SuppressWarnings("unchecked")
  private void setFields()
  {
    // Legacy location keys are first folded into ExternalLocationURI, so the checks below need
    // only the new key.
    convertOldProperties();
    // ValidateMethod is matched ignoring case. For Schematron, fail-fast stays disabled through
    // the Schematron item listener.
    if (getModel().getProperty("ValidateMethod", "").equalsIgnoreCase("dtd"))
    {
      dtdButton.setSelected(true);
      externalSchemaPanel.setCbEnabled(true);
      failFast.setEnabled(true);
    }
    else if (getModel().getProperty("ValidateMethod", "").equalsIgnoreCase("xmlSchema"))
    {
      schemaButton.setSelected(true);
      externalSchemaPanel.setCbEnabled(true);
      failFast.setEnabled(true);
    }
    else if (getModel().getProperty("ValidateMethod", "").equalsIgnoreCase("schematron"))
    {
      schematronButton.setSelected(true);
      externalSchemaPanel.setCbEnabled(true);
    }
    else
    {
      parseButton.setSelected(true);
    }
    // A stored URI switches the source to URI mode and checks the external group.
    if (!getModel().getProperty("ExternalLocationURI", "").isEmpty())
    {
      uriButton.setSelected(true);
      externalSchemaPanel.setSelected(true);
      externalURI.getTextField().setText(getModel().getProperty("ExternalLocationURI", ""));
      enableOrDisableExternalConfiguration();
    }
    if (!getModel().getProperty("URIRefreshInterval", "").isEmpty())
    {
      cacheSchemaTimeout.setText(getModel().getProperty("URIRefreshInterval", ""));
    }
    // StaticSchemaSet may be a list of documents or a single document; a list also selects
    // static-file mode and checks the group, whereas a single document is only loaded into the
    // list.
    IBISProperty outputMessageProperty = getModel().get("StaticSchemaSet");
    if (outputMessageProperty instanceof ListProperty)
    {
      staticFileButton.setSelected(true);
      externalSchemaPanel.setSelected(true);
      ListProperty docList = (ListProperty)outputMessageProperty;
      // The earlier selection is restored by matching selectedSchemaItem against each entry's
      // property name.
      String selectedDoc = getModel().getProperty("selectedSchemaItem");
      for (int i = 0; i < docList.size(); i++)
      {
        InternalDocumentProperty idp = (InternalDocumentProperty)docList.get(i);
        schemaListMap.put(idp.getDocName(), idp);
        schemaList.addItem(idp.getDocName());
        if (docList.get(i).getName().equals(selectedDoc))
        {
          schemaList.setSelectedItem(idp.getDocName());
        }
      }
      if (!docList.isEmpty())
      {
        deleteSchemaButton.setEnabled(true);
        saveSchemaButton.setEnabled(true);
      }
      // Reapplied after static-file mode is set, so the URI controls are disabled again.
      enableOrDisableExternalConfiguration();
    }
    else if (outputMessageProperty instanceof InternalDocumentProperty)
    {
      InternalDocumentProperty idp = (InternalDocumentProperty)outputMessageProperty;
      schemaListMap.put(idp.getDocName(), idp);
      schemaList.addItem(idp.getDocName());
      schemaList.setSelectedItem(idp.getDocName());
    }
    else
    {
      // No stored schemas: hide the detail fields and disable the list buttons.
      removeInitInternalDocument();
    }
    // Caching defaults to on, so a model without CacheCompiledSchema gets the box checked.
    cacheSchemaCheck.setSelected(getModel()
        .getProperty("CacheCompiledSchema", "true")
        .equalsIgnoreCase("true"));
    checkBoxErrorBranch.setSelected(getModel().getProperty("data.validate.error2errorBranch", "").equalsIgnoreCase("true"));
    // Selecting failFast here also fires its listener; the lines below repeat the forced
    // error-branch state it applies.
    if (getModel().getProperty("data.validate.failFast", "").equalsIgnoreCase("true"))
    {
      failFast.setSelected(true);
      checkBoxErrorBranch.setEnabled(false);
      checkBoxErrorBranch.setSelected(true);
    }
    else
    {
      failFast.setSelected(false);
    }
  }

  @Override
  public void savePanel()
  {
    //remove current and legacy properties
    getModel().removeProperty("AddDefaultAttributes");
    getModel().removeProperty("FullSchemaSupport");
    getModel().removeProperty("NameSpaces");
    getModel().removeProperty("DeleteNamespaces");
    getModel().removeProperty("DTDLocation");
    getModel().removeProperty("SchemaLocation");
    getModel().removeProperty("NoNamespaceSchemaLocation");
    getModel().removeProperty("ValidateMethod");
    getModel().removeProperty("ExternalLocationURI");
    getModel().removeProperty("CacheCompiledSchema");
    getModel().removeProperty("URIRefreshInterval");
    getModel().removeProperty("StaticSchemaSet");
    getModel().removeProperty("selectedSchemaItem");
    getModel().removeProperty("StaticSchemaMD5");

    getModel().removeProperty("data.validate.failFast");

    // Anything other than DTD, Parse or XML Schema is saved as schematron.
    if (dtdButton.isSelected())
    {
      getModel().setProperty("ValidateMethod", "dtd");
    }
    else if (parseButton.isSelected())
    {
      getModel().setProperty("ValidateMethod", "parse");
    }
    else if (schemaButton.isSelected())
    {
      getModel().setProperty("ValidateMethod", "xmlSchema");
    } else {
      getModel().setProperty("ValidateMethod", "schematron");
    }
    // External settings are written only while the group is checked; in URI mode the loaded static
    // files are not written, so they drop out of the model.
    if (externalSchemaPanel.isSelected())
    {
      if (uriButton.isSelected())
      {
        getModel().setProperty("ExternalLocationURI", externalURI.getFile());
      }
      else if (!schemaListMap.isEmpty())
      {
        // Every loaded document goes into one ListProperty named StaticSchemaSet. The encoded
        // contents of all documents are joined and hashed with Misc.encodeMD5 into
        // StaticSchemaMD5, so the hash changes when any file changes. Order follows the HashMap,
        // not the combo box, and a document whose stream fails is listed but adds nothing to the
        // key.
        StringBuilder key = new StringBuilder();
        ListProperty listProp = new ListProperty("StaticSchemaSet");
        for (Map.Entry<String, InternalDocumentProperty> entry : schemaListMap.entrySet())
        {
          InternalDocumentProperty doc = entry.getValue();
          try
          {
            key.append(new String(Encoder.encode(doc.getInputStream(), 7)));
          }
          catch (IOException e)
          {
          }
          listProp.addProperty(doc);
        }
        getModel().setProperty(listProp);
        getModel().setProperty("selectedSchemaItem", schemaList.getSelectedItemString());
        getModel().setProperty("StaticSchemaMD5", Misc.encodeMD5(key.toString()));
      }
      // The refresh interval is saved only when caching is on, whatever the source mode.
      if (cacheSchemaCheck.isSelected())
      {
        getModel().setProperty("CacheCompiledSchema", "true");
        getModel().setProperty("URIRefreshInterval", cacheSchemaTimeout.getText());
      }
      else
      {
        getModel().setProperty("CacheCompiledSchema", "false");
      }
    }
    // The error-branch flag is always written, as either true or false.
    if (checkBoxErrorBranch.isSelected())
    {
      getModel().setProperty("data.validate.error2errorBranch", "true");
    }
    else
    {
      getModel().setProperty("data.validate.error2errorBranch", "false");
    }
    if(failFast.isSelected())
    {
      getModel().setProperty("data.validate.failFast", "true");
    }else{
      getModel().setProperty("data.validate.failFast", "false");
    }
  }

  /**
   * Converts old location properties to ExternalLocationURI
   */
  private void convertOldProperties()
  {
    // Legacy keys are applied in the order DTDLocation, SchemaLocation, NoNamespaceSchemaLocation,
    // so when several are set the last non-empty one wins; they are not removed here, only by
    // savePanel.
    if (!getModel().getProperty("DTDLocation", "").isEmpty())
    {
      getModel().setProperty("ExternalLocationURI", getModel().getProperty("DTDLocation", ""));
    }
    if (!getModel().getProperty("SchemaLocation", "").isEmpty())
    {
      String location = getModel().getProperty("SchemaLocation", "").trim();
      // A space-separated SchemaLocation keeps only the text after the first space: "urn:a
      // schema.xsd" has its space at index 5, so substring(6) gives "schema.xsd". A single token
      // is kept whole.
      if (location.indexOf(" ") > 0)
      {
        getModel().setProperty("ExternalLocationURI", location.substring(location.indexOf(" ") + 1).trim());
      }
      else
      {
        getModel().setProperty("ExternalLocationURI", location);

      }
    }
    if (!getModel().getProperty("NoNamespaceSchemaLocation", "").isEmpty())
    {
      getModel().setProperty("ExternalLocationURI", getModel().getProperty("NoNamespaceSchemaLocation", ""));
    }
  }



  private void testConnection()
  {
    // The current controls are saved into the model first, because the test sends the model
    // serialized by saveToString, with the current user name. Success shows a confirmation; any
    // exception is logged and shown.
    savePanel();
    try
    {
      I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      client.testConnection(CurrentUser.getName(), "XML Validator", getModel().saveToString());
      IBISMessage.getInstance().showInformation(this, getLangString("XMLValidatorURITestOk"));
    }
    catch (Exception e)
    {
      TRACER.debug("testConnection()",e);
      IBISMessage.getInstance().showError(this, e);
    }
  }

  @Override
  public String getComponentName()
  {
    return "XMLValidatorSettings";
  }
}
