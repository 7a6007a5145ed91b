/*
 * Resolves a list of class names to Class objects once, at construction, and keeps those that load
 * in a set returned by getCustomClasses.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager for custom classes implementing xpath extension functions, loaded by their class names
 */
public class XPathCustomFunctionsInfoManager {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(XPathCustomFunctionsInfoManager.class);
	
	private final Set<Class<?>> customClasses = new HashSet<>();
	
	public XPathCustomFunctionsInfoManager(List<String> classNamesList) {
		initCustomClasses(classNamesList);
	}
	
	private void initCustomClasses(List<String> classNamesList) {
	    for (String clazzName : classNamesList) {
	    	try {
				// A name that cannot be found is logged and skipped, so one bad entry does not
				// stop the rest; duplicate names collapse in the set.
				customClasses.add(Class.forName(clazzName));
			} catch (ClassNotFoundException e) {
				Tracer.error("Could not load class " + clazzName);
			}
	    }
	}
	
	
	public Set<Class<?>> getCustomClasses() {
		return customClasses;
	}
}
