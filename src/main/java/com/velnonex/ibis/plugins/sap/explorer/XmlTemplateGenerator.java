package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.sap.base.RfcFunction;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionParameter;
import com.velnonex.ibis.plugins.sap.base.SAPEscaper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;

/**
 * Builds XML templates for RFC function requests and responses.
 * Data type code 112 marks a structure parameter, 113 a table parameter.
 */
public class XmlTemplateGenerator implements XmlTemplateNames {

  /**
   * Logger
   */
  private static final IBISTracer Tracer =
    IBISTracer.getTracer(XmlTemplateGenerator.class);

  /**
   * Returns a set of tables used in export/import parameters
   *
   * @param rfcFunction the function
   * @return set containing the string table names
   */
  public static Set getTablesUsedInExportImport(RfcFunction rfcFunction)
  {
    // Names of table parameters that an import or export parameter points to. A HashSet is used,
    // so a table referenced from both directions appears once. A name is added only when the
    // function really has a table of that name.
    Set usedParams = new HashSet();
    Iterator it;
    RfcFunctionParameter tmp;
    RfcFunctionParameter table;

    //importing parameters
    it = rfcFunction.getImportParameterIterator();
    // A null iterator is treated as no parameters, not as an error.
    if(it != null)
    {
      while(it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        if(tmp.getDataType() == 113)
        {
          table = rfcFunction.getTable(tmp.getName());
          if(table!=null)
            usedParams.add(tmp.getName());
        }
      }
    }

    //exporting parameters
    it = rfcFunction.getExportParameterIterator();
    if(it != null)
    {
      while(it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        if(tmp.getDataType() == 113)
        {
          table = rfcFunction.getTable(tmp.getName());
          if(table!=null)
            usedParams.add(tmp.getName());
        }
      }
    }
    // Empty, never null, when no import or export parameter refers to an existing table.
    return usedParams;
  }

  /**
   * Builds the XML template which is sent to the SAP R/3 system.
   *
   * @param rfcFunction the function
   * @return the XML string
   * @throws Exception if creation of document fails
   */
  public static String createRequestXmlTemplate(RfcFunction rfcFunction) throws Exception
  {
    // The request holds only import parameters, in iterator order, followed by the remaining
    // tables.
    Tracer.debug("XmlTemplateGenerator - createRequestXmlTemplate: " +
        SAPEscaper.escape(rfcFunction.getName()));
    //create XML document
    Document document = DocumentHelper.createDocument();

    //add function root node
    Element root = document.addElement(ELEMENT_REQUEST_FUNCTION_ROOT);
    Element function = addFunction(root, rfcFunction);

    //add all import parameters as childs to the function node
    Iterator it;
    RfcFunctionParameter tmp;

    //import parameters
    it = rfcFunction.getImportParameterIterator();
    if(it != null)
    {
      while(it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        // Structures and tables are looked up on the function by parameter name. When the lookup
        // gives null, the parameter is left out entirely rather than written as a simple field.
        if (tmp.getDataType() == 112)
        {
          Tracer.debug(
            "XML template generator createRequestXmlTemplate - get struncture name: " +
            tmp.getName());
          RfcFunctionParameter structure = rfcFunction.getStructure(tmp.getName());
          Tracer.debug(
              "XML template generator createRequestXmlTemplate - get struncture: " +
              structure);
          if (structure != null)
            addStructure(function, structure);

        }
        else if (tmp.getDataType() == 113)
        {
          Tracer.debug(
            "XML template generator createRequestXmlTemplate - get table name: " +
            tmp.getName());
          RfcFunctionParameter table = rfcFunction.getTable(tmp.getName());
          Tracer.debug(
              "XML template generator createRequestXmlTemplate - get table: " +
              table);
          if (table != null)
            addTable(function, table);
        }
        else
        {
          // Every other data type becomes one element carrying its attributes.
          addParameter(function, tmp);
        }
      }
    }

    //add all tables not already used by import/export parameters
    if(rfcFunction.getTableSize() > 0)
    {
      // The used set also holds tables referenced by export parameters, so such a table never
      // appears in the request, not even as a standalone table.
      Set usedTables = getTablesUsedInExportImport(rfcFunction);
      it = rfcFunction.getTableIterator();
      while(it != null && it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        // Tables already written through an import parameter are skipped so no table element is
        // written twice. Changing tables are not separated here and go directly under the function
        // node.
        if(!usedTables.contains(tmp.getName()))
        {
          Tracer.debug(
            "XML template generator createRequestXmlTemplate - get table 2: " +
            tmp);
          addTable(function, tmp);
        }
      }
    }
    //convert document to string
    return convertDocumentToString(document);
  }

