package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlFileChooser;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdEditor;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemaLocator;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.xml.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * This panel shows a XmlPanel that contains the XsdEditor to modify 'wsdl:definitions/wsdl:types/xsd:schema' parts of
 * the WSDL definition.
 */
public class SchemaEditorPanel extends AbstractEndpointEditorPanel {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer TRACER = IBISTracer.getTracer(SchemaEditorPanel.class);

  private SchemaXmlPanel xmlPanel;

  private IBISWrappingLabel schemaErrorsLabel;

  private IBISJComboBox<String> schemaComboBox;

  private int currentSchemaIndex = -1;

  private boolean disableSchemaComboBoxListener = false;

  private final List<SchemaImpl> schemas = new ArrayList<SchemaImpl>();

  private JLabel locationTitleLabel;

  private IBISJTextField locationField;

  private IBISJMenuItem newSchemaMenuItem;

  private IBISJMenuItem newSchemaImportMenuItem;

  private IBISJMenuItem newSchemaFromFileMenuItem;

  private IBISJButton deleteSchemaBt;

  private IBISJButton editSchemaImportLocationBt;

  public SchemaEditorPanel(EndpointEditor endpointEditor) {
    super(endpointEditor);
    init();
  }

  protected final void init() {
    setLayout(new BorderLayout());

    xmlPanel = new SchemaXmlPanel(BasePanel.getLangString("WSCTypeEditor"));
    // Only "save as" is enabled. New, open and save are handled by this panel through the WSDL
    // model.
    xmlPanel.setNeuItemEnable(false);
    xmlPanel.setEditableItemEnable(false);
    xmlPanel.setOpenItemEnable(false);
    xmlPanel.setSaveAsItemEnable(true);
    xmlPanel.setSaveItemEnable(false);

    newSchemaMenuItem = createNewSchemaMenuItem();
    newSchemaImportMenuItem = createNewSchemaImportMenuItem();
    newSchemaFromFileMenuItem = createNewSchemaFromFileMenuItem();

    IBISJToolBar toolBar = new IBISJToolBar();
    toolBar.setMargin(new Insets(0, 0, 0, 0));
    toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
    toolBar.setBorderPainted(false);
    toolBar.setBorder(null);
    toolBar.setFloatable(false);

    toolBar.add(Box.createHorizontalStrut(5));
    toolBar.add(new JLabel(BasePanel.getLangString("EndpointEditor.SchemaEditor.Schema") + " "));
    schemaComboBox = new IBISJComboBox<String>() {
      @Override
      public Dimension getMaximumSize() { // constrain the size to the preferred size
        return getPreferredSize();
      }
    };
    schemaComboBox.setComponentName("SchemaComboBox");
    schemaComboBox.setAdjustPopupWidthToLongestEntry(true);
    schemaComboBox.setMinimumSize(new Dimension(80, 20));
    schemaComboBox.addItemListener(e -> {
      // Only a real user selection reaches here. The edited document must be saved before
      // showSchema runs, because showSchema overwrites currentSchemaIndex, and saveCurrentSchema
      // writes into the schema at that index.
      if (!disableSchemaComboBoxListener && e.getStateChange() == ItemEvent.SELECTED) {
        saveCurrentSchema();
        showSchema(schemaComboBox.getSelectedIndex());
      }
    });

    toolBar.add(schemaComboBox);

    toolBar.add(Box.createHorizontalStrut(5));
    ActionListener deleteSchemaActionListener = e -> deleteCurrentSchema();
    deleteSchemaBt =
        createButton(IconConstants.CONTEXT_MENU_DELETE_16, deleteSchemaActionListener,
            BasePanel.getLangString("EndpointEditor.SchemaEditor.DeleteSchema"), "DeleteSchema");
    toolBar.add(deleteSchemaBt);

    toolBar.add(Box.createHorizontalStrut(5));
    toolBar.add(new JSeparator(JSeparator.VERTICAL) {
      @Override
      public Dimension getMaximumSize() {
        return new Dimension(getPreferredSize().width, Integer.MAX_VALUE);
      }
    });
    toolBar.add(Box.createHorizontalStrut(5));

    locationTitleLabel = new IBISJLabel(BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportLocation") + " ");
    locationTitleLabel.setVisible(false);
    toolBar.add(locationTitleLabel);

    locationField = IBISComponentFactory.createTextField().withName("Location");
    locationField.setEditable(false);
    locationField.setVisible(false);
    locationField.setMinimumSize(new Dimension(80, 20));
    toolBar.add(locationField);

    editSchemaImportLocationBt =
        createButton(IconConstants.CONTEXT_MENU_EDIT, e -> editSchemaImportLocation(),
            BasePanel.getLangString("EndpointEditor.SchemaEditor.EditImportLocation"), "EditImportLocation");
    editSchemaImportLocationBt.setVisible(false);
    toolBar.add(Box.createHorizontalStrut(5));
    toolBar.add(editSchemaImportLocationBt);

    schemaErrorsLabel = new IBISWrappingLabel();
    schemaErrorsLabel.setVisible(false);// initially hidden until needed
    schemaErrorsLabel.setForeground(Color.RED);

    JPanel northPanel = new IBISJPanel(new BorderLayout());
    northPanel.add(toolBar, BorderLayout.NORTH);
    northPanel.add(schemaErrorsLabel, BorderLayout.SOUTH);

    add(northPanel, BorderLayout.NORTH);

    add(xmlPanel, BorderLayout.CENTER);
  }

  private IBISImageButton createButton(String imageIconPath, ActionListener actionListener, String toolTipText,
      String buttonName) {
    return IBISComponentFactory.createImageButton(imageIconPath, toolTipText, actionListener)
        .withName(buttonName);
  }

  /***********************/
  /* Pop ups and actions */
  /***********************/
  protected final IBISJMenuItem createNewSchemaMenuItem() {
    ImageIcon newXsdIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
    return ISMenu.createCommandMenuItem(e -> addNewSchema(),
        "New", newXsdIcon);
  }

  protected final IBISJMenuItem createNewSchemaImportMenuItem() {
    ImageIcon newXsdIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
    return ISMenu.createCommandMenuItem(e -> addNewSchemaImport(),
        "EndpointEditor.SchemaEditor.AddImport", newXsdIcon);
  }

  protected final IBISJMenuItem createNewSchemaFromFileMenuItem() {
    ImageIcon newXsdIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
    return ISMenu.createCommandMenuItem(e -> addNewSchemaFromFile(),
        "EndpointEditor.SchemaEditor.AddSchemaFromFile", newXsdIcon);
  }

  /**
   * Adds a new WSDL Schema to the WSDL.
   */
  protected void addNewSchema() {
    if (isReadOnly()) {
      return;
    }
    AddSchemaDialog dialog = new AddSchemaDialog(this, getWSDLDefinition());
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      saveCurrentSchema();

      // 1. create new schema at end of list
      int schemaIndexInWSDL =
          (getWSDLDefinition().getDefinition().getTypes() != null) ? getWSDLDefinition().getDefinition().getTypes()
              .getExtensibilityElements().size() : 0;

      // The new schema starts empty, with the entered namespace as targetNamespace.
      Document emptySchemaDocument = XsdXmlHelper.createEmptySchemaDocument();
      emptySchemaDocument.getRootElement().addAttribute("targetNamespace", dialog.getTargetNamespaceURI());

      // add the default namespace prefix
      String prefix = "ns";
      int nsCounter = 0;
      // This picks a prefix that is unbound or already bound to the same URI. It tries "ns", then
      // "ns0", "ns1" and so on. For example, if "ns" and "ns0" are bound to other URIs, "ns1" is
      // used. The postfix ++ makes the first retry "ns0".
      while (getWSDLDefinition().getDefinition().getNamespace(prefix) != null
          && !getWSDLDefinition().getDefinition().getNamespace(prefix).equals(dialog.getTargetNamespaceURI())) {
        prefix = "ns" + nsCounter++;
      }

      emptySchemaDocument.getRootElement().addNamespace(prefix, dialog.getTargetNamespaceURI());

      XsdDocument newXsd = XsdHelper.createDocument(emptySchemaDocument);
      SchemaImpl newSchemaImpl = new SchemaImpl(newXsd, getWSDLDefinition().getDefinition(), schemaIndexInWSDL);

      // 2. add the schema
      addSchema(newSchemaImpl, schemaIndexInWSDL);
    }
  }

