/*
 * A value key that identifies a module by name and optional tag, with case-insensitive equality so
 * that it can serve in hash maps and sets. The hash is computed once in the constructor from the
 * lower-cased name and tag. NONE is a shared instance with a fixed name and no tag.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.utils.StringUtil;

public class ModuleIdentifier {

	// ***************************************************************************
	// * statics
	// ***************************************************************************

	public static ModuleIdentifier NONE = new ModuleIdentifier("___NONE___", null);

	// ***************************************************************************
	// * members
	// ***************************************************************************

	private int hashCode;
	private String moduleName = null;
	private String moduleTag = null;

	// ***************************************************************************
	// * CONSTRUCTORS
	// ***************************************************************************

	public ModuleIdentifier(String moduleName, String moduleTag) {
		// The name must not be null because it is lower-cased here. A null or unset tag counts as
		// empty, so ("Foo", "V1") hashes "foov1" and ("foo", null) hashes "foo".
		hashCode = moduleName.toLowerCase().concat(StringUtil.isSet(moduleTag) ? moduleTag.toLowerCase() : "").hashCode();
		this.moduleName = moduleName;
		this.moduleTag = moduleTag;
	}

	// ***************************************************************************
	// * PUBLIC METHODS - Getters
	// ***************************************************************************

	public String getModuleName() {
		return this.moduleName;
	}

	public String getModuleTag() {
		return this.moduleTag;
	}

	// ***************************************************************************
	// * METHODS - Object
	// ***************************************************************************

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof ModuleIdentifier) {
			// Equality compares the lower-cased name and the lower-cased tag; an unset tag counts as empty.
			ModuleIdentifier that = (ModuleIdentifier) other;
			// The cached hash gives a quick reject. The full name and tag comparison is still
			// needed because the hash is built from the joined text. For example, name "ab" with
			// tag "c" and name "a" with tag "bc" share a hash but are not equal.
			return this.hashCode == that.hashCode
					&& this.moduleName.toLowerCase().equals(that.moduleName.toLowerCase())
					&& (StringUtil.isSet(this.moduleTag) ? this.moduleTag.toLowerCase() : "")
							.equals(StringUtil.isSet(that.moduleTag) ? that.moduleTag.toLowerCase() : "");
		}
		return false;
	}

	@Override
	public String toString() {
		// Example: ("Foo", "V1") gives "Foo||V1", and ("Foo", null) gives "Foo".
		StringBuilder result = new StringBuilder(this.moduleName);
		if (StringUtil.isSet(this.moduleTag)) {
			result.append("||").append(this.moduleTag);
		}
		return result.toString();
	}

	@Override
	public Object clone() {
		// This builds a new instance through the constructor instead of calling super.clone, so
		// the hash is computed again.
		return new ModuleIdentifier(this.moduleName, this.moduleTag);
	}
}