  /**
   * Creates a XML string of the function response
   *
   * @param rfcFunction the function
   * @return string
   * @throws Exception if creation fails
   */
  public static String createResponseXmlTemplate(RfcFunction rfcFunction)
    throws Exception
  {
    //create XML document
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement(ELEMENT_RESPONSE_FUNCTION_ROOT);

    Element function = addFunction(root, rfcFunction),
            outputParameterGroup,
            tableParameterGroup;

    // The output group is always created, even with no export parameters. The type value is
    // emitted exactly as spelled here.
    outputParameterGroup = function.addElement(OUTPUT_GROUP).addAttribute("type", "_seperator_");

    Iterator it;
    RfcFunctionParameter tmp;
    //export parameters
    it = rfcFunction.getExportParameterIterator();
    if (it != null)
    {
      while(it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        if (tmp.getDataType() == 112)
        {
          Tracer.debug(
              "XML template generator createResponseXmlTemplate - get struncture name: " +
              tmp.getName());
          RfcFunctionParameter structure = rfcFunction.getStructure(tmp.getName());
          Tracer.debug(
              "XML template generator createResponseXmlTemplate - get struncture: " +
              structure);
          if (structure != null)
            addStructure(outputParameterGroup, structure);
        }
        else if (tmp.getDataType() == 113)
        {
          Tracer.debug(
              "XML template generator createResponseXmlTemplate - get table name: " +
              tmp.getName());
          RfcFunctionParameter table = rfcFunction.getTable(tmp.getName());
          Tracer.debug(
              "XML template generator createResponseXmlTemplate - get table: " +
              table);
          if (table != null)
            addTable(outputParameterGroup, table);
        }
        else
        {
          addParameter(outputParameterGroup, tmp);
        }
      }
    }

    //table parameters
    if(rfcFunction.getTableCount() > 0)
    {
      // The tables group is created as soon as the function has tables. It may stay empty when
      // every table is referenced by a parameter or is a changing table.
      tableParameterGroup = function.addElement(TABLES_GROUP).addAttribute("type", "_seperator_");
      Set usedTables = getTablesUsedInExportImport(rfcFunction);
      it = rfcFunction.getTableIterator();
      while(it != null && it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        // Changing tables are excluded here and written under the changing group below, so each
        // table shows up in at most one group.
        if(!usedTables.contains(tmp.getName()) && !tmp.isChanging())
        {
          Tracer.debug(
            "XML template generator createResponseXmlTemplate - get table 2: " +
            tmp);
          addTable(tableParameterGroup, tmp);
        }
      }
    }

    if(rfcFunction.getChangingCount() > 0)
    {
      // getChangingCount only decides whether the group exists. The loop still walks the full
      // table iterator and keeps only tables flagged as changing.
      tableParameterGroup = function.addElement(CHANGING_GROUP).addAttribute("type", "_seperator_");
      // The used set depends only on the function, so it is the same as the one built for the
      // tables group.
      Set usedTables = getTablesUsedInExportImport(rfcFunction);
      it = rfcFunction.getTableIterator();
      while(it != null && it.hasNext())
      {
        tmp = (RfcFunctionParameter)it.next();
        if(!usedTables.contains(tmp.getName()) && tmp.isChanging())
        {
          Tracer.debug(
            "XML template generator createResponseXmlTemplate - get changing 3: " +
            tmp);
          addTable(tableParameterGroup, tmp);
        }
      }
    }

    //convert document to string
    return convertDocumentToString(document);
  }

  /**
   * Adds the function node to the given parent node.
   *
   * @param toElement the parent node
   * @param rfcFunction the function
   *
   * @return new function Element
   */
  private static Element addFunction(Element toElement, RfcFunction rfcFunction)
  {
    // The function name is escaped because it becomes an element name. Group and description are
    // passed as they are, as attribute values.
    Element function = toElement.addElement(SAPEscaper.escape(rfcFunction.getName()));
    function.addAttribute(ATTR_GROUP, rfcFunction.getGroup());
    function.addAttribute(ATTR_DESCRIPTION, rfcFunction.getShortDescription());

    return function;
  }

