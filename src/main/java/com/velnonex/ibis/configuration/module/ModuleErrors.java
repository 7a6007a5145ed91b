/*
 * Collects module errors, each an i18n key with optional text arguments, and turns them into a
 * single string and back. serialize writes each error as key[[arg1|arg2]] and joins errors with
 * "@@@". Delimiters inside the key are escaped first, and unserialize splits on "@@@" and undoes
 * that escaping. ModuleError resolves its text through VelnonexException decoding or the
 * configuration suite's language strings, and falls back to the raw key.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleErrors implements Serializable {

	// ***************************************************************************
	// * SERIALIZATION
	// ***************************************************************************

	/** generated serialVersionUID. */
	private static final long serialVersionUID = 1L;

	// ***************************************************************************
	// * FIELDS
	// ***************************************************************************

	private final ArrayList<ModuleError> errors = new ArrayList<ModuleError>();

	// ***************************************************************************
	// * PUBLIC METHODS
	// ***************************************************************************

	public void addError(ModuleError moduleError) {
		this.errors.add(moduleError);
	}

	public void addError(String i18nKey) {
		this.errors.add(new ModuleError(i18nKey));
	}

	public void addError(String i18nKey, String... varargs) {
		this.errors.add(new ModuleError(i18nKey, varargs));
	}

	/**
	 * getMessage is called twice, so the message must not change between the two calls.
	 */
	public void addException(Exception ex) {
		// The exception message (or the exception's string form when it has no message) is stored
		// as the i18n key, so localization falls back to showing the raw message when no text exists for it.
		this.errors.add(new ModuleError(ex.getMessage() != null ? ex.getMessage() : ex.toString()));
	}

	public boolean noErrors() {
		return this.errors.isEmpty();
	}

	public List<ModuleError> getErrors() {
		// The live list is returned, so adding to or removing from it changes this collection.
		return this.errors;
	}

	/**
	 * The list is new and each error comes from ModuleError.copy, but that copy keeps the same
	 * varargs array reference.
	 */
	public ModuleErrors copy() {
		ModuleErrors copiedErrors = new ModuleErrors();
		for (ModuleError moduleError : this.errors) {
			copiedErrors.addError(moduleError.copy());
		}
		return copiedErrors;
	}

	// ***************************************************************************
	// * PUBLIC METHODS - object
	// ***************************************************************************

	@Override
	public String toString() {
		return this.errors.toString();
	}

	// ***************************************************************************
	// * PUBLIC STATIC METHODS
	// ***************************************************************************

	public static String serialize(ModuleErrors moduleErrors) {
		// Null and an empty collection both give "", which unserialize turns back into an empty
		// collection.
		if ((moduleErrors == null) || moduleErrors.noErrors()) {
			return "";
		}
		List<ModuleError> moduleErrorsList = moduleErrors.getErrors();
		String[] serializedErrors = new String[moduleErrorsList.size()];
		for (int i = 0; i < moduleErrorsList.size(); i++) {
			ModuleError moduleError = moduleErrorsList.get(i);
			// Only the key is escaped; the arguments are written as they are.
			String i18nKey = escapeI18nKey(moduleError.getI18nKey());
			String[] varargs = moduleError.getVarargs();
			// Example: key "Err.missing" with args {"a","b"} gives "Err.missing[[a|b]]".
			serializedErrors[i] = i18nKey + "[[" + StringUtil.implode("|", varargs) + "]]";
		}
		// Two errors give, for example, "A[[x]]@@@B[[y|z]]".
		return StringUtil.implode("@@@", serializedErrors);
	}

	private static String escapeI18nKey(String i18nKey) {
		String escapedString = i18nKey;
		// Each delimiter becomes a form with "#" between its characters, so "[[" and "]]" no
		// longer appear as adjacent pairs. For example, "a@@@b" becomes "a#@#@#@b".
		escapedString = escapedString.replace("@@@", "#@#@#@");
		escapedString = escapedString.replace("[[", "#[#[");
		escapedString = escapedString.replace("]]", "#]#]");
		return escapedString;
	}

	/**
	 * This reverses escapeI18nKey in the same order, so a key that went through serialize comes
	 * back unchanged.
	 */
	private static String unescapeI18nKey(String i18nKey) {
		String unescapedString = i18nKey;
		unescapedString = unescapedString.replace("#@#@#@", "@@@");
		unescapedString = unescapedString.replace("#[#[", "[[");
		unescapedString = unescapedString.replace("#]#]", "]]");
		return unescapedString;
	}

	public static ModuleErrors unserialize(String serialized) {
		ModuleErrors moduleErrors = new ModuleErrors();
		if (StringUtil.isSet(serialized)) {
			for (String explo : StringUtil.explode("@@@", serialized)) {
				// The last "[[" and "]]" mark the argument block, because escaping has removed any
				// such pairs from the key.
				int argsStart = explo.lastIndexOf("[[");
				int argsEnd = explo.lastIndexOf("]]");

				String i18nKey = "";
				// When no "[[" is found, the key stays empty.
				if (argsStart != -1) {
					i18nKey = unescapeI18nKey(explo.substring(0, argsStart));
				}

				String argsText = "";
				if (argsEnd != -1) {
					argsText = explo.substring(argsStart + 2, argsEnd);
				}
				// Example: "Err.x[[a|b]]" yields key "Err.x" and args ["a","b"].
				List<String> argsList = StringUtil.explode("|", argsText);
				String[] varargs = StringUtil.convertStringArray(argsList);

				moduleErrors.addError(new ModuleError(i18nKey, varargs));
			}
		}
		return moduleErrors;
	}

	// ***************************************************************************
	// * INNER CLASSES
	// ***************************************************************************

	public static class ModuleError implements Serializable {

		// ***************************************************************************
		// * SERIALIZATION
		// ***************************************************************************

		/** generated serialVersionUID. */
		private static final long serialVersionUID = 1L;

		// ***************************************************************************
		// * FIELDS
		// ***************************************************************************

		private final String i18nKey;
		/**
		 * Null when the single-argument constructor is used.
		 */
		private final String[] varargs;

		// ***************************************************************************
		// * CONSTRUCTORS
		// ***************************************************************************

		public ModuleError(String i18nKey) {
			this.i18nKey = i18nKey;
			this.varargs = null;
		}

		public ModuleError(String i18nKey, String[] varargs) {
			this.i18nKey = i18nKey;
			this.varargs = varargs;
		}

		// ***************************************************************************
		// * PUBLIC METHODS - Getters
		// ***************************************************************************

		public String getI18nKey() {
			return this.i18nKey;
		}

		public String[] getVarargs() {
			return this.varargs;
		}

		/**
		 * Resolution order: an encoded VelnonexException message, then the trimmed language string
		 * when the configuration suite exists; a null or blank result falls back to the raw key.
		 */
		public String getLocalizedErrorMessage() {
			//check for compatibility with VelnonexException
			if (VelnonexException.isEncodedMessage(getI18nKey())) {
				return VelnonexException.createFromEncodedMessage(getI18nKey()).getShortMessage(false);
			}

			String msg = null;
			if (IBISConfigurationSuite.isInstantiated()) {
				// The arguments are handed over so that the language string can fill in its
				// placeholders.
				msg = IBISConfigurationSuite.getLangString(getI18nKey(), getVarargs());
			}

			if (msg != null) {
				msg = msg.trim();
			}

			if (StringUtil.isNotSet(msg)) {
				msg = getI18nKey();
			}
			return msg;
		}

		// ***************************************************************************
		// * PUBLIC METHODS
		// ***************************************************************************

		public ModuleError copy() {
			return new ModuleError(this.i18nKey, this.varargs);
		}

		// ***************************************************************************
		// * PUBLIC METHODS - object
		// ***************************************************************************

		@Override
		public String toString() {
			// Example output with arguments: [ModuleError "K", args: [a,b]]; with null or empty
			// arguments only the key is shown.
			if ((this.varargs == null) || (this.varargs.length <= 0)) {
				return "[ModuleError \"" + this.i18nKey + "\"]";
			}
			return "[ModuleError \"" + this.i18nKey + "\", args: [" + StringUtil.implode(",", this.varargs) + "]]";
		}
	}
}
