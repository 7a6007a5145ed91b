/*
 * Models a tree of table rows from a JDBC structure document: each node keeps its table name, an
 * action verb and an ordered map of column values and child lists, built recursively from dom4j
 * elements by the constructors and initFields. compare matches a received tree against one read
 * from the database by primary-key expression from TableDef and marks children update, insert or
 * delete. toElement and writeOutBOs turn trees back into XML of the same JDBCStructure, MetaData
 * and Data shape the root constructor reads. toString gives an indented text dump.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import com.ctc.wstx.stax.WstxEventFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.plugins.dbobject.DBObjectConnector;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.STAXEventWriter;

/**
* JDBC Business Object representation
* 
* 
* 
*/
public class BusObject
{
	public static final IBISTracer Tracer = IBISTracer.getTracer(DBObjectConnector.class);

	private BusObject parent = null;
	private String dbVerb = null;
	private String dbStrucName = null;
	private String rootBO = null;
	/**
	 * Keyed by element name in document order; a value is a String for a column, an ArrayList of
	 * child BusObject for a child table, or null when set so through setValueByName.
	 */
	private HashMap attributes = new LinkedHashMap();

	/**
	 * Joins the values of the table's primary-key fields in TableDef order, each preceded by "|":
	 * key fields ID=7 and VER=2 give "|7|2". A missing value appears as "|null", and a table with
	 * no key fields yields an empty string.
	 */
	public String getUIDExpression(TableDef table)
	{
		ArrayList apk = table.getPKFields();
		String sRet = "";

		for (int i = 0; i < apk.size(); i++)
			sRet += "|" + this.getValueByName(((FieldDef) apk.get(i)).getTagFieldName());

		return sRet;
	}

	public BusObject()
	{
	}