  /**
   * Adds a structure to the given parent node.
   *
   * @param toElement the parent node
   * @param structure the structure parameter
   */
  private static void addStructure(Element toElement, RfcFunctionParameter structure)
  {
    Tracer.debug("XML template generator - addStructure name: " + structure.getName());
    //add structure node
    Element str = toElement.addElement(SAPEscaper.escape(structure.getName()));
    str.addAttribute(ATTR_REQUESTED, (structure.isOptional() ? VALUE_REQUESTED_OPTIONAL : VALUE_REQUESTED_MANDATORY));
    str.addAttribute(ATTR_TYPE, "structure");
    // ATTR_TABLE_NAME is "table" and holds the table name from the definition. The kind of node is
    // carried separately in ATTR_TYPE.
    str.addAttribute(ATTR_TABLE_NAME, structure.getTableName());
    str.addAttribute(ATTR_DESCRIPTION, structure.getDescription());

    addStructureParameters(str, structure);
  }

  /**
   * Writes the table element with exactly one item child as a row template. The row's fields come
   * from the table's own members.
   */
  private static void addTable(Element toElement, RfcFunctionParameter table)
  {
    Tracer.debug("XML template generator - addTable name: " + table.getName());
    //add table node
    Element tab = toElement.addElement(SAPEscaper.escape(table.getName()));
    tab.addAttribute(ATTR_REQUESTED, (table.isOptional() ? VALUE_REQUESTED_OPTIONAL : VALUE_REQUESTED_MANDATORY));
    tab.addAttribute(ATTR_TYPE, "table");
    tab.addAttribute(ATTR_TABLE_NAME, table.getTableName());
    tab.addAttribute(ATTR_DESCRIPTION, table.getDescription());

    //add table item node
    Element row = tab.addElement(ELEMENT_TABLE_ITEM);
    //add the items of the table
    addStructureParameters(row, table);
  }

  /**
   * Adds the given structure members to the given parent node.
   *  @param parent the parent node
   * @param structure the structure
   */
  private static void addStructureParameters(Element parent, RfcFunctionParameter structure)
  {
    // Members are resolved against this structure, not the function, so nested structures and
    // tables recurse through addStructure and addTable to any depth. A nested lookup miss drops
    // the member silently. A null parent or member iterator adds nothing.
    Iterator parametersIterator = structure.getStructureParameterIterator();
    RfcFunctionParameter tmp;


    if (parent != null && parametersIterator != null)
    {
      while(parametersIterator.hasNext())
      {
        tmp = (RfcFunctionParameter)parametersIterator.next();
        if (tmp.getDataType() == 112)
        {
          Tracer.debug(
            "XML template generator addStructureParameters - get struncture name: " +
            tmp.getName());
          RfcFunctionParameter _structure = structure.getStructure(tmp.getName());
          Tracer.debug(
              "XML template generator addStructureParameters - get struncture: " +
              _structure);
          if (_structure != null)
            addStructure(parent, _structure);
        }
        else if (tmp.getDataType() == 113)
        {
          Tracer.debug(
            "XML template generator addStructureParameters - get table name: " +
            tmp.getName());
          RfcFunctionParameter table = structure.getTable(tmp.getName());
          Tracer.debug(
            "XML template generator addStructureParameters - get table: " +
            table);
          if (table != null)
            addTable(parent, table);
        }
        else
        {
          addParameter(parent, tmp);
        }
      }
    }
  }


  /**
   * Adds the given parameter to the parent node.
   *
   * @param element the parent node
   * @param param the parameter
   */
  private static void addParameter(Element element, RfcFunctionParameter param)
  {
    // A null parent or parameter is ignored without error. The length attribute is the internal
    // length written as a decimal string.
    if (element != null && param != null)
    {
      //add simple parameter element with its attributes
      element.addElement(SAPEscaper.escape(param.getName())).addAttribute(ATTR_REQUESTED,
                                            (param.isOptional() ?
                                             VALUE_REQUESTED_OPTIONAL
                                             : VALUE_REQUESTED_MANDATORY)).
          addAttribute(ATTR_TYPE, param.getDataTypeJCOCodeText()).
          addAttribute(ATTR_LENGTH,
          "" + param.getInternalLength()).addAttribute(ATTR_DEFAULT_VALUE,
          param.getDefaultValue()).addAttribute(ATTR_DESCRIPTION,
          param.getDescription());

    }
  }

