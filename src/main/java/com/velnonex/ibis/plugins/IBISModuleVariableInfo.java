/*
 * Immutable, serializable description of one module variable: its name, its XML Schema type as a
 * QName, and whether it is read, written or both. Every constructor ends in the three-argument
 * one. Where a value is not given, the type defaults to the xsd string constant and the mode
 * defaults to WRITE.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class IBISModuleVariableInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * UNDEFINED is never picked by any constructor here, so callers must pass it explicitly.
	 */
	public static enum UsageMode {
		READ, WRITE, READ_WRITE, UNDEFINED;
	}

	private final String name;

	private final QName typeName;

	private final UsageMode usageMode;

	public IBISModuleVariableInfo(final String name) {
		this(name, XsdConstants.QNAME_XSD_STRING);
	}

	public IBISModuleVariableInfo(final String name, final UsageMode usageMode) {
		this(name, XsdConstants.QNAME_XSD_STRING, usageMode);
	}

	/**
	 * The bare type name is placed in the XML Schema namespace with prefix xs, so passing "int"
	 * yields the QName xs:int with mode WRITE.
	 */
	public IBISModuleVariableInfo(final String name, final String typeName) {
		this(name, new QName("http://www.w3.org/2001/XMLSchema", typeName, "xs"), UsageMode.WRITE);
	}

	public IBISModuleVariableInfo(final String name, final QName typeName) {
		this(name, typeName, UsageMode.WRITE);
	}

	public IBISModuleVariableInfo(final String name, final QName typeName, final UsageMode usageMode) {
		this.name = name;
		this.typeName = typeName;
		this.usageMode = usageMode;
	}

	public String getName() {
		return name;
	}

	public QName getTypeName() {
		return typeName;
	}

	public UsageMode getUsageMode() {
		return usageMode;
	}

}
