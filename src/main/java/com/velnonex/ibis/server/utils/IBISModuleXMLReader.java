/*
 * Reads module definitions from workflow or module XML into GlobalModuleData objects. Module
 * elements are found by walking down through nested elements until a ModuleGroup element is
 * reached; the direct Module children of each ModuleGroup are collected. Each collected element is
 * converted with the reader's user name. If conversion throws VelnonexException, a minimal record
 * is built from the ModuleName, ModuleUId and PluginName texts, and the optional error handler is
 * notified. Results are keyed by lower-cased module name, so a later duplicate replaces an earlier
 * one.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IBISModuleXMLReader {

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISModuleXMLReader.class);

  private final String userName;

  /**
   * May be null, as the one-argument constructor passes; parse failures are then only traced.
   */
  private final ModuleParsingErrorHandler moduleParsingErrorHandler;

  public IBISModuleXMLReader(String userName){
    this(userName, null);
  }
  
  public IBISModuleXMLReader(String userName, ModuleParsingErrorHandler moduleParsingErrorHandler) {
    this.userName = userName;
    this.moduleParsingErrorHandler = moduleParsingErrorHandler;
  }

  public static GlobalModuleData parseModulesXMLWithSingleModule(
      Element ibisWorkflowElement) throws Exception {
    return parseModulesXMLWithSingleModule(ibisWorkflowElement, null);
  }

  public static GlobalModuleData parseModulesXMLWithSingleModule(
      Element ibisWorkflowElement, String userName) throws Exception {
    
    List<Element> moduleElements = getModuleElements(ibisWorkflowElement);

    // Exactly one module is required. For example, a ModuleGroup holding two Module children
    // throws "unexpected number of module elements: 2", and no modules throws with 0.
    if (moduleElements.size() != 1) {
      throw new Exception("unexpected number of module elements: "
          + moduleElements.size());
    }

    return GlobalModuleData.fromElement(moduleElements.get(0), userName);
  }
  
  public Map<String, GlobalModuleData> parseModulesXMLWithNamesInputStream(
      final InputStream inStream) throws VelnonexException {    
    //load stream into document
    Document moduleDocument;
    try {
      // Any parse failure becomes a VelnonexException with message DocumentParseException, and the
      // original exception is kept as the cause.
      moduleDocument = XmlW3CUtil.getDocument(inStream);
    } catch (Exception e) {
      throw new VelnonexException("DocumentParseException", e);
    }

    return parseModuleXMLElementsWithNames(moduleDocument.getDocumentElement());
  }

  public List<GlobalModuleData> parseModuleXMLElements(
      final Element elementWithModuleElementChildren) {
    Map<String, GlobalModuleData> moduleDataMap = parseModuleXMLElementsWithNames(elementWithModuleElementChildren);

    // List order follows HashMap iteration, not document order, and name duplicates have already
    // been collapsed.
    return new ArrayList<GlobalModuleData>(moduleDataMap.values());
  }

  public Map<String, GlobalModuleData> parseModuleXMLElementsWithNames(
      final Element elementWithModuleElementChildren) {
    HashMap<String, GlobalModuleData> moduleDataByNames = new HashMap<String, GlobalModuleData>();

    //for each module    
    for (Element moduleElement : getModuleElements(elementWithModuleElementChildren)) {
      GlobalModuleData globalModuleData;

      try {
        //Fill module data from the element
        globalModuleData = GlobalModuleData.fromElement(
            moduleElement, userName);
      } catch (VelnonexException e) {
        Tracer.error(e);
        // Conversion failures do not abort the loop; the remaining modules are still read.
        globalModuleData = tryToGetMinimalGlobalModuleData(moduleElement, e);
      }

      // Null only when the fallback found no ModuleName text; such a module is dropped from the
      // result.
      if (globalModuleData != null) {
        // Keys are lower-cased, so "Orders" and "ORDERS" collide; the later element wins and a
        // warning is traced.
        GlobalModuleData previousValue = moduleDataByNames.put(
            globalModuleData.getModuleName().toLowerCase(), globalModuleData);

        if (previousValue != null) {
          Tracer.warn("readModuleStructure: duplicate module found: "
              + globalModuleData.getModuleName());
        }
      }
    }

    return moduleDataByNames;
  }

  private GlobalModuleData tryToGetMinimalGlobalModuleData(Element moduleElement,
      VelnonexException e) {
    GlobalModuleData globalModuleData = null;
    
    String moduleNameAsString = XmlW3CUtil.getElementTextByName(
        moduleElement, "ModuleName");
    
    // Without a ModuleName there is no key for the map, so null is returned; the handler is still
    // called, with a placeholder name.
    if (moduleNameAsString != null) {
      String moduleUId = XmlW3CUtil.getElementTextByName(moduleElement,
          "ModuleUId");
      String pluginName = XmlW3CUtil.getElementTextByName(moduleElement,
          "PluginName");
      ModuleName moduleName = new ModuleName(moduleNameAsString);
      
      globalModuleData = new GlobalModuleData(moduleName, pluginName, moduleUId);
      // The fallback record is marked active and given the reader's user; other fields keep
      // whatever the three-argument constructor sets.
      globalModuleData.setIsActive(true);
      globalModuleData.setUser(userName);
    }

    if (moduleParsingErrorHandler != null) {
      moduleParsingErrorHandler.errorOccurred(e, moduleNameAsString != null ? moduleNameAsString: "[No module name found]");
    }
    return globalModuleData;
  }

  public static List<Element> getModuleElements(Element parentNode) {
    List<Element> moduleElementsListToAddTo = new ArrayList<Element>();

    addModuleElementsToList(parentNode, moduleElementsListToAddTo);

    return moduleElementsListToAddTo;
  }

  private static void addModuleElementsToList(final Element parentNode,
      final List<Element> moduleElementsListToAddTo) {
    NodeList parentNodeChildNodesList = parentNode.getChildNodes();

    //if this is the ModuleGroup, add all "Module" nodes directly
    if (parentNode.getNodeName().equalsIgnoreCase("ModuleGroup")) {
      for (int i = 0; i < parentNodeChildNodesList.getLength(); i++) {
        Node tmpNode = parentNodeChildNodesList.item(i);
        if (tmpNode.getNodeName().equalsIgnoreCase("Module")) {
          moduleElementsListToAddTo.add((Element) tmpNode);
        }
      }
    } else {
      //Otherwise, traverse all child nodes and delegate
      for (int i = 0; i < parentNodeChildNodesList.getLength(); i++) {
        Node childNode = parentNodeChildNodesList.item(i);
        // Text, comment and other non-element nodes are skipped; the node-type check is what
        // allows the cast to Element.
        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
          addModuleElementsToList((Element) childNode, moduleElementsListToAddTo);
        }
      }
    }
  }

  /**
   * Callers subclass this to collect per-module failures; it receives the caught exception and the
   * module name or placeholder.
   */
  public static abstract class ModuleParsingErrorHandler {
    public abstract void errorOccurred(final Throwable e, String moduleName);
  }

}
