package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Simple column representation, to use in db.createTable method
 */
public class Column {
	
	/**
	 * The setters store "" rather than null for name, length and default value, while fType stays
	 * null until setType is called.
	 */
	private String fName = "";
	private TypeInfo fType = null;
	private String fLength = "";
	private boolean fNullable = true;
	private String fDefaultValue = "";
	
	/**
	 * Generates a Columndefinition with the information given in this Column.
	 * Output example:<br/>
	 * NULL or NULL [DEFAULT DEFAULTVALUE]<br/>
	 * NOT NULL or NOT NULL [DEFAULT 'SOME STRING VALUE']<br/>
	 * NULL or NULL [DEFAULT 42]<br/>
	 * See {@link TypeInfo#shouldQuoteDefaultValue() }. If the {@link TypeInfo} states that Default-Values should be quoted, they are quoted.
	 * 
	 * @return
	 * @throws VelnonexException
	 */
	public String getColumnDefinitionNULLDefault() throws VelnonexException {
		// Whether the default value is quoted is decided by the column's TypeInfo.
		return getColumnDefinitionNULLDefault(getType().shouldQuoteDefaultValue());
	}
	
	/**
	 * Generates a column statement in the special order: COLUMN-NAME COLUMN-TYPE NULLABLE [DEFAULT DEFAULTVALUE].<br/>
	 * 
	 * 
	 * @param forceQuoting use single quotes for default values e.g. 'SOME STRING VALUE'
	 * @return String with: COLUMN-NAME COLUMN-TYPE NULLABLE [DEFAULT DEFAULTVALUE] 
	 * @throws VelnonexException
	 */
	public String getColumnDefinitionNULLDefault(boolean forceQuoting) throws VelnonexException {
		// Both checks run first, so appendTypeLength can use getType() without a null check; a
		// missing name or type throws before anything is built.
		checkColumnName(getName());
		checkColumnType(getType());
		
		StringBuilder columnDef = new StringBuilder();
		
		columnDef.append(getName());
		columnDef.append(" ");
		
		appendTypeLength(columnDef);
		
		appendNullable(columnDef);
		
		// The default comes after NULL/NOT NULL here, e.g. "ID INTEGER NOT NULL DEFAULT 0"; the
		// DefaultNULL variant swaps these two steps.
		appendDefaultValue(columnDef,forceQuoting);

		return columnDef.toString();
	}
	
	/**
	 * Generates a Columndefinition with the information given in this Column.
	 * Output example:<br/>
	 * [DEFAULT DEFAULTVALUE] NULL or DEFAULT 42 NULL  <br/>
	 * [DEFAULT 'SOME STRING VALUE'] NOT NULL or DEFAULT 42 NOT NULL <br/>
	 * 
	 * See {@link TypeInfo#shouldQuoteDefaultValue() }. If the {@link TypeInfo} states that Default-Values should be quoted, they are quoted.
	 * @return
	 * @throws VelnonexException
	 */
	public String getColumnDefinitionDefaultNULL() throws VelnonexException {
		return getColumnDefinitionDefaultNULL(getType().shouldQuoteDefaultValue());
	}
	
	/**
	 * Generates a column statement in the special order: COLUMN-NAME COLUMN-TYPE [DEFAULT DEFAULTVALUE] NULLABLE. <br/>
	 * 
	 * Example statements are:
	 * 
	 * [DEFAULT DEFAULTVALUE] NULL or DEFAULT 42 NULL  
	 * 
	 * @param forceQuoting use single quotes for default values. e.g. 'SOME STRING VALUE'
	 * @return String with: COLUMN-NAME COLUMN-TYPE [DEFAULT DEFAULTVALUE] NULLABLE
	 * @throws VelnonexException
	 */
	public String getColumnDefinitionDefaultNULL(boolean forceQuoting) throws VelnonexException {
		checkColumnName(getName());
		checkColumnType(getType());
		
		StringBuilder columnDef = new StringBuilder();
		
		columnDef.append(getName());
		columnDef.append(" ");
		
		appendTypeLength(columnDef);
		
		// The default comes before nullability here, e.g. "ID INTEGER DEFAULT 0 NOT NULL".
		appendDefaultValue(columnDef, forceQuoting);
		
		appendNullable(columnDef);
		

		return columnDef.toString();
	}