  /**
   * Builds the XML template from the TreeTableModel
   *
   * @param treeTableModel the model
   * @param withAttributes if true, the attributes are set
   * @return the xml string
   * @throws Exception if xml document creation fails
   */
  public static String createXmlTemplate(
    FunctionParameterTreeTableModel treeTableModel, boolean withAttributes) throws Exception
  {
    //create XML document
    Document document = DocumentHelper.createDocument();

    //add function root node
    FunctionParameterTreeTableNode rootNode =
      (FunctionParameterTreeTableNode) treeTableModel.getRoot();

    // The root element is always written, whatever the root node's selection state. Only its
    // descendants are filtered.
    Element root = document.addElement(SAPEscaper.escape(rootNode.getName()));
    processChildren(rootNode, root, withAttributes);

    //convert document to string
    return convertDocumentToString(document);
  }

  /**
   * Scans the whole tree and adds an element for each selected sub node.
   *
   * @param node the tree node
   * @param element the parent element node
   * @param withAttributes if true, attributes are added
   */
  private static void processChildren(FunctionParameterTreeTableNode node, Element element,
      boolean withAttributes)
  {
    FunctionParameterTreeTableNode child;
    Element newElement;
    Enumeration children = node.children();
    while (children.hasMoreElements())
    {
      child = (FunctionParameterTreeTableNode) children.nextElement();
      newElement = createXmlElement(child, element, withAttributes);
      // An unselected node yields null, so its whole subtree is skipped even when descendants are
      // selected.
      if (newElement != null)
        processChildren(child, newElement, withAttributes);
    }
  }

  /**
   * Creates a new XML parent node element for a TreeNode if its selected.
   * If the node is selected, a new XmlElement is nested to the given parent Element and returned as well.
   * If the node is not selected, no element is added, and <code>null</code> is returned.
   *
   * @param currentNode the node
   * @param parentElement the parent element
   * @param withAttributes if true, attributes are set
   * @return the new element which is added to the parent or <code>null</code>,
   * if no element is added.
   */
  private static Element createXmlElement(FunctionParameterTreeTableNode currentNode,
                                   Element parentElement, boolean withAttributes)
  {
    if (!currentNode.isSelected())
      return null;

    Element childElement = parentElement.addElement(SAPEscaper.escape(currentNode.getName()));
    String requested, type, length, defaultValue, description;

    // Without attributes the template holds only the element skeleton.
    if (withAttributes)
    {
      requested = currentNode.getRequested();
      type = currentNode.getType();
      length = currentNode.getLength();
      defaultValue = currentNode.getDefaultValue();
      description = currentNode.getDescription();
      // Each attribute is written only when StringUtil.isSet accepts the value, so unset values
      // leave no attribute behind.
      addAttribute(childElement, ATTR_REQUESTED, requested);
      addAttribute(childElement, ATTR_TYPE, type);
      addAttribute(childElement, ATTR_LENGTH, length);
      addAttribute(childElement, ATTR_DEFAULT_VALUE, defaultValue);
      addAttribute(childElement, ATTR_DESCRIPTION, description);
      addAttribute(childElement, ATTR_REF, currentNode.getReference());
    }
    return childElement;
  }

  /**
   * Adds the given attribute to the given element if content is not empty.
   * @param element the element
   * @param name the attribute name
   * @param value the attribute value
   */
  private static void addAttribute(Element element, String name, String value)
  {
    if (StringUtil.isSet(value))
      element.addAttribute(name, value);
  }

  /**
   * Converts the document document to string
   *
   * @param document the xml document
   * @return the xml document as string
   * @throws Exception if conversion fails
   */
  private static String convertDocumentToString(Document document) throws Exception
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // Compact format: no indentation or line breaks are added.
    OutputFormat outputFormat = OutputFormat.createCompactFormat();
    outputFormat.setEncoding("UTF-8");
    try
    {
      XmlUtil.documentToOutputStream(document, outputStream, outputFormat);
    } catch (Exception ex)
    {
      // The cause is logged here and replaced by a localized message. The new exception does not
      // carry the original as its cause.
      Tracer.error(ex.getMessage(), ex);
      throw new Exception(
          BasePanel.getLangString(
          "BapiExplorer.Selection.search.templategenerationerror"));
    }

    // The bytes are written with the UTF-8 format setting and turned back into a String using the
    // server encoding.
    return outputStream.toString(ServerConfiguration.getServerEncoding());
  }

}