	/**
	 * Compares received BusObject (as this) with DB structure (as boComp)
	 * 
	 * @param boComp
	 *           object we read from DB
	 * @param tab
	 *           TableDef we compare this against
	 * @throws DBObjectConnException
	 *            if something happens.
	 */
	public void compare(BusObject boComp, TableDef tab) throws DBObjectConnException
	{
		// A node without child lists has nothing to match, so recursion stops here before the
		// table names are checked.
		if (hasChildren() == false)
			return;

		if (!rootBO.equals(boComp.getRootBO())) //both business objects does not belongs together -> DBObjectConnException
			throw new DBObjectConnException("Can't compare two different BO's: " + rootBO + " and "
					+ boComp.getRootBO());

		try
		{
			Iterator i = attributes.keySet().iterator();
			while (i.hasNext())
			{
				//iterate childtables
				Object name = i.next();
				Object value = attributes.get(name);

				if (value != null)
				{
					if (value instanceof ArrayList)
					{
						ArrayList aThis = (ArrayList) value;
						ArrayList aThat = boComp.getAttributeValue((String) name);

						if (aThat == null)//no corresponding child was found so
							throw new DBObjectConnException("No according attribute found for: " + name);

						for (int x = 0; x < aThis.size(); x++) //List: all current children (belonging to attribute)
						{
							BusObject bo = (BusObject) aThis.get(x);
							// Each child is matched through the TableDef of its own table, looked
							// up by name under the current table.
							TableDef cTab = tab.findChildTable(bo.getRootBO());//TableDef belonging to BO.
							
							BusObject boCorr = findCorrespChild(bo.getUIDExpression(cTab), aThat, cTab);

							if (boCorr != null) //there is already exists child with according base
							{
								bo.setDBVerb("update", false);//set update for current child
								bo.compare(boCorr, cTab);//recursion
							}
							else
								bo.setDBVerb("insert", true);//set insert for current child, if no according child found.

							// Matched database children are taken out of aThat, so whatever is
							// left after the loop has no counterpart in the received object; for
							// lists built by initFields, a null boCorr leaves the list unchanged.
							aThat.remove(boCorr);
						}

						for (int y = 0; y < aThat.size(); y++)
							//i.e. -> all children still in aThat  (not in aThis) are so too much.
							((BusObject) aThat.get(y)).setDBVerb("delete", true);

						// setAttributeValue appends to the existing list, so the delete-marked
						// leftovers join this object's own children and later steps see updates,
						// inserts and deletes together; replacing the value of an existing key
						// does not disturb the LinkedHashMap's key iterator.
						setAttributeValue((String) name, aThat);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including the DBObjectConnException thrown above, is rethrown as a
			// new DBObjectConnException whose message is the caught exception's toString, and the
			// original stack trace is not kept.
			throw new DBObjectConnException(e.toString());
		}
	}

	//find child in DB objects, which belongs to given key
	private BusObject findCorrespChild(String key, ArrayList children, TableDef tab)
	{
		// Returns the first child whose key expression, computed with the same TableDef, equals
		// key ignoring case, or null if none matches.
		String s = "";

		for (int i = 0; i < children.size(); i++)
		{
			s = ((BusObject) children.get(i)).getUIDExpression(tab);
			if (CommonHelper.comapreStrings(key, s))
				return (BusObject) children.get(i);
		}
		return null;
	}

	/**
	 * Generates a DOM tree using dom4j (dom)
	 * 
	 * @return the table element of this business object
	 */
	public Element toElement()
	{
		// Uses the table name as the element name with Type="table", the marker initFields looks
		// for, so the output parses back into an equal tree; columns become text elements, null
		// columns empty elements, child lists nested table elements.
		DocumentFactory df = DocumentFactory.getInstance();
		Element table = null;

		if (rootBO != null)
			table = df.createElement(rootBO).addAttribute("Type", "table");
		else
			table = df.createElement("NORootBO").addAttribute("Type", "table");

		if (dbVerb != null && !dbVerb.equals(""))
			table.addAttribute("DBVerb", dbVerb);

		Iterator i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			Object name = i.next();
			Object value = attributes.get(name);

			if (value != null)
			{
				if (value instanceof String)
					table.addElement((String) name).addText((String) value);
				else
				{
					if (value instanceof ArrayList)
					{
						ArrayList a = (ArrayList) value;
						for (int z = 0; z < a.size(); z++)
						{
							BusObject bo = (BusObject) a.get(z);
							table.add(bo.toElement());
						}
					}
				}
			}
			else
				table.addElement((String) name);
		}

		return table;
	}

	/**
	 * Generates a DOM tree using dom4j and writes it to out-stream
	 * 
	 * @param al
	 * @param out
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void writeOutBOs(ArrayList al, OutputStream out) throws IOException, XMLStreamException
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("writeOutAsDocument");
		// Events are streamed straight to out through the Woodstox StAX factories; only the
		// subtree of each object in al is built in memory by toElement.
		XMLEventFactory xmlEventFactory = new WstxEventFactory();
		XMLEventWriter writer = new WstxOutputFactory().createXMLEventWriter(out);

		writer.add(xmlEventFactory.createStartDocument());
		writer.add(xmlEventFactory.createStartElement("", "", "JDBCStructure"));

		writer.add(xmlEventFactory.createStartElement("", "", "MetaData"));
		writer.add(xmlEventFactory.createStartElement("", "", "DBVerb"));
		// Placeholders keep MetaData complete when verb or structure name is unset; the values
		// written are this object's own, not those of the objects in al.
		writer.add(xmlEventFactory.createCharacters(dbVerb != null ? dbVerb : "NoDBVerb"));
		writer.add(xmlEventFactory.createEndElement("", "", "DBVerb"));
		writer.add(xmlEventFactory.createStartElement("", "", "DBStructureName"));
		writer.add(xmlEventFactory.createCharacters(dbStrucName != null ? dbStrucName : "NoDBStrucName"));
		writer.add(xmlEventFactory.createEndElement("", "", "DBStructureName"));
		writer.add(xmlEventFactory.createEndElement("", "", "MetaData"));

		writer.add(xmlEventFactory.createStartElement("", "", "Data"));

		STAXEventWriter staxWriter = new STAXEventWriter(writer);

		if (al != null)
			for (int i = 0; i < al.size(); i++)
				if (al.get(i) instanceof BusObject)
					staxWriter.writeElement(((BusObject) al.get(i)).toElement());

		writer.add(xmlEventFactory.createEndElement("", "", "Data"));
		writer.add(xmlEventFactory.createEndElement("", "", "JDBCStructure"));

		writer.flush();
		writer.close();

		if (null != al && Tracer.isDebugEnabled())
			Tracer.debug("writeOutAsDocument retuning doc. (" + al.size() + " bo's) ");

	}

	//slow string rep genarator of class
	private StringBuffer toStr(String ident)
	{
		// Each nesting level adds one tab to ident; a table prints a begin line with its verb if
		// set, one name: [value] line per column, its children's blocks, and a matching end line.
		StringBuffer me = new StringBuffer();
		me.append(ident);
		me.append(rootBO != null ? rootBO : "NORootBO");
		me.append(": {Table::begin}");
		if (dbVerb != null && !dbVerb.equals(""))
			me.append(" {DBVerb::" + dbVerb + "}");
		me.append(CommonHelper.CR);

		Iterator i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			Object name = i.next();
			Object value = attributes.get(name);

			if (value != null)
			{
				if (value instanceof String)
				{
					me.append(ident + "	");
					me.append((String) name);
					me.append(": [");
					me.append((String) value);
					me.append("]");
					me.append(CommonHelper.CR);
				}
				else
				{
					if (value instanceof ArrayList)
					{
						ArrayList a = (ArrayList) value;
						for (int z = 0; z < a.size(); z++)
						{
							BusObject bo = (BusObject) a.get(z);
							me.append(bo.toStr(ident + "	"));
						}
					}
				}
			}
			else
			{
				me.append(ident + "	");
				me.append((String) name);
				me.append(": []");
				me.append(CommonHelper.CR);
			}
		}
		me.append(ident);
		me.append(rootBO != null ? rootBO : "NORootBO");
		me.append(": {Table::end}");
		me.append(CommonHelper.CR);

		return me;
	}

	@Override
	public String toString()
	{
		StringBuffer doc = new StringBuffer();
		doc.append("MetaData");
		doc.append(CommonHelper.CR);
		doc.append("	DBVerb: [");
		doc.append(dbVerb != null ? dbVerb : "");
		doc.append("]");
		doc.append(CommonHelper.CR);
		doc.append("	DBStructureName: [");
		doc.append(dbStrucName != null ? dbStrucName : "");
		doc.append("]");
		doc.append(CommonHelper.CR);
		doc.append("Data");
		doc.append(CommonHelper.CR);
		doc.append(toStr("	"));
		return doc.toString();
	}

	public BusObject(Element el, BusObject papa)
	{
		try
		{
			parent = papa;

			// A null parent marks the document root, which must carry MetaData and Data; only the
			// first element under Data becomes the tree, and any later ones are ignored.
			if (parent == null)//TOP level
			{
				dbVerb = el.element("MetaData").element("DBVerb").getTextTrim();
				dbStrucName = el.element("MetaData").element("DBStructureName").getTextTrim();
				List<Element> bos = el.element("Data").elements();
				rootBO = bos.get(0).getName().trim();

				initFields(bos.get(0));
			}
			else
			{
				rootBO = el.getName().trim();
				initFields(el);
			}
		}
		catch (Exception e)
		{
			// A missing MetaData, DBVerb, DBStructureName or Data element, or an empty Data
			// element, ends up here; clearing dbVerb makes isValid false for a root object.
			DBObjectConnector.Tracer.error("Exception: " + e.toString());
			dbVerb = null;
		}
	}

	public BusObject(String dbVerb, String dbStrucName, String rootBO, Element bo)
	{
		try
		{
			parent = null;
			this.dbVerb = dbVerb;
			this.dbStrucName = dbStrucName;
			this.rootBO = rootBO;
			initFields(bo);
		}
		catch (Exception e)
		{
			DBObjectConnector.Tracer.error("Exception: " + e.toString());
			dbVerb = null;
		}
	}

	private void initFields(Element ell)
	{
		Iterator i = ell.elements().iterator();

		while (i.hasNext())
		{
			Element e = (Element) i.next();
			String eType = CommonHelper.getAttributeValue(e, "Type", "");

			// Only an element with sub-elements and Type="table" (any case) becomes a child table;
			// a table-marked element without sub-elements is stored as a column with its trimmed
			// text.
			if (e.elements().size() > 0 && eType.equalsIgnoreCase("table"))//is internal child
			{
				String s = e.getName().trim();
				// All same-named siblings are gathered at once, so a name repeated n times
				// rebuilds the same list n times, and the last put leaves one list of every valid
				// sibling.
				List l = ell.elements(s);
				//0-n children detected
				if (l.size() >= 1)
				{
					ArrayList al = new ArrayList();
					BusObject bo = null;
					Element eee = null;
					Iterator z = l.iterator();
					while (z.hasNext())
					{
						eee = (Element) z.next();
						//new BO
						bo = new BusObject(eee, this);
						// Children without columns or child tables fail isValid and are dropped;
						// if none remain, the key is not stored at all.
						if (bo.isValid())
						{
							al.add(bo);
						}
					}//while-elemente
					if (al.size() > 0)//valid children detected!
					{
						attributes.put(s, al);
					}
				}//if more childs
			}//if child
			else
			{
				//save base attrs				
				attributes.put(e.getName().trim(), String.valueOf(e.getText()).trim());
			}
		}
	}

	public boolean isValid()
	{
		boolean bRet = true;

		if (parent == null)
		{
			// The root also needs verb and structure name, which the element constructor leaves
			// null on failure.
			bRet &= (dbVerb != null && dbStrucName != null && attributes.size() > 0);
		}
		else
		{
			bRet &= (attributes.size() > 0);
		}

		return bRet;
	}

	public String getValueByName(String name)
	{
		// Returns null both for an absent name and for a name holding a child list.
		if (attributes.get(name) != null && attributes.get(name) instanceof String)
			return (String) attributes.get(name);
		else
			return null;
	}

	public void setValueByName(String name, String value)
	{
		if (name != null)
			attributes.put(name, value);
	}

	public ArrayList getAttributeValue(String attrName)
	{
		if (attributes.get(attrName) != null && attributes.get(attrName) instanceof ArrayList)
			return (ArrayList) attributes.get(attrName);
		else
			return null;
	}

	public void setAttributeValue(String attrName, ArrayList al)
	{
		// Appends when the key holds a list, stores al when the key is absent or null, and does
		// nothing when it holds a String.
		Object o = attributes.get(attrName);

		if (o != null && o instanceof ArrayList)
		{
			ArrayList a = (ArrayList) o;
			a.addAll(al);
			attributes.put(attrName, a);
		}
		else if (o == null)
			attributes.put(attrName, al);

	}

	public String getDBStrucName()
	{
		return dbStrucName;
	}

	public String getDBVerb()
	{
		return dbVerb;
	}

	public String getRootBO()
	{
		return rootBO;
	}

	public HashMap getFields()
	{
		// Returns a new, unordered HashMap of the String-valued columns only; child lists and null
		// columns are left out.
		HashMap hmRet = new HashMap();

		Iterator i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			if (attributes.get(o) instanceof String)
				hmRet.put(o, attributes.get(o));//insert field
		}

		return hmRet;
	}

	public ArrayList getChildren()
	{
		ArrayList alRet = new ArrayList();

		Iterator i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			if (attributes.get(o) instanceof ArrayList)
			{
				ArrayList al = (ArrayList) attributes.get(o);

				//collect children
				for (int k = 0; k < al.size(); k++)
				{
					if (al.get(k) instanceof BusObject)
						alRet.add(al.get(k));
				}
			}
		}

		return alRet;
	}

	public void setDBStrucName(String newDBStrucName)
	{
		dbStrucName = newDBStrucName;
	}

	public void setDBVerb(String newVerb, boolean recursive)
	{
		// With recursive set, every descendant at every depth gets the same verb; otherwise only
		// this node changes.
		this.dbVerb = newVerb;
		if (recursive)
		{
			Iterator i = attributes.keySet().iterator();
			while (i.hasNext())
			{
				Object name = i.next();
				Object value = attributes.get(name);

				if (value != null)
				{
					if (value instanceof ArrayList)
					{
						ArrayList a = (ArrayList) value;
						for (int z = 0; z < a.size(); z++)
						{
							BusObject bo = (BusObject) a.get(z);
							bo.setDBVerb(newVerb, true);
						}
					}
				}
			}
		}
	}

	public void setRootBO(String newRootBO)
	{
		rootBO = newRootBO;
	}

	public BusObject getParent()
	{
		return parent;
	}

	public void setParent(BusObject newParent)
	{
		parent = newParent;
	}

	public boolean hasChildren()
	{
		Iterator i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			Object name = i.next();
			Object value = attributes.get(name);

			if (value != null && !(value instanceof String))
			{
				if (value instanceof ArrayList)
					return true;
			}
		}
		return false;
	}
}
