/*
 * Reads one column's description from a metadata XML element into strings and a nullable flag. The
 * element's own name is the column name, and its child elements give type, size, nullability and
 * default; a missing child leaves an empty string or false. When a NativeSyntax is supplied, its
 * type table decides whether the size is kept.
 */
package com.velnonex.ibis.configuration.utils.db.model;

import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.common.database.syntax.TypeInfo;

import org.dom4j.Element;

public class TableStructureElement 
{
  private static final String ELEMENT_NAME_DEFAULT_VALUE = "COLUMN_DEF";
  private static final String ELEMENT_NAME_COLUMN_LENGTH = "COLUMN_SIZE";
  private static final String ELEMENT_NAME_COLUMN_TYPE = "TYPE_NAME";
  private static final String ELEMENT_NAME_COLUMN_NULLABLE = "IS_NULLABLE";
  private static final Object ELEMENT_VALUE_YES = "YES";
  
  private String  fColumnName = "";
  private String  fColumnType = "";
  private String  fColumnLength = "";
  private Boolean  fIsColumnNullable = false;
  private String  fColumnDefaultValue = "";

  private NativeSyntax fNativeSyntax = null;
  
  public TableStructureElement(Element columnElement, NativeSyntax nativeSyntax)
  {
    fNativeSyntax = nativeSyntax;
    // Type must be set before length, because setColumnLength looks up the TypeInfo by
    // getColumnType().
    setColumnName(columnElement);
    setColumnType(columnElement);
    setColumnLength(columnElement);
    setIsColumnNullable(columnElement);
    setColumnDefaultValue(columnElement);
  }

  public String getColumnDefaultValue()
  {
    return fColumnDefaultValue;
  }

  public String getColumnLength()
  {
    return fColumnLength;
  }

  public String getColumnName()
  {
    return fColumnName;
  }

  public String getColumnType()
  {
    return fColumnType;
  }

  public Boolean isColumnNullable()
  {
    return fIsColumnNullable;
  }
  
  private void setColumnDefaultValue(Element columnElement)
  {
    Element defaultV = columnElement.element(ELEMENT_NAME_DEFAULT_VALUE);
    if(defaultV == null)
    {
      fColumnDefaultValue = ""; 
      return;
    }
    fColumnDefaultValue = defaultV.getText().trim();
  }

  /**
   * Example: for a VARCHAR column with COLUMN_SIZE " 255 ", the trimmed "255" is kept unless the
   * VARCHAR TypeInfo reports a max length of "255" or a non-editable length, in which case it
   * becomes empty. Without a NativeSyntax or a matching type, the trimmed text stays.
   */
  private void setColumnLength(Element columnElement)
  {
    Element len = columnElement.element(ELEMENT_NAME_COLUMN_LENGTH);
    if(len == null)
    {
      fColumnLength = "";
      return;
    }
    fColumnLength = len.getTextTrim();
    if(fNativeSyntax == null)
      return;
    
    // the length is dropped when it is the type's maximum or cannot be edited
    TypeInfo ti = fNativeSyntax.getColumnTypes().get(getColumnType());
    if(ti == null)
      return;
    
    if(ti.getMaxLength().equals(fColumnLength) || !ti.isLengthEditable())
    {
      fColumnLength = "";
      return;
    }
    
  }

  private void setColumnName(Element columnElement)
  {
    fColumnName = columnElement.getName();
  }

  private void setColumnType(Element columnElement)
  {
    Element typeElement = columnElement.element(ELEMENT_NAME_COLUMN_TYPE);
    if(typeElement == null)
    {
      fColumnType = "";
      return;
    }
    
    // Only the first word is kept, upper-cased: " int unsigned " becomes "INT".
    String type = typeElement.getText().trim().toUpperCase();
    int pos = type.indexOf(" ");
    if(pos > -1)
      type = type.substring(0, pos);
    fColumnType = type;
  }

  private void setIsColumnNullable(Element columnElement)
  {
    Element nullable = columnElement.element(ELEMENT_NAME_COLUMN_NULLABLE);
    if(nullable == null)
    {
      fIsColumnNullable = false;
      return;
    }
    // Only YES, in any case and with surrounding spaces, counts; NO, other text or a missing
    // element give false.
    if(nullable.getText().trim().toUpperCase().equals(ELEMENT_VALUE_YES))
    {
      fIsColumnNullable = true;
      return;
    }
    fIsColumnNullable = false;
  }
}
