/*
 * Stores seven EDI delimiter strings in a map keyed by integer type codes and fills them from the
 * defaults: segment ', element +, composite :, escape ?, decimal and decimal output ., repetition
 * *. getDelimeter and setDelimeter map a type code to its key, and isDefaultDelimitersUsed
 * compares each entry with its default. getAll returns the live map, so changes made through it
 * show up in every getter.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;

public class Delimiters {
	public static final String DEFAULT_SEGMENT_DELIMETER = "\'";
	public static final String DEFAULT_ELEMENT_DELIMETER = "+";
	public static final String DEFAULT_C_ELEMENT_DELIMETER = ":";
	public static final String DEFAULT_DECIMAL_DELIMETER = ".";
	public static final String DEFAULT_DECIMAL_DELIMETER_OUT = ".";
	public static final String DEFAULT_ESCAPE_DELIMETER = "?";
	public static final String DEFAULT_REPETITION_DELIMETER = "*";

	/**
	 * The keys match the type codes 0 to 4, 6 and 7; code 5 has no entry.
	 */
	private HashMap<Integer, String> delims = new HashMap<Integer, String>();
	private Integer sd = new Integer(0);
	private Integer ed = new Integer(1);
	private Integer ced = new Integer(2);
	private Integer dec = new Integer(4);
	private Integer dec_out = new Integer(7);
	private Integer escd = new Integer(3);
	private Integer rd = new Integer(6);

	public Delimiters() {
		delims.put(sd, DEFAULT_SEGMENT_DELIMETER);
		delims.put(rd, DEFAULT_REPETITION_DELIMETER);
		delims.put(ed, DEFAULT_ELEMENT_DELIMETER);
		delims.put(ced, DEFAULT_C_ELEMENT_DELIMETER);
		delims.put(dec, DEFAULT_DECIMAL_DELIMETER);
		delims.put(dec_out, DEFAULT_DECIMAL_DELIMETER_OUT);
		delims.put(escd, DEFAULT_ESCAPE_DELIMETER);
	}

	/*
	 * type: 0 segment, 1 element, 2 composite element, 3 escape,
	 * 4 decimal, 6 repetition, 7 decimal output
	 */
	public String getDelimeter(int type) throws VelnonexException {
		// Any other code, 5 for example, throws with the code as the detail text.
		switch (type) {
		case 0:
			return (delims.get(sd)); 
		case 1:
			return (delims.get(ed));
		case 2:
			return (delims.get(ced));
		case 3:
			return (delims.get(escd));
		case 4:
			return (delims.get(dec));
		case 7:
			return (delims.get(dec_out));
		case 6:
			// getAll returns this same map, so this case reads the entry the same way as the
			// others do.
			return (getAll().get(rd));
		default:
			throw new VelnonexException("CannotGetDelimeterForSpecifiedDelimeterType", String.valueOf(type));	
		}        
	}

	/**
	 * Unknown codes are ignored without an error, unlike in getDelimeter, and any value is stored
	 * as given.
	 */
	public void setDelimeter(int type, String value) {
		switch (type) {
		case 0:
			delims.put(sd, value);
			break;
		case 1:
			delims.put(ed, value);
			break;
		case 2:
			delims.put(ced, value);
			break;
		case 3:
			delims.put(escd, value);
			break;
		case 4:
			delims.put(dec, value);
			break;
		case 7:
			delims.put(dec_out, value);
			break;
		case 6:
			getAll().put(rd, value);
			break;
		}
	}

	public boolean isDefaultDelimitersUsed() {
		boolean _default = true;
		try {
			// One entry that differs from its default, such as a segment delimiter of "~", makes
			// the result false.
			if (!getDelimeter(0).equals(DEFAULT_SEGMENT_DELIMETER) ||
					!getDelimeter(1).equals(DEFAULT_ELEMENT_DELIMETER) ||
					!getDelimeter(2).equals(DEFAULT_C_ELEMENT_DELIMETER) ||
					!getDelimeter(4).equals(DEFAULT_DECIMAL_DELIMETER) ||
					!getDelimeter(7).equals(DEFAULT_DECIMAL_DELIMETER_OUT) ||
					!getDelimeter(3).equals(DEFAULT_ESCAPE_DELIMETER) ||
					!getDelimeter(6).equals(DEFAULT_REPETITION_DELIMETER)) {
				_default = false;
			}
		} catch (VelnonexException e) {
		}
		return _default;
	}
	
	public HashMap<Integer, String> getAll() {
		return delims;
	}

	public String toString(){
		return (
				"sd: |" + delims.get(sd) + "| " +
				"ed: |" + delims.get(ed) + "| " +
				"ced; |" + delims.get(ced) + "| " +
				"dec: |" + delims.get(dec) + "| " +
				"dec_out: |" + delims.get(dec_out) + "| " +
				"escd; |" + delims.get(escd) + "| " +
				"rd; |" + delims.get(rd)
				);
		}		

	}
