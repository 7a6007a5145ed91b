/*
 * Holds a header name, a value and the value's MIME parameters, and converts them to and from a
 * "Name: value; params" line. parse splits a line at its first colon and hands the value part to
 * the String constructor, which splits it at the first semicolon. toHeaderLine and toString put
 * the parts back together.
 */
package com.velnonex.ibis.utils.mime;

import javax.mail.internet.ParameterList;

/**
 * Simple class to represent an IBIS Mime header
 *
 */
public class IBISMimeHeader {

	private String value;

	private String name;

	private ParameterList list = new ParameterList();

    public IBISMimeHeader() {
	}

    public IBISMimeHeader(String value, ParameterList list) {
		this.value = value;
		this.list = list;
	}

    public IBISMimeHeader(String value) {
		// Example: "text/plain; charset=x" gives value "text/plain" and parameters parsed from ";
		// charset=x". If ParameterList cannot parse the rest, the list is left empty.
		if (value.indexOf(";") == -1) {
			this.value = value;
		} else {
			this.value = value.substring(0, value.indexOf(";"));
			String rem = value.substring(value.indexOf(";"));
			try {
				if (rem != null) {
					list = new ParameterList(rem);
				}
			} catch (Exception ex) {
				list = new ParameterList();
			}
		}
	}

	public String getValue() {
		return value;
	}

	public String getParameter(String name) {
		if (list == null) {
			return null;
		}
		return list.get(name);
	}

	public ParameterList getParameterList() {
		return list;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParameter(String name, String value) {
		if (list == null) {
			list = new ParameterList();
		}
		list.set(name, value);
	}

	public void setParameterList(ParameterList list) {
		this.list = list;
	}

	@Override
	public String toString() {
		if (value == null) {
			return null;
		}
		if (list == null) {
			return value;
		} else {
			StringBuffer sb = new StringBuffer(value);
			sb.append(list.toString(sb.length() + 21));
			return sb.toString();
		}
	}

	/**
	 * Parses a IBIS Header header line. It looks like "Service: NAME 1.3"
	 */
	public static IBISMimeHeader parse(String headerLine) {
		if (headerLine == null) {
			return null;
		}
		headerLine = headerLine.trim();
		int separator = headerLine.indexOf(":");
		// A line with no colon is not treated as a header and gives null.
		if (separator == -1) {
			return null;
		}
		String name = headerLine.substring(0, separator);
		String value = "";
		// Example: "Service: NAME 1.3" gives name "Service" and value "NAME 1.3", while "Service:"
		// gives an empty value. Only the whole line and the value are trimmed, not the name.
		if (headerLine.length() > (separator + 1)) {
			value = headerLine.substring(separator + 1).trim();
		}
		IBISMimeHeader header = new IBISMimeHeader(value);
		header.setName(name);
		return header;
	}

	public String toHeaderLine() {
		StringBuffer buf = new StringBuffer();
		if (name != null) {
			buf.append(name);
		}
		buf.append(": ");
		if (value != null) {
			buf.append(value);
			if (list != null) {
				// The current buffer length is passed so ParameterList can account for the text
				// already on the line when folding. No parameters are written when value is null.
				buf.append(list.toString(buf.length()));
			}
		}
		return buf.toString();
	}
}