	/**
	 * 
	 * get the Default-Value
	 * 
	 * @return Default-Value
	 */
	public String getDefaultValue() {
		return fDefaultValue;
	}

	/**
	 * 
	 * get the length
	 * 
	 * @return length
	 */
	public String getLength() {
		return fLength;
	}

	
	/**
	 * 
	 * get the Column-Name
	 * 
	 * @return Column-Name
	 */
	public String getName() {
		return fName;
	}

	
	/**
	 * 
	 * get the type, see {@link TypeInfo}
	 * 
	 * @return the {@link TypeInfo}
	 */
	public TypeInfo getType() {
		return fType;
	}

	
	/**
	 * 
	 * is Column-Nullable ?
	 * 
	 * @return true if Column-Value is Nullable 
	 */
	public boolean isNullable() {
		return fNullable;
	}

	/**
	 * 
	 * set the Default-Value, may be null -> not set
	 * 
	 * @param defaultValue Default-Value, may be null or empty -> not set
	 */
	public void setDefaultValue(String defaultValue) {
		String value = defaultValue;
		// Null or unset input becomes "", which means no default, so appendDefaultValue writes
		// nothing.
		if(StringUtil.isNotSet(value)){
			value = "";
		}
		// The first and last characters are stripped without looking at the closing character:
		// "('abc')" gives "abc", "(42)" gives "42", and "'abc'" gives "abc".
		if(value.startsWith("('")){
			fDefaultValue = value.substring(2,(value.length()-2));
		}else if(value.startsWith("(")){
			fDefaultValue = value.substring(1,(value.length()-1));
		}else if(value.startsWith("'")){
			fDefaultValue = value.substring(1,(value.length()-1));
		}else{
			fDefaultValue = value;
		}
	}

	/**
	 * 
	 * set the length of the data-type, e.g. for varchar
	 * 
	 * @param length
	 */
	public void setLength(String length) {
		if(StringUtil.isSet(length)){
			fLength = length;
		}else{
			fLength = "";
		}
	}

	/**
	 * 
	 * set the column-name, if name is not set (only empty) -> "" will be set
	 * 
	 * @param name name of the column
	 */
	public void setName(String name) {
		if(StringUtil.isSet(name)){
			fName = name;
		}else{
			fName = "";
		}	
	}

	/**
	 * 
	 * set the nullable-state of this column
	 * 
	 * @param nullable is column nullable ?
	 */
	public void setNullable(boolean nullable) {
		fNullable = nullable;
	}

	/**
	 * 
	 * set the Type of the Column, use {@link TypeInfo}
	 * 
	 * @param type the {@link TypeInfo}
	 */
	public void setType(TypeInfo type) {
		fType = type;
	}
	
	/**
	 * 
	 * check if Column has is consistent, check: columnname, type
	 * 
	 * @return true = no problems in Column
	 */
	public boolean validate(){
		// The VelnonexException is turned into false, so callers get no reason for the failure.
		try{
			checkColumnName(getName());
			checkColumnType(getType());
			return true;
		}catch(VelnonexException velnonexEx){
			return false;
		}
	}
	
	/**
	 * 
	 * check the Column-Type, using te {@link TypeInfo} method: validate()
	 * 
	 * @param type {@link TypeInfo}
	 * @throws VelnonexException if TypeInfo is not set
	 */
	private void checkColumnType(TypeInfo type) throws VelnonexException {
		if(type == null){
			throw new VelnonexException("DefaultSyntax.Error.ColumnNameNotSet");
		}else{
			if(!type.validate()){
				throw new VelnonexException("DefaultSyntax.Error.InvalidTypeDefinition");
			}
		}
	}
	
