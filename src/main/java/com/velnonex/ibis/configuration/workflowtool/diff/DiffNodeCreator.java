package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.table.DiffTriple;
import com.velnonex.ibis.configuration.workflowtool.diff.table.SimpleDiffTable;
import com.velnonex.ibis.configuration.workflowtool.diff.table.SimpleDiffTableModel;
import com.velnonex.ibis.configuration.workflowtool.diff.table.SpanMap;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.diff.XmlDiffInterface;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ContainerProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Builds the diff nodes for two workflows. It makes XML-level nodes from the serialized workflow
 * documents and property-table nodes for modules whose version differs.
 */
public class DiffNodeCreator {

  /**
   * Maps raw module property names to language keys. Names not in this map keep their raw name in
   * the table.
   */
  private static final HashMap<String, String> REPLACE_MAP = new HashMap<String, String>();
  private static final String WORKFLOW = "Workflow";

  static {
    REPLACE_MAP.put("module_comment", "diff.diagram.dialog.replace.comment");
    REPLACE_MAP.put("module_input_message_type", "diff.diagram.dialog.replace.inputMsgType");
    REPLACE_MAP.put("module_output_message_type", "diff.diagram.dialog.replace.outputMsgType");
    REPLACE_MAP.put("module_input_message_schema_check", "diff.diagram.dialog.replace.inputSchemaCheck");
    REPLACE_MAP.put("module_output_message_schema_check", "diff.diagram.dialog.replace.outputSchemaCheck");
    REPLACE_MAP.put("module_input_message_schema", "diff.diagram.dialog.replace.inputSchema");
    REPLACE_MAP.put("module_output_message_schema", "diff.diagram.dialog.replace.outputSchema");
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(DiffNodeCreator.class);

  /**
   * Localizes the name column and drops the module_error_suppression row. The delete waits until
   * after the loop so row indices stay valid while scanning. Only the last matching row index is
   * kept.
   */
  private static void replaceModulePropertyNames(SimpleDiffTable diffTable) {
    SimpleDiffTableModel model = (SimpleDiffTableModel) diffTable.getModel();
    int errorSuppIdx = -1;
    for (int i = 0; i < model.getRowCount(); ++i) {
      if (model.getRow(i)[0].equals("module_error_suppression")) { errorSuppIdx = i; }
      String nameKey = REPLACE_MAP.get(model.getRow(i)[0]);
      if (nameKey != null) {
        // Overwrites the first cell of the row in place.
        model.getRow(i)[0] = BasePanel.getLangString(nameKey);
      }
    }
    if (errorSuppIdx != -1) { model.deleteRows(new int[]{errorSuppIdx}); }
  }

  /**
   * compares the {@link ModuleData} of the modules of two {@link I_Workflow}s and
   * returns a list of all differences.
   *
   * @param master {@link I_Workflow} reference to quantify differences
   * @param other  {@link I_Workflow} to compare
   * @param theDiffAlgorithmMode diff algorithm mode
   * @return list of different modules
   * @throws VelnonexException
   */
  public final List<DiffNode> createModuleDiffList(I_Workflow master, I_Workflow other,
                                                   DiffNode.DiffAlgorithmMode theDiffAlgorithmMode) throws VelnonexException {

    ArrayList<DiffNode> modifiedNodes = new ArrayList<DiffNode>();

    propertyCheck(master, other, modifiedNodes, theDiffAlgorithmMode);

    return modifiedNodes;
  }

  /**
   * creates a {@link PropertyDiffNode} for two ModulePropertyHandler based on
   * the module data of two modules
   *
   * @param master     {@link ModulePropertyHandler} of the master module
   * @param changed    {@link ModulePropertyHandler} of the changed module
   * @param masterData module data of the master module
   * @param otherData  module data of the changed module
   * @param theDiffAlgorithmMode diff algorithm mode
   * @return {@link PropertyDiffNode} created PropertyDiffNode, null if there are no differences
   * @throws VelnonexException
   */
  public final PropertyDiffNode createPropertyDiffNode(ModulePropertyHandler master, ModulePropertyHandler changed,
                                                       ModuleData masterData, ModuleData otherData,
                                                       DiffNode.DiffAlgorithmMode theDiffAlgorithmMode) throws VelnonexException {

    String masterModuleVersion = masterData.getVersion();
    String otherModuleVersion = otherData.getVersion();
    String referenceId = masterData.getModuleName();

    // The handlers must be filled from the module data before their property lists are read below.
    master.setPropertiesFrom(masterData);
    changed.setPropertiesFrom(otherData);

    SpanMap map = new SpanMap(); // initialize the map for spans in the table
    SimpleDiffTable diffTable = new SimpleDiffTable(map);
    SimpleDiffTableModel model = ((SimpleDiffTableModel) diffTable.getModel());
    model.setDiffAlgorithmMode(theDiffAlgorithmMode);
    Object masterVal, otherVal;
    HashSet<String> checkedProperties = new HashSet<String>();
    // Index of the next row to be added. It must rise exactly once per added row so that addSpan
    // marks the row just written.
    int rowCount = 0;
    for (IBISProperty masterProp : master.getPropertyList()) {
      IBISProperty otherProp = changed.get(masterProp.getName());
      checkedProperties.add(masterProp.getName());

      // A property only the master has gets a row with an empty other value.
      if (!changed.containsProperty(masterProp.getName())) {
        model.addDiffEntry(masterProp.getName(), masterProp.getStringValue(), "");
        ++rowCount;
        continue;
      }

      // check if values are different
      if ((masterProp.valueIsNull() && !otherProp.valueIsNull())
          || (!masterProp.valueIsNull() && otherProp.valueIsNull())
          || (!masterProp.valueIsNull() && !otherProp.valueIsNull()
          && !masterProp.compareValue(otherProp, masterProp.getName()))) {

        // Reached when exactly one side is null or compareValue reports a difference. Two null
        // values never produce a row.
        masterVal = masterProp.getValue();
        otherVal = otherProp.getValue();

        if (masterProp instanceof XMLDocumentProperty && otherProp instanceof XMLDocumentProperty) {
          masterVal = masterProp.getValue();
          otherVal = otherProp.getValue();
        } else if (masterProp instanceof ContainerProperty && otherProp instanceof ContainerProperty) {
          // Container properties are turned into documents so they are shown as an XML diff.
          masterVal = DocumentHelper.createDocument(PropertyHelper.toElement(masterProp));
          otherVal = DocumentHelper.createDocument(PropertyHelper.toElement(otherProp));

        }

        // Strings holding XML beyond a prolog or whitespace become Documents. Unparsable strings
        // stay strings.
        masterVal = convertProperty(masterVal);
        otherVal = convertProperty(otherVal);


        // For xslt.target and xslt.source, an XML diff is shown only when both sides are documents
        // or one side is empty. A document against non-empty text is shown as compact text next to
        // the raw value instead.
        if (masterProp.getName().equalsIgnoreCase("xslt.target") || masterProp.getName().equalsIgnoreCase("xslt.source")) {
          if (masterVal == null) masterVal = "";
          if (otherVal == null) otherVal = "";
          if ((masterVal.toString().isEmpty() && otherVal instanceof Document)
              || (masterVal instanceof Document && otherVal.toString().isEmpty())
              || (masterVal instanceof Document && otherVal instanceof Document)) {
            try {
              showDocumentComparision(masterVal, otherVal, model, masterProp, map, rowCount);
            } catch (Exception e) {
              throw new VelnonexException();

            }
          } else {
            if (masterVal instanceof Document) {
              // Compact format writes the document without indentation, so it can sit beside the
              // plain text of the other side.
              String convertext = this.convertXmlToText(((Document) masterVal).asXML());
              model.addDiffEntry(
                  masterProp.getName(),
                  new DiffTriple(convertext, otherVal, null),
                  null
              );
            } else if (otherVal instanceof Document) {
              String convertext = this.convertXmlToText(((Document) otherVal).asXML());
              model.addDiffEntry(
                  masterProp.getName(),
                  new DiffTriple(masterVal, convertext, null),
                  null
              );
            } else {
              model.addDiffEntry(
                  masterProp.getName(),
                  new DiffTriple(masterVal, otherVal, null),
                  null
              );
            }
            // rowCount still equals the index of the row just added.
            map.addSpan(rowCount); // adds a span in the table

          }

        } else {
          // A document side goes to the XML comparison when the other side is a document or empty;
          // see showDocumentComparision for how an empty side is handled.
          if ((masterVal instanceof Document || otherVal instanceof Document)
              && (masterVal instanceof Document || String.valueOf(masterVal).isEmpty())
              && (otherVal instanceof Document || String.valueOf(otherVal).isEmpty())) {
            try {
              showDocumentComparision(masterVal, otherVal, model, masterProp, map, rowCount);
            } catch (Exception e) {
              Tracer.error("createPropertyDiffNode: An error occurred.", e);
              throw new VelnonexException();
            }
          } else {
            // non-empty passwords are shown with their display value
            boolean ismasterPropertyPassword = masterProp.getName().equals("Password") && !masterProp.getStringValue().isEmpty();
            boolean isotherPropertyPassword = otherProp.getName().equals("Password") && !otherProp.getStringValue().isEmpty();
            model.addDiffEntry(
                masterProp.getName(),
                (ismasterPropertyPassword ? masterProp.getDisplayValue() : masterProp.getStringValue()),
                (isotherPropertyPassword ? otherProp.getDisplayValue() : otherProp.getStringValue()));
          }
        }

        ++rowCount;
      }
    }

    // Properties only the changed module has. Null or empty values are skipped, so "missing"
    // against "empty" gives no row.
    for (IBISProperty otherProp : changed.getPropertyList()) {

      if (checkedProperties.contains(otherProp.getName())
          || otherProp.getValue() == null || otherProp.getValue().equals(""))
        continue;

      model.addDiffEntry(otherProp.getName(), "", otherProp.getStringValue());
      ++rowCount;
    }

    // Value headers carry the module versions, e.g. the original-value label followed by " (2.0)".
    diffTable.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("PropertySheetPanelHeaderName"));
    diffTable.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("diff.module.originalValue") + " (" + masterModuleVersion + ")");
    diffTable.getTableHeader().getColumnModel().getColumn(2).setHeaderValue(BasePanel.getLangString("diff.module.compareValue") + " (" + otherModuleVersion + ")");

