package com.velnonex.ibis.utils.query;

import java.util.Date;
import java.util.HashMap;

/**
 * One parsed SQL token. It holds the raw name, the name without alias, the alias, typed attributes
 * and a skip marker.
 */
public class Element {

	private final String _name;
	private final String _realName;
	private final String _aliasName;
	private HashMap _attributes;
	private int _skip = -1;	
	private int _type = -1;
	
	public static final int OPEN_CLOSURE = 0;
	public static final int CLOSE_CLOSURE = 1;
	public static final int OTHER = -1;
	
	
	/**
	 * Used for grouping tokens. The empty real name makes getRealNameOrName return the raw text.
	 */
	Element(int type, String before){
		_type = type;
		_name = before;
		_attributes = new HashMap();
		_realName = "";
		_aliasName = "";
	}
	
	/**
	 * The name is null, so toString and getRealNameOrName return null.
	 */
	Element(){
		_attributes = new HashMap();
		_name = null;
		_realName = "";
		_aliasName = "";
	}
	
	/**
	 * "col AS c" and "col c" both give real name "col" and alias "c". " AS " is found
	 * case-insensitively.
	 */
	Element(String name){
		_name = name.trim();
		_attributes = new HashMap();
		// check if the name contains a space and an AS word
		int space = _name.indexOf(' ');
		if (space > 0){
			int as = _name.toUpperCase().indexOf(" AS ");
			if (as > 0){
				_realName = _name.substring(0, as);
				_aliasName = _name.substring(as+4);
			} else {
				_realName = _name.substring(0, space);
				_aliasName = _name.substring(space + 1);
			}
		} else {
			_aliasName = "";
			_realName = _name;
		}
	}
	
	/**
	 * Create a new element based on a name string of an element. This might have the form
	 * of
	 * <ul>
	 * <li>NAME[ AS NAME]</li>
	 * <li>[CHAR]NAME[CHAR][ AS NAME]</li>
	 * </ul>
	 * 
	 * Note: The possible order of the token characters can not be evaluated here alone. 
	 * 
	 * @param name		String containing the name of the element
	 * @param enclosureToken	The table/column name enclosure token of the driver, or null.
	 */
	Element(String name, String enclosureToken){
		_attributes = new HashMap();
		_name = name.trim();
		String rest = "";
		
		// With token "\"", the input "\"my col\" AS c" splits at the last quote. The real name is
		// "my col" after stripping quotes, and the rest " AS c" gives alias "c".
		int lastEnclosureIndex = (enclosureToken == null ? -1 : _name.lastIndexOf(enclosureToken.substring(enclosureToken.length() - 1)));

		// found a closure token/char
		if (enclosureToken != null && lastEnclosureIndex != -1)
		{
			/* last closure token/char found, the string before it plus one is the real name */
			String realName = _name.substring(0, lastEnclosureIndex+1);
			
			/* okay, substring from the last closure token/char until end of the name */
			if (_name.length() > lastEnclosureIndex+1){
				rest = _name.substring(lastEnclosureIndex + 1);
			} 
			
			// clean/dumb replacement of all chars of the enclosure token... needs improvement
			_realName = realName.replaceAll(getOneOfCharRegex(enclosureToken), "");
		} else {
			int space = _name.indexOf(' ');
			if (space != -1){
				_realName = _name.substring(0, space);
				// The leading space is kept so that " AS " can match at position 0 of rest.
				rest = _name.substring(space);
			} else {
				_realName = _name;
			}
		}
		
		if (!rest.isEmpty()){
			
			int as = rest.toUpperCase().indexOf(" AS ");
			
			if (as != -1){
				_aliasName = rest.substring(as + 4);
			} else {
				// Without AS, whatever follows the name is the alias.
				_aliasName = rest.trim();
			}
		} else {
			_aliasName = "";
		}
	}
		
	/**
	 * Turns a multi-character token into a character class matching any one of its characters. For
	 * "[]" it returns [\[\]]. A single character is returned unescaped.
	 */
	private String getOneOfCharRegex(String chars){
		
		if (chars.length() <= 1){
			return chars;
		}
		
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
		
			// These characters are special inside a character class and must be escaped.
			if (c == '^' || c == '['
        			|| c == '-' 
        			|| c == ']' 
        	        || c == '\\'){
        	   sb.append('\\');
        	}
        	
			sb.append(c);
		}
		sb.append(']');
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return _name;
	}
	
	public boolean isOpenClosure(){
		return _type == OPEN_CLOSURE;
	}
	public boolean isCloseClosure(){
		return _type == CLOSE_CLOSURE;
	}
	
	/**
	 * Adds a new attribute to this element
	 * @param type		The type of the attribute
	 * @param value		The value of that attribute
	 */
	public void addAttribute(int type, Object value){
		// JDBC Date types need to be handled differently.
		if (value.getClass() == Date.class) {
			// Only an exact java.util.Date is converted. java.sql.Date, Timestamp and other
			// subclasses are stored unchanged.
			value = new java.sql.Date(((Date)value).getTime());
		}
		_attributes.put(new Integer(type), value);
	}
	
	/**
	 * Retrieve a to this element linked attribute.
	 * @param type		The type of the attribute.
	 * @return	The asked attribute or null if the type doesn't correspond to a set Attribute
	 */
	public Object getAttribute(int type){
		return _attributes.get(new Integer(type));
	}
	
	/**
	 * Retrieves the information if the given attribute type is set or not
	 * @param type		The type to check for its existence
	 * @return			True if the attribute exists, false if not
	 */
	public boolean isAttribute(int type){
		return _attributes.containsKey(new Integer(type));
	}
	
	/**
	 * Gets the real name of the token e.g. the name of the table used without the alias.
	 */
	public String getRealName()
	{
		return _realName;
	}
	
	/**
	 * Gets the alias name of the token.
	 */
	public String getAliasName()
	{
		return _aliasName;
	}
	
	/**
	 * Gets the real name  if present, otherwise the generic name.
	 */
	public String getRealNameOrName()
	{
		if (!_realName.isEmpty())
		{
			return _realName;
		}
		else
		{
			return _name;
		}
	}
	
	/**
	 * -1 means not skipped. Any other value marks the element as skipped and records the type.
	 */
	public void setSkip(int type){
		_skip = type;
	}
	
	public int getSkip(){
		return _skip;
	}
	
	public boolean isSkip(){
		return _skip != -1;
	}
}
