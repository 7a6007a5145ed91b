/*
 * Binds the model type attribute to an enum: each constant keeps the exact XML string, and value
 * and fromValue convert in both directions.
 */
package com.velnonex.ibis.external.base;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The types of models (diagrams) that the external interface hands out.
 */
@XmlType(name = "ModelType")
@XmlEnum
public enum ModelType {

	@XmlEnumValue("technical")
	TECHNICAL("technical"),
	@XmlEnumValue("bpd")
	BPD("bpd"),
	@XmlEnumValue("bpel")
	BPEL("bpel"),
	@XmlEnumValue("organigram")
	ORGANIGRAM("organigram"),
	@XmlEnumValue("systemdiagram")
	SYSTEMDIAGRAM("systemdiagram"),
	@XmlEnumValue("processmap")
	PROCESSMAP("processmap"),
	@XmlEnumValue("constraintsdiagram")
	CONSTRAINTSDIAGRAM("constraintsdiagram"),
	@XmlEnumValue("soamap")
	SOAMAP("soamap");

	private final String value;

	ModelType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException for a type that is no model type (e.g. "business")
	 */
	public static ModelType fromValue(String v) {
		for (ModelType c : ModelType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
