/*
 * Holds one column mapping read from the attributes of a dom4j configuration element: database
 * column name, tag name, type, length, key positions, default value and flags. After reading, the
 * string attributes are passed through CommonHelper.checkEmpty. Integer attributes fall back to
 * fixed defaults when they cannot be parsed. TableDef creates one FieldDef per Field child element
 * and keeps it only when isValid holds. checkFieldValue then checks a value against the required
 * flag and, on request, turns it into a quoted SQL string literal.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import com.velnonex.ibis.plugins.dbobject.DBObjectConnector;
import com.velnonex.ibis.utils.IBISTracer;

import org.dom4j.Element;

public class FieldDef
{
  public static IBISTracer Tracer = IBISTracer.getTracer(DBObjectConnector.class);

  private String dbFieldName = null;
  private String tagFieldName = null;
  /**
   * Stored-procedure parameter position, 0 when absent or unparsable;
   * TableDef.findFieldDefBySPIdx(0) also matches that default.
   */
  private int spParamIdx = 0;
  private String fieldType = null;
  /**
   * -1 means no length was configured or DBFieldLength was not an integer.
   */
  private int fieldLength = -1;
  /**
   * Key position from DBIsPrimaryKey; TableDef treats any value above 0 as a key field, so 0 means
   * not a key.
   */
  private int primaryKey = 0;
  private String foreignKeyFieldName = null;

  private boolean required = false;
  private boolean auto = false;
  private String defaultValue = null;
  private String selectExpr = null;

  public FieldDef(Element el)
  {

    this.dbFieldName = CommonHelper.getAttributeValue(el, "DBFieldName",
      null);
    this.tagFieldName = CommonHelper.getAttributeValue(el,
      "TagFieldName", null);
    this.fieldType = CommonHelper.getAttributeValue(el, "DBFieldType",
      null);
    this.foreignKeyFieldName = CommonHelper.getAttributeValue(el,
      "DBForeignKey_FieldName", null);
    this.defaultValue = CommonHelper.getAttributeValue(el,
      "DefaultValue", null);
    this.required = CommonHelper.parseBoolean(CommonHelper
      .getAttributeValue(el, "IsRequired", "false"));
    this.auto = CommonHelper.parseBoolean(CommonHelper
      .getAttributeValue(el, "IsAutoField", "false"));
    this.selectExpr = CommonHelper.getAttributeValue(el,
      "SelectExpression", null);
    // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a missing or
    // malformed attribute reaches the catch and keeps the default.
    try
    {
      this.spParamIdx = Integer.parseInt(CommonHelper
        .getAttributeValue(el, "DBSPParamIdx", null));
    }
    catch (Exception e)
    {
      this.spParamIdx = 0;
    }
    try
    {
      this.fieldLength = Integer.parseInt(CommonHelper
        .getAttributeValue(el, "DBFieldLength", null));
    }
    catch (Exception e)
    {
      this.fieldLength = -1;
    }
    try
    {
      this.primaryKey = Integer.parseInt(CommonHelper
        .getAttributeValue(el, "DBIsPrimaryKey", null));
    }
    catch (Exception e)
    {
      this.primaryKey = 0;
    }

    this.dbFieldName = CommonHelper.checkEmpty(this.dbFieldName, null);
    this.tagFieldName = CommonHelper.checkEmpty(this.tagFieldName,
      null);
    this.fieldType = CommonHelper.checkEmpty(this.fieldType, null);
    this.foreignKeyFieldName = CommonHelper.checkEmpty(
      this.foreignKeyFieldName, null);
    this.selectExpr = CommonHelper.checkEmpty(this.selectExpr, null);
  }

  public boolean isValid()
  {
    return this.dbFieldName != null && this.tagFieldName != null;
  }

  /**
   * Returns false only when a required field has no value. Otherwise the buffer is edited in
   * place, so the caller reads the quoted text from it; the value \null is emptied, which the
   * caller writes as NULL.
   */
  public boolean checkFieldValue(StringBuffer value, boolean setQuot)
  {
    // A null or empty value fails only for required fields; an optional null is accepted as is,
    // while an optional empty buffer goes on to the quoting below.
    if ((value == null || value.length() == 0) && this.required)
    {
      return false;
    }
    if (value == null)
      return true;

    if (value.toString().equals("\\null"))
    {
      value.setLength(0);
      return true;
    }

    if (setQuot)
    {
      // Only these four types, compared without case, are quoted; other types are left unchanged
      // even when setQuot is true.
      if (this.fieldType.equalsIgnoreCase("char") || this.fieldType.equalsIgnoreCase("varchar")
        || this.fieldType.equalsIgnoreCase("date") || this.fieldType.equalsIgnoreCase("datetime"))
      {
        String rc = "";
        // Each single quote is doubled, e.g. O'Brien becomes O''Brien and then 'O''Brien' after
        // wrapping.
        for (int c = 0; c < value.length(); c++)
        {
          if (value.charAt(c) == '\'')
          {
            rc += "''";
          }
          else
          {
            rc += value.charAt(c);
          }
        }
        value.replace(0, value.length(), "");
        value.append(rc);
        // An empty input leaves rc empty, so the else branch writes the two-character empty
        // literal ''.
        if (value.length() > 0)
        {
          value.insert(0, '\'');
          value.append('\'');
        }
        else
          value.append("''");
      }
    }

    return true;
  }

  public String getDBFieldName()
  {
    return this.dbFieldName;
  }

  public String getDefaultValue()
  {
    return this.defaultValue;
  }

  public int getFieldLength()
  {
    return this.fieldLength;
  }

  public String getFieldType()
  {
    return this.fieldType;
  }

  public String getForeignKeyFieldName()
  {
    return this.foreignKeyFieldName;
  }

  public int getPrimaryKey()
  {
    return this.primaryKey;
  }

  public boolean isRequired()
  {
    return this.required;
  }

  public int getSpParamIdx()
  {
    return this.spParamIdx;
  }

  public String getTagFieldName()
  {
    return this.tagFieldName;
  }

  public String getSelectExpr()
  {
    return this.selectExpr;
  }

  public boolean isAuto()
  {
    return auto;
  }
}
