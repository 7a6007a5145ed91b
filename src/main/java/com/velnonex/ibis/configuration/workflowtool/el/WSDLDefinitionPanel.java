/*
 * A Swing panel that lists a workflow's WSDL definitions in a combo box and shows the selected one
 * in an XmlPanel for viewing or editing. It can also create a new WSDL, import one from a file,
 * change a WSDL's file location, or delete it. setData fills the combo box from the workflow's
 * WorkflowWSDLs. When the selection changes, the listener first writes the editor's document back
 * into the previously shown item (currentWSDLItem) and then displays the new item. Popup menu
 * commands reach actionPerformed as command strings, while the two image buttons have their own
 * inner listeners. In read-only mode the buttons and popups are not added, and saving does
 * nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.dialogs.EditXMLFileTargetNamespaceDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLImpl;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.wsdl.WSDLException;

import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * The WSDLPanel allows to create, import and edit the WSDL definitions of a workflow.
 */
public class WSDLDefinitionPanel extends JPanel implements ActionListener, ELDefinitionsToolPanePanel {

  /**
   * the serial version UID
   */
  private static final long serialVersionUID = 1L;
  /** Tracer instance to offer logging functionality. */
  private static final IBISTracer Tracer = IBISTracer.getTracer(WSDLDefinitionPanel.class);
  /**
   * Used both as the command string of the import menu item and as the language key for the file
   * chooser's title.
   */
  protected static final String CMD_OPEN_WSDL_FILE = "WSDLDefinitionPanel.Command.openWSDL";
  /**
   * actionPerformed compares the event's source text against this value and CMD_OPEN_WSDL_FILE to
   * pick the action.
   */
  protected static final String CMD_NEW_WSDL = "New";

  /**
   * The WSDL collection of the current workflow, or null after clear. newWSDL, openWSDLFromFile
   * and addWSDL use it directly, so setData must have been given a non-null workflow before they
   * run.
   */
  private WorkflowWSDLs workflowWSDLs = null;
  private IBISJComboBox wsdlsComboBox = null;
  /**
   * The item whose document the editor currently holds. The selection listener saves into it
   * before switching, and it is set to null wherever its item goes away, so no save targets a
   * stale entry.
   */
  private WSDLComboBoxItem currentWSDLItem = null;
  private XmlPanel wsdlXmlPanel = null;

  private WSDLSelectionListener ssListener = new WSDLSelectionListener();
  private final boolean readOnly;
  private IBISImageButton editWSDLPropertiesBt;
  private IBISImageButton deleteWSDLBt;


  /**
   * readOnly has to be assigned before initPanel runs, because initPanel reads it to decide which
   * controls to add.
   */
  public WSDLDefinitionPanel(boolean readOnly) {
    this.readOnly = readOnly;
    initPanel();
  }

