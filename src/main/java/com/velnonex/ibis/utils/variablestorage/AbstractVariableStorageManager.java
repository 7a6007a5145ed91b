/*
 * Implements the public variable-storage operations once, on top of four protected map primitives
 * (get, containsKey, remove and put) that each subclass backs with its own store. The public
 * methods catch failures and report them as an empty-string result or a debug trace rather than
 * throwing. Setting a variable reads the storage map, changes it and then writes it back through
 * put, so the subclass store receives the updated map.
 */
package com.velnonex.ibis.utils.variablestorage;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Abstract VariableStorageManager.
 *
 */
public abstract class  AbstractVariableStorageManager
	implements VariableStorageManager {

	private final static IBISTracer Tracer =
		IBISTracer.getTracer(AbstractVariableStorageManager.class);

	protected abstract Map<String, String> get (String storageName);

	protected abstract boolean containsKey(String storageName);

	protected abstract Map<String, String> remove(String storageName);

	protected abstract Map<String, String>
	put(String storageName, Map<String, String> map);

	@Override
	public String setVariableStorage(String storageName) {

		// Stays empty if put throws, which tells the caller that the storage was not created.
		String result = "";

		try {

			// In both shown subclasses, this replaces any existing storage of the same name with
			// an empty map, so its variables are lost.
			put(storageName, new HashMap<String, String>());
			result = storageName;

		} catch (Exception e) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setVariableStorage can't " +
							 "create variable storage", e);
			}
		}

		return result;

	}

	@Override
	public String setVariable(String storageName, String varName, String varValue) {

		Map<String, String> hm = get(storageName);

		return setVariableValue(storageName, varName, varValue, hm);

	}

	/**
	 * Shared by setVariable and by subclasses that fetch the map themselves. A null hm means the
	 * storage does not exist, and no storage is created here. Returns varValue on success and an
	 * empty string otherwise, for example when varName or varValue is null.
	 */
	protected String setVariableValue(String storageName, String varName, String varValue, Map<String, String> hm) {

		String result = "";

		if (null != hm) {
			if ((null != varName) &&
					(null != varValue)) {
				try {
					hm.put(varName, varValue);
					result = varValue;
					// Writes the changed map back so that the subclass store holds the new entry.
					put(storageName, hm);

				} catch (Exception e) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("setVariable() can't set variable", e);
					}
				}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("setVariable() can't set variable - " +
								 "invalid params !!!");
					Tracer.debug("setVariable() variable " +
								 '\"' + varName + '\"' +
								 '=' +
								 '\"' + varValue + '\"');
				}
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setVariable() variable storage " +
							 '\"' + storageName + '\"' +
							 " is not set !!!");
				Tracer.debug("setVariable() " +
							 "can't set variable " +
							 '\"' + varName + '\"' +
							 '=' +
							 '\"' + varValue + '\"' +
							 " !!!");
			}
		}

		return result;
	}

	@Override
	public void removeVariableStorage(String storageName) {
		try {
			// A missing storage is skipped without a trace, and the map returned by remove is
			// discarded.
			if (containsKey(storageName)) {
				remove(storageName);
			}
		} catch (Exception e) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeVariableStorage can't " +
							 "remove variable storage", e);
			}
		}
	}

	@Override
	public String getVariable(String storageName, String varName) {

		String result = "";

		try {
			Map<String, String> hm = get(storageName);

			if (null != hm) {
				if (null != varName) {
					// A name that is not present gives null here, which is turned into an empty
					// string below. A null varName leaves result as the empty string.
					result = hm.get(varName);

					if (null == result) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("getVariable() variable " +
										 '\"' + varName + '\"' +
										 " is not set in storage " +
										 '\"' + storageName + '\"');
						}

						result = "";
					}
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getVariable() can't get variable - " +
									 "invalid params !!!");
						Tracer.debug("getVariable() variable " +
									 '\"' + varName + '\"');
					}
				}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.error("getVariable() variable storage " +
								 '\"' + storageName + '\"' +
								 " is not set !!!");
				}
			}
		} catch (Exception e) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getVariable() can't get variable", e);
			}
		}

		return result;

	}

}
