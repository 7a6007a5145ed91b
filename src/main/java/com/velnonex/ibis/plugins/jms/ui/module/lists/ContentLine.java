/*
 * Holds one property as three strings (name, value, type). setValues stores each argument only
 * when StringUtil.isSet accepts it, and an empty string otherwise. toString renders a line such as
 * "timeout = 30 (int)" followed by a newline.
 */
package com.velnonex.ibis.plugins.jms.ui.module.lists;

import com.velnonex.ibis.utils.StringUtil;

public class ContentLine {

	private String name = "";

	private String value = "";

	private String type = "";

	public ContentLine() {
		super();
	}

	/**
	 * This constructor takes name, value, type, but setValues takes name, type, value, so the call
	 * reorders the last two arguments.
	 */
	public ContentLine(String name, String value, String type) {
		setValues(name, type, value);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}

	public void setValues(String name, String type, String value) {
		if (StringUtil.isSet(name)) {
			this.name = name;
		} else {
			this.name = "";
		}

		if (StringUtil.isSet(value)) {
			this.value = value;
		} else {
			this.value = "";
		}

		if (StringUtil.isSet(type)) {
			this.type = type;
		} else {
			this.type = "";
		}
	}

	@Override
	public String toString() {
		return this.name + " = " + this.value + " (" + this.type + ")\n";
	}

}
