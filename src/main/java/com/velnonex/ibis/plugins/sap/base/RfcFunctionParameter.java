/*
 * Describes one parameter of a remote function: its name, a type code, direction flags (import,
 * export, changing, optional), layout values (length, decimals, offset) and a default value. Child
 * parameters hang off three lazily created RfcFunctionParameterCollection instances, one each for
 * structures, structure parameters and tables, keyed by the upper-cased name, so a parameter tree
 * can be built and looked up by name. The type is set either as one of the int constants, from a
 * one-letter code, or as free text that overrides the int in getDataTypeJCOCodeText. toString
 * dumps the whole tree by recursing through the collections.
 */
package com.velnonex.ibis.plugins.sap.base;

import java.util.Iterator;

public class RfcFunctionParameter
{
	private String		name				= "";
 	private int			dataType			= RfcFunctionParameter.TYPE_INVALID;
 	/**
 	 * When non-empty, this text is returned by getDataTypeJCOCodeText in place of the name mapped
 	 * from dataType; setting it never changes dataType.
 	 */
 	private String 	typeAsString	= null;
	private String		description			= "";
	private boolean		isOptional			= false;
	private boolean		isStructure;
	private boolean		isImport			= false;
	private boolean		isExport			= false;
	private boolean		isChanging			= false;
	private boolean		isTable;
	private String		tableName			= "";
	private String		fieldName			= "";
	private int			internalLength		= 0;
	private int			decimals			= 0;
	private int			offset				= 0;
	private String		defaultValue		= "";
	/**
	 * The three child collections stay null until the first matching add call, so their getters
	 * and iterators return null before that.
	 */
	RfcFunctionParameterCollection structureCollection = null;
	RfcFunctionParameterCollection structureParameterCollection = null;
	RfcFunctionParameterCollection tableCollection = null;

	/**
	 * Type codes run from 100 to 115 in alphabetical order of their names; getDataTypeJCOCodeText
	 * maps each back to its name and anything else to UNKNOWN.
	 */
	public static final int 	TYPE_BCD		= 100;
	public static final int		TYPE_BYTE		= 101;
 	public static final int		TYPE_CHAR		= 102;
 	public static final int		TYPE_DATE		= 103;
 	public static final int		TYPE_EXCEPTION	= 104;
 	public static final int		TYPE_FLOAT		= 105;
 	public static final int		TYPE_INT		= 106;
 	public static final int		TYPE_INT1		= 107;
 	public static final int		TYPE_INT2		= 108;
 	public static final int		TYPE_INVALID	= 109;
 	public static final int		TYPE_NUM		= 110;
 	public static final int		TYPE_STRING		= 111;
 	public static final int		TYPE_STRUCTURE	= 112;
 	public static final int		TYPE_TABLE		= 113;
 	public static final int		TYPE_TIME		= 114;
 	public static final int		TYPE_XSTRING	= 115;

 	/**
 	 * The name is upper-cased for storage, and a second structure under a name already present is
 	 * dropped silently, so the first one added wins; a null name throws NullPointerException.
 	 */
 	public void addStructure(RfcFunctionParameter parameter, String name)
 	{
 		if(structureCollection == null)
		{
 			structureCollection = new RfcFunctionParameterCollection();
		}
 		if(!structureCollection.exists(name.toUpperCase()))
		{
 			structureCollection.add(parameter, name.toUpperCase());
		}
 	}

 	public RfcFunctionParameter getStructure(String name)
 	{
 		return (structureCollection == null) ? null : structureCollection.getRfcFunctionParameter(name.toUpperCase());
 	}

 	/**
 	 * Returns null rather than an empty iterator when no structure was ever added; otherwise
 	 * iteration follows insertion order, since the collection keeps its entries in a list.
 	 */
 	public Iterator getStructureIterator()
 	{
 		return (structureCollection == null) ? null : structureCollection.iterator();
 	}

 	public void addStructureParameter(RfcFunctionParameter parameter, String name)
 	{
 		if(structureParameterCollection == null)
		{
 			structureParameterCollection = new RfcFunctionParameterCollection();
		}
 		// No exists check here, but RfcFunctionParameterCollection.add refuses a key already
 		// present and its false result is ignored, so duplicates are dropped as in addStructure.
 		structureParameterCollection.add(parameter, name.toUpperCase());
 	}

 	public RfcFunctionParameter getStructureParameter(String name)
 	{
 		return (structureParameterCollection == null) ? null : structureParameterCollection.getRfcFunctionParameter(name.toUpperCase());
 	}

 	public Iterator getStructureParameterIterator()
 	{
 		return (structureParameterCollection == null) ? null : structureParameterCollection.iterator();
 	}