  /**
   * Adds a new WSDL Schema import to the WSDL.
   */
  protected void addNewSchemaImport() {
    if (isReadOnly()) {
      return;
    }

    WorkflowSchemas workflowSchemas = null;
    if (getWSDLDefinition().getXsdLocator() != null
        && getWSDLDefinition().getXsdLocator().getExternalXsdLocator() instanceof WorkflowSchemaLocator) {
      workflowSchemas = ((WorkflowSchemaLocator) getWSDLDefinition().getXsdLocator().getExternalXsdLocator()).getWorkflowSchemas();
    }

    SchemaImportDialog dialog = new SchemaImportDialog(this, workflowSchemas);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      saveCurrentSchema();

      // 1. create new schema at end of list
      int schemaIndexInWSDL =
          (getWSDLDefinition().getDefinition().getTypes() != null) ? getWSDLDefinition().getDefinition().getTypes()
              .getExtensibilityElements().size() : 0;

      XsdDocument newImportXsd = XsdHelper.createDocument();
      SchemaImpl newSchemaImpl = null;
      URI selectedSchemaURI = null;
      try {
        // An invalid URL aborts the add. The current schema has already been saved at this point.
        selectedSchemaURI = UrlUtil.createURIFromURLString(dialog.getSelectedSchemaURL());
      } catch (URISyntaxException e) {
        IBISMessage.getInstance().showError(e);
        return;
      }

      // try to create schema from the selected one and add it as import
      try {
        XsdDocument importXsd =
            XsdHelper.createDocument(selectedSchemaURI, getWSDLDefinition().getXsdLocator());
        // The new schema only imports the selected one, which makes it a wrapper schema that is
        // shown read-only.
        newImportXsd.addImport(importXsd, importXsd.getTargetNamespaceURI(),
            selectedSchemaURI.toString());
        newSchemaImpl =
            new SchemaImpl(newImportXsd, getWSDLDefinition().getDefinition(), schemaIndexInWSDL);
      } catch (XsdException e) {
        IBISMessage.getInstance().showError(e);
        return;
      }

      // 2. add the schema
      addSchema(newSchemaImpl, schemaIndexInWSDL);
    }
  }

  /**
   * Adds a new WSDL Schema from an XML Schema file to the WSDL.
   */
  protected void addNewSchemaFromFile() {
    if (isReadOnly()) {
      return; // don't allow new schemas when this editor panel is read-only
    }

    XmlFileChooser xmlFileChooser =
        new XmlFileChooser(IBISFileChooser.getLastDirectory().getAbsolutePath(), xmlPanel,
            new XsdFileFilter());
    String filePath = xmlFileChooser.openXml();
    if (filePath == null) {
      return; // cancelled
    }

    // 1. store current edited schema
    saveCurrentSchema();

    // create new xsd document from the given file
    XsdDocument newSchemaXsd;
    try {
      Document schema = XmlUtil.getDocumentThrowing(filePath);
      newSchemaXsd = XsdHelper.createDocument(schema);
    } catch (Exception e) {
      IBISMessage.getInstance().showError(e);
      return;
    }

    // 2. create new schema at end of list
    int schemaIndexInWSDL =
        (getWSDLDefinition().getDefinition().getTypes() != null) ? getWSDLDefinition().getDefinition().getTypes()
            .getExtensibilityElements().size() : 0;
    SchemaImpl newSchemaImpl =
        new SchemaImpl(newSchemaXsd, getWSDLDefinition().getDefinition(), schemaIndexInWSDL);

    // 3. add the schema
    addSchema(newSchemaImpl, schemaIndexInWSDL);
  }

  /**
   * Adds a new schema to the WSDL, selects it in the combobox and shows the schema document in the XsdEditor
   * 
   * @param newSchemaImpl the new SchemaImpl that should be added
   * @param schemaIndexInWSDL the index in the WSDL document where the new schema has to be added
   */
  private void addSchema(SchemaImpl newSchemaImpl, int schemaIndexInWSDL) {
    // 1. add to WSDLDefinition
    getWSDLDefinition().addSchema(newSchemaImpl);
    // 2. add to local schemas list, CB and show in editor
    schemas.add(schemaIndexInWSDL, newSchemaImpl);
    // The listener is muted while inserting and selecting. Otherwise the SELECTED event would call
    // saveCurrentSchema a second time, since every caller has already saved, and would call
    // showSchema twice. It must be switched back on after showSchema, or later user selections
    // would be ignored.
    disableSchemaComboBoxListener = true;
    schemaComboBox.insertItemAt(getSchemaComboBoxTitles().get(newSchemaImpl), schemaIndexInWSDL);
    schemaComboBox.setSelectedIndex(schemaIndexInWSDL);
    showSchema(schemaIndexInWSDL);
    disableSchemaComboBoxListener = false;
  }

  /**
   * Removes the <import> element with the given namespace URI from each editable schema of the WSDL document and
   * unloads the additional schemas of a changed schema.
   * 
   * @param targetNamespaceURI the target namespace URI defining the <import> element
   */
  private void removeWSDLSchemaCrossReferencesWithURI(String targetNamespaceURI) {
    for (SchemaImpl schemaImpl : getWSDLDefinition().getSchemas()) {
      Document schemaXmlDefinition = schemaImpl.getSchema().getSchemaXmlDefinition();
      Element importWithNamespaceURI = XsdHelper.getImportWithNamespaceURI(schemaXmlDefinition, targetNamespaceURI);
      if (importWithNamespaceURI != null) {
        schemaXmlDefinition.remove(importWithNamespaceURI);
        // Cached additional schemas are unloaded because they were loaded through the removed
        // import.
        schemaImpl.getSchema().unloadAdditionalSchemas();
      }
    }
  }

  /**
   * Adds import elements without a location to the given schema document for all target namespaces of the editable
   * WSDL schemas that are not imported yet.
   * 
   * @param schemaDoc the schema document that is edited and where the missing imports should be added
   * @return true if the schemaDoc document changed because of this method, else false
   */
  private boolean addExplicitWSDLSchemaCrossReferences(Document schemaDoc) {
    Set<String> schemaTargetNamespaceURIs = DefinitionUtil.getSchemaNamespaceURIs(getWSDLDefinition().getSchemas());
    return XsdHelper.addMissingImportElementsWithNoLocation(schemaDoc, schemaTargetNamespaceURIs);
  }

  /**
   * Get a map of string titles for each schema (its namespace URI, the file name of the WSDL document it resides in if
   * that isn't the main WSDL document, and a counter for repeated namespaces)
   * 
   * @return a map of all schemas and their string representations
   */
  private Map<SchemaImpl, String> getSchemaComboBoxTitles() {
    String mainWSDLDocumentBaseURI = getMainWSDLDocumentBaseURI();
    List<SchemaImpl> allSchemas = getWSDLDefinition().getAllSchemas();
    // mapping the schemas to place holder strings
    Map<SchemaImpl, String> cbTitles = new HashMap<SchemaImpl, String>(allSchemas.size());

    Map<String, Integer> schemaNamespacesUsage = new HashMap<String, Integer>(allSchemas.size());
    for (SchemaImpl schemaImpl : allSchemas) {
      // create a title displaying the namespace and if the schema is in an imported document
      String namespaceURI = XsdHelper.getNamespaceURI(schemaImpl.getSchema());
      String schemaTitle = "[" + namespaceURI + "]";
      // The comparison is against the "wsdl" fallback, so a schema whose parent base URI is unset
      // while the main one is set gets the "(in ...)" title.
      if (!mainWSDLDocumentBaseURI.equals(schemaImpl.getParentWSDLDocumentBaseURI())) {
        schemaTitle =
            "(in \"" + StringUtil.getPlainFileName(schemaImpl.getParentWSDLDocumentBaseURI()) + "\") [" + namespaceURI
                + "]";
      }
      // check if namespace is used/seen before
      String schemaNamespacesUsageKey = schemaImpl.getParentWSDLDocumentBaseURI() + "#" + namespaceURI;
      if (schemaNamespacesUsage.containsKey(schemaNamespacesUsageKey)) {
        schemaNamespacesUsage.put(schemaNamespacesUsageKey, schemaNamespacesUsage.get(schemaNamespacesUsageKey) + 1);
        schemaTitle += " (" + schemaNamespacesUsage.get(schemaNamespacesUsageKey) + ")";
      } else {
        schemaNamespacesUsage.put(schemaNamespacesUsageKey, 1);
      }
      // add the namespace and if the schema is in an imported document
      cbTitles.put(schemaImpl, schemaTitle);
    }
    return cbTitles;
  }

  /**
   * Checks if the given schema is from an imported WSDL document and therefore it can't be edited in this WSDLDefinition
   * 
   * @param schema the SchemaImpl to check
   * @return true if the given schema is from an imported WSDL document and therefore it can't be edited in this
   *         WSDLDefinition. Else false.
   */
  private boolean schemaIsInImportedWSDL(SchemaImpl schema) {
    // This is never null-unsafe, because the main base URI falls back to "wsdl". A schema whose
    // parent base URI is null counts as imported and is therefore not editable.
    return !getMainWSDLDocumentBaseURI().equals(schema.getParentWSDLDocumentBaseURI());
  }

  /**
   * If the WSDL documentBaseURI is not set, then it uses "wsdl" as dummy name for the main WSDL document.
   * 
   * @return the main WSDL document baseURI or "wsdl"
   */
  private String getMainWSDLDocumentBaseURI() {
    String mainWSDLDocumentBaseURI = getWSDLDefinition().getDefinition().getDocumentBaseURI();
    if (StringUtil.isNotSet(mainWSDLDocumentBaseURI)) {
      mainWSDLDocumentBaseURI = "wsdl";
    }
    return mainWSDLDocumentBaseURI;
  }

  /****************/
  /* Data loading */
  /****************/
  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#showData()
   */
  @Override
  public void showData() {
    // 1. init
    clear();
    if (getEndpointProperties() == null || getWSDLDefinition() == null) {
      // nothing to show
      return;
    }

    // 2. add schemas to combobox and show the first one in the tree editor
    Map<SchemaImpl, String> cbTitles = getSchemaComboBoxTitles();

    // The locator is set before any schema is shown, so imports inside the editor tree resolve
    // against the WSDL. clear() resets it to null.
    xmlPanel.getSchemaComponent().getXsdTree().setXsdLocator(getWSDLDefinition().getXsdLocator());

    // The listener is muted while filling the combo box. The first addItem auto-selects an entry
    // and would otherwise trigger a save and show with a stale index.
    disableSchemaComboBoxListener = true;
    for (SchemaImpl schemaImpl : getWSDLDefinition().getAllSchemas()) {
      schemas.add(schemaImpl);
      schemaComboBox.addItem(cbTitles.get(schemaImpl));
    }

    disableSchemaComboBoxListener = false;
    // With no schemas there is nothing to delete, and currentSchemaIndex stays -1.
    if (!schemas.isEmpty()) {
      showSchema(0);
    } else {
      // With no schemas there is nothing to delete.
      deleteSchemaBt.setVisible(false);
    }

    // 3. add popups only if the editor is not read-only
    if (!isReadOnly()) {
      xmlPanel.addPopup(newSchemaMenuItem, 0);
      xmlPanel.addPopup(newSchemaImportMenuItem, 1);
      xmlPanel.addPopup(newSchemaFromFileMenuItem, 2);
    }
  }

  /**
   * Shows the schema with the given index in the editor.
   */
  void showSchema(int schemaIndex) {
    // 1. init
    schemaErrorsLabel.setVisible(false);
    if (schemas == null) {
      return;
    }
    // The index is -1 when the combo box has no selection, for example while it is being emptied.
    if (schemaIndex < 0) {
      return;
    }

    // 2. get 'possible' schema or return
    SchemaImpl schema = schemas.get(schemaIndex);
    if (schema == null) {
      clear();
      return;
    }

    // 3. compute schema to show, display schema document
    Document schemaDoc = null;
    boolean isInImportedWSDL = schemaIsInImportedWSDL(schema);
    // A wrapper schema is only an import holder. The imported schema is shown read-only, and its
    // location goes in the toolbar.
    if (XsdHelper.isWrapperSchema(schema.getSchema())) {
      // schema location wrapper schema, show URI and put imported schema into the xml panel
      locationTitleLabel.setVisible(true);
      locationField.setToolTipText(null);
      locationField.setForeground(locationTitleLabel.getForeground());
      locationField.setVisible(true);
      editSchemaImportLocationBt.setVisible(!isReadOnly() && !isInImportedWSDL);
      // update text and it's size
      String firstImportLocation = getFirstImportLocation(schema);
      // The field is capped at the text width plus 10 px padding, so the toolbar shows the whole
      // location without stretching the field further.
      int stringWidth = locationField.getFontMetrics(locationField.getFont()).stringWidth(firstImportLocation);
      locationField.setMaximumSize(new Dimension(stringWidth+10, 20));
      locationField.setText(firstImportLocation);

      // try to get the first import schema
      try {
        XsdDocument firstImportSchema = XsdHelper.getFirstImportSchema(schema.getSchema());
        if (firstImportSchema != null) {
          schemaDoc = firstImportSchema.getSchemaXmlDefinition();
        } else {
          locationField.setToolTipText(BasePanel.getLangString("EndpointEditor.SchemaEditor.CouldNotLoadImportedSchema"));
          locationField.setForeground(Color.RED);
        }
      } catch (XsdException e) {
        IBISMessage.getInstance().showError(e);
        locationField.setToolTipText(BasePanel.getLangString("EndpointEditor.SchemaEditor.CouldNotLoadImportedSchema"));
        locationField.setForeground(Color.RED);
      }
      // this is an import schema, do not allow editing
      disableFields();

    } else {
      // normal schema, don't show location and copy schema document
      locationField.setText("");
      locationTitleLabel.setVisible(false);
      locationField.setVisible(false);
      editSchemaImportLocationBt.setVisible(false);

      // The editor works on a clone. The model only changes in saveCurrentSchema or through the
      // cross-reference update below.
      schemaDoc = (Document) schema.getSchema().getXmlDefinition().clone();
      if (isInImportedWSDL) {
        // this is a schema of an imported WSDL document, do not allow editing
        disableFields();
      } else if (!isReadOnly()) {
        enableFields();
        // add the missing imports of the other WSDL schema namespaces
        if (addExplicitWSDLSchemaCrossReferences(schemaDoc)) {
          // the document changed, so update the model and keep working on a copy
          schema.setSchema(schemaDoc); 
          // clone document
          schemaDoc = (Document) schemaDoc.clone();
        }
        
        // show the wsdl default targetNamespace prefix in the document
        String targetNs = getWSDLDefinition().getDefinition().getTargetNamespace();
        String prefix = getWSDLDefinition().getDefinition().getPrefix(targetNs);
        String schemaDocTargetNs = schemaDoc.getRootElement().attributeValue("targetNamespace", "");
        // The WSDL target namespace prefix is declared only when the schema has the same non-empty
        // target namespace and neither that URI nor that prefix is bound on the root yet. This
        // keeps an existing binding from being redeclared or overridden.
        if (!schemaDocTargetNs.equals("") && targetNs != null && StringUtil.isSet(prefix)
            && schemaDocTargetNs.equals(targetNs)
            && schemaDoc.getRootElement().getNamespaceForURI(targetNs) == null
            && schemaDoc.getRootElement().getNamespaceForPrefix(prefix) == null) {
          schemaDoc.getRootElement().addNamespace(prefix, targetNs);
        }
      }
    }

    // set current schema index and show schema document in editor
    currentSchemaIndex = schemaIndex;
    boolean showSchemaErrorsLabel = false;
    if (schemaDoc != null) {
      xmlPanel.setData(schemaDoc, MimeTypes.xmlSchemaMimeType);

      // compile schema and display schema compile errors if any
      try {
        // This compiles the stored model schema, not the document in the editor. The error label
        // therefore reflects the last saved state.
        Validator.compileW3CXMLSchemaFromXsdDocument(schema.getSchema());
      } catch (SAXException e) {
        TRACER.debug("schema error", e);
        String errorMessage = e.getMessage();
        // This strips the leading error code from unresolved-reference messages so the label shows
        // only the readable text.
        if (errorMessage.startsWith("src-resolve.4.2: ")) {
          errorMessage = errorMessage.substring("src-resolve.4.2: ".length());
        }
        schemaErrorsLabel.setText(BasePanel.getLangString("EndpointEditor.SchemaEditor.SchemaError") + " "
            + errorMessage);
        showSchemaErrorsLabel = true;
      }
    } else { // schema can't be shown (wrapper schema whose import couldn't be loaded)
      xmlPanel.clear();
      disableFields();
    }

    // show maybe a schema error and enable/disable delete schema button
    schemaErrorsLabel.setVisible(showSchemaErrorsLabel);
    // Deleting is allowed only for schemas of the main WSDL in an editable panel. This includes
    // wrapper schemas.
    deleteSchemaBt.setVisible(!isReadOnly() && !isInImportedWSDL);
  }

  /**
   * This expects a wrapper schema whose root has at least one child element. The first child's
   * schemaLocation is resolved against the parent WSDL base URI. On a URI syntax error the raw
   * location is kept, and a missing attribute yields "".
   */
  private String getFirstImportLocation(SchemaImpl wrapperSchema) {
    List<Element> firstLevelElements = wrapperSchema.getSchema().getSchemaXmlDefinition().getRootElement().elements();
    String firstImportLocation = firstLevelElements.get(0).attributeValue("schemaLocation");
    if (firstImportLocation != null) {
      if (StringUtil.isSet(wrapperSchema.getParentWSDLDocumentBaseURI())) {
        try {
          URI locationURI = UrlUtil.getLocationURI(new URI(wrapperSchema.getParentWSDLDocumentBaseURI()), firstImportLocation);
          firstImportLocation = locationURI.toString();
        } catch (URISyntaxException e) {
          TRACER.debug("URI " + wrapperSchema.getParentWSDLDocumentBaseURI() , e);
        }
      }
    } else {
      firstImportLocation = "";
    }
    return firstImportLocation;
  }

  /**
   * This is non-null only while a wrapper schema's location is shown. It serves as the base URI
   * when parsing the editor document, so relative imports resolve.
   */
  private URI getLocationIfWrappedSchemaShown() throws URISyntaxException {
    if (locationField.isVisible() && StringUtil.isSet(locationField.getText())) {
      return UrlUtil.createURIFromURLString(locationField.getText());
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#saveData()
   */
  @Override
  public void saveData() {
    // 1. do nothing if editor is readonly or no file is loaded
    if (isReadOnly() || getEndpointProperties() == null) {
      return;
    }

    // 2. call save routine
    saveCurrentSchema();
  }

  /**
   * The return is true only when an editable, non-wrapper schema from the main WSDL was replaced.
   * Parse errors are reported to the user and leave the model unchanged. Read-only, no properties,
   * an index of -1 or a wrapper or imported schema all return false.
   */
  boolean saveCurrentSchema() {
    boolean saved = false;
    XsdDocument xmlPanelXsdDoc = null;

    // create an xsd document (this will be used as model now)
    Document xmlPanelDoc = xmlPanel.getDocument();
    if (xmlPanelDoc != null && xmlPanelDoc.getRootElement() != null) {
      // add the missing imports of the other WSDL schema namespaces
      addExplicitWSDLSchemaCrossReferences(xmlPanelDoc);

      // create xsd document, so it can be saved as model/data
      try {
        URI uri = getLocationIfWrappedSchemaShown();
        xmlPanelXsdDoc = XsdHelper.createDocument(xmlPanelDoc, uri, getWSDLDefinition().getXsdLocator());
      } catch (Exception e) {
        IBISMessage.getInstance().showError(e);
      }
    }

    // 1. if readonly, no editing, ergo nothing to save
    // 2. if the shown document was not parsed successfully, there have been errors, ergo nothing to save
    if (!isReadOnly() && getEndpointProperties() != null && xmlPanelXsdDoc != null) {
      // After clear() the index is -1, so nothing is saved until a schema has been shown.
      if (currentSchemaIndex > -1 && schemas != null) {
        SchemaImpl schema = schemas.get(currentSchemaIndex);

        if (schema != null) {
          // update schema in WSDLDefinition if it's an editable schema
          if (!XsdHelper.isWrapperSchema(schema.getSchema()) && !schemaIsInImportedWSDL(schema)) {
            // 1.
            schema.setSchema(xmlPanelXsdDoc);

            // 2. update explicit cross references between WSDL types schemas
            schema.addWSDLSchemaCrossReferences(getWSDLDefinition().getSchemas(), false);

            // 3. update definition namespace prefix declaration for the new schema
            String tns = xmlPanelXsdDoc.getTargetNamespaceURI();
            if (StringUtil.isSet(tns)) {
              String prefix = getWSDLDefinition().getDefinition().getPrefix(tns);
              if (prefix == null) {
                // Numbering starts at 1 and skips "ns" itself, so prefixes come out as ns1, ns2
                // and so on. For example, if ns1 is taken, ns2 is declared. This only runs when
                // the target namespace has no prefix in the definition yet.
                int counter = 1;
                // use default naming scheme for namespaces
                prefix = "ns";
                while (true) {
                  if (getWSDLDefinition().getDefinition().getNamespace(prefix + counter) == null) {
                    prefix = prefix + counter;
                    TRACER.debug("SchemaEditorPanel.saveSchema(): adding namespace " + prefix + ":" + tns);
                    getWSDLDefinition().getDefinition().addNamespace(prefix, tns);
                    break;
                  } else {
                    counter++;
                  }
                }
              }
            }

            saved = true;
          }
        }
      }
    }
    return saved;
  }

  /**
   * Deletes the current schema
   */
  void deleteCurrentSchema() {
    // 1. return if readonly
    if (isReadOnly()) {
      return;
    }

    // 2. get schema
    SchemaImpl schema = schemas.get(currentSchemaIndex);
    if (schema == null) {
      return;
    }

    // 3. ask user if it should be deleted
    if (IBISMessage.getInstance().showQuestion(
        BasePanel.getLangString("EndpointEditor.SchemaEditor.question.deleteSchema")) != JOptionPane.YES_OPTION) {
      return;
    }

    // 4. remove all schema (-cross) references
    if (StringUtil.isSet(schema.getSchema().getTargetNamespaceURI())) {
      removeWSDLSchemaCrossReferencesWithURI(schema.getSchema().getTargetNamespaceURI());
    }

    // 5. remove from WSDLDefinition
    getWSDLDefinition().removeSchema(schema);

    // 6. refresh this view
    showData();
  }

  /**
   * Edits the current first import (xsd:import) schema location, updates the location field if the schemaLocation of an
   * import has been updated.
   * 
   */
  void editSchemaImportLocation() {
    // 1. get schema or return if it isn't a wrapped schema or readonly
    SchemaImpl schema = schemas.get(currentSchemaIndex);
    if (isReadOnly() || schema == null || !XsdHelper.isWrapperSchema(schema.getSchema())) {
      return;
    }

    // 2. ask for the new schema location
    List<Element> firstLevelElements = schema.getSchema().getSchemaXmlDefinition().getRootElement().elements();
    String firstImportLocation = firstLevelElements.get(0).attributeValue("schemaLocation");
    SchemaImportDialog dialog = new SchemaImportDialog(this, firstImportLocation);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      // update import location in xml model
      URI selectedSchemaURI = null;
      try {
        selectedSchemaURI = UrlUtil.createURIFromURLString(dialog.getSelectedSchemaURL());
      } catch (URISyntaxException e) {
        IBISMessage.getInstance().showError(e);
        return;
      }
      //-- set selected location
      firstLevelElements.get(0).addAttribute("schemaLocation", selectedSchemaURI.toString());
      //-- unload old schema(s)
      schema.getSchema().unloadAdditionalSchemas();
      //-- reload schema (location field + schema panel)
      showSchema(currentSchemaIndex);
    }
  }

  /*******************/
  /* Helper methods */
  /*******************/
  @Override
  public void clear() {
    // 1. clear all dependent visual components
    schemaErrorsLabel.setVisible(false);
    schemaErrorsLabel.setText("");
    xmlPanel.clear();
    xmlPanel.setFileName(null);
    xmlPanel.setDocument(null);

    // 2. clear schema list
    schemas.clear();
    schemaComboBox.removeAllItems();
    currentSchemaIndex = -1;
    // The popups are removed here so showData can add them again without duplicates, or leave them
    // out in read-only mode.
    xmlPanel.removePopup(newSchemaMenuItem);
    xmlPanel.removePopup(newSchemaImportMenuItem);
    xmlPanel.removePopup(newSchemaFromFileMenuItem);
    deleteSchemaBt.setVisible(false);

    // 3. hide imported schema location attribute and modify button
    locationTitleLabel.setVisible(false);
    locationField.setText("");
    locationField.setVisible(false);
    editSchemaImportLocationBt.setVisible(false);
    
    xmlPanel.getSchemaComponent().getXsdTree().setXsdLocator(null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#disableFields()
   */
  @Override
  protected void disableFields() {
    // disable family of document editing functionality
    xmlPanel.setEditable(false);
    // The "new" item stays disabled in both states, so only editing is toggled.
    xmlPanel.setNeuItemEnable(false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#enableFields()
   */
  @Override
  protected void enableFields() {
    // enable family of document editing functionality
    xmlPanel.setEditable(true);
    // NOTE: creating a new document is not allowed in this panel
    xmlPanel.setNeuItemEnable(false);
  }

  class AddSchemaDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private IBISJTextField schemaTargetNamespace;

    private final Set<String> usedSchemaURIs = new HashSet<String>();

    public AddSchemaDialog(Component parent, WSDLDefinition wsdlDefinition) {
      super(parent);
      buildDialog();

      // Only editable WSDL schemas are checked, not those of imported WSDL documents. A namespace
      // used only there is accepted.
      for (SchemaImpl schemaImpl : SchemaEditorPanel.this.getWSDLDefinition().getSchemas()) {
        usedSchemaURIs.add(XsdHelper.getNamespaceURI(schemaImpl.getSchema()));
      }
      // The WSDL target namespace is proposed only when no editable schema uses it yet.
      if (!usedSchemaURIs.contains(wsdlDefinition.getTargetNamespace())) {
        // reuse the wsdl default targetNamespace if no other schema uses it
        schemaTargetNamespace.setText(wsdlDefinition.getTargetNamespace());
      }
    }

    @Override
    protected JComponent createInputPane() {

      DialogGroupPanel addSchemaPanel = new DialogGroupPanel("");
      addSchemaPanel.setBorder(INPUT_PANE_BORDER);

      schemaTargetNamespace = IBISComponentFactory.createTextField().withName("SchemaTargetNamespace");
      addSchemaPanel.add(new JLabel(BasePanel.getLangString("EndpointEditor.SchemaEditor.AddSchemaDialog.TargetNamespaceURI")));
      addSchemaPanel.add(schemaTargetNamespace);

      return addSchemaPanel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     */
    @Override
    protected String getDialogDescription() {
      return BasePanel.getLangString("EndpointEditor.SchemaEditor.AddSchemaDialog.Description");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
      return BasePanel.getLangString("EndpointEditor.SchemaEditor.AddSchemaDialog.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return schemaTargetNamespace;
    }

    @Override
    protected boolean validateDialog() {
      // An empty namespace blocks OK silently. A namespace already in use blocks it with a
      // warning.
      if (schemaTargetNamespace.getText().length() == 0) {
        return false;
      }
      if (usedSchemaURIs.contains(schemaTargetNamespace.getText())) {
        IBISMessage.getInstance().showWarning(
            BasePanel.getLangString("EndpointEditor.SchemaEditor.AddSchemaDialog.SchemaWithNamespaceAlreadyExists"));
        return false;
      }
      return true;
    }

    /**
     * @return the entered target namespace URI
     */
    public String getTargetNamespaceURI() {
      return schemaTargetNamespace.getText();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.configuration.ui.dialog.AbstractGenericDialog#getComponentName()
     */
    @Override
    public String getComponentName() {
      return "AddSchema";
    }
  }

  class SchemaImportDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private IBISJTextField schemaURLField;

    private final WorkflowSchemas workflowSchemas;

    private boolean isModeNew = false;

    public SchemaImportDialog(Component parent, WorkflowSchemas workflowSchemas) {
      super(parent);
      this.workflowSchemas = workflowSchemas;
      isModeNew = true;
      buildDialog();
    }

    /**
     * Edit mode offers no workflow schemas and starts with the current import location.
     */
    public SchemaImportDialog(Component parent, String importLocation) {
      super(parent);
      this.workflowSchemas = null;
      isModeNew = false;
      buildDialog();
      schemaURLField.setText(importLocation);
    }

    @Override
    protected JComponent createInputPane() {

      DialogGroupPanel addSchemaImportPanel = new DialogGroupPanel("");
      addSchemaImportPanel.setBorder(INPUT_PANE_BORDER);

      addSchemaImportPanel.add(new JLabel(BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.URL")));
      ISPopupMenu popupMenu = new ISPopupMenu();
      // 1. add button to select a repository xsd file
      AbstractAction useRepositoryFileAction =
          new AbstractAction(BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.UseRepositoryFile"), null) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
              boolean hideUserFiles = false;
              // let the user choose a repository file
              RepositoryFileBrowserDialog dialog =
                  new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
                      new SchemaRepositoryObjectsPanel(false), hideUserFiles);
              dialog.setVisible(true);
              if (!dialog.isCanceled()) {
                RepositoryObject selectedRepositoryObject = dialog.getSelectedRepositoryObject();
                if (selectedRepositoryObject != null) { // set selected repository file's url 
                  schemaURLField.setText(RepositoryUtils.getRepositoryURL(selectedRepositoryObject).toString());
                }
              }
            }

          };
      IBISJMenuItem useRepositoryFileMenuItem = new IBISJMenuItem(useRepositoryFileAction);
      popupMenu.add(useRepositoryFileMenuItem);

      // 2. add button to select a workflow specific xsd
      if (workflowSchemas != null) {
        JMenu workflowSchemasMenu = new JMenu(BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.UseWorkflowSchema"));
        // With no workflow schemas the submenu is shown disabled instead of being left out.
        if (!workflowSchemas.getSchemas().isEmpty()) {
          for (WorkflowSchema workflowSchema : workflowSchemas.getSchemas()) {
            workflowSchemasMenu.add(new IBISJMenuItem(new AbstractAction(workflowSchema.getLocation(), null) {
              private static final long serialVersionUID = 1L;

              @Override
              public void actionPerformed(ActionEvent e) { // set selected workflow schema's url 
                // "Name" is the Action.NAME key, which holds the schema location passed to the
                // constructor.
                schemaURLField.setText(getValue("Name").toString());
              }
            }));
          }
        } else {
          workflowSchemasMenu.setEnabled(false);
        }
        popupMenu.add(workflowSchemasMenu);
      }

      // 3.
      MenuButton menuButton = new MenuButton(popupMenu);
      JPanel urlFieldAndButtonPanel = new IBISJPanel(new BorderLayout());
      schemaURLField = IBISComponentFactory.createTextField().withName("SchemaURL");
      urlFieldAndButtonPanel.add(schemaURLField, BorderLayout.CENTER);
      urlFieldAndButtonPanel.add(menuButton, BorderLayout.EAST);
      // The preferred width gives the URL field room for long locations.
      urlFieldAndButtonPanel.setPreferredSize(new Dimension(400, 20));
      addSchemaImportPanel.add(urlFieldAndButtonPanel);

      return addSchemaImportPanel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     */
    @Override
    protected String getDialogDescription() {
      return isModeNew ? BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.ModeNew.Description") : BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.ModeEdit.Description");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
      return isModeNew ? BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.ModeNew.Title") : BasePanel.getLangString("EndpointEditor.SchemaEditor.ImportDialog.ModeEdit.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return schemaURLField;
    }

    @Override
    protected boolean validateDialog() {
      if (schemaURLField.getText().length() > 0) {
        return true;
      }
      return false;
    }

    /**
     * @return the entered schema URL
     */
    public String getSelectedSchemaURL() {
      return schemaURLField.getText();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.configuration.ui.dialog.AbstractGenericDialog#getComponentName()
     */
    @Override
    public String getComponentName() {
      return "SchemaImport";
    }
  }

  /**
   * A XML Panel optimized to show "xsd:schema" elements. It adds an XsdEditor view and uses the schemas of this panel
   * to add the cross references to the other WSDL schemas.
   */
  private class SchemaXmlPanel extends XmlPanel {

    private static final long serialVersionUID = 1L;

    public SchemaXmlPanel(String langString) {
      super(langString);
    }

    @Override
    protected void defaultSchemaEditor() {
      // replace xsd editor
      XsdEditor xsdEditor = new XsdEditor() {
        @Override
        public void refresh() {
          // Selection and expanded rows of both trees are captured before rebuilding. setData
          // replaces the tree model, and they are restored afterwards.
          int[] selectedTreeRows = getXsdTree().getSelectionRows();
          int[] selectedTypesTreeRows = getXsdTypesTree().getSelectionRows();
          Integer[] treeRows = TreeUtil.saveExpandedRows(getXsdTree());
          Integer[] typesTreeRows = TreeUtil.saveExpandedRows(getXsdTypesTree());
          XsdDocument xsdDoc =
              XsdHelper.createDocument((Document) getData("application/x-xsd+xml"));

          // In read-only mode, only missing references that are actually used are added. Otherwise
          // all cross references to the other WSDL schemas are added.
          boolean onlyMissingUsedReferences = SchemaEditorPanel.this.isReadOnly();
          xsdDoc.setXsdLocator(SchemaEditorPanel.this.getWSDLDefinition().getXsdLocator());
          schemas.get(currentSchemaIndex).addWSDLSchemaCrossReferences(
              SchemaEditorPanel.this.getWSDLDefinition().getSchemas(), xsdDoc, onlyMissingUsedReferences);
              
          setData(xsdDoc, "application/x-xsd+xml");
          TreeUtil.expandRows(getXsdTree(), treeRows);
          TreeUtil.expandRows(getXsdTypesTree(), typesTreeRows);
          getXsdTree().setSelectionRows(selectedTreeRows);
          getXsdTypesTree().setSelectionRows(selectedTypesTreeRows);
        }
      };
      xsdEditor.setAlwaysShowTypes(true);
      addView("schema", xsdEditor, ImageServer.getInstance().getImageIcon("16x16/colored/xml_schema_16.png"),
          BasePanel.getLangString("XmlPanelSchemaTree"));
      setPreferredView("application/x-xsd+xml", "schema");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.configuration.utils.xmltree.XmlPanel#setData(java.lang.Object,
     * com.velnonex.ibis.configuration.utils.xmltree.MimeTypes)
     */
    @Override
    public void setData(Object data, MimeTypes mimeTypes) {
      MimeTypes mimeTypesToUse = mimeTypes;
      Object dataToUse = data;

      // try to parse x-xsd document if we're sure the next showing view is the XsdEditor
      if (data != null && willBeDisplayedInXsdEditor(mimeTypes)) {
        XsdDocument xsdDoc = null;
        if (data instanceof XsdDocument) {
          xsdDoc = (XsdDocument) data;
        } else if (data instanceof Document) {
          try {
            xsdDoc =
                XsdHelper.createDocument((Document) data, getLocationIfWrappedSchemaShown(),
                    SchemaEditorPanel.this.getWSDLDefinition().getXsdLocator());
          } catch (Exception e) {
            // visualize imported schema invalid (not found or parse error)
            IBISMessage.getInstance().showError(e);
            xsdDoc = null;
            clear();
            mimeTypesToUse = MimeTypes.xmlMimeType;
          }
        }
        if (xsdDoc != null) {
          // compute wsdl cross references
          boolean onlyMissingUsedReferences = SchemaEditorPanel.this.isReadOnly();
          schemas.get(currentSchemaIndex).addWSDLSchemaCrossReferences(
              SchemaEditorPanel.this.getWSDLDefinition().getSchemas(), xsdDoc, onlyMissingUsedReferences);
          dataToUse = xsdDoc;
        }
      }

      // set data in the desired views
      super.setData(dataToUse, mimeTypesToUse);

      // If the XsdEditor is active but produced no tree model, the data is shown as plain XML
      // instead. An XsdDocument is first read back as "text/xml" from the panel.
      if (getActiveComponent().getClass() == XsdEditor.class) {
        if (getSchemaComponent().getXsdTree().getModel() == null) {
          // no schema model, show the data as plain xml
          if (!(data instanceof XsdDocument)) {
            super.setData(data, MimeTypes.xmlMimeType);
          } else {
            super.setData(getData("text/xml"), MimeTypes.xmlMimeType);
          }
        } else {
          // expand the first level
          getTreeComponent().expandRow(0);
        }
      }
    }

    private boolean willBeDisplayedInXsdEditor(MimeTypes mimeTypes) {
      // && binds tighter than ||, so this reads as (A && B) || (C && D && E). The first group is
      // true when the active MIME type is not XSD and there is no "active is null but preferred is
      // XSD" fallback. The second group is true when the active view is not an XsdEditor, can
      // display this data and keeps the same active MIME type. Either group means the data will
      // not reach the XsdEditor.
      if (!"application/x-xsd+xml".equals(mimeTypes.getActiveMimeType())
          && !(mimeTypes.getActiveMimeType() == null && "application/x-xsd+xml".equals(mimeTypes.getPreferredMimeType()))
          || !(getActiveComponent() instanceof XsdEditor)
          && activeComponent.isViewable(mimeTypes) // another active view will be showing the data
          && mimeTypes.getActiveMimeType().equals(dataMimeTypes.getActiveMimeType())) {
        return false;
      }
      return true;
    }
  }

}
