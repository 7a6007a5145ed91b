/*
 * Swing panel that lists a workflow's schemas in a combo box, shows the selected one in an XML/XSD
 * editor panel, and lets the user add, rename, delete, check out, check in or revert them. setData
 * fills the combo box from the workflow's schema collection. Each selection event first writes the
 * editor's document back into the previously selected schema, then loads the newly selected one
 * and refreshes editability and the repository-file widgets. Schemas enter through popup menu
 * commands (new, file, repository, URL, generation from an XML instance) that end in addSchema or
 * addSchemas, which update the collection and the combo box together. In read-only mode the edit
 * and delete buttons and the popup menus are never added.
 */
package com.velnonex.ibis.configuration.workflowtool.schema;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.RequestValueDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xmlinst.XsdGenerator;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathSelector;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdEditor;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.EditXMLFileTargetNamespaceDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedPanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Also a WorkflowPropertiesRelatedPanel, so its owner drives it through setData, clear and save.
 * Edits stay only in the editor until save or a selection change copies them into the schema
 * object.
 */
public class WorkflowSchemasPanel extends IBISJPanel implements WorkflowPropertiesRelatedPanel {

  private static final long serialVersionUID = 1L;
  

  /** Tracer */
  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowSchemasPanel.class);

  public final static ImageIcon VERSION_TAGS_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_yellow_16.png");

  /** The currently displayed Workflow */
  private I_Workflow workflow = null;

  /** Current used workflow variables */
  private WorkflowVariableDefinitions variables = null;

  /** Current used workflow schemas */
  private WorkflowSchemas workflowSchemas = null;

  /**
   * Each entry wraps one WorkflowSchema of workflowSchemas. Its selection decides which schema the
   * editor, the edit button and the repository panel reflect.
   */
  protected IBISJComboBox schemasComboBox = null;

  /**
   * The item whose document the editor currently shows. The selection listener saves the editor
   * into this item before loading a new one, so it must lag one step behind the combo box
   * selection.
   */
  private SchemasComboBoxItem currentSchemaItem = null;

  /** XML panel to display file content */
  protected WorkflowSchemaXmlPanel schemaXmlPanel = null;
  
  protected IBISImageButton editSchemaPropertiesBt;
  
  /**
   * Enabled whenever the combo box holds at least one item, and disabled again only when it
   * becomes empty.
   */
  protected IBISImageButton deleteSchemaBt;

  /**
   * Shows repository check-in, check-out and cancel controls; it is hidden for schemas that do not
   * use a repository URL.
   */
  private RepositoryFileInfoPanel repositoryFilePanel;
  
  /**
   * Created at field initialisation so it already exists when initPanel, called from the
   * constructor, registers it on the combo box.
   */
  private SchemaSelectionListener ssListener = new SchemaSelectionListener();
  
  /**
   * Used only to supply the current workflow tag to the repository browser dialog.
   */
  protected final DrawSurface drawSurface;

  /**
   * Read only mode
   */
  protected final boolean readOnly;

  /**
   * When true, setData asks the schema collection to unload referenced schemas so they are read
   * again on next use; when false they stay loaded.
   */
  protected boolean unloadReferencedSchemasUponSetData = true;

  /**
   * initPanel runs after both final fields are set because it reads readOnly to decide which
   * buttons and menus to build.
   */
  public WorkflowSchemasPanel(DrawSurface drawSurface, boolean readOnly) {
    this.drawSurface = drawSurface;
    this.readOnly = readOnly;

    initPanel();
  }

  /*
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedPanel#setData(com.velnonex.ibis.utils.workflow.I_Workflow)
   */
  public void setData(I_Workflow workflow) {
    Tracer.debug("setData() workflow: " + workflow);

    this.workflow = workflow;

    // A null workflow clears both collections, which is how clear() empties the panel.
    if(workflow != null) {
      workflowSchemas = workflow.getSchemas();
      variables = workflow.getVariableDefinitions();
    }
    else {
      workflowSchemas = null;
      variables = null;
    }

    // Reset before the combo box is refilled: adding the first item to an empty combo box selects
    // it and fires the listener, which would otherwise save the editor's content into a schema of
    // the previous workflow.
    currentSchemaItem = null;
    schemasComboBox.removeAllItems();
    repositoryFilePanel.setVisible(false);
    schemaXmlPanel.clear();

    if(workflowSchemas != null) {
      // The XSD tree needs the collection's locator so references between this workflow's schemas
      // can be resolved.
      XsdEditor schemaEditor = (XsdEditor)schemaXmlPanel.getComponent("schema");
      schemaEditor.getXsdTree().setXsdLocator(workflowSchemas.getXsdLocator());
      
      if (unloadReferencedSchemasUponSetData){
    	  // unload all schemas and references to allow a re fresh
    	  workflowSchemas.unloadReferencedSchemas();
      }
    }

    // Items are added in the collection's sorted order; the first one added becomes selected
    // automatically and is loaded through the selection listener.
    if(workflowSchemas != null && !workflowSchemas.isEmpty()) {

      WorkflowSchema [] wfSchemasArray = workflowSchemas.getSortedSchemasArray();

      for(WorkflowSchema wfSchemaDoc : wfSchemasArray) {
        schemasComboBox.addItem(new SchemasComboBoxItem(wfSchemaDoc));
      }
      // The edit button is left alone here; the selection listener enables it through
      // updateReadOnlyStateOfFields for the selected schema.
      deleteSchemaBt.setEnabled(true);
    }
    else {
      // Nothing to select, so both buttons are disabled and no listener call will re-enable them.
      editSchemaPropertiesBt.setEnabled(false);
      deleteSchemaBt.setEnabled(false);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedPanel#clear()
   */
  public void clear() {
    // Goes through setData so emptying uses exactly the same reset path as loading.
    setData(null);
  }

  /*
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedPanel#save()
   */
  public void save() {
    // Saves only the selected item; other schemas were already saved when the selection moved away
    // from them.
    SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    if (schemaItem != null){
      saveSchemaItem(schemaItem);
    }
  }

  protected void saveSchemaItem(SchemasComboBoxItem schemaItem) {
    // nothing to save
    if(schemaItem == null || readOnly) return;

    // Returns without writing when the panel or the schema itself is read-only, so read-only
    // schemas are never overwritten from the editor.
    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();

    if(wfSchemaDoc.isReadOnly()) {
      return;
    }

    // The editor's current document replaces the schema's document; setSchemaDocument may reject
    // it with an XsdException.
    Document schemaDocument = schemaXmlPanel.getDocument();
    try {
      wfSchemaDoc.setSchemaDocument(schemaDocument);
    }
    catch (XsdException e) {
      // On failure the schema keeps its previous document and the error is only logged and shown.
      Tracer.error("Could not save schema (TargetNamespace was " + wfSchemaDoc.getNamespace() + ")");
      IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, e);
    }
  }


  protected void checkInSchema() {
	SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
	if (schemaItem == null){
	  return;
	}
    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();
    // Only a repository schema that is currently checked out to a local copy can be checked in;
    // otherwise the call does nothing.
    if(wfSchemaDoc.isUsingRepositoryURL() && wfSchemaDoc.isLocalCopy()) {
      // The editor content is saved first so that the commit includes the unsaved edits.
      saveSchemaItem(schemaItem);
      try {
        // Commits with an empty string argument; a VelnonexException is shown but the widgets
        // below are still refreshed.
        wfSchemaDoc.commitLocalCopy("");
      }
      catch (VelnonexException e) {
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, e);
      }
      updateReadOnlyStateOfFields();
      updateRepositoryFilePanels();
      // Repainting makes the item's toString drop or add the local-copy label.
      schemasComboBox.repaint();
    }
  }

  protected void checkOutSchema() {
	  
	SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
	if (schemaItem == null){
	  return;
	}
	 
    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();
    // Check-out applies only to repository schemas that are not already a local copy.
    if(wfSchemaDoc.isUsingRepositoryURL() && !wfSchemaDoc.isLocalCopy()) {
      // The editor is not reloaded here, only its editability, because the content does not change
      // on check-out.
      wfSchemaDoc.createLocalCopy();
      updateReadOnlyStateOfFields();
      updateRepositoryFilePanels();
      schemasComboBox.repaint();
    }
  }

  protected void cancelSchemaCheckOut() {
    SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    if (schemaItem == null){
  	  return;
    }
    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();
    if(wfSchemaDoc.isUsingRepositoryURL() && wfSchemaDoc.isLocalCopy()) {
      // Reverting loses local edits, so the user must confirm with YES; any other answer leaves
      // the local copy.
      int answer = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("SchemaDefinitionPanel.question.discardLocalCopy"));
      if (answer != JOptionPane.YES_OPTION){
        return;
      }
      wfSchemaDoc.discardLocalCopy(true);
      
      // The schema content has reverted, so the editor is reloaded from it before editability is
      // recalculated.
      updateXmlPanelData();      
      updateReadOnlyStateOfFields();
      updateRepositoryFilePanels();
      schemasComboBox.repaint();
    }
  }

  /**
   * initialization of all gui components
   */
  protected final void initPanel() {

    setLayout(new BorderLayout());

    JPanel toolbar = new JPanel(new BorderLayout());
    toolbar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));

    // Anonymous subclass only to give the combo box its component name.
    schemasComboBox = new IBISJComboBox(){
      public String getComponentName() {
        return "Schemas";
      }
    };
    // All loading and saving on selection change flows through this listener.
    schemasComboBox.addItemListener(ssListener);

    editSchemaPropertiesBt = IBISComponentFactory.createImageButton(
        IconConstants.CONTEXT_MENU_EDIT,
        BasePanel.getLangString("SchemaDefinitionPanel.action.editSchemaProperties"),
        new EditSchemaPropertiesActionListener()).withName("EditSchemaProperties");

    deleteSchemaBt = IBISComponentFactory.createImageButton(
        IconConstants.CONTEXT_MENU_DELETE_16,
        BasePanel.getLangString("SchemaDefinitionPanel.action.deleteSchema"),
        new DeleteSchemaActionListener()).withName("DeleteSchema");

    JLabel schemaLabel = new JLabel(BasePanel.getLangString("SchemaDefinitionPanel.Schema"));

    toolbar.add(
        DialogPanel.createBoxLayoutPanel(
            BoxLayout.X_AXIS,
            new Component[]{
                schemaLabel,
                Box.createHorizontalStrut(5)}),
        BorderLayout.WEST);

    toolbar.add(schemasComboBox, BorderLayout.CENTER);
    
    // In read-only mode the edit and delete buttons are built but never placed in the toolbar.
    if (!readOnly){
        toolbar.add(
            DialogPanel.createBoxLayoutPanel(
                new Component[]{
                    Box.createHorizontalStrut(2),
                    editSchemaPropertiesBt,
                    deleteSchemaBt}
            ),
            BorderLayout.EAST);        
    }
    

    JPanel topPanel = new JPanel(new RowLayout(0));
    topPanel.add(toolbar);

    // The three repository actions act on whatever item is selected when the button is pressed.
    repositoryFilePanel = new RepositoryFileInfoPanel();
    repositoryFilePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
    repositoryFilePanel.setCheckInButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkInSchema();
      }
    });
    repositoryFilePanel.setCancelCheckOutButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelSchemaCheckOut();
      }
    });
    repositoryFilePanel.setCheckOutButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkOutSchema();
      }
    });
    // Stays hidden until updateRepositoryFilePanels shows data for a repository schema.
    repositoryFilePanel.setVisible(false);
    topPanel.add(repositoryFilePanel);

    // The editor's own new, open, save, diff and editable-toggle items are disabled; schemas are
    // loaded and saved through this panel's own commands instead.
    schemaXmlPanel = new WorkflowSchemaXmlPanel("");
    schemaXmlPanel.setEditable(!readOnly);
    schemaXmlPanel.setNeuItemEnable(false);
    schemaXmlPanel.setOpenItemEnable(false);
    schemaXmlPanel.setSaveItemEnable(false);
    schemaXmlPanel.setXmlDiffItemEnable(false);
    schemaXmlPanel.setEditableItemEnable(false);
    // The loader popups are added only when editing is allowed.
    if (!readOnly){
        addSchemaPopupsMenu(schemaXmlPanel);
    }

    add(topPanel, BorderLayout.NORTH);
    add(schemaXmlPanel, BorderLayout.CENTER);
    
  }


  private void updateXmlPanelData() {
    // With no selection the editor is cleared rather than left showing a stale schema.
    SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    if(schemaItem == null) {
      schemaXmlPanel.clear();
      return;
    }
    schemaXmlPanel.loadWorkflowSchema(schemaItem.getWorkflowSchema());
  }

  protected void updateReadOnlyStateOfFields() {
	  
    SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    
    if(schemaItem == null) {
      return;
    }

    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();

    // Despite the name, true means editable: the schema must be writable and the panel not in
    // read-only mode.
    boolean newReadOnlyState = !wfSchemaDoc.isReadOnly() && !readOnly;
    // setEditable is called only on a real change; an XsdException leaves the panel in its
    // previous state.
    if(schemaXmlPanel.isEditable() != newReadOnlyState) {
      try {
        schemaXmlPanel.setEditable(newReadOnlyState);
      }
      catch (XsdException e) {
        // ignored, the panel keeps its previous state
      }
      // Keeps the editor's New item disabled after each change of editability, matching initPanel.
      schemaXmlPanel.setNeuItemEnable(false);
    }

    // Repository schemas cannot have their properties edited, even when checked out, since their
    // location comes from the repository.
    editSchemaPropertiesBt.setEnabled(!wfSchemaDoc.isReadOnly() && !readOnly && !wfSchemaDoc.isUsingRepositoryURL());
  }

  protected void updateRepositoryFilePanels() {
	SchemasComboBoxItem schemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    if(schemaItem == null) {
      return;
    }
    WorkflowSchema wfSchemaDoc = schemaItem.getWorkflowSchema();
    // Non-repository schemas hide the panel and skip updatePanelData.
    if(!wfSchemaDoc.isUsingRepositoryURL()) {
      repositoryFilePanel.setVisible(false);
      return;
    }

    // The panel receives the workflow and the read-only flag so its buttons can reflect the
    // schema's check-out state.
    repositoryFilePanel.updatePanelData(wfSchemaDoc, workflow, readOnly);
    repaint();
  }


  protected final void addSchemaPopupsMenu(final XmlPanel panel) {

    // Popups go to fixed positions 0, 1 and 3 in the editor's popup menu: New, the Open submenu,
    // and generation from an XML instance.
    panel.addPopup(createNewXsdMenuItem(), 0);

    JMenu loaderMenu = new JMenu(BasePanel.getLangString("XmlPanelOpen"));
    loaderMenu.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16));
    loaderMenu.add(createOpenXsdFromFileMenuItem());
    // The repository loader is offered only to users with the "Repository" use right; file and URL
    // loaders are always present.
    if (CurrentUser.hasUseRight("Repository")){
      loaderMenu.add(createOpenRepositoryMenuItem());}
    loaderMenu.addSeparator();
    loaderMenu.add(createOpenURLMenuItem());
    panel.addPopup(loaderMenu, 1);

    panel.addPopup(createOpenInstanceFromFileMenuItem(), 3);
  }

  /**
   * Creates a {@link JMenuItem} to load a XSD from a file into the panel
   * @return
   */
  protected JMenuItem createOpenXsdFromFileMenuItem() {
    ImageIcon openFromFileIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	openSchemaFromFile();
      }
    };
    return ISMenu.createCommandMenuItem(listener, "XmlPanelFile", openFromFileIcon);
  }

  /**
   * Creates a {@link JMenuItem} to load a XSD from the repository into the panel
   * @return
   */
  protected JMenuItem createOpenRepositoryMenuItem() {
    ImageIcon openFromRepositoryIcon = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_repository-open_16.png");
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openRepositoryFile();
      }
    };
    return ISMenu.createCommandMenuItem(listener, "Repository.Loader.menu", openFromRepositoryIcon);
  }

  /**
   * Creates a {@link JMenuItem} to load a XSD from a URL into the panel
   * @return
   */
  protected JMenuItem createOpenURLMenuItem() {
    ImageIcon openURLIcon = ImageServer.getInstance().getImageIcon("16x16/colored/edit_url_16.png");
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openURL();
      }
    };
    return ISMenu.createCommandMenuItem(listener, "url.loader.menu", openURLIcon);
  }

  /**
   * Creates a {@link JMenuItem} to create a new XSD
   * @return
   */
  protected JMenuItem createNewXsdMenuItem() {
    ImageIcon newXsdIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newXSD();
      }
    };
    return ISMenu.createCommandMenuItem(listener, "New", newXsdIcon);
  }


  /**
   * Creates a {@link JMenuItem} to generate a XSD from a instance document
   * @return
   */
  protected JMenuItem createOpenInstanceFromFileMenuItem() {
    ImageIcon openInstanceFromFileIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        generateFromXMLFile();
      }
    };
    return ISMenu.createCommandMenuItem(listener, "SchemaDefinitionPanel.command.generateFromXml", openInstanceFromFileIcon);
  }

  protected void newXSD() {

    // The default target namespace ends with the current time in milliseconds and the default file
    // name, so repeated calls propose different URIs.
    String defaultFileNameNoEnding = "newSchema";
    String defaultTargetNamespacePrefix = "tns";
    String defaultTargetNamespaceURI = EndpointWSDLDefinition.getServerUrl() +
        "/ibis/schema/" + System.currentTimeMillis() + "/" + defaultFileNameNoEnding;

    // The dialog receives the locations and target namespace URIs already used in this workflow,
    // along with the proposed file name, prefix and URI.
    EditXMLFileTargetNamespaceDialog nd = new EditXMLFileTargetNamespaceDialog(
        this,
        defaultFileNameNoEnding + ".xsd",
        defaultTargetNamespacePrefix,
        defaultTargetNamespaceURI,
        workflowSchemas.getSchemaLocations(),
        workflowSchemas.getUsedTargetNamespaceURIs(),
        true);
    nd.pack();
    nd.pack();
    nd.setLocationRelativeTo(this);
    nd.setVisible(true);

    // On confirmation an empty schema is created with the chosen namespace and prefix and added as
    // an embedded schema, then selected.
    if(!nd.isCanceled()) {
      Document schema = XsdXmlHelper.createEmptySchemaDocument(nd.getTargetNamespaceURI(), nd.getTargetNamespacePrefix());
      // Sets elementFormDefault to qualified on the new schema root.
      schema.getRootElement().addAttribute("elementFormDefault", "qualified");
      addToBeEmbeddedSchema(schema, nd.getFileName(), true);
    }
  }

  /**
   * Opens a repository browser and adds the selected schema.
   *
   */
  protected void openRepositoryFile() {
    // Without a workflow there is no owner to look up, so the browser is not shown.
    if(workflow == null) {
      return;
    }
	
    WorkflowAndModuleOwner wfOwner = ServerWorkflows.getInstance().getOwner(workflow.getName());
    
    // User files are hidden only when an owner is found and it is not a user; an unknown owner
    // shows them.
    boolean hideUserFiles = wfOwner != null && !wfOwner.isUser();

    RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite, 
        new SchemaRepositoryObjectsPanel(false),
        hideUserFiles);
    dialog.setVisible(true);
    // Highlight this drawSurface tag
    dialog.setTagName(drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag());

    // Nothing is added when the dialog was canceled.
    if(dialog.isCanceled()) {
      return;
    }

    try {
      byte[] repositoryObjectContent = dialog.getContentOfSelectedRepositoryObject();
      Document schemaDoc = XmlUtil.getDocument(repositoryObjectContent);
      RepositoryObject repositoryObject = dialog.getSelectedRepositoryObject();
      String fileName = repositoryObject.getPath();

      // The repository path becomes the schema location, and the schema is created as a repository
      // instance that uses the collection's locator.
      WorkflowSchema wfSchemaDoc = WorkflowSchema.Factory.newRepositorySchemaInstance(
          fileName, schemaDoc, workflowSchemas.getXsdLocator());
      addSchema(wfSchemaDoc, true);
    }
    catch (VelnonexException ex) {
      // Application errors are shown as messages; any other exception is shown with its stack
      // trace.
      IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, ex);
    }
    catch (Exception ex) {
      IBISMessage.getInstance().showErrorStackTrace(ex);
    }

  }

  protected void openURL() {
    // The panel's location is converted to screen coordinates so the input dialog appears over the
    // editor.
    Point p = new Point(schemaXmlPanel.getLocation());
    SwingUtilities.convertPointToScreen(p, schemaXmlPanel);

    RequestValueDialog dialog = new RequestValueDialog(
        p,
        BasePanel.getLangString("url.loader.dialog.title"),
        BasePanel.getLangString("url.loader.dialog.description"),
        BasePanel.getLangString("url.loader.dialog.urlInputLabel"),
        schemaXmlPanel);

    if(!dialog.isCanceled()) {
      WorkflowSchema wfSchemaDoc = null;
      
      try {
        // Any failure while parsing the URL, reading the stream or building the schema is caught
        // and shown, leaving wfSchemaDoc null so nothing is added.
        URL url = new URL(dialog.getText());
        Document schemaDoc = XmlUtil.getDocument(url.openStream());
        wfSchemaDoc = WorkflowSchema.Factory.newExternalSchemaInstance(
            url.toString(), schemaDoc, workflowSchemas.getXsdLocator());
      }
      catch (Throwable e1) {
        IBISMessage.getInstance().showError(e1);
      }

      if(wfSchemaDoc != null) {
        addSchema(wfSchemaDoc, true);
      }
    }
  }

  protected void openSchemaFromFile() {
    IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("Open"));
    fileChooser.setFileFilter(new IBISFileFilter(".xsd", BasePanel.getLangString("SchemaDefinitionPanel.XMLSchemaFileDescription")));

    // fileChooser is displayed again until a valid file was chosen or it was canceled
    boolean loop;
    // Each pass shows the chooser once; loop is set only by the two warning paths, so cancel or a
    // successful add ends it.
    do {
      loop = false;
      if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        // A selection that is not an existing regular file triggers a warning and reopens the
        // chooser.
        if(file.isFile()) {
          Document schema = XmlUtil.getDocument(file);
          String schemaName = file.getName();
          if(schema != null) {
            try {
              // The file name, not the full path, becomes the embedded schema's location.
              addToBeEmbeddedSchema(schema, schemaName, true);
            }
            catch(RuntimeException e) {
              Tracer.debug("exception in addToBeEmbeddedSchema()", e);
              IBISMessage.getInstance().showWarning(
                  BasePanel.getLangString("ChooseAValidFile"),
                  BasePanel.getLangString("NoFile"));
              // A RuntimeException while adding is treated as an invalid file: logged, warned
              // about, and the chooser is shown again.
              loop = true;
            }
          }
        }
        else {
          IBISMessage.getInstance().showWarning(
              BasePanel.getLangString("ChooseAValidFile"),
              BasePanel.getLangString("NoFile"));
          loop = true;
        }
      }
    }
    while(loop);
  }

  protected void generateFromXMLFile() {

    // The selector lets the user pick an XML instance file and optionally one node in it;
    // canceling generates nothing.
    XPathSelector selector = new XPathSelector(
        BasePanel.myIBISConfigurationSuite.getParentFrame(), 
        BasePanel.getLangString("LTNodeSelector"));
    selector.pack();
    selector.setLocationRelativeTo(selector.getOwner());
    selector.setVisible(true);
    if(selector.isCanceled()){
      return;
    }
    
    Map<String, String> nsMap = selector.getNamespaces();
    // The generator expects a URI-to-prefix map, so the selector's prefix-to-URI map is inverted.
    // The XML Schema namespace is pinned to prefix "xs" and is never overwritten by a prefix from
    // the instance.
    Map<String, String> suggestedPrefixNs = new HashMap<String, String>();
    suggestedPrefixNs.put("http://www.w3.org/2001/XMLSchema", "xs");
    Iterator<String> it = nsMap.keySet().iterator();
    while(it.hasNext()) {
      String _prefex = it.next();
      String _uri = nsMap.get(_prefex);
      if(!_uri.equals("http://www.w3.org/2001/XMLSchema")) {
        suggestedPrefixNs.put(_uri, _prefex);
      }
    }
    String schemaFileName = selector.getFileName();
    // Derives a base name from the selected file. Example: "C:\data\My Order.XML" loses ".XML",
    // then everything up to the last backslash, giving "My Order", and whitespace becomes "_",
    // giving "My_Order".
    if (schemaFileName != null){
      schemaFileName = schemaFileName.replaceAll("\\.[xX][mM][lL]$", "");
      schemaFileName = schemaFileName.replaceAll("^.+\\\\", "");
      schemaFileName = schemaFileName.replaceAll("^.+/", "");
      schemaFileName = schemaFileName.replaceAll("\\s", "_");
    }
    else{
      // Without a file name the base name is the current time in milliseconds.
      schemaFileName = String.valueOf(new Date().getTime());
    }
    Document xmlDocument = selector.getXPathSelectorPaneComponent().getXmlPanelComponent().getDocument();
    // With a unique selection XPath, only that node is used: it is detached from the loaded
    // document and becomes the root of a new one.
    if (selector.getUniqueSelectionXpath() != null){
      String uxpath = selector.getUniqueSelectionXpath();
      XPath __xpath = DocumentHelper.createXPath(uxpath);
      __xpath.setNamespaceURIs(nsMap);
      Node _node = __xpath.selectSingleNode(xmlDocument);
      if (_node != null){
        xmlDocument = DocumentHelper.createDocument((Element)_node.detach());
      }
      else {
        // When the XPath matches nothing, xmlDocument becomes null and no schema is generated.
        xmlDocument = null;
      }
    }
    if (xmlDocument != null){

      try {
        InputStream is = XmlUtil.documentToInputStream(xmlDocument);
        // Schemas are generated in the venetian blind design.
        Inst2XsdOptions options = new Inst2XsdOptions();
        options.setDesign(Inst2XsdOptions.DESIGN_VENETIAN_BLIND);
        options.setUseEnumerations(1);
        List<Document> documents = XsdGenerator.generateXsdDocuments(is, suggestedPrefixNs, options);

        // Several documents arise when the instance uses several namespaces; each gets its own
        // file name and imports of the others.
        if (documents.size() > 1){
          Map<String, String> xsdFileNames = new HashMap<String, String>();
          int i = 0;
          for (Document schemaXmlDocument: documents){
            String namespace = null;
            String loopSchemaFileName = null;
            // Name rule: if the root declares a prefix for its target namespace, the name is
            // base_prefix.xsd. Example: base "order" with prefix "ord" gives "order_ord.xsd". An
            // empty prefix gives base__i.xsd; no matching prefix or no namespace gives base_i.xsd.
            String targetNamespace = schemaXmlDocument.getRootElement().attributeValue("targetNamespace");
            if (targetNamespace != null && !targetNamespace.equals("")){
              for(Namespace ns : schemaXmlDocument.getRootElement().declaredNamespaces()) {
                if(targetNamespace.equals(ns.getURI())) {
                  namespace = ns.getPrefix();
                  // The post-increment here advances i once more on top of the increment at the
                  // end of the loop body.
                  loopSchemaFileName = schemaFileName + "_" + (namespace.length() > 0 ? namespace : "_" + (i++)) + ".xsd";
                  break;
                }
              }
            }
            if (loopSchemaFileName == null){
              loopSchemaFileName = schemaFileName + "_" + i + ".xsd";
            }
            if (targetNamespace == null){
              targetNamespace = "";
            }
            // Names are keyed by target namespace, with "" standing for a schema without one; the
            // import pass looks them up by that key.
            xsdFileNames.put(targetNamespace, loopSchemaFileName);
            i++;
          }
          
          // add import elements
          i=0;
          // All generated schemas are collected first so they can be added in one step and the
          // last one selected.
          List<WorkflowSchema> newWFSchemas = new ArrayList<WorkflowSchema>(documents.size());
          
          for (Document schemaXmlDocument: documents){
            String targetNamespace = schemaXmlDocument.getRootElement().attributeValue("targetNamespace");
            if (targetNamespace == null){
              targetNamespace = "";
            }
            // Each schema imports every other namespace in the map, using the file name recorded
            // for it as schemaLocation.
            for (String namespaceOfXmlFile: xsdFileNames.keySet()){
              if (!namespaceOfXmlFile.equals(targetNamespace)){
                // The import element takes the namespace the schema root binds to the XML Schema
                // URI, so it uses the same prefix as the other schema elements.
                Element importElement = DocumentHelper.createElement(
                    new QName("import",
                              schemaXmlDocument.getRootElement().getNamespaceForURI("http://www.w3.org/2001/XMLSchema"))
                    );
                importElement.addAttribute("schemaLocation", xsdFileNames.get(namespaceOfXmlFile));
                // A schema without a target namespace is imported without a namespace attribute.
                if (!namespaceOfXmlFile.equals("")){
                  importElement.addAttribute("namespace", namespaceOfXmlFile);
                }
                // Inserted at index 0 so the imports come before all other content of the schema
                // root.
                schemaXmlDocument.getRootElement().elements().add(0, importElement);
              }
            }
            // Each document becomes an embedded schema located under its computed file name, so
            // the import locations match the schema locations.
            newWFSchemas.add(WorkflowSchema.Factory.newEmbeddedSchemaInstance(xsdFileNames.get(targetNamespace), schemaXmlDocument, workflowSchemas.getXsdLocator()));
            i++;
          }
          addSchemas(newWFSchemas);
        }
        else if (documents.size() == 1){
          // A single generated schema needs no suffix or imports and is named base.xsd.
          schemaFileName += ".xsd";
          addToBeEmbeddedSchema(documents.get(0), schemaFileName, true);
        }
      }
      catch (VelnonexException e) {
        // Generation errors are only logged, not shown to the user.
        Tracer.error("error generating xsd from xml", e);
      }
    }
  }

  protected void addToBeEmbeddedSchema(Document schema, String name, boolean setSelected) {
    // Embedded instances keep the document inside the workflow under the given name; they share
    // the collection's locator for resolving references.
    WorkflowSchema wfSchemaDoc = WorkflowSchema.Factory.newEmbeddedSchemaInstance(name, schema, workflowSchemas.getXsdLocator());
    addSchema(wfSchemaDoc, setSelected);
  }

  protected void addSchema(WorkflowSchema wfSchemaDoc, boolean setSelected) {
    // A false return from the collection is reported as a duplicate and leaves the combo box
    // unchanged.
    boolean addDone = workflowSchemas.add(wfSchemaDoc);
    if(addDone) {
      SchemasComboBoxItem newItem = new SchemasComboBoxItem(wfSchemaDoc);
      schemasComboBox.addItem(newItem);
      deleteSchemaBt.setEnabled(true);
      // Selecting the new item fires the listener, which saves the previous schema and loads this
      // one. If the combo box was empty, adding the item has already selected it.
      if (setSelected){
        schemasComboBox.setSelectedItem(newItem);
      }
    }
    else {
      IBISMessage.getInstance().showWarning(
          BasePanel.getLangString("SchemaDefinitionPanel.error.AddSchema.duplicateSchema"),
          BasePanel.getLangString("Hint"));
    }
  }

  protected void addSchemas(List<WorkflowSchema> newWorkflowSchemas){
    // Works on a copy, so removing rejected schemas leaves the caller's list intact.
    List<WorkflowSchema> wfSchemasToAdd = new ArrayList<WorkflowSchema>(newWorkflowSchemas);
    Iterator<WorkflowSchema> iterator = wfSchemasToAdd.iterator();
    while (iterator.hasNext()) {
      WorkflowSchema newWFSchema = iterator.next();
      // Each schema the collection rejects produces its own duplicate warning and is dropped
      // before any combo box item is created.
      if (!workflowSchemas.add(newWFSchema)) {
        IBISMessage.getInstance().showWarning(
            BasePanel.getLangString("SchemaDefinitionPanel.error.AddSchema.duplicateSchema"),
            BasePanel.getLangString("Hint"));
        iterator.remove();
      }
    }
    // Items are added in list order and only the last accepted one is selected explicitly. If
    // every schema was rejected, the combo box and buttons stay unchanged.
    for (int j = 0; j < wfSchemasToAdd.size(); j++) {
      WorkflowSchema wfSchema = wfSchemasToAdd.get(j);
      SchemasComboBoxItem newItem = new SchemasComboBoxItem(wfSchema);
      schemasComboBox.addItem(newItem);
      deleteSchemaBt.setEnabled(true);
      if (j == wfSchemasToAdd.size()-1) {
        schemasComboBox.setSelectedItem(newItem);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  protected void editSchemaProperties() {
    // Requires a selected, writable schema that has a parsed XSD document; otherwise returns
    // silently.
    SchemasComboBoxItem selectedItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
    if(selectedItem == null) {
      return;
    }
    WorkflowSchema selectedWFSchema = selectedItem.getWorkflowSchema();
    if(selectedWFSchema.isReadOnly() || selectedWFSchema.getXsdDocument() == null) {
      return;
    }

    // The dialog is prefilled with the current location, prefix and namespace, plus the locations
    // and namespaces already in use.
    String namespacePrefix = selectedWFSchema.getXsdDocument().getTargetNamespacePrefix();

    EditXMLFileTargetNamespaceDialog nd = new EditXMLFileTargetNamespaceDialog(
        this,
        selectedWFSchema.getLocation(),
        namespacePrefix,
        selectedWFSchema.getNamespace(),
        workflowSchemas.getSchemaLocations(),
        workflowSchemas.getUsedTargetNamespaceURIs(),
        false);
    nd.pack();
    nd.pack();
    nd.setLocationRelativeTo(this);
    nd.setVisible(true);

    if(nd.isCanceled()) {
      return;
    }

    // The old location is kept to find and rewrite imports that point at it.
    String oldLocation = selectedWFSchema.getLocation();
    String newLocation = nd.getFileName();

    // check readonly references in WSDLs of the workflow
    List<String> readOnlyFiles = new ArrayList<String>();
    // First pass: collect read-only WSDLs and schemas that import the old location, since their
    // references cannot be rewritten. Each WSDL is listed at most once because of the break.
    for(WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
      if(workflowWSDL.getWSDLDefinition() != null && workflowWSDL.isReadOnly()) {
        for(SchemaImpl schema : workflowWSDL.getWSDLDefinition().getSchemas()) {
          if(XsdHelper.containsImportLocation(schema.getSchema(), oldLocation)) {
            readOnlyFiles.add(workflowWSDL.getLocation());
            break;
          }
        }
      }
    }

    // check readonly references in schemas
    for(WorkflowSchema workflowSchema : workflowSchemas.getSchemas()) {
      // Compared by identity, so the renamed schema itself is skipped.
      if(selectedWFSchema != workflowSchema && workflowSchema.isReadOnly()) {
        if(XsdHelper.containsImportLocation(workflowSchema.getXsdDocument(), oldLocation)) {
          readOnlyFiles.add(workflowSchema.getLocation());
        }
      }
    }

    // show message about readonly references
    if(!readOnlyFiles.isEmpty()) {
      // If read-only files reference the schema, the rename goes ahead only when the user answers
      // YES; those files keep pointing at the old location.
      if(IBISMessage.getInstance().showQuestion(
          BasePanel.getLangString("SchemaDefinitionPanel.question.RenameAction.ReadonlyReferencesExist", new String []{StringUtil.implode(", ", readOnlyFiles)})) != JOptionPane.YES_OPTION) {
        return;
      }
    }

    // rename location of selected schema
    selectedWFSchema.setLocation(newLocation);

    // refactor references in WSDLs of the workflow
    for(WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
      // Second pass: rewrite imports from the old to the new location in every writable WSDL
      // schema and every other writable workflow schema.
      if(workflowWSDL.getWSDLDefinition() != null && !workflowWSDL.isReadOnly()) {
        for(SchemaImpl schema : workflowWSDL.getWSDLDefinition().getSchemas()) {
          XsdHelper.changeImportLocations(schema.getSchema(), oldLocation, newLocation);
        }
      }
    }

    // refactor references in schemas
    for(WorkflowSchema workflowSchema : workflowSchemas.getSchemas()) {
      if(selectedWFSchema != workflowSchema && !workflowSchema.isReadOnly()) {
        XsdHelper.changeImportLocations(workflowSchema.getXsdDocument(), oldLocation, newLocation);
      }
    }

    // Repaint so the item shows its new location through toString.
    schemasComboBox.repaint();
  }

  protected void deleteSchema() {

    SchemasComboBoxItem selectedItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();

    if(selectedItem == null) {
      return;
    }

    // Deletion is refused while any workflow variable has a type that this schema provides.
    WorkflowSchema wfSchemaDoc = selectedItem.getWorkflowSchema();

    // check if variables of this workflow use types from this schema ('cause they can not be deleted)
    boolean usedVars = false;
    javax.xml.namespace.QName qn;
    // Iterates the variables stored by setData.
    for(VariableDefinition var : variables.getVariableDefinitionsList()) {
      qn = var.getVariableType().getTypeName();

      // types of the XML Schema namespace do not depend on this schema
      if("http://www.w3.org/2001/XMLSchema".equals(qn.getNamespaceURI())) {
        // Built-in XML Schema types never depend on a workflow schema.
        continue;
      }


      // checks the schema to be deleted
      // and if its not global only if it defines the according type
      if(wfSchemaDoc.getXsdDocument() != null &&
          qn.getNamespaceURI().equals(wfSchemaDoc.getXsdDocument().getTargetNamespaceURI()) &&
          (StringUtil.isSet(qn.getNamespaceURI())
              ||
           (wfSchemaDoc.getXsdDocument().getDefinedBits() != null && wfSchemaDoc.getXsdDocument().getDefinedBits().isDefined(qn.getLocalPart())))) {
        // A variable blocks deletion when its type namespace equals the schema's target namespace,
        // and that namespace is non-empty or the schema defines the type's local name. Example: a
        // schema without a target namespace blocks only for types it actually defines.
        usedVars = true;
        break;
      }
    }

    // The warning is shown and the schema stays in place.
    if(usedVars) {
      IBISMessage.getInstance().showWarning(
          BasePanel.getLangString("SchemaDefinitionPanel.error.canNotDeleteSchemaTypesinUse"),
          BasePanel.getLangString("Error"));
      return;
    }

    // ask user for confirmation
    int answer = IBISMessage.getInstance().showQuestion(
        BasePanel.getLangString("SchemaDefinitionPanel.question.deleteSchema"));
    if (answer != JOptionPane.YES_OPTION) return;

    // The item is removed before the schema; if other items remain, the combo box moves its
    // selection and the listener loads the new selection.
    schemasComboBox.removeItem(selectedItem);
    workflowSchemas.remove(wfSchemaDoc);

    // With no items left no selection event fires, so the editor, buttons, repository panel and
    // currentSchemaItem are reset here by hand.
    if(schemasComboBox.getItemCount() == 0) {
      currentSchemaItem = null;
      schemaXmlPanel.clear();
      editSchemaPropertiesBt.setEnabled(false);
      deleteSchemaBt.setEnabled(false);
      repositoryFilePanel.setVisible(false);
    }
  }

  /**
   * Bound to the edit button built in initPanel.
   */
  class EditSchemaPropertiesActionListener implements ActionListener {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      editSchemaProperties();
    }
  }

  /**
   * Bound to the delete button built in initPanel.
   */
  class DeleteSchemaActionListener implements ActionListener {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      deleteSchema();
    }
  }

  /**
   * Reacts only to SELECTED events; the DESELECTED event of the outgoing item is ignored.
   */
  class SchemaSelectionListener implements ItemListener {
    public SchemaSelectionListener() {}

    /*
     * (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event) {
      if(event.getStateChange() == ItemEvent.SELECTED) {
        // Order matters: the editor still holds the outgoing schema, so it is saved into
        // currentSchemaItem before the new selection replaces the editor content.
        saveSchemaItem(currentSchemaItem);
        updateXmlPanelData();
        updateReadOnlyStateOfFields();
        updateRepositoryFilePanels();
        // Updated last so that the next selection change saves into this item.
        currentSchemaItem = (SchemasComboBoxItem)schemasComboBox.getSelectedItem();
      }
    }
  }

  /**
   * Combo box entry that holds one WorkflowSchema; its toString is what the combo box displays.
   */
  private static class SchemasComboBoxItem {

    private WorkflowSchema workflowSchema = null;

    SchemasComboBoxItem(WorkflowSchema workflowSchema) {
      this.workflowSchema = workflowSchema;
    }

    public WorkflowSchema getWorkflowSchema() {
      return workflowSchema;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      // A label is appended only for repository schemas that are checked out as a local copy;
      // otherwise the text ends in a single space.
      String stateInfo = "";
      if(workflowSchema.isUsingRepositoryURL()) {
        if(workflowSchema.isLocalCopy()) {  // local copy
          stateInfo = BasePanel.getLangString("SchemaDefinitionPanel.CopyIsUsed");
        }
      }
      // Example: a checked-out repository schema shows its location followed by the localized
      // copy-in-use text.
      return workflowSchema.getLocation() + " " + stateInfo;
    }
  }


/**
 * Fixed name used for this panel as a component.
 */
@Override
public String getComponentName() {	
	return "WorkflowSchemas";
}

	
}
