/*
 * Holds the text attributes of one key manager entry as a plain bean, with every field null until
 * its setter is called. Two comparators sort lists of these entries, one by module name and one by
 * key type.
 */
package com.velnonex.ibis.configuration.compare;

import java.util.Comparator;

public class KeyManagerDetail {

	/**
	 * These constants are not referenced anywhere in this class.
	 */
	enum KeyManagerAttributes {
		moduleName, description, owner, tag, url, type, validity, property;
	}

	private String moduleName;
	private String keyType;
	private String owner;
	private String tag;
	private String url;
	private String moduleType;
	private String validity;
	private String property;
	
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getKeyType() {
		return keyType;
	}
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getModuleType() {
		return moduleType;
	}
	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}
	public String getValidity() {
		return validity;
	}
	public void setValidity(String validity) {
		this.validity = validity;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	
	/**
	 * Uses natural, case-sensitive String order. The first entry's module name must be non-null,
	 * or compareTo throws a NullPointerException.
	 */
	static class ModuleNameComparator implements Comparator<KeyManagerDetail> {

		@Override
		public int compare(KeyManagerDetail o1, KeyManagerDetail o2) {
			return o1.getModuleName().compareTo(o2.getModuleName());
		}
	}
	
	/**
	 * Same contract as ModuleNameComparator, applied to keyType instead.
	 */
	static class KeyTypeComparator implements Comparator<KeyManagerDetail> {

		@Override
		public int compare(KeyManagerDetail o1, KeyManagerDetail o2) {
			return o1.getKeyType().compareTo(o2.getKeyType());
		}
	}
}
