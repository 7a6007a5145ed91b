/*
 * Carries descriptive data about a rule as twelve independent string properties, set and read
 * through plain setters and getters. No validation or defaults are applied, so every property
 * stays null until it is set. toString renders all twelve values on one line.
 */
package com.velnonex.ibis.plugins.edi.util;

public class EDIRuleDetails {

	private String standard;
	private String fileName;
	private String type;
	private String agency;
	private String release;
	private String version;
	private String comment;
	private String qualifier;
	private String schema;
	private String associationAssigned;
	private String modifiedBy;
	/**
	 * The modification time is kept as a plain string; no date parsing or formatting happens here.
	 */
	private String modifiedTime;

	public EDIRuleDetails() {
		super();
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public void setAgency(String agency) {
		this.agency = agency;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setAssociationAssigned(String associationAssigned) {
		this.associationAssigned = associationAssigned;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public void setModifiedTime(String modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getStandard() {
		return standard;
	}

	public String getFileName() {
		return fileName;
	}

	public String getType() {
		return type;
	}

	public String getAgency() {
		return agency;
	}

	public String getRelease() {
		return release;
	}

	public String getVersion() {
		return version;
	}

	public String getComment() {
		return comment;
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getSchema() {
		return schema;
	}

	public String getAssociationAssigned() {
		return associationAssigned;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public String getModifiedTime() {
		return modifiedTime;
	}

	@Override
	public String toString() {
		// Builds "{standard=...; type=...; ..." in a fixed order that differs from the field
		// order. Unset properties appear as the text null, so a bean with only standard set starts
		// "{standard=S; type=null".
		StringBuilder builder = new StringBuilder("{");
		builder.append("standard=");
		builder.append(getStandard());
		builder.append("; type=");
		builder.append(getType());
		builder.append("; version=");
		builder.append(getVersion());
		builder.append("; release=");
		builder.append(getRelease());
		builder.append("; agency=");
		builder.append(getAgency());
		builder.append("; comment=");
		builder.append(getComment());
		// This label is "file name" with a space, unlike the field name fileName.
		builder.append("; file name=");
		builder.append(getFileName());
		builder.append("; qualifier=");
		builder.append(getQualifier());
		builder.append("; schema=");
		builder.append(getSchema());
		builder.append("; associationAssigned=");
		builder.append(getAssociationAssigned());
		builder.append("; modifiedBy=");
		builder.append(getModifiedBy());
		builder.append("; modifiedTime=");
		builder.append(getModifiedTime());

		return builder.toString();
	}
}
