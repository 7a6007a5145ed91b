package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;

public class CompensateScopeUtil {
	
	public static final String PROPERTYNAME_SCOPE_NAME = "ScopeName";


	/**
	 * Updates all Compensate Scope modules that refer to a renamed scope.
	 * @param undoablePanelEdit the edit that records the changed modules
	 */
	public static void handleRenamedScope(DrawSurface drawSurface, DrawElement drawElement, String oldScopeName,
			String newScopeName, UndoableModuleSettingsEdit undoablePanelEdit) {
		// Only scopes are handled, and an unchanged name needs no updates.
		if (!ScopeUtil.isScope(drawElement)) return;
		
		if (oldScopeName.equals(newScopeName)) return;
		
		//lets get all the Compensate Scope Activities to get the attribute scopeName
		ArrayList<TechnicalWorkflowModule> allCompensateScopesInSurface = getAllCompensateScopeModules(drawSurface);
		if (allCompensateScopesInSurface.isEmpty()) return;
		
		for (TechnicalWorkflowModule compensateScopeModule : allCompensateScopesInSurface) {
			//get ScopeActivity Config
			TechnicalWorkflowDrawElementValue compensateScopeModuleValue = (TechnicalWorkflowDrawElementValue) compensateScopeModule.getDrawElementValue();
			MapProperty compensateScopeConfigProperty = compensateScopeModuleValue.getProperties();
			
			//is the ScopeName set?
			if (!isScopeNameSet(compensateScopeConfigProperty)) continue; //continue if not set
			
			//is the configured ScopeName "oldScopeName" ?
			String configuredScopeName = getScopeName(compensateScopeConfigProperty);
			// Modules with a missing or empty scope name are left alone. Names match ignoring
			// case, so a module set to "scopea" follows a rename of "ScopeA".
			if (null == configuredScopeName || !StringUtil.isSet(configuredScopeName)) continue; //continue if not set
			// The old value must be recorded before setScopeName and the new value after it, so
			// that undo and redo restore the right name. Only matching modules are recorded.
			if (!configuredScopeName.equalsIgnoreCase(oldScopeName)) continue; //continue if not equal
			
			// Provides the first half of the undoable operation.
			undoablePanelEdit.keepOldDrawElementValue(compensateScopeModule);
			//rename it to the "newScopeName"
			setScopeName(compensateScopeConfigProperty, newScopeName); //finally renaming...
			// Provides the second half of the undoable operation.
			undoablePanelEdit.keepNewDrawElementValue(compensateScopeModule);
			
		}
	}

	public static ArrayList<TechnicalWorkflowModule> getAllCompensateScopeModules(
			DrawSurface drawSurface) {
		ArrayList<TechnicalWorkflowModule> result = new ArrayList<TechnicalWorkflowModule>();
		// Only technical workflow surfaces are searched. Any other surface gives an empty list,
		// which handleRenamedScope treats as nothing to do.
		if(drawSurface instanceof DrawPanelTechnicalWorkflowBase) {
			for (TechnicalWorkflowModule twfModule : drawSurface.getModel().getDrawElementsByClass(
					TechnicalWorkflowModule.class)) {
				TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)twfModule.getDrawElementValue();
				// Modules are selected by the plugin name "Compensate Scope".
				if(drawElementValue.getModuleData().isPlugin("Compensate Scope")) {
					result.add(twfModule);
				}
			}
		}
		
		return result;
	}
	

	/**
	 * @param compensateScopeSettings
	 * @return true if key "ScopeName" set
	 */
	public static boolean isScopeNameSet(MapProperty compensateScopeSettings) {
		return compensateScopeSettings != null && compensateScopeSettings.containsProperty(PROPERTYNAME_SCOPE_NAME);
	}

	/**
	 * @param compensateScopeSettings
	 * @return the scope name only if the key "ScopeName" exists, null otherwise. use isScopeNameSet for checking
	 */
	public static String getScopeName(MapProperty compensateScopeSettings) {
		if (isScopeNameSet(compensateScopeSettings)) {
			return compensateScopeSettings.get(PROPERTYNAME_SCOPE_NAME).getStringValue();
		}
		return null;
	}

	/**
	 * tries to set the Scope Name
	 * @param compensateScopeSettings the settings for an CompensateScopeActivity
	 * @param scopeName the new Scope Name
	 */
	public static void setScopeName(MapProperty compensateScopeSettings, String scopeName) {
		if (compensateScopeSettings != null) {
			// Null settings are ignored without error.
			compensateScopeSettings.setProperty(new StringProperty(PROPERTYNAME_SCOPE_NAME, scopeName));
		}
	}
}