 	public void addTable(RfcFunctionParameter parameter, String name)
 	{
 		if(tableCollection == null)
		{
 			tableCollection = new RfcFunctionParameterCollection();
		}
 		if(!tableCollection.exists(name.toUpperCase()))
 		{
 			tableCollection.add(parameter, name.toUpperCase());
 		}
 	}

 	public RfcFunctionParameter getTable(String name)
 	{
 		// Lookups upper-case the name too, and the collection also compares keys
 		// case-insensitively, so "items" and "ITEMS" find the same entry.
 		return (tableCollection == null) ? null : tableCollection.getRfcFunctionParameter(name.toUpperCase());
 	}

 	public Iterator getTableIterator()
 	{
 		return (tableCollection == null) ? null : tableCollection.iterator();
 	}

 	public int getDataType()
	{
		return dataType;
	}

 	public void setDataType(int dataType)
 	{
 		this.dataType = dataType;
 	}

 	/**
 	 * Only stores the text; the int type set by either setDataType overload is left unchanged.
 	 */
 	public void setDataTypeAsString(String dataType)
 	{
 		this.typeAsString = dataType;
 	}

 	/**
 	 * Set data type based on the single character string identifier
 	 * @param dataType a string specifying the data type
 	 */
 	public void setDataType(String dataType)
 	{
		// Matching is exact and case-sensitive, so "c" is not CHAR but falls through to
		// TYPE_INVALID; "u" and "v" both give TYPE_STRUCTURE, and no letter leads to
		// TYPE_EXCEPTION, which only setDataType(int) can set. A null argument throws
		// NullPointerException. Example: "P" sets TYPE_BCD, which getDataTypeJCOCodeText later
		// reports as "BCD".
		if(dataType.equals("C"))
			this.dataType = TYPE_CHAR;
  		else if(dataType.equals("g"))
 			this.dataType = TYPE_STRING;
  		else if(dataType.equals("N"))
 			this.dataType = TYPE_NUM;
  		else if(dataType.equals("D"))
 			this.dataType = TYPE_DATE;
  		else if(dataType.equals("T"))
 			this.dataType = TYPE_TIME;
   		else if(dataType.equals("I"))
 			this.dataType = TYPE_INT;
   		else if(dataType.equals("b"))
 			this.dataType = TYPE_INT1;
   		else if(dataType.equals("s"))
 			this.dataType = TYPE_INT2;
		else if (dataType.equals("F"))
 			this.dataType = TYPE_FLOAT;
  		else if (dataType.equals("P"))
 			this.dataType = TYPE_BCD;
		else if (dataType.equals("X"))
 			this.dataType = TYPE_BYTE;
  		else if (dataType.equals("y"))
 			this.dataType = TYPE_XSTRING;
  		else if (dataType.equals("h"))
 			this.dataType = TYPE_TABLE;
  		else if (dataType.equals("u") || dataType.equals("v"))
 			this.dataType = TYPE_STRUCTURE;
  		else
 			this.dataType = TYPE_INVALID;
 	}

 	public String getDescription()
 	{
 		return description;
 	}

 	public void setDescription(String description)
 	{
 		this.description = description;
 	}

 	public int getDecimals()
 	{
 		 return decimals;
 	}

 	public void setDecimals(int decimals)
 	{
 		 this.decimals = decimals;
 	}

 	public String getDefaultValue()
 	{
 		 return defaultValue;
 	}

 	public void setDefaultValue(String defaultValue)
 	{
 		 this.defaultValue = defaultValue;
 	}

 	public String getFieldName()
 	{
 		 return fieldName;
 	 }

 	 public void setFieldName(String fieldName)
 	 {
 		 this.fieldName = fieldName;
 	 }

 	 public int getInternalLength()
 	 {
 		 return internalLength;
 	 }

 	 public void setInternalLength(int internalLength)
 	 {
 		 this.internalLength = internalLength;
 	 }

 	 public boolean isExport()
 	 {
 		 return isExport;
 	 }

 	 public void setIsExport(boolean isExport)
 	 {
 		 this.isExport = isExport;
 	 }

 	 public boolean isImport()
 	 {
 		 return isImport;
 	 }

 	 public void setIsImport(boolean isImport)
 	 {
 		 this.isImport = isImport;
 	 }

 	 public boolean isChanging()
 	 {
 		 return isChanging;
 	 }

 	 public void setIsChanging(boolean isChanging)
 	 {
 		 this.isChanging = isChanging;
 	 }

 	 /**
 	  * Derived from the optional flag, so setIsOptional(false) is what makes a parameter
 	  * mandatory.
 	  */
 	 public boolean isMandatory()
 	 {
 		 return !isOptional();
 	 }

