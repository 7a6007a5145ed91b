/*
 * Builds a tree of table mappings from a dom4j configuration element. The table's own attributes
 * give its names, replacement stored procedures, soft-delete settings and return-fields mode. Its
 * Field and Table child elements become FieldDef entries and nested TableDef children, built
 * recursively. Invalid fields or child tables are logged and dropped, and each accepted child gets
 * this table as its parent. Fields are indexed by tag name, with a second map from column name to
 * tag name, and both the field and child maps keep document order for the lookup and filter
 * methods.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import com.velnonex.ibis.plugins.dbobject.DBObjectConnector;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.dom4j.Element;

public class TableDef
{
  public static final IBISTracer Tracer = IBISTracer
    .getTracer(DBObjectConnector.class);

  /**
   * Set by the enclosing table's constructor when this table is accepted as a child; stays null
   * for the root.
   */
  private TableDef parentT = null;

  private String dbTableName = null;

  private String tagTableName = null;

  private String spInsteadUpdate = null;

  private String spInsteadInsert = null;

  private String spInsteadSelect = null;

  private String spInsteadDelete = null;

  private String softDelField = null;

  private String softDelValue = null;

  /**
   * 1 by default, 2 when the ReturnFields attribute is "keys" in any case.
   */
  private int retFields = 1;

  /**
   * Tag name to FieldDef in document order; a repeated tag name replaces the earlier FieldDef but
   * keeps its first position.
   */
  private HashMap fields = new LinkedHashMap();

  /**
   * Database column name to tag name, used by findFieldDefByDBName; a repeated column name keeps
   * only the last mapping.
   */
  private HashMap revMap = new HashMap();

  private HashMap tables = new LinkedHashMap();

  public TableDef(Element el)
  {
    this.dbTableName = CommonHelper.getAttributeValue(el, "DBTableName",
      null);
    this.tagTableName = CommonHelper.getAttributeValue(el,
      "TagTableName", null);

    this.spInsteadUpdate = CommonHelper.getAttributeValue(el,
      "DBProc_InsteadUpdate", null);
    this.spInsteadInsert = CommonHelper.getAttributeValue(el,
      "DBProc_InsteadInsert", null);
    this.spInsteadSelect = CommonHelper.getAttributeValue(el,
      "DBProc_InsteadSelect", null);
    this.spInsteadDelete = CommonHelper.getAttributeValue(el,
      "DBProc_InsteadDelete", null);
    this.softDelField = CommonHelper.getAttributeValue(el,
      "DBSoftDeleteField", null);
    // Unlike the other strings, this defaults to "" and is not passed through checkEmpty below.
    this.softDelValue = CommonHelper.getAttributeValue(el,
      "DBSoftDeleteValue", "");

    String s = CommonHelper.getAttributeValue(el, "ReturnFields", "");
    if (s.equalsIgnoreCase("keys"))
    {
      retFields = 2;
    }

    this.dbTableName = CommonHelper.checkEmpty(this.dbTableName, null);
    this.tagTableName = CommonHelper.checkEmpty(this.tagTableName,
      null);
    this.spInsteadUpdate = CommonHelper.checkEmpty(this.spInsteadUpdate,
      null);
    this.spInsteadInsert = CommonHelper.checkEmpty(this.spInsteadInsert,
      null);
    this.spInsteadSelect = CommonHelper.checkEmpty(this.spInsteadSelect,
      null);
    this.spInsteadDelete = CommonHelper.checkEmpty(this.spInsteadDelete,
      null);
    this.softDelField = CommonHelper
      .checkEmpty(this.softDelField, null);

    Tracer.debug("TableDef constructor:" + el.asXML());
    // Only direct children named Field or Table, trimmed and in any case, are handled; other
    // elements are skipped.
    Iterator i = el.elements().iterator();
    while (i.hasNext())
    {
      Element e = (Element) i.next();
      Tracer.debug("handle element:" + e.asXML());
      if (e.getName().trim().equalsIgnoreCase("Field"))
      {
        FieldDef fd = new FieldDef(e);
        if (!fd.isValid())
        {
          DBObjectConnector.Tracer
            .error("Found wrong Field. Check your configuration - Field:"
              + fd.getDBFieldName());
        }
        else
        {
          this.fields.put(fd.getTagFieldName(), fd);
          this.revMap.put(fd.getDBFieldName(), fd.getTagFieldName());
        }
      }
      else if (e.getName().trim().equalsIgnoreCase("Table"))
      {
        // The recursive call builds the whole subtree first; a child table with no valid Field
        // fails isValid and is dropped together with its own children.
        TableDef td = new TableDef(e);
        if (!td.isValid())
        {
          DBObjectConnector.Tracer
            .error("Found wrong Table. Check your configuration - Table:"
              + td.getTagTableName());
        }
        else
        {
          td.setParentT(this);
          this.tables.put(td.getTagTableName(), td);
        }
      }
    }
  }

  public FieldDef findFieldDefByTagName(String tagName)
  {
    return (FieldDef) this.fields.get(tagName);
  }

  public FieldDef findFieldDefByDBName(String dbName)
  {
    try
    {
      // Two lookups: column name to tag name, then tag name to FieldDef; an unknown column yields
      // null from both maps.
      return (FieldDef) this.fields.get((String) this.revMap.get(dbName));
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public FieldDef findFieldDefBySPIdx(int idx)
  {
    // Linear scan in document order returning the first match; idx 0 matches the first field
    // without a usable DBSPParamIdx, since that defaults to 0.
    Iterator i = this.fields.keySet().iterator();
    while (i.hasNext())
    {
      Object o = i.next();
      FieldDef fd = (FieldDef) this.fields.get(o);
      if (fd.getSpParamIdx() == idx)
        return fd;
    }
    return null;
  }

  public TableDef findChildTable(String tagName)
  {
    try
    {
      return (TableDef) this.tables.get(tagName);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public FieldDef findFieldDefByPKIdx(int idx)
  {
    // Same scan by key position; idx 0 returns the first non-key field.
    Iterator i = this.fields.keySet().iterator();
    while (i.hasNext())
    {
      Object o = i.next();
      FieldDef fd = (FieldDef) this.fields.get(o);
      if (fd.getPrimaryKey() == idx)
        return fd;
    }
    return null;
  }

  public ArrayList getPKFields()
  {
    ArrayList al = new ArrayList();
    Iterator i = this.fields.keySet().iterator();
    while (i.hasNext())
    {
      FieldDef fd = (FieldDef) this.fields.get(i.next());
      if (fd.getPrimaryKey() > 0)
      {
        al.add(fd);
      }
    }
    return al;
  }

  public ArrayList getSelectFields()
  {
    ArrayList al = new ArrayList();
    Iterator i = this.fields.keySet().iterator();
    while (i.hasNext())
    {
      FieldDef fd = (FieldDef) this.fields.get(i.next());
      // Key fields are always selected, plus any field with a SelectExpression.
      if (fd.getSelectExpr() != null || fd.getPrimaryKey() > 0)
      {
        al.add(fd);
      }
    }
    return al;
  }

  public ArrayList getFKFields()
  {
    ArrayList al = new ArrayList();
    Iterator i = this.fields.keySet().iterator();
    while (i.hasNext())
    {
      FieldDef fd = (FieldDef) this.fields.get(i.next());
      if (fd.getForeignKeyFieldName() != null)
      {
        al.add(fd);
      }
    }
    return al;
  }

  public boolean isValid()
  {
    // A table needs both names and at least one accepted field; child tables alone do not make it
    // valid.
    boolean bRet = this.dbTableName != null && this.tagTableName != null;
    bRet &= this.fields.size() > 0;
    return bRet;
  }

  public String getDbTableName()
  {
    return this.dbTableName;
  }

  public void setDbTableName(String newDBTableName)
  {
    this.dbTableName = newDBTableName;
  }

  public String getSoftDelField()
  {
    return this.softDelField;
  }

  public String getSoftDelValue()
  {
    return this.softDelValue;
  }

  public String getSpInsteadDelete()
  {
    return this.spInsteadDelete;
  }

  public String getSpInsteadInsert()
  {
    return this.spInsteadInsert;
  }

  public String getSpInsteadSelect()
  {
    return this.spInsteadSelect;
  }

  public String getSpInsteadUpdate()
  {
    return this.spInsteadUpdate;
  }

  public String getTagTableName()
  {
    return this.tagTableName;
  }

  public void setTagTableName(String newTagTableName)
  {
    this.tagTableName = newTagTableName;
  }

  public HashMap getFields()
  {
    // Returns the internal map itself, so changes made by the caller alter this definition.
    return this.fields;
  }

  public void setParentT(TableDef newParentT)
  {
    this.parentT = newParentT;
  }

  public boolean hasChildren()
  {
    return this.tables.size() > 0;
  }

  public ArrayList getChildTables()
  {
    // Builds a new list of child tables in document order on each call.
    ArrayList al = new ArrayList();
    Iterator i = this.tables.keySet().iterator();
    while (i.hasNext())
    {
      TableDef td = (TableDef) this.tables.get(i.next());
      al.add(td);
    }
    return al;
  }

  public int getRetFields()
  {
    return retFields;
  }

  public void setRetFields(int newRetFields)
  {
    retFields = newRetFields;
  }

}
