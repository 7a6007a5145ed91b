/*
 * Searches the inside of the diagrams visible to the caller for the search texts and reports each
 * hit as a DiagramContentResult. doSearch walks the workflows from getWorkflowsForUser. For
 * non-technical ones it checks each module's name, its property values and its outgoing transition
 * names from the module data. For every workflow it also reads the diagram frames as dom4j
 * elements to check module and connection names. All hits pass through setContentSearchResult into
 * one list, returned in the order found, while the repository search returns an empty list.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.globalsearch.result.DiagramContentResult;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DiagramContentSearch extends AbstractGlobalSearch {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DiagramContentSearch.class);

  /**
   * Type label given to connection hits, and to transition hits whose transition has no type of
   * its own.
   */
  private static final String CONNECTION_ELEMENT_TYPE = "Connection line";
  private static final String ELEMENT_NAME_MODULENAME = "ModuleName";
  private static final String ELEMENT_NAME_MODULEID = "ModuleId";
  public static final String ELEMENT_NAME_CONNECTION = "Connection";

  public DiagramContentSearch(String[] searchText, short searchType) {
    super(searchText, searchType);
  }

  @Override
  public List<? extends GlobalSearchResult> doSearch() {
    Tracer.debugf(" Start global search for content of diagrams for user : %s and Additional Group: %s", user,
            switchUserGroup);
    List<GlobalSearchResult> diagramContentResultList = new ArrayList<>();
    for (WorkflowData workflowData : getWorkflowsForUser()) {
      // Only non-technical diagrams have their module data searched, and the test ignores case, so
      // "Technical" is skipped too. Because frames are searched for every diagram, a matching
      // module name in a non-technical diagram can be reported twice: once from its module data
      // and once from its frame.
      if (!workflowData.getWorkflowType().equalsIgnoreCase("technical")) {
        // Search Content of non-technical diagrams
        List<WorkflowModuleData> moduleList = workflowData.getModuleList();
        for (WorkflowModuleData moduleData : moduleList) {
          checkForModuleName(moduleData, workflowData, diagramContentResultList);
          checkForProperties(moduleData, workflowData, diagramContentResultList);
          checkForWorkflowsWithoutConnectionLines(workflowData, moduleData, diagramContentResultList);
        }
      }
      // Search Content of all diagrams
      searchDiagramElements(workflowData, diagramContentResultList);
    }
    Tracer.debugf(" End global search for content of diagrams for user : %s and Additional Group: %s", user,
            switchUserGroup);
    return diagramContentResultList;
  }

  // Search for the names of the outgoing transitions of the module
  private void checkForWorkflowsWithoutConnectionLines(WorkflowData workflowData, WorkflowModuleData moduleData,
      List<GlobalSearchResult> diagramContentResultList) {
    // A module without an out-ID map adds nothing; each transition in the map is matched by its
    // name alone.
    if (moduleData.getModuleOutIds() != null) {
      for (I_WorkflowTransition transition : moduleData.getModuleOutIds().values()) {
        if (globalSearchMatcher.match(transition.getName())) {
          String type = transition.getType() != null ? transition.getType() : CONNECTION_ELEMENT_TYPE;
          setContentSearchResult(transition.getName(), transition.getConnectionID(), type, workflowData
                  .getWorkflowNameObject().getName(), workflowData.getWorkflowType(), workflowData.getUser(),
                  diagramContentResultList);
        }
      }
    }
  }

  @Override
  public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID,
      String switchUserGroup) throws VelnonexException {
    // Diagram content has no repository search, so an immutable empty list is returned.
    return Collections.emptyList();
  }

  private void checkForProperties(WorkflowModuleData moduleData, WorkflowData workflowData,
      List<GlobalSearchResult> diagramContentResultList) {
    // Check module properties for global search keyword
    if (moduleData.getWFModulePropertyHandler() != null) {
      // The property handler is serialized to XML and flattened to text so that one match call
      // covers all property values. A hit is reported under the module's name and ID, not under
      // the property.
      String propertyHandlerInXML = moduleData.getWFModulePropertyHandler().saveToString();
      String propertyValues = extractPropertyValuesFromPropertyHandlerInXml(propertyHandlerInXML);
      if (globalSearchMatcher.match(propertyValues)) {
        setContentSearchResult(moduleData.getModuleNameObject().getName(), moduleData.getModuleId(),
                moduleData.getWorkflowModuleType(), workflowData.getWorkflowNameObject().getName(),
                workflowData.getWorkflowType(), workflowData.getUser(), diagramContentResultList);
      }
    }
  }

  // Search for name of the module
  private void checkForModuleName(WorkflowModuleData moduleData, WorkflowData workflowData,
      List<GlobalSearchResult> diagramContentResultList) {
    // The null check keeps a nameless module from reaching the matcher.
    if (moduleData.getModuleNameObject().getName() != null
            && globalSearchMatcher.match(moduleData.getModuleNameObject().getName())) {
      setContentSearchResult(moduleData.getModuleNameObject().getName(), moduleData.getModuleId(),
              moduleData.getWorkflowModuleType(), workflowData.getWorkflowNameObject().getName(),
              workflowData.getWorkflowType(), workflowData.getUser(), diagramContentResultList);
    }
  }

   /**
    * Concatenates the text content of every element in the document with no separator. An
    * element's text content includes that of its descendants, so nested text repeats:
    * <a><b>x</b></a> yields "xx". Any failure to parse or read gives an empty string, which is
    * then handed to the matcher.
    */
   private String extractPropertyValuesFromPropertyHandlerInXml(String xml) {
      try {

        Document doc = XmlW3CUtil.getDocument(xml);

        // Get all Elements which are inside of the PropertyHandler
        NodeList nodeList = doc.getElementsByTagName("*");

        // Iterate through the elements and take the values
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodeList.getLength(); i++) {
            sb.append(nodeList.item(i).getTextContent());
        }
        return sb.toString();
    } catch (Exception e) {
        Tracer.error("Error in converting to text");
        return "";
    }
  }


  // Search for the name and the id of the elements
  private void searchDiagramElements(WorkflowData workflowData, List<GlobalSearchResult> diagramContentResultList) {
    for (Element wfModuleElement : workflowData.getFramesAsDom4JElements()) {
      getDiagramElements(workflowData, diagramContentResultList, wfModuleElement);
    }
  }

  private void getDiagramElements(WorkflowData workflowData, List<GlobalSearchResult> diagramContentResultList, Element wfModuleElement) {
    // Frames with no content are skipped. Otherwise the value of the first attribute is taken as
    // the module type, so such a frame must carry at least one attribute.
    if (!wfModuleElement.content().isEmpty()) {
      String moduleType = wfModuleElement.attributes().get(0).getValue();
      // Discard endLoop modules to avoid duplicate module information (same moduleID and name)
      if (moduleType.equals("endLoop")) {
        return;
      }
      String moduleName = "";
      String moduleID = "";
      // Walks the direct children, ignoring text and other non-element nodes. The last ModuleName
      // and ModuleId elements seen give the name and ID, and each Connection child is searched on
      // its own.
      List<Node> contentList = wfModuleElement.content();
      ListIterator<Node> iterator = contentList.listIterator();
      while (iterator.hasNext()) {
        Node node = iterator.next();
        if (node instanceof DefaultElement) {
          DefaultElement moduleElement = (DefaultElement) node;
          String elementName = moduleElement.getName();
          String elementValue = moduleElement.getText();
          moduleName = getModuleName(elementName, moduleName, elementValue);
          moduleID = getModuleID(elementName, moduleID, elementValue);
          if (DiagramContentSearch.ELEMENT_NAME_CONNECTION.equals(elementName)) {
            getConnectionLineDetails(workflowData, diagramContentResultList, moduleElement);
          }
        }
      }
      // Search for module name in diagram elements
      if (globalSearchMatcher.match(moduleName)) {
        setContentSearchResult(moduleName, moduleID, moduleType, workflowData.getWorkflowNameObject().getName(),
                workflowData.getWorkflowType(), workflowData.getUser(), diagramContentResultList);
      }
    }
  }

  /**
   * Returns elementValue when the element is ModuleId and otherwise the ID passed in, so the
   * caller keeps the last ModuleId seen.
   */
  private String getModuleID(String elementName, String moduleID, String elementValue) {
    if (DiagramContentSearch.ELEMENT_NAME_MODULEID.equals(elementName)) {
      moduleID = elementValue;
    }
    return moduleID;
  }

  /**
   * Same pattern as getModuleID, applied to the ModuleName element.
   */
  private String getModuleName(String elementName, String moduleName, String elementValue) {
    if (DiagramContentSearch.ELEMENT_NAME_MODULENAME.equals(elementName)) {
      moduleName = elementValue;
    }
    return moduleName;
  }

  // Search for the connection name in the diagram elements
  private void getConnectionLineDetails(WorkflowData workflowData,
      List<GlobalSearchResult> diagramContentResultList, DefaultElement moduleElement) {
    String connectioName = "";
    String connectionId = "";
    // Scans the connection's direct children: a later ConnectionName or ConnectionId replaces an
    // earlier one. A missing one stays empty, giving result names such as "(c3)" or "Yes()".
    ListIterator<Node> iteratorForConnection = moduleElement.content().listIterator();
    while (iteratorForConnection.hasNext()) {
      Node connectionNode = iteratorForConnection.next();
      if ("ConnectionName".equals(connectionNode.getName())) {
        connectioName = connectionNode.getText();
      }
      if ("ConnectionId".equals(connectionNode.getName())) {
        connectionId = connectionNode.getText();
      }
    }
    if (globalSearchMatcher.match(connectioName)) {
      setContentSearchResult(connectioName, connectionId, CONNECTION_ELEMENT_TYPE, workflowData
              .getWorkflowNameObject().getName(), workflowData.getWorkflowType(), workflowData.getUser(),
              diagramContentResultList);
    }
  }

  private void setContentSearchResult(String elementName, String elementID, String type, String workflowname,
          String diagramType, String user, List<GlobalSearchResult> diagramResultList) {
    final DiagramContentResult diagramContentResult = new DiagramContentResult();
    // The ID is appended in parentheses, so module "Approve" with ID "17" is shown as
    // "Approve(17)". A null ID shows as "Approve(null)" through string concatenation.
    diagramContentResult.setName(elementName + "(" + elementID + ")");
    diagramContentResult.setType(type);
    diagramContentResult.setContentWorkflowName(workflowname);
    diagramContentResult.setOwner(user);
    diagramContentResult.setDiagramType(diagramType);
    diagramResultList.add(diagramContentResult);
  }

  @Override
  public String getGlobalSearchArea() {
    // Used by GlobalSearchCallable as the key of its result map.
    return "Diagram Content";
  }
}