 	 public boolean isOptional()
 	 {
 		return this.isOptional;
 	 }

 	 public void setIsOptional(boolean optional)
 	 {
 		this.isOptional = optional;
 	 }

 	 public String getName()
 	 {
 		 return name;
 	 }

 	 public void setName(String name)
 	 {
 		 this.name = name;
 	 }

 	 public int getOffset()
 	 {
 		 return offset;
 	 }

 	 public void setOffset(int offset)
 	 {
 		 this.offset = offset;
 	 }

 	 public String getTableName()
 	 {
 		 return tableName;
 	 }

 	 public void setTableName(String tableName )
 	 {
 		 this.tableName = tableName;
 	 }

 	/**
 	 * Get the JCO code string for the data type
 	 * @return the translated JCO type
 	 */
 	public String getDataTypeJCOCodeText()
 	{
 		String retval = "";

 		// A null or empty text falls back to the int mapping; for example, after setDataType("I")
 		// with no text set the result is "INT".
 		if((this.typeAsString != null) && (!this.typeAsString.equals(""))) return this.typeAsString;

 		retval = getDataTypeJCOCodeText(getDataType());
 		return retval;
 	}

 	/**
 	 * Get the JCO code string for the data type
 	 * @param dataType the data type for which to obtain the string represention
 	 * @return the translated JCO type
 	 */
 	public String getDataTypeJCOCodeText(int dataType)
 	{
 		String retval = "";

 		// TYPE_INVALID gives "INVALID", while an int outside the constant range, such as 0, gives
 		// "UNKNOWN".
 		if(dataType == TYPE_BCD)
 			retval = "BCD";
 		else if(dataType == TYPE_BYTE)
 			retval = "BYTE";
 		else if(dataType == TYPE_CHAR)
 			retval = "CHAR";
 		else if(dataType == TYPE_DATE)
 			retval = "DATE";
 		else if(dataType == TYPE_EXCEPTION)
 			retval = "EXCEPTION";
 		else if(dataType == TYPE_FLOAT)
 			retval = "FLOAT";
 		else if(dataType == TYPE_INT)
 			retval = "INT";
 		else if(dataType == TYPE_INT1)
 			retval = "INT1";
 		else if(dataType == TYPE_INT2)
 			retval = "INT2";
 		else if(dataType == TYPE_INVALID)
 			retval = "INVALID";
 		else if(dataType == TYPE_NUM)
 			retval = "NUM";
 		else if(dataType == TYPE_STRING)
 			retval = "STRING";
 		else if(dataType == TYPE_STRUCTURE)
 			retval = "STRUCTURE";
 		else if(dataType == TYPE_TABLE)
 			retval = "TABLE";
 		else if(dataType == TYPE_TIME)
   			retval = "TIME";
   		else if(dataType == TYPE_XSTRING)
   			retval = "XSTRING";
 		else
 			retval = "UNKNOWN";

 		return retval;
 	}

	@Override
	public String toString()
 	{
		// Prints dataType as its number, not its name; each non-empty child collection is appended
		// through its own toString, which calls toString on every child, so nested structures and
		// tables appear in turn.
		String str = "- Rfc function parameter name: |" + this.name + "|\n";
		    str += "  data type: |" + this.dataType + "| string type: |" + this.typeAsString + "|\n";
		    str += "  description: |" + this.description + " default value: |" + this.defaultValue + "|\n";
		    str += "  table name: |" + this.tableName + "| field name: |" + this.fieldName + "|\n";
		    str += "  optional: |" + this.isOptional + "| structure |" + this.isStructure + "| table |" + this.isTable + "|\n";
		    str += "  import: |" + this.isImport + "| export |" + this.isExport + "| changing |" + this.isChanging + "|\n";
		    str += "  internalLength: |" + this.internalLength + "| decimals | offset |" + this.offset + "|\n";
		// Null and empty collections are both skipped, so leaf parameters print only the fixed
		// lines.
		if (structureParameterCollection != null && structureParameterCollection.size() > 0)
		{
			str += "  Str Parameter Collection (" + this.structureParameterCollection.size() + "): \n";
			str += this.structureParameterCollection.toString();
		}
		if (structureCollection != null && structureCollection.size() > 0)
		{
			str += "  Structure Collection (" + this.structureCollection.size() + "): \n";
			str += this.structureCollection.toString();
		}
		if (tableCollection != null && tableCollection.size() > 0)
		{
			str += "  Table Collection (" + this.tableCollection.size() + "): \n";
			str += this.tableCollection.toString();
		}
		return str;
 	}
}
