/*
 * Wizard step that searches an SAP system for IDoc message types and turns the chosen IDoc type
 * into an XML template. Typing a message type and pressing Search or Enter sends the connection
 * properties to the server, and the result is deserialized into MessageType objects and shown in a
 * single-selection tree table. validatePanel requires a selected leaf row. savePanel then asks the
 * server for that IDoc type's structure, builds an EDI_DC40 header plus nested segment and field
 * elements, and stores the XML string in the model property XMLTemplateSelected. The component
 * fields are created only in initializePanel, so every other method depends on it having run
 * first.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.plugins.sap.base.SAPEscaper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class ExplorerSearchIDocPanel extends DefaultWizardBasePanel implements PropertyNames {

  private IBISJTextField messageTypeField;
  private IBISJButton searchButton;
  /**
   * Tree table showing the search results; savePanel reads the selected node, its type and its CIM
   * type from here.
   */
  private MessageTypesTreeTable  messageTypesTreeTable;
  /**
   * Model behind the tree table; its root's child count tells validatePanel whether a search has
   * produced any rows.
   */
  private MessageTypesTreeTableModel messageTypesTreeTableModel;
  /**
   * Only this button is kept as a field because savePanel checks just whether it is selected; any
   * other state produces a single-IDoc template.
   */
  private IBISJRadioButton multipleIDocTemplate;
  /**
   * Read by addDescriptionAttribute for every header, segment and field element, so its state at
   * save time decides whether descr attributes are written.
   */
  private IBISJCheckBox generateDescriptions;

  /**
   * creates a new instance of this panel
   */
  public ExplorerSearchIDocPanel() {
    // Only title and description are set here; the components are built later in initializePanel.
    setTitle(getLangString("BapiExplorer.IDocSearch.title"));
    setDescription(getLangString("BapiExplorer.IDocSearch.description"));
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#initializePanel()
   */
  @Override
  protected void initializePanel() {
    // Search controls go at the top, the result table fills the centre, and the template settings
    // sit at the bottom.
    IBISJPanel wizardPanel = new IBISJPanel(new BorderLayout());
    wizardPanel.add(createSearchPanel(), BorderLayout.NORTH);
    wizardPanel.add(createSearchResultsPanel(), BorderLayout.CENTER);
    wizardPanel.add(createSingleOrMultiplePanel(), BorderLayout.SOUTH);
    addCentered(wizardPanel);
  }

  /**
   * creates the IBISJPanel with the search components
   * @return the search panel
   */
  private IBISJPanel createSearchPanel() {
    messageTypeField = IBISComponentFactory.createTextField("").withName("MessageType");
    messageTypeField.setEditable(true);
    // Enter in the text field is routed through SearchKeyListener to searchButton. The button is
    // assigned on the next line, before any key event can reach the listener.
    messageTypeField.addKeyListener(new SearchKeyListener());
    searchButton = IBISComponentFactory.createButton(new SearchAction()).withName("Search");
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.IDocSearch.search.title"));
    panel.addAsRow("BapiExplorer.IDocSearch.search.messageType", messageTypeField);
    panel.add(searchButton);
    return panel;
  }

  /**
   * creates the IBISJPanel with the search results components
   * @return the search results panel
   */
  private IBISJPanel createSearchResultsPanel() {
    // The model starts with one root node and no rows; SearchAction fills it below this root and
    // expands the root path.
    messageTypesTreeTableModel = new MessageTypesTreeTableModel(new MessageTypesTreeTableNode("ROOT"));
    messageTypesTreeTable = new MessageTypesTreeTable(messageTypesTreeTableModel);
    // Single selection matches savePanel, which builds a template for exactly one selected node.
    messageTypesTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scrollpaneMessageTypesTreeTable = new JScrollPane(messageTypesTreeTable);
    scrollpaneMessageTypesTreeTable.getViewport().setBackground(Colors.backgroundColor);
    IBISJPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.IDocSearch.table.title"), new BorderLayout());
    panel.add(scrollpaneMessageTypesTreeTable, BorderLayout.CENTER);
    return panel;
  }

  /**
   * creates the IBISJPanel with the GUI components to choose the template settings
   * @return the settings panel
   */
  private IBISJPanel createSingleOrMultiplePanel() {
    // The single-IDoc option starts selected, so a template without a MULTIPLE wrapper is the
    // default.
    IBISJRadioButton singleIDocTemplate = IBISComponentFactory.createRadioButton(
      getLangString("BapiExplorer.IDocSearch.generateSettings.singleIDOC"), true).withName("SingleIDocTemplate");
    multipleIDocTemplate = IBISComponentFactory.createRadioButton(
      getLangString("BapiExplorer.IDocSearch.generateSettings.multipleIDOCs")).withName("MultipleIDocTemplate");
    ComponentUtils.group(singleIDocTemplate, multipleIDocTemplate);
    generateDescriptions = IBISComponentFactory.createCheckBox(
        getLangString("BapiExplorer.IDocSearch.generateSettings.generateDescriptions")
        ).withName("GenerateDescriptions");
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.IDocSearch.generateSettings.title"));
    panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[] {singleIDocTemplate, multipleIDocTemplate}));
    panel.addAsRow(generateDescriptions);
    return panel;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#prepareComponents()
   */
  @Override
  protected void prepareComponents() {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#validatePanel()
   */
  @Override
  public WizardErrors validatePanel() {
    // The checks stop at the first failure, so the returned errors hold at most one message; if
    // every check passes, none is added.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // No child under the root means no search has run yet, or the last one was cleared or found
    // nothing.
    if (((MessageTypesTreeTableNode) messageTypesTreeTableModel.getRoot()).getChildCount() <= 0) {
      errors.addError(getLangString("BapiExplorer.IDocSearch.search.nosearch"));
      return errors;
    }

    if (messageTypesTreeTable.getSelectedRowCount() == 0) {
      errors.addError(getLangString("BapiExplorer.IDocSearch.search.noselection"));
      return errors;
    }

    MessageTypesTreeTableNode selectedNode = messageTypesTreeTable.getSelectedNode();
    // A non-leaf row is a message-type row rather than an IDoc type. savePanel needs a leaf
    // because it takes the message type from the selected node's parent.
    if (!selectedNode.isLeaf()) {
      errors.addError(getLangString("BapiExplorer.IDocSearch.search.noselection"));
      return errors;
    }

    return errors;
  }

  /**
   * builds the XML template of the selected IDoc type and stores it in the model
   */
  @Override
  public void savePanel() {
    // Relies on validatePanel having passed. The leaf supplies the IDoc type and CIM type, and its
    // parent supplies the message type.
    MessageTypesTreeTableNode selectedNode = messageTypesTreeTable.getSelectedNode();
    String messageType = ((MessageTypesTreeTableNode)selectedNode.getParent()).getType();
    String idocType = selectedNode.getType();
    String cimType = selectedNode.getCimType();
    try{
      // Returns null when no blocking client is available; the template then holds only the IDOC
      // element and its EDI_DC40 header.
      Document idocStructureDocument = getIDocStructure(getModel(), idocType, cimType);
      Document template = DocumentFactory.getInstance().createDocument();
      // With the multiple option, the IDoc-type element sits under a MULTIPLE root. Otherwise the
      // IDoc-type element is the document root itself, giving for example
      // IDOCTYPE/IDOC[BEGIN=1]/EDI_DC40[SEGMENT=1] followed by the segments.
      if(multipleIDocTemplate.isSelected()){
        addIDocTemplate(template.addElement("MULTIPLE"), messageType, idocType, cimType, idocStructureDocument);
      } else {
        addIDocTemplate(template, messageType, idocType, cimType, idocStructureDocument);
      }
      // Set only when the whole template was built. Any exception from the server call, XML
      // parsing or segment parsing skips this line and is shown with its stack trace.
      getModel().setProperty("XMLTemplateSelected", template.asXML());
    } catch (Exception ex){
      IBISMessage.getInstance().showErrorStackTrace(ex);
    }
  }

  /**
   * Takes a Branch so that the same code can append either to an empty Document (single template)
   * or to the MULTIPLE element. It adds the escaped IDoc-type element, the IDOC element with
   * BEGIN=1, the header and then the segments.
   */
  private void addIDocTemplate(Branch toElement, String messageType, String idocType, String cimType, Document idocStructureDocument){
    Element rootElement = toElement.addElement(SAPEscaper.escape(idocType));
    Element idocElement = rootElement.addElement("IDOC").addAttribute("BEGIN", "1");
    createEdiDc40Element(messageType, idocType, cimType, idocElement);
    if(idocStructureDocument != null){
      // Each PT_SEGMENTS item in the structure response describes one segment with its level and
      // parent segment name.
      List<? extends Node> segments = idocStructureDocument.selectNodes("/SAPRESPONSE/IDOCTYPE_READ_COMPLETE/TABLES/PT_SEGMENTS/item");
      if(segments != null){
        ArrayList<Segment> segmentList = new ArrayList<Segment>();
        // Besides returning the deepest level, this fills segmentList with every item that has a
        // non-empty segment name, in document order.
        int maxLevel = getMaxSegmentLevel(segments, segmentList);
        parseIdocElement(idocStructureDocument, maxLevel, segmentList, idocElement);
      }
    }
  }

  /**
   * Segments are added one level at a time, keeping document order within a level. That way a
   * parent of a lower level is already in segmentsCache when its children are placed. Example: E1A
   * at level 1 with empty PARSEG and E1B at level 2 with parent E1A give IDOC/E1A/E1B. A parent
   * name not found in the cache falls back to the IDOC element. If two segments share a name, put
   * overwrites the entry, so later children attach to the most recent one. The list is scanned
   * once per level, maxLevel times in all.
   */
  private void parseIdocElement(Document idocStructureDocument, int maxLevel, ArrayList<Segment> segmentList, Element idocElement){
    // add SEGMENTS to IDOC level by level, each below its parent segment
    HashMap<String, Element> segmentsCache = new HashMap<String, Element>();
    for(int level = 1; level <= maxLevel; level++){
      for(Segment segment : segmentList){
        if(segment.level != level) continue;
        Element parentElement = segmentsCache.getOrDefault(segment.parentSegmentName, idocElement);
        Element segmentElement = parentElement.addElement(SAPEscaper.escape(segment.segmentName)).addAttribute("SEGMENT", "1");
        addDescriptionAttribute(segmentElement, segment.segmentDescription);
        segmentsCache.put(segment.segmentName, segmentElement);
        // find all fields of segment
        addFieldsOfJustAddedSegment(idocStructureDocument, segment, segmentElement);
      }
    }
  }

  /**
   * Selects the PT_FIELDS items whose SEGMENTTYP equals this segment's name and appends one empty
   * child per field in document order. Items with an empty FIELDNAME are skipped.
   */
  private void addFieldsOfJustAddedSegment(Document idocStructureDocument, Segment segment, Element segmentElement){
    // add fields of the segment to segmentElement
    List<Node> segFields = idocStructureDocument.selectNodes("/SAPRESPONSE/IDOCTYPE_READ_COMPLETE/TABLES/PT_FIELDS/item[SEGMENTTYP/text()='"+segment.segmentName+"']");
    if(segFields != null){
      for(Object itemObject : segFields){
        Element itemElement = (Element) itemObject;
        SegmentField segmentField = new SegmentField(itemElement);
        if(StringUtil.isSet(segmentField.fieldName)){
          Element fieldElement = segmentElement.addElement(SAPEscaper.escape(segmentField.fieldName));
          addDescriptionAttribute(fieldElement, segmentField.description);        }
      }
    }
  }

  /**
   * Each of NR, SEGMENTTYP, DESCRP, PARPNO, PARSEG and HLEVEL must be present, and HLEVEL must
   * parse as an integer. Otherwise the constructor throws, and the exception reaches savePanel's
   * catch.
   */
  private static class Segment{
    // wrapper for /SAPRESPONSE/IDOCTYPE_READ_COMPLETE/TABLES/PT_SEGMENTS/item
    int level;
    String segmentId;
    String segmentName;
    String segmentDescription;
    String parentSegmentId;
    String parentSegmentName;
    Element element;
    public Segment(Element itemElement){
      this.segmentId = itemElement.element("NR").getTextTrim();
      this.segmentName = itemElement.element("SEGMENTTYP").getTextTrim();
      this.segmentDescription = itemElement.element("DESCRP").getTextTrim();
      this.parentSegmentId = itemElement.element("PARPNO").getTextTrim();
      this.parentSegmentName = itemElement.element("PARSEG").getTextTrim();
      this.level = Integer.parseInt(itemElement.element("HLEVEL").getTextTrim());
    }
  }

  /**
   * SEGMENTTYP, FIELDNAME and DESCRP must all be present, or the constructor throws on the missing
   * element.
   */
  private static class SegmentField{
    // wrapper for /SAPRESPONSE/IDOCTYPE_READ_COMPLETE/TABLES/PT_FIELDS/item
    String segmentName;
    String fieldName;
    String description;
    public SegmentField(Element itemElement){
      this.segmentName = itemElement.element("SEGMENTTYP").getTextTrim();
      this.fieldName = itemElement.element("FIELDNAME").getTextTrim();
      this.description = itemElement.element("DESCRP").getTextTrim();
    }
  }

  /**
   * Adds 36 header fields in a fixed order, all empty except IDOCTYP, CIMTYP and MESTYP, which
   * carry the selected types. The second text of each call is only its description, written when
   * descriptions are switched on.
   */
  private void createEdiDc40Element(String messageType, String idocType, String cimType, Element idocElement){
    // add EDI_DC40 header data to IDOC
    Element edidc40Element = idocElement.addElement("EDI_DC40").addAttribute("SEGMENT", "1");
    addTo(edidc40Element, "TABNAM", "Tablename");
    addTo(edidc40Element, "MANDT", "Client");
    addTo(edidc40Element, "DOCNUM", "IDoc Number");
    addTo(edidc40Element, "DOCREL", "IDoc SAP release");
    addTo(edidc40Element, "STATUS", "Status");
    addTo(edidc40Element, "DIRECT", "Direction");
    addTo(edidc40Element, "OUTMOD", "Output mode");
    addTo(edidc40Element, "EXPRSS", "Express flag");
    addTo(edidc40Element, "TEST", "Test flag");
    addTo(edidc40Element, "IDOCTYP", "IDoc type").addText(idocType);
    addTo(edidc40Element, "CIMTYP", "IDoc type extension").addText(cimType);
    addTo(edidc40Element, "MESTYP", "Message type").addText(messageType);
    addTo(edidc40Element, "MESCOD", "Message code");
    addTo(edidc40Element, "MESFCT", "Message function");
    addTo(edidc40Element, "STD", "EDI standard flag");
    addTo(edidc40Element, "STDVRS", "EDI standard version");
    addTo(edidc40Element, "STDMES", "EDI message type");
    addTo(edidc40Element, "SNDPOR", "Sender port");
    addTo(edidc40Element, "SNDPRT", "Sender partner type");
    addTo(edidc40Element, "SNDPFC", "Sender partner function");
    addTo(edidc40Element, "SNDPRN", "Sender partner number");
    addTo(edidc40Element, "SNDSAD", "Sender address");
    addTo(edidc40Element, "SNDLAD", "Sender logical address");
    addTo(edidc40Element, "RCVPOR", "Recipient port");
    addTo(edidc40Element, "RCVPRT", "Recipient partner type");
    addTo(edidc40Element, "RCVPFC", "Recipient partner function");
    addTo(edidc40Element, "RCVPRN", "Recipient partner number");
    addTo(edidc40Element, "RCVSAD", "Recipient address");
    addTo(edidc40Element, "RCVLAD", "Recipient logical address");
    addTo(edidc40Element, "CREDAT", "Creation date");
    addTo(edidc40Element, "CRETIM", "Creation time");
    addTo(edidc40Element, "REFINT", "EDI transmission file");
    addTo(edidc40Element, "REFGRP", "EDI message group");
    addTo(edidc40Element, "REFMES", "EDI message");
    addTo(edidc40Element, "ARCKEY", "Archive key");
    addTo(edidc40Element, "SERIAL", "Serialization");
  }

  /**
   * Returns 0 when no item has a segment name, in which case parseIdocElement adds nothing.
   * Example: kept segments at levels 1, 2, 2 and 3 give 3.
   */
  private int getMaxSegmentLevel(List<? extends Node> segments, ArrayList<Segment> segmentList){
    int maxLevel = 0;
    for(Object itemObject : segments){
      Element itemElement = (Element) itemObject;
      Segment segment = new Segment(itemElement);
      if(StringUtil.isSet(segment.segmentName)){
        segmentList.add(segment);
        maxLevel = Math.max(segment.level, maxLevel);
      }
    }
    return maxLevel;
  }

  /**
   * Returns the new child so that createEdiDc40Element can chain addText onto it.
   */
  private Element addTo(Element toElement, String elementName, String description){
    return addDescriptionAttribute(toElement.addElement(SAPEscaper.escape(elementName)), description);
  }

  private Element addDescriptionAttribute(Element toElement, String description){
    // A descr attribute is written only when the checkbox is selected and the description is
    // non-empty.
    if(generateDescriptions.isSelected() && StringUtil.isSet(description)) toElement.addAttribute("descr", description);
    return toElement;
  }

  private class SearchAction extends AbstractAction {

    public SearchAction() {
      super(getLangString("BapiExplorer.IDocSearch.search.button"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Surrounding whitespace is dropped; a blank entry shows a warning and returns focus without
      // touching the table.
      String messageType = messageTypeField.getText().trim();
      if(StringUtil.isNotSet(messageType)){
        IBISMessage.getInstance().showWarning(getLangString("BapiExplorer.IDocSearch.search.missinginput"));
        messageTypeField.requestFocusInWindow();
        return;
      }
      // Rows are cleared before the server call, so a failed or empty search leaves no stale
      // results, and validatePanel then reports that no search was done.
      messageTypesTreeTableModel.removeAllRows();
      try{
        // getModel() supplies the SAP connection settings collected by earlier wizard steps.
        ArrayList<MessageType> results = getSearchResults(getModel(), messageType);
        if (results == null || results.isEmpty()) {
          IBISMessage.getInstance().showWarning(getLangString("BapiExplorer.IDocSearch.search.noResults"));
          messageTypeField.requestFocusInWindow();
          return;
        }
        messageTypesTreeTableModel.fill(results);
        MessageTypesTreeTableNode rootNode = (MessageTypesTreeTableNode) messageTypesTreeTableModel.getRoot();
        messageTypesTreeTable.getTree().expandPath(new TreePath(rootNode.getPath()));
      } catch(Exception ex){
        // Also covers an XStream rejection of a disallowed type in the response.
        IBISMessage.getInstance().showErrorByKey(getLangString("BapiExplorer.IDocSearch.search.searcherror"), ex);
        messageTypeField.requestFocusInWindow();
      }
    }

    /**
     * Copies the connection settings into a fresh property handler, adds MessageType, and sends it
     * as the sapSearchMessageTypes request for the current user. When no blocking client is
     * available, it returns an empty list, which actionPerformed reports as no results.
     */
    private ArrayList<MessageType> getSearchResults(IBISPropertyHandler propertyHandler, String messageType) throws VelnonexException {
      I_IBISClientInterface client = IBISClient.getBlockingInstance();
      if (client != null) {
        IBISPropertyHandler ph = new IBISPropertyHandler();
        setSapCommonProperties(propertyHandler, ph);
        ph.setProperty("MessageType", messageType);
        String searchResult = client.getObject(CurrentUser.getName(), ph.saveToString(),
            "sapSearchMessageTypes");
        // All types are denied first, then only primitives, null, arrays, String, collections,
        // maps, map entries and classes under com.velnonex.ibis.plugins.sap are allowed. Any other
        // type in the response makes fromXML throw, which actionPerformed reports as a search
        // error.
        XStream xstream = new XStream(new Dom4JDriver());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[] {String.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Map.Entry.class);
        xstream.allowTypesByWildcard(new String[] {"com.velnonex.ibis.plugins.sap.**"});
        return (ArrayList<MessageType>) xstream.fromXML(searchResult);
      }
      return new ArrayList<MessageType>();
    }
  }

  /**
   * Same request pattern as the search, using the sapIDocStructure request. CIMType is sent only
   * when it is non-empty, and the answer is parsed into a dom4j Document.
   */
  private Document getIDocStructure(IBISPropertyHandler propertyHandler, String idocType, String cimType) throws VelnonexException {
    I_IBISClientInterface client = IBISClient.getBlockingInstance();
    if (client != null) {
      IBISPropertyHandler ph = new IBISPropertyHandler();
      setSapCommonProperties(propertyHandler, ph);
      ph.setProperty("IDocType", idocType);
      if(StringUtil.isSet(cimType)) ph.setProperty("CIMType", cimType);
      String idocStructureResult = client.getObject(CurrentUser.getName(), ph.saveToString(), "sapIDocStructure");
      return XmlUtil.getDocument(new StringReader(idocStructureResult));
    }
    return null;
  }

  /**
   * Direct logon sends host name and system number; any other logon mode sends message server
   * host, its system number, group name and system ID. The remaining five settings are copied in
   * both cases.
   */
  private void setSapCommonProperties(IBISPropertyHandler propertyHandler, IBISPropertyHandler ph) {
    if (isDirectLogin(propertyHandler)){
      ph.setProperty("HostName", propertyHandler.getProperty("HostName"));
      ph.setProperty("SystemNumber", propertyHandler.getProperty("SystemNumber"));
    } else {
      ph.setProperty("MessageServerHostName", propertyHandler.getProperty("MessageServerHostName"));
      ph.setProperty("MessageServerSystemNumber", propertyHandler.getProperty("MessageServerSystemNumber"));
      ph.setProperty("GroupName", propertyHandler.getProperty("GroupName"));
      ph.setProperty("SystemID", propertyHandler.getProperty("SystemID"));
    }
    ph.setProperty("LogonMode", propertyHandler.getProperty("LogonMode"));
    ph.setProperty("ClientNumber", propertyHandler.getProperty("ClientNumber"));
    ph.setProperty("User", propertyHandler.getProperty("User"));
    ph.setProperty("Password", propertyHandler.getProperty("Password"));
    ph.setProperty("Language", propertyHandler.getProperty("Language"));
  }

  private static boolean isDirectLogin(IBISPropertyHandler propertyHandler) {
    // An unset LogonMode counts as direct logon, and the comparison ignores case, so direct_logon
    // also matches.
    return propertyHandler.getProperty("LogonMode", "DIRECT_LOGON").equalsIgnoreCase("DIRECT_LOGON");
  }

  /**
   * This is used to mechanize the enter key.
   */
   private class SearchKeyListener extends KeyAdapter{
     @Override
     public void keyPressed(KeyEvent e){
       if(e.getKeyCode() == KeyEvent.VK_ENTER){
         // The Enter press is consumed so the field does nothing else with it, and doClick then
         // runs SearchAction just as a button press would.
         e.consume();
         searchButton.doClick();
       }
     }
   }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#getComponentName()
   */
  @Override
  public String getComponentName() {
    return "SAPSearchIDocExplorer";
  }
}
