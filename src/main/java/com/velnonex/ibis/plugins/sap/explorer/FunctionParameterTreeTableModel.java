/*
 * Builds a seven-column tree table from a dom4j XML template document. setXmlTemplateDocument
 * labels the root with the document's root element name, adds one node per function element, and
 * then walks that function's child elements. addParameterNode picks a branch by each element's
 * "type" attribute: table, structure, separator or plain field. Table, structure and separator
 * branches recurse back into it for nested elements. Each new node is built by
 * addGeneralParameterNode from the element's attributes. The four static arrays are index-aligned,
 * so entry i of each describes column i.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.treetable.DynamicTreeTableModel;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;
import com.velnonex.ibis.plugins.sap.base.SAPEscaper;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class FunctionParameterTreeTableModel extends 
					DynamicTreeTableModel implements XmlTemplateNames
{
	/**
	 * The node given to the constructor. setXmlTemplateDocument appends to it and does not clear
	 * it, so removeAll must run first when a second template is loaded into the same model.
	 */
	private final FunctionParameterTreeTableNode root;
	
	/**
	 * Column labels, in the same order as the getter, setter and class arrays below.
	 */
	private static final String[] columnNames = new String[]
	{
		BasePanel.getLangString("BapiExplorer.Generation.table.column.name"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.type"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.ref"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.length"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.requested"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.default"),
		BasePanel.getLangString("BapiExplorer.Generation.table.column.description")
	};
	
	private static final String[] getterMethodNames = new String[]
    {
        "getName",
        "getType",
        "getReference",
        "getLength",
        "getRequested",
        "getDefaultValue",
        "getDescription"
    };

    /**
     * Only column 0 has a setter; a null entry leaves that column without a setter.
     */
    private static final String[] setterMethodNames = new String[]
    {
        "setName",
        null,
        null,
        null,
        null,
        null,
        null
    };
    
    /**
     * Column 0 is declared as TreeTableModel, the type a tree table uses for the column that draws
     * the tree; the other columns are strings.
     */
    private static final Class[] classes = new Class[]
    {
        TreeTableModel.class,
        String.class,
        String.class,
        String.class,
        String.class,
        String.class,
        String.class
    };

	public FunctionParameterTreeTableModel(FunctionParameterTreeTableNode root) 
	{
		super(root, columnNames, getterMethodNames, setterMethodNames, classes);
		this.root = root;
	}
	
	@SuppressWarnings("unchecked")
	public void setXmlTemplateDocument(Document xmlTemplateDocument)
	{
		Element rootElement = xmlTemplateDocument.getRootElement();
		// The root element's name is used as-is, while function and parameter names below are
		// unescaped.
		root.setUserObject(rootElement.getName());

		for (Iterator calls = rootElement.elementIterator(); calls.hasNext();)
		{
			Element function = (Element) calls.next();
			FunctionParameterTreeTableNode functionNode = new FunctionParameterTreeTableNode(
					SAPEscaper.unescape(function.getName()));
			root.add(functionNode);
			// The root path is announced first and then the new function's path, before any
			// parameters are added beneath it.
			fireTreeStructureChanged(this, getPathToRoot(root), null, null);
			fireTreeStructureChanged(this, getPathToRoot(functionNode), null, null);
			addParameter(functionNode, function);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addParameter(FunctionParameterTreeTableNode parentNode, Element param)
	{
		for (Iterator parameters = param.elementIterator(); parameters.hasNext();)
		{
			Element parameter = (Element) parameters.next();
			addParameterNode(parentNode, parameter);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addParameterNode(FunctionParameterTreeTableNode parentNode, Element parameter)
	{
		String type = parameter.attributeValue("type");
		// An element with no "type" attribute is skipped together with all of its children.
		if( type != null )
		{
			// The match ignores case, so "TABLE" and "table" take the same branch.
			if (type.equalsIgnoreCase("table")) //isTable
			{
				addTableParameterNode(parentNode, parameter);
			} else if (type.equalsIgnoreCase("structure")) //isStructure 
			{
				addStructureParameterNode(parentNode, parameter);
			} else if("_seperator_".equalsIgnoreCase(type))
			{
				FunctionParameterTreeTableNode sNode = new FunctionParameterTreeTableNode(SAPEscaper.unescape(parameter.getName()));
				parentNode.add(sNode);
				for(Iterator sParameters = parameter.elementIterator();sParameters.hasNext();)
				{
					Element sParameter = (Element)sParameters.next();
					addParameterNode(sNode, sParameter);
				}
			}
			else
			{
				addGeneralParameterNode(parentNode, parameter);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addStructureParameterNode(FunctionParameterTreeTableNode node, Element parameter)
	{
		// A structure gets its own row, and its child elements become rows beneath it.
		FunctionParameterTreeTableNode structureParameterNode = addGeneralParameterNode(node, parameter);
		addParameter(structureParameterNode, parameter);
	}

	@SuppressWarnings("unchecked")
	private void addTableParameterNode(FunctionParameterTreeTableNode node, Element parameter)
	{
		FunctionParameterTreeTableNode tableParameterNode = addGeneralParameterNode(node, parameter);
		// Only the first "item" child is expanded, and other children of the table element are not
		// shown. For example, a table element containing one item element holding two fields gives
		// table → item → two field rows.
		Element tableItemElement = parameter.element("item");
		if(tableItemElement != null)
		{
			FunctionParameterTreeTableNode tableItemNode = addGeneralParameterNode(tableParameterNode, tableItemElement);
			addParameter(tableItemNode, tableItemElement);
		}
	}

	private FunctionParameterTreeTableNode addGeneralParameterNode(
			FunctionParameterTreeTableNode node, 
			Element parameter) 
	{
		String name = SAPEscaper.unescape(parameter.getName());
        String type = parameter.attributeValue("type");
        String length = parameter.attributeValue("length");
        // The "req" attribute fills the requested column, and the "table" attribute below fills
        // the reference column.
        String requested = parameter.attributeValue("req");
        String defaultValue = parameter.attributeValue("default");
        String description = parameter.attributeValue("description");
        String reference = parameter.attributeValue("table");
        
        
        FunctionParameterTreeTableNode newNode = new FunctionParameterTreeTableNode(
        		name, 
        		type != null  ? type.toUpperCase() : null,
        		length,
        		requested,
        		defaultValue,
        		description,
                reference);
        
        node.add(newNode);
       	// An event is fired for every single node added, so a large template produces one event
       	// per row.
       	fireTreeStructureChanged(this, getPathToRoot(newNode), null, null);
        
        return newNode;
	}
	
	@SuppressWarnings("deprecation")
	public void removeAll()
	{
		// Detaches every function from the root, and this method fires no model event itself.
		root.removeAllChildren();
	}
	
}