	/**
	 * 
	 * check if columnname is set correctly
	 * 
	 * @param columnName columnname to check
	 * @throws VelnonexException if columnname is not set
	 */
	private void checkColumnName(String columnName) throws VelnonexException {
		if(StringUtil.isNotSet(columnName)){
			throw new VelnonexException("DefaultSyntax.Error.ColumnTypeNotSet");
		}
	}
	
	/**
	 * HashCode based on all attributes, including the Name of the column
	 * 
	 * @return HashCode based on all attributes
	 */
	public int hashCode() {
		// This uses the same five fields as equals, so equal columns always have equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fDefaultValue == null) ? 0 : fDefaultValue.hashCode());
		result = prime * result
				+ ((fLength == null) ? 0 : fLength.hashCode());
		result = prime * result
				+ ((fName == null) ? 0 : fName.hashCode());
		result = prime * result + (fNullable ? 1231 : 1237);
		result = prime * result
				+ ((fType == null) ? 0 : fType.hashCode());
		return result;
	}

	/**
	 * make equals more strict, define objects as equal if: name, type, length, nullability, default-value are equal
	 * 
	 * @param obj Other Object to compare
	 * @return true if equal
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Column other = (Column) obj;
		if (fName == null) {
			if (other.fName != null)
				return false;
		} else if (!fName.equals(other.fName))
			return false;
		// Once the names match, the other four fields are compared by equalsIgnoreName.
		return equalsIgnoreName(other);
	}

	/**
	 * equals without the Name of the column, defined like this: type, length, nullability, default-value are equal.
	 * 
	 * @param obj the object to compare
	 * @return true if equal
	 */
	public boolean equalsIgnoreName(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Column other = (Column) obj;
		if (fDefaultValue == null) {
			if (other.fDefaultValue != null)
				return false;
		} else if (!fDefaultValue.equals(other.fDefaultValue))
			return false;
		if (fLength == null) {
			if (other.fLength != null)
				return false;
		} else if (!fLength.equals(other.fLength))
			return false;
		if (fNullable != other.fNullable)
			return false;
		if (fType == null) {
			if (other.fType != null)
				return false;
		} else if (!fType.equals(other.fType))
			return false;
		return true;
	}

	/**
	 * 
	 * append the default-value to the builder
	 * 
	 * @param definition 
	 * @param forceQuoteDefaultValue add single quotes around the Default-value
	 */
	private void appendDefaultValue(StringBuilder definition, boolean forceQuoteDefaultValue) {
		if(StringUtil.isSet(getDefaultValue())){
			definition.append(" DEFAULT ");
			// The value is wrapped in quotes exactly as stored; quotes inside the value are left
			// unchanged.
			if(forceQuoteDefaultValue){
				definition.append("'");
			}
			definition.append(getDefaultValue());
			if(forceQuoteDefaultValue){
				definition.append("'");
			}
		}
	}

	/**
	 * append to definition the information about Null-Value 
	 *
	 * @param definition
	 */
	private void appendNullable(StringBuilder definition) {
		if(!isNullable()){
			definition.append(" NOT");
		}
		// NULL is always written, so every definition states its nullability, e.g. " NULL" or "
		// NOT NULL".
		definition.append(" NULL");
	}

	/**
	 * append to definition the column-type, eventually including length
	 *
	 * @param definition
	 */
	private void appendTypeLength(StringBuilder definition) {
		definition.append(getType().getName());
		// The length is added only when the type allows it and a length is set, e.g.
		// "VARCHAR(255)"; otherwise only the type name is written.
		if(getType().isLengthEditable() && (StringUtil.isSet(getLength()))){
			definition.append("(");
			definition.append(getLength());
			definition.append(")");
		}
	}
	
}