  /**
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.el.ELDefinitionsToolPanePanel#setData(com.velnonex.ibis.utils.workflow.I_Workflow)
   */
  @Override
  public void setData(I_Workflow workflow) {
    Tracer.debug("setData() workflow: " + workflow);
    if (workflow != null) {
      workflowWSDLs = workflow.getWsdls();
    }
    else {
      workflowWSDLs = null;
    }
    // The listener saves currentWSDLItem on every SELECTED event. Nulling it first means that
    // selections caused by refilling the list cannot write the old editor content into any WSDL.
    currentWSDLItem = null;
    wsdlsComboBox.removeAllItems();
    wsdlXmlPanel.clear();
    // The buttons follow the collection rather than the combo box: a collection that holds only
    // undefined entries still enables them, even though the list stays empty.
    if ((workflowWSDLs == null) || workflowWSDLs.isEmpty()) {
      editWSDLPropertiesBt.setEnabled(false);
      deleteWSDLBt.setEnabled(false);
    }
    else {
      for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs()) {
        Tracer.debug("setData(): addItem " + workflowWSDL);
        // Undefined entries stay in the collection but are never listed.
        if (!workflowWSDL.isUndefined()) {
          wsdlsComboBox.addItem(new WSDLComboBoxItem(workflowWSDL));
        }
      }
      editWSDLPropertiesBt.setEnabled(true);
      deleteWSDLBt.setEnabled(true);
    }
  }

  /**
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.el.ELDefinitionsToolPanePanel#clear()
   */
  @Override
  public void clear() {
    // Passing null empties the list and the editor and disables both buttons.
    setData(null);
  }

  /**
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.el.ELDefinitionsToolPanePanel#save()
   */
  @Override
  public void save() {
    Tracer.debug("WSDLDefinitionPanel.save()");
    // Only the selected item is saved here; other items were saved when the selection moved away
    // from them.
    WSDLComboBoxItem wsdlItem = (WSDLComboBoxItem) wsdlsComboBox.getSelectedItem();
    if (wsdlItem != null) {
      saveWSDLItem(wsdlItem);
    }
  }

  /**
   * Copies the editor's dom4j document into the given WSDL. It does nothing for a null item, in
   * read-only mode, or when the editor has no document. A WSDLException is logged and shown to the
   * user, and it is not rethrown.
   */
  protected void saveWSDLItem(WSDLComboBoxItem wsdlItem) {
    if (wsdlItem == null) {
      return;
    }

    if (readOnly) {
      return;
    }

    Document wsdlDocument = wsdlXmlPanel.getDocument();
    if (wsdlDocument == null) {
      return;
    }

    WorkflowWSDL workflowWSDL = wsdlItem.getWorkflowWSDL();
    try {
      workflowWSDL.setWSDLDocument(wsdlXmlPanel.getDocument());
    }
    catch (WSDLException e) {
      Tracer.warn("error setting WSDLDoc", e);
      IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, e);
    }
  }

  /**
   * Builds a label with the combo box, plus the buttons when editable, in a top row, and the
   * XmlPanel in the center. Because the method is final, subclasses cannot replace it even though
   * the constructor calls it.
   */
  protected final void initPanel() {
    setLayout(new BorderLayout());
    JPanel topPanel = new JPanel(new PropertyLayout());
    topPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));

    // The cast relies on the factory returning an IBISJComboBox.
    wsdlsComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("WSDLs");
    wsdlsComboBox.addItemListener(ssListener);

    // Both buttons are created even in read-only mode, because setData, addWSDL and deleteWSDL
    // change their enabled state without checking readOnly; in read-only mode they are simply not
    // placed in the layout.
    editWSDLPropertiesBt = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_EDIT, BasePanel.getLangString("WSDLDefinitionPanel.Action.editWSDLProperties"), new EditWSDLPropertiesActionListener()).withName("EditWSDLProperties");
    deleteWSDLBt = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, BasePanel.getLangString("WSDLDefinitionPanel.Action.deleteWSDL"), new DeleteWSDLActionListener()).withName("DeleteWSDLs");

    topPanel.add(new JLabel("WSDL:"));
    if (!readOnly) {
         JPanel comboBoxWithButtonsPanel = new JPanel(new BorderLayout());
         comboBoxWithButtonsPanel.add(wsdlsComboBox, BorderLayout.CENTER);
         comboBoxWithButtonsPanel.add(DialogPanel.createBoxLayoutPanel(new Component[] {
            Box.createHorizontalStrut(2),
            editWSDLPropertiesBt,
            deleteWSDLBt}), BorderLayout.EAST);

         topPanel.add(comboBoxWithButtonsPanel);
    } else {
      topPanel.add(wsdlsComboBox);
    }

    // The XmlPanel's own open, save, save-as and new items are turned off. New WSDLs and imports
    // go through this class's popup items instead, which also register the WSDL in workflowWSDLs.
    wsdlXmlPanel = new XmlPanel("");
    wsdlXmlPanel.setOpenItemEnable(false);
    wsdlXmlPanel.setSaveAsItemEnable(false);
    wsdlXmlPanel.setSaveItemEnable(false);
    wsdlXmlPanel.setEditable(!readOnly);
    wsdlXmlPanel.setNeuItemEnable(false);
    if (!readOnly) {
      addWSDLPopupsMenu(wsdlXmlPanel);
    }

    add(topPanel, BorderLayout.NORTH);
    add(wsdlXmlPanel, BorderLayout.CENTER);
  }

  /**
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Any other source text is ignored.
    String sourceText = BasePanel.getSourceText(e);
    if (sourceText.equals(CMD_OPEN_WSDL_FILE)) {
      openWSDLFromFile();
    }  else if  (sourceText.equals(CMD_NEW_WSDL)) {
      newWSDL();
    }
  }

  /**
   * Indices 0 and 1 place New above Open at the top of the editor's popup.
   */
  protected void addWSDLPopupsMenu(XmlPanel panel) {
    panel.addPopup(createNewWSDLMenuItem(), 0);
    panel.addPopup(createOpenWSDLFromFileMenuItem(), 1);
  }

  protected JMenuItem createOpenWSDLFromFileMenuItem() {
    ImageIcon importFromFileIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);
    return ISMenu.createCommandMenuItem(this, CMD_OPEN_WSDL_FILE, importFromFileIcon);
  }

  protected JMenuItem createNewWSDLMenuItem() {
    ImageIcon newXsdIcon =
      ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW);
    return ISMenu.createCommandMenuItem(this, CMD_NEW_WSDL, newXsdIcon);
  }

  /**
   * Suggests the file name newWSDL.wsdl, the prefix tns and a namespace URI made from the server
   * URL, "/ibis/wsdl/", the current milliseconds and "/newWSDL". For example, a clock reading of
   * 12345 gives <server>/ibis/wsdl/12345/newWSDL, so repeated creations get different default
   * URIs. The dialog also receives the file names and namespaces already in use.
   */
  protected void newWSDL() {
    String defaultFileNameNoEnding = "newWSDL";
    String defaultTargetNamespacePrefix = "tns";
    String defaultTargetNamespaceURI =
      EndpointWSDLDefinition.getServerUrl() + "/ibis/wsdl/" + System.currentTimeMillis() + "/" + defaultFileNameNoEnding;
    EditXMLFileTargetNamespaceDialog dialog =
      new EditXMLFileTargetNamespaceDialog(
        this,
        defaultFileNameNoEnding + ".wsdl",
        defaultTargetNamespacePrefix,
        defaultTargetNamespaceURI,
        getUsedWSDLFileNames(workflowWSDLs),
        getUsedNamespaceURIs(workflowWSDLs),
        true);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    // On accept, the new WSDL shares the collection's WSDL and XSD locators and gets an empty
    // definition. That definition's target namespace is set and bound to the chosen prefix before
    // the WSDL is added and selected.
    if (!dialog.isCanceled()) {
      WorkflowWSDL workflowWSDL = new WorkflowWSDLImpl(
        dialog.getFileName(),
        dialog.getTargetNamespaceURI(),
        workflowWSDLs.getWSDLLocator(),
        workflowWSDLs.getXsdLocator());
      workflowWSDL.initNewWSDLDefinition();
      workflowWSDL.getWSDLDefinition().getDefinition().setTargetNamespace(dialog.getTargetNamespaceURI());
      workflowWSDL.getWSDLDefinition().getDefinition().addNamespace(dialog.getTargetNamespacePrefix(), dialog.getTargetNamespaceURI());
      addWSDL(workflowWSDL, true);
    }
  }

  /**
   * Includes undefined entries too, since it reads the whole collection; the HashSet drops
   * duplicate names.
   */
  private static Set<String> getUsedWSDLFileNames(WorkflowWSDLs workflowWSDLs) {
    Set<String> fileNames = new HashSet<String>();
    for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs()) {
      fileNames.add(workflowWSDL.getFileName());
    }
    return fileNames;
  }

  /**
   * The namespace counterpart of getUsedWSDLFileNames, built the same way over every entry.
   */
  private static Set<String> getUsedNamespaceURIs(WorkflowWSDLs workflowWSDLs) {
    Set<String> namespaceURIs = new HashSet<String>();
    for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs()) {
      namespaceURIs.add(workflowWSDL.getNamespace());
    }
    return namespaceURIs;
  }

  /**
   * Repeats the chooser after a selection that is not a regular file or after a WSDLException, so
   * the user can pick again. Cancelling ends the loop, and so does a file whose XML yields a null
   * document, without any message.
   */
  protected void openWSDLFromFile() {
    IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString(CMD_OPEN_WSDL_FILE));
    fileChooser.setFileFilter(new IBISFileFilter(
      ".wsdl",
      BasePanel.getLangString("WSDLDefinitionPanel.WSDLFileDescription")));

    boolean loop = true;
    while (loop) {
      loop = false;
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        if (file.isFile()) {
          Document wsdlDocument = XmlUtil.getDocument(file);
          if (wsdlDocument != null) {
            try {
              // The WSDL starts with an empty namespace; setWSDLDocument then loads the file's
              // content into it.
              WorkflowWSDL workflowWSDL = new WorkflowWSDLImpl(
                file.getName(),
                "",
                workflowWSDLs.getWSDLLocator(),
                workflowWSDLs.getXsdLocator());
              workflowWSDL.setWSDLDocument(wsdlDocument);
              addWSDL(workflowWSDL, true);
            }
            catch (WSDLException e) {
              IBISMessage.getInstance().showWarning(this, "Error parsing WSDL: " + e.getMessage());
              loop = true;
            }
          }
        }
        else {
          IBISMessage.getInstance().showWarning(BasePanel.getLangString("ChooseAValidFile"), BasePanel.getLangString("NoFile"));
          loop = true;
        }
      }
    }
  }


  /**
   * Appends the WSDL to both the collection and the list. With setSelected, setSelectedItem
   * triggers the selection listener, and afterwards the WSDL component receives the definition
   * directly. If another view of the XmlPanel is active, the raw document is passed as WSDL mime
   * data instead. The buttons are enabled either way.
   */
  protected void addWSDL(WorkflowWSDL wfWSDL, boolean setSelected) {
    workflowWSDLs.add(wfWSDL);
    WSDLComboBoxItem newItem = new WSDLComboBoxItem(wfWSDL);
    wsdlsComboBox.addItem(newItem);
    if (setSelected) {
      wsdlsComboBox.setSelectedItem(newItem);
      wsdlXmlPanel.getWSDLComponent().setWSDLDefinition(wfWSDL.getWSDLDefinition());
      if (wsdlXmlPanel.getActiveComponent() != wsdlXmlPanel.getWSDLComponent()) {
        wsdlXmlPanel.setData(wfWSDL.getWSDLDefinition().getWSDLDocument(), MimeTypes.wsdlMimeType);
      }
    }
    editWSDLPropertiesBt.setEnabled(true);
    deleteWSDLBt.setEnabled(true);
  }

  class EditWSDLPropertiesActionListener implements ActionListener {
    EditWSDLPropertiesActionListener() {
    }
    public void actionPerformed(ActionEvent event) {
      editWSDLProperties();
    }
  }

  /**
   * Opens the namespace dialog prefilled with the selected WSDL's file name, target namespace
   * prefix and namespace. Of the dialog's results, only the file name is read back, and it becomes
   * the WSDL's location. Without a selection or a parsed definition, nothing happens.
   */
  protected void editWSDLProperties() {
    WSDLComboBoxItem selectedItem = (WSDLComboBoxItem) wsdlsComboBox.getSelectedItem();
    if (selectedItem == null) {
      return;
    }
    WorkflowWSDL wfWSDL = selectedItem.getWorkflowWSDL();
    if (wfWSDL.getWSDLDefinition() == null) {
      return;
    }

    String namespacePrefix = wfWSDL.getWSDLDefinition().getTargetNamespacePrefix();
    EditXMLFileTargetNamespaceDialog dialog =
      new EditXMLFileTargetNamespaceDialog(
        this,
        wfWSDL.getFileName(),
        namespacePrefix,
        wfWSDL.getNamespace(),
        getUsedWSDLFileNames(workflowWSDLs),
        getUsedNamespaceURIs(workflowWSDLs),
        false);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      wfWSDL.setLocation(dialog.getFileName());
    }
  }

  class DeleteWSDLActionListener implements ActionListener {
    DeleteWSDLActionListener() {
    }
    public void actionPerformed(ActionEvent event) {
      deleteWSDL();
    }
  }

  /**
   * Asks for confirmation, then removes the selected WSDL from the collection and the list.
   */
  protected void deleteWSDL() {
    WSDLComboBoxItem selectedItem = (WSDLComboBoxItem) wsdlsComboBox.getSelectedItem();
    if (selectedItem == null) {
      return;
    }
    WorkflowWSDL wfWSDL = selectedItem.getWorkflowWSDL();

    if (IBISMessage.getInstance().showQuestion(
      BasePanel.getLangString("WSDLDefinitionPanel.Question.DeleteWSDL")) != JOptionPane.OK_OPTION) {
      return;
    }
    // Cleared before the item is removed, so a selection change caused by the removal cannot save
    // the editor's content into the deleted WSDL.
    currentWSDLItem = null;
    workflowWSDLs.remove(wfWSDL);
    wsdlsComboBox.removeItem(selectedItem);
    // When the last item is gone, the editor is emptied and the buttons are disabled, matching the
    // state setData leaves for an empty collection.
    if (wsdlsComboBox.getItemCount() == 0) {
      wsdlXmlPanel.clear();
      editWSDLPropertiesBt.setEnabled(false);
      deleteWSDLBt.setEnabled(false);
    }
  }

  private class WSDLSelectionListener implements ItemListener {

    public WSDLSelectionListener() {
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
      // Only SELECTED events are handled; the DESELECTED event that precedes each one is ignored.
      if (event.getStateChange() == ItemEvent.SELECTED) {
        // The save must happen before currentWSDLItem is reassigned; otherwise the editor's
        // content would be written into the newly selected WSDL.
        saveWSDLItem(currentWSDLItem);
        WSDLComboBoxItem selectedItem =
          (WSDLComboBoxItem) wsdlsComboBox.getSelectedItem();
        currentWSDLItem = selectedItem;
        if (selectedItem == null) {
          wsdlXmlPanel.clear();
        }
        else {
          final WorkflowWSDL wfWSDL = selectedItem.getWorkflowWSDL();
          // A WSDL without a parsed definition is shown in one of three ways. If it has parsing
          // errors, they are reported and its source is shown as an XML document, or as plain text
          // if it is not even well-formed XML. If it is undefined, or the definition is missing
          // for another reason, an error is shown and the editor is cleared. In each of these
          // cases the method returns early.
          if (wfWSDL.getWSDLDefinition() == null) {

            if (wfWSDL.getWSDLParsingErrors().length() > 0) {
              IBISMessage.getInstance().showError(
                BasePanel.myIBISConfigurationSuite,
                BasePanel.getLangString("WSDLDefinitionPanel.Error.WSDLParsingErrors",
                new String[] { wfWSDL.getWSDLParsingErrors() }));
              final InputSource wsdlInputSource = wfWSDL.getWSDLInputSource();
              if (wsdlInputSource != null) {
                try {
                  Document wsdlDocument = XmlUtil.getDocument(wsdlInputSource);
                  wsdlXmlPanel.setDocument(wsdlDocument);
                }
                catch (VelnonexException e) {
                  Tracer.warn("wsdl could not be parsed as xml");
                  wsdlXmlPanel.setText(wfWSDL.getWSDLString());
                }
              }
              else {
                wsdlXmlPanel.clear();
              }
            }
            else if (wfWSDL.isUndefined()) {
              IBISMessage.getInstance().showError(
                BasePanel.myIBISConfigurationSuite,
                BasePanel.getLangString("WSDLDefinitionPanel.Error.WSDLDefinitionUndefined"));
              wsdlXmlPanel.clear();
            }
            else {
              IBISMessage.getInstance().showError(
                BasePanel.myIBISConfigurationSuite,
                BasePanel.getLangString("WSDLDefinitionPanel.Error.WSDLDefinitionNull"));
              wsdlXmlPanel.clear();
            }
            return;
          }
          else {
            // Preset wsdl locator.
            wsdlXmlPanel.getWSDLComponent().setWSDLLocator(wfWSDL.getWSDLDefinition().getWSDLLocator());
            wsdlXmlPanel.getWSDLComponent().setExternalXsdLocator(wfWSDL.getWSDLDefinition().getXsdLocator().getExternalXsdLocator());
          }
          // The WSDL component is given the definition object itself, while any other active view
          // gets the plain document.
          if (wsdlXmlPanel.getActiveComponent() != wsdlXmlPanel.getWSDLComponent()) {
            wsdlXmlPanel.setData(
              wfWSDL.getWSDLDefinition().getWSDLDocument(),
              MimeTypes.wsdlMimeType);
          }
          else {
            wsdlXmlPanel.setData(wfWSDL.getWSDLDefinition(), MimeTypes.wsdlMimeType);
          }
        }
      }
    }
  }

  /**
   * The combo box entry. Its toString is the displayed label: the location, then the namespace in
   * brackets, or a localized empty-namespace text. For example, location "a.wsdl" with namespace
   * "urn:x" shows "a.wsdl [urn:x]".
   */
  private static class WSDLComboBoxItem {
    private WorkflowWSDL workflowWSDL;

    WSDLComboBoxItem(WorkflowWSDL workflowSchemaDocument) {
      this.workflowWSDL = workflowSchemaDocument;
    }

    public WorkflowWSDL getWorkflowWSDL() {
      return workflowWSDL;
    }

    @Override
    public String toString() {
      return workflowWSDL.getLocation()
        + " "
        + ((workflowWSDL.getNamespace() != null && workflowWSDL.getNamespace().length() > 0) ? "["+workflowWSDL.getNamespace()+"]" : BasePanel.getLangString("WSDLDefinitionPanel.EmptyTargetNamespace"));
    }
  }

}
