/*
 * Static helpers for the configuration and business-object classes: case-insensitive comparison
 * that handles null, lenient boolean parsing, attribute lookup with a default, and replacement of
 * empty strings.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import org.dom4j.Element;

/**
* Common operations
* 
* 
* 
*/
public class CommonHelper
{

	public final static int RET_ALL_FIELDS = 0x01;
	public final static int RET_KEY_FIELDS = 0x02;
	public final static String CR = System.getProperty("line.separator");

	public static final boolean comapreStrings(String s1, String s2)
	{
		if (s1 == null && s2 == null)
			return true;

		try
		{
			return (null != s1 ? s1.equalsIgnoreCase(s2) : false);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public static final boolean parseBoolean(String toBeParsed)
	{
		if (toBeParsed == null)
			return false;
		// After trimming and lower-casing, only "y", "yes", "ja" or "true" give true; null and
		// anything else give false.
		toBeParsed = toBeParsed.trim().toLowerCase();
		if (toBeParsed.equals("y") || toBeParsed.equals("yes") || toBeParsed.equals("ja")
				|| toBeParsed.equals("true"))
			return true;
		return false;
	}

	public static final String getAttributeValue(Element el, String attr, String defValue)
	{
		try
		{
			// dom4j returns null for a missing attribute, so the resulting NullPointerException
			// leads to defValue.
			return el.attribute(attr).getValue();
		}
		catch (Exception ex)
		{
			//missing attribute: fall back to the default value
		}
		return defValue;
	}

	public static final String checkEmpty(String s, String defValue)
	{
		if (s != null && s.equals(""))
			return defValue;
		return s;
	}

}
