/*
 * Reads one structure definition from a configuration element: its name, three delete and
 * conversion flags parsed by CommonHelper.parseBoolean, and a root TableDef from the first Table
 * child. isValid needs a non-empty name and a root table that passed its own check.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import com.velnonex.ibis.plugins.dbobject.DBObjectConnector;

import org.dom4j.Element;

/**
* The class holds the DBStructure definition
* 
* 
* 
*/
public class DBStructureDescription
{

	private String name = null;
	private boolean delObsoleteChildren = false;
	private boolean softDel = false;
	private boolean autoSQLConv = true;
	private TableDef rootTable = null;

	@SuppressWarnings("unchecked")
	public DBStructureDescription(Element el)
	{
		name = CommonHelper.getAttributeValue(el, "DBStructureName", null);
		name = CommonHelper.checkEmpty(name, null);

		softDel = CommonHelper.parseBoolean(CommonHelper.getAttributeValue(el, "SoftDelete", "false"));
		delObsoleteChildren = CommonHelper.parseBoolean(CommonHelper.getAttributeValue(el, "DeleteObsoleteChilds", "false"));
		// A flag given in any form other than y, yes, ja or true reads as false, so
		// AutoInsertUpdateConversion is true only when absent or spelled that way.
		autoSQLConv = CommonHelper.parseBoolean(CommonHelper.getAttributeValue(el, "AutoInsertUpdateConversion", "true"));

		Element eTable = el.element("Table");
		TableDef table = null;
		if (eTable != null)
		{
			table = new TableDef(eTable);
			if (table.isValid())
			{
				rootTable = table;
			}
			else
			{
				DBObjectConnector.Tracer.error("Found wrong Table. Check your configuration");
			}
		}

	}

	public boolean isValid()
	{
		return (name != null && rootTable != null);
	}

	public boolean isAutoSQLConv()
	{
		return autoSQLConv;
	}

	public String getName()
	{
		return name;
	}

	public TableDef getRootTable()
	{
		return rootTable;
	}

	public boolean isDelObsoleteChildren()
	{
		return delObsoleteChildren;
	}

}
