/*
 * Helpers for the designer language setting: one reads the chosen language from the workspace
 * option, the other tests a key against the "Default" marker.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;

public class DesignerLanguageUtil {

	public static final String DEFAULT_LANGUAGE_VALUE = "Default";
	
	public final static String DESIGNER_LANGUAGE_CHANGED_EVENT = "DesignerLanguageChanged";
	
	/**
	 * Calling equals on the constant makes a null key return false instead of throwing.
	 */
	public static boolean isDefaultLanguage(String languageKey){
		return DEFAULT_LANGUAGE_VALUE.equals(languageKey);
	}
	
	
	public static String getUsedLanguage() {
		return WorkSpace.getStringProperty(WorkbenchDiagramDesignerOptions.UsedLanguage);
	}
	
	
}