    // No rows means no differences, so null is returned and callers add nothing. Names are
    // localized only once all rows exist.
    if (model.getRowCount() > 0) {
      replaceModulePropertyNames(diffTable);
      return new PropertyDiffNode(diffTable, referenceId);
    }
    return null;
  }


  /**
   * Reparses the XML and writes it in compact format. Blank input and parse or write errors all
   * end in VelnonexException.
   */
  public String convertXmlToText(String xml) throws VelnonexException {
    if (StringUtils.isBlank(xml)) throw new VelnonexException();
    StringWriter sw;

    try {
      OutputFormat format = OutputFormat.createCompactFormat();
      Document tmpdocument = XmlUtil.getDocument(new StringReader(xml));
      sw = new StringWriter();
      XMLWriter writer = new XMLWriter(sw, format);
      writer.write(tmpdocument);

    } catch (Exception e) {
      Tracer.error("createPropertyDiffNode: An error occurred.", e);
      throw new VelnonexException();
    }

    return sw.toString();
  }


  /**
   * adds an XML diff entry for the given values to the model and a span for its row.
   * If one of the values is empty, the other document is compared with itself.
   */
  private void showDocumentComparision(Object masterProperties, Object otherProperties,
                                       SimpleDiffTableModel model, IBISProperty masterrow,
                                       SpanMap spanMap, int rowCount) {
    XmlDiffInterface diff = new IBISXmlUnitDifferWrapper();
    Element diffEl = null;


    // The casts require every non-empty value to be a Document. With one side empty, the present
    // document is compared with itself, so both columns show that one document.
    if (!(masterProperties.toString().isEmpty()) && otherProperties.toString().isEmpty()) {
      diffEl = diff.getDiff((Document) masterProperties, (Document) masterProperties);
      model.addDiffEntry(
          masterrow.getName(),
          new DiffTriple((Document) masterProperties, (Document) masterProperties, diffEl),
          null);
    } else if ((masterProperties.toString().isEmpty()) && !otherProperties.toString().isEmpty()) {
      diffEl = diff.getDiff((Document) otherProperties, (Document) otherProperties);
      model.addDiffEntry(
          masterrow.getName(),
          new DiffTriple((Document) otherProperties, (Document) otherProperties, diffEl),
          null);
    } else {
      diffEl = diff.getDiff((Document) masterProperties, (Document) otherProperties);
      model.addDiffEntry(
          masterrow.getName(),
          new DiffTriple((Document) masterProperties, (Document) otherProperties, diffEl),
          null);
    }

    spanMap.addSpan(rowCount);
  }

  /**
   * Non-strings and strings that are not XML are returned unchanged.
   */
  private Object convertProperty(Object original) {
    if (original instanceof String) {
      String string = (String) original;
      if (XmlUtil.isXml(string) && !XmlUtil.stringContainsJustXMLPrologOrWhitespace(string)) {
        try {
          return XmlUtil.getDocument(new StringReader(string));
        } catch (VelnonexException ex) {
          Tracer.debug("Cannot convert to XML: " + string);
        }
      }
    }
    return original;
  }


  /**
   * initializes the list of diff nodes based on the XML documents
   * of the two workflows to compare
   *
   * @param masterWF workflow of the master (original version)
   * @param otherWF  workflow of the other (changed version) to compare
   * @param theDiffAlgorithm diff algorithm mode
   * @return newNodesList the list with the difference views
   * @throws VelnonexException
   */
  public final List<DiffNode> createWorkflowDiffNodeList(I_Workflow masterWF, I_Workflow otherWF,
                                                         DiffNode.DiffAlgorithmMode theDiffAlgorithm) throws VelnonexException {
    // get workflow xmls
    final List<DiffNode> newNodesList = new ArrayList<DiffNode>();
    // getWFXml returns null on any failure. An empty list is returned then, and module property
    // diffs are not computed either.
    Document masterDoc = getWFXml(masterWF);
    Document otherDoc = getWFXml(otherWF);
    if (masterDoc == null || otherDoc == null) {
      Tracer.error("setDiagrams: an error occured. Either the master doc or the other doc is null");
      return newNodesList;
    }
    Tracer.info("setDocuments: start diff..");
    Element diffElement = null;

    try {

      XmlDiffInterface diff = new IBISXmlUnitDifferWrapper();
      diffElement = diff.getDiff(masterDoc, otherDoc);

    } catch (Exception ex) {
      Tracer.error("createWorkflowDiffNodeList: ", ex);
      throw new VelnonexException();
    }
    Tracer.info("setDocuments: diff done! - create Views.. ");
    // A null diff also skips the module property comparison.
    if (diffElement == null) {
      Tracer.info("setDocuments: no diff created.");
      return newNodesList;
    }
    try {
      // Each direct child of the diff element describes one difference.
      List<Node> nodeList = diffElement.selectNodes("*");

      for (Node node : nodeList) {
        // The documents are passed in the reverse order of parseDiffNode's parameter names, so its
        // masterDoc parameter receives otherDoc. setReferenceId takes removed elements from the
        // parameter named otherDoc and inserted ones from masterDoc.
        DiffNode diffNodeImpl = parseDiffNode(node, otherDoc, masterDoc);

        if (diffNodeImpl != null) {
          diffNodeImpl.setDiffAlgorithmMode(theDiffAlgorithm);
          newNodesList.add(diffNodeImpl);
        }
      }
      // Filtering runs before the module nodes are appended, so those are neither merged nor
      // deduplicated.
      filterNodes(newNodesList, theDiffAlgorithm);
      newNodesList.addAll(createModuleDiffList(masterWF, otherWF, theDiffAlgorithm));
      return newNodesList;
    } catch (Exception ex) {
      Tracer.error("parseWorkflowDiffNodeList: ", ex);
      throw new VelnonexException();
    }

  }

  /**
   * Returns null when the diff element name is no known type or the path cannot be tied to an
   * identifiable element.
   */
  public final XMLDiagramDiffNode parseDiffNode(Node theDiffDocNode, Document masterDoc, Document otherDoc) {
    XMLDiagramDiffNode xMLDiagramDiffNode = new XMLDiagramDiffNode();
    Node pathNode = theDiffDocNode.selectSingleNode("@path");
    String pathString = pathNode.getStringValue();
    if (!setDiffType(theDiffDocNode, xMLDiagramDiffNode)) return null;
    if (!setReferenceId(pathString, xMLDiagramDiffNode, masterDoc, otherDoc)) return null;
    return xMLDiagramDiffNode;
  }

  /**
   * merges all workflow property nodes into one node and removes changed nodes
   * whose reference id is mentioned twice
   *
   * @param nodeList
   */
  private void filterNodes(List<DiffNode> nodeList, DiffNode.DiffAlgorithmMode algorithm) {
    // The first node per reference id is kept. Later Changed nodes with the same id are removed;
    // later Inserted or Removed ones stay.
    Set<String> referenceIdSet = new HashSet<String>();
    Set<DiffNode> removalSet = new HashSet<DiffNode>();
    XMLDiagramDiffNode diffNodeWF = new XMLDiagramDiffNode();
    diffNodeWF.setDiffAlgorithmMode(algorithm);
    diffNodeWF.setDiffType(DiffNode.DiffType.Changed);
    diffNodeWF.setReferenceId("WFProperties");
    Element wfPropertiesMasterDocument = DocumentHelper.createDocument().addElement(WORKFLOW);
    Element wfPropertiesOtherDocument = DocumentHelper.createDocument().addElement(WORKFLOW);
    diffNodeWF.setMasterXMLFragment(wfPropertiesMasterDocument);
    diffNodeWF.setOtherXMLFragment(wfPropertiesOtherDocument);
    boolean addWfProps = false;
    for (DiffNode diffNode : nodeList) {
      if (diffNode.getReferenceId().equals("WFProperties")) {
        // The cast holds because the list holds only parseDiffNode results here. detach is needed
        // because a dom4j node can have only one parent; it moves the fragment out of its source
        // document.
        if (((XMLDiagramDiffNode) diffNode).getMasterXMLFragment() != null)
          wfPropertiesMasterDocument.add(((XMLDiagramDiffNode) diffNode).getMasterXMLFragment().detach());
        if (((XMLDiagramDiffNode) diffNode).getOtherXMLFragment() != null)
          wfPropertiesOtherDocument.add(((XMLDiagramDiffNode) diffNode).getOtherXMLFragment().detach());
        addWfProps = true;
        removalSet.add(diffNode);
      } else {
        if (referenceIdSet.contains(diffNode.getReferenceId()) && diffNode.getDiffType()
            .equals(DiffNode.DiffType.Changed)) {
          removalSet.add(diffNode);
        } else {
          referenceIdSet.add(diffNode.getReferenceId());
        }
      }
    }
    if (addWfProps) {
      // The merged node goes first. It is not in removalSet, so it survives removeAll.
      nodeList.add(0, diffNodeWF);
    }
    nodeList.removeAll(removalSet);

  }

  /**
   * retrieves the xml subtree represented by the given splitPath up to the stop at the index specified.
   *
   * @param splitPath XPath extracted portion of the path of the diff node parsed from the diff xml document
   * @param index     determines the position within the splitPath to stop descending into the tree
   * @param doc       document to descend into
   * @return null if the resulting path is empty. The XML portion matching the path otherwise
   */
  private Node getElementXML(String[] splitPath, int index, Document doc) {
    // Joins splitPath[0..index] with "/". Example: {"", "Workflow", "WorkflowModule[2]",
    // "Properties"} with index 2 gives "/Workflow/WorkflowModule[2]". The result is empty only
    // when index is 0 and splitPath[0] is "".
    StringBuilder sb = new StringBuilder();
    sb.append(splitPath[0]);
    for (int i = 1; i <= index; i++) {
      sb.append("/");
      sb.append(splitPath[i]);
    }
    if (sb.length() == 0) return null;

    return doc.selectSingleNode(sb.toString());
  }


  /**
   * Writes the workflow through a fresh DefaultWorkflows container, then copies the first Workflow
   * element into its own document so diff paths start at the Workflow root. Failures are logged
   * and give null.
   */
  private Document getWFXml(I_Workflow wf) {
    try {
      I_Workflows wfs = new DefaultWorkflows();
      wfs.addFreeWorkflow(wf);
      DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
      Document doc = XmlUtil.getDocument(writer.getInputStream(wfs));
      return DocumentHelper.createDocument(
          XmlUtil.getElements(doc.getRootElement(), WORKFLOW).get(0).createCopy());
    } catch (Exception ex) {
      Tracer.error("getWFXml: an error occurred while getting the workflow xml.");
    }
    return null;
  }

  /**
   * based on the given element guesses the appropriate value that identifies the given element
   */
  private String guessElementIdentifier(Node element) {
    // ModuleId is used for WorkflowModule and ConnectionId for Connection. Any other element, or a
    // missing child, gives null.
    if (element == null) return null;
    if (element.getName().equals("WorkflowModule")) {
      Node n = element.selectSingleNode("ModuleId");
      if (n != null) {
        return n.getText();
      }
    } else if (element.getName().equals("Connection")) {
      Node n = element.selectSingleNode("ConnectionId");
      if (n != null) {
        return n.getText();
      }
    }
    return null;
  }

  private void propertyCheck(I_Workflow master, I_Workflow other, ArrayList<DiffNode> newNodesList,
                             DiffNode.DiffAlgorithmMode theDiffAlgorithm) throws VelnonexException {
    // Workflows with different UIds get no module property nodes at all.
    if (!master.getUId().equals(other.getUId())) {
      return;
    }

    // Modules are matched by id. Master modules missing from other, and modules only in other, are
    // skipped. Only a version change triggers the property comparison.
    for (I_WorkflowModule mModule : master.getModules()) {
      I_WorkflowModule oModule = other.getModuleById(mModule.getId());
      if (oModule == null) {
        continue;
      }

      if (!oModule.getVersion().equals(mModule.getVersion())) {
        ModulePropertyHandler masterProps = ServerModules.getInstance()
            .getModulePropertyHandler(new ModuleKey(mModule.getName(), mModule.getVersion()));
        ModulePropertyHandler oProps = ServerModules.getInstance()
            .getModulePropertyHandler(new ModuleKey(oModule.getName(), oModule.getVersion()));
        ModuleData mdMaster = ServerModules.getInstance().getModuleData(mModule);
        ModuleData mdOther = ServerModules.getInstance().getModuleData(oModule);
        PropertyDiffNode diffNode = createPropertyDiffNode(masterProps, oProps, mdMaster, mdOther, theDiffAlgorithm);
        if (diffNode != null) {
          if (mModule.getName() != null) {
            diffNode.setElementName(mModule.getName());
          }
          newNodesList.add(diffNode);
        }
      }
    }
  }

  /**
   * sets the type of the diff node (INSERTED, REMOVED, CHANGED)
   *
   * @param diffDocNode
   * @param diffNodeImpl
   * @return false if the node name is no known diff type, true otherwise
   */
  private boolean setDiffType(Node diffDocNode, XMLDiagramDiffNode diffNodeImpl) {
    // INSERTED NODE
    if (diffDocNode.getName().equals("Inserted")) {
      diffNodeImpl.setDiffType(DiffNode.DiffType.Inserted);
    } else if (diffDocNode.getName().equals("Removed")) {
      // REMOVED NODE
      diffNodeImpl.setDiffType(DiffNode.DiffType.Removed);
    } else if (diffDocNode.getName().equals("Changed")) {
      // CHANGED NODE
      diffNodeImpl.setDiffType(DiffNode.DiffType.Changed);
    } else {
      return false;
    }
    return true;
  }


  /**
   * this method tries to set a reference id that may help the user to identify
   * the workflow/module element where the change occured
   *
   * @param pathString from the difference doc
   * @param diffNode   reference to the current diff node
   * @return true if parsing was successful, false otherwise
   */
  private boolean setReferenceId(String pathString, XMLDiagramDiffNode diffNode, Document masterDoc, Document otherDoc) {
    // Example: "/Workflow/WorkflowModule[2]/Properties/@x". "@x" and "Properties" set Changed, and
    // "WorkflowModule[2]" stops at index 2. Both fragments are then "/Workflow/WorkflowModule[2]",
    // and the id comes from its ModuleId.
    String split[] = pathString.split("\\/");
    if (split.length == 0) return false;
    boolean stop = false;
    //Scan to right to left
    for (int i = split.length - 1; i >= 0; i--) {
      if (split[i].startsWith("StyleSheet")) { return false; }

      if (split[i].startsWith("@version")) {
        return false;
      } else if (split[i].startsWith("@tag")) {
        return false;
      } else if (split[i].startsWith("WorkflowModule")) {
        stop = true;
      } else if (split[i].startsWith("Connection")) {
        stop = true;
      } else if (split[i].startsWith("Properties")) {
        if (i > 0 && split[i - 1].equals(WORKFLOW)) {
          diffNode.setReferenceId("WFProperties");
          stop = true;
        }
        // Segments below the stopping element turn the difference into a change of that element.
        // Properties does this even directly under Workflow; Variables directly under Workflow
        // keeps its type.
        diffNode.setDiffType(DiffNode.DiffType.Changed);
      } else if (split[i].startsWith("Variables")) {
        if (i > 0 && split[i - 1].equals(WORKFLOW)) {
          diffNode.setReferenceId("WorkflowVariables");
          stop = true;
        } else {
          diffNode.setDiffType(DiffNode.DiffType.Changed);
        }
      } else if (i > 0 && split[i - 1].equals(WORKFLOW)) {
        diffNode.setReferenceId("WFProperties");
        diffNode.setDiffType(DiffNode.DiffType.Changed);
        stop = true;
      } else {
        diffNode.setDiffType(DiffNode.DiffType.Changed);
      }
      if (stop) {
        Node node;
        // A removed or inserted element exists in only one document, so only one fragment is set.
        if (diffNode.getDiffType().equals(DiffNode.DiffType.Removed)) {
          node = getElementXML(split, i, otherDoc);
          diffNode.setOtherXMLFragment(node);
        } else if (diffNode.getDiffType().equals(DiffNode.DiffType.Inserted)) {
          node = getElementXML(split, i, masterDoc);
          diffNode.setMasterXMLFragment(node);
        } else if (diffNode.getDiffType().equals(DiffNode.DiffType.Changed)) {
          node = getElementXML(split, i, masterDoc);
          diffNode.setMasterXMLFragment(node);
          diffNode.setOtherXMLFragment(getElementXML(split, i, otherDoc));
        } else {
          return false;
        }
        // The fixed ids set above are kept. Otherwise the element needs a ModuleId or
        // ConnectionId, else the difference is dropped.
        if (diffNode.getReferenceId() == null || diffNode.getReferenceId().equals("")) {
          String refId = guessElementIdentifier(node);
          if (refId == null) {
            return false;
          } else {
            diffNode.setReferenceId(refId);
          }
        }
        return true;
      }

    }
    // No segment identified an element.
    return false;
  }


}
