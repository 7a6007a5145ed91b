/*
 * Keeps the workflow properties and data assignments of modules consistent with module names
 * written as "name(id)", the decorated form that this class builds and splits. A module's property
 * map keys its entries in three ways: "DefaultOutput" and "error@@@CatchAll", whose values are a
 * decorated target name; "error@@@" followed by a decorated name; and a decorated name followed by
 * "@@@" and a setting. The rename and modify methods rewrite those keys and values when a module
 * gets a new name. The removal methods drop entries whose module is gone or whose transition was
 * deleted, and the transition case is recorded in an undoable edit. All methods are static and
 * share no state apart from the tracer.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModulePropertiesHelper {

	/**
	 * The rename, modify and obsolete-removal methods log their arguments through this tracer on
	 * entry.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModulePropertiesHelper.class);

	/**
	 * private constructor for utility class
	 */
	private ModulePropertiesHelper() {
	}

	/**
	 * Builds one decorated name per element, in list order. A null list gives an empty list, and
	 * an element without a value contributes an empty string.
	 */
	public static List<String> getDecoratedModuleNames(List<DrawElement> drawElements) {
		List<String> result = new ArrayList<String>();
		if (drawElements != null) {
			for (DrawElement drawElement : drawElements) {
				DrawElementValue value = drawElement.getDrawElementValue();
				result.add(ModulePropertiesHelper.getDecoratedModuleName(value));
			}
		}
		return result;
	}

	/**
	 * Uses the default-language text of the element name and its id, so name "Reader" with id "12"
	 * gives "Reader(12)". A null value gives "" rather than a decorated name.
	 */
	public static String getDecoratedModuleName(DrawElementValue drawElementValue) {
		return (drawElementValue == null) ? "" : getDecoratedModuleName(drawElementValue.getName().getDefaultLanguageText(), drawElementValue.getId());
	}

	/**
	 * Both parts are concatenated as given, so a null argument appears as the text "null".
	 */
	public static String getDecoratedModuleName(String moduleName, String moduleId) {
		return moduleName + "(" + moduleId + ")";
	}

	/**
	 * Cuts at the last '(' so that brackets inside the name survive: "Split(a)(7)" gives
	 * "Split(a)". Null or unset input gives null.
	 */
	public static String extractModuleName(String moduleNameAndId) {
		if (StringUtil.isSet(moduleNameAndId)) {
			return moduleNameAndId.substring(0, moduleNameAndId.lastIndexOf('('));
		}
		return null;
	}

	/**
	 * Takes the text between the last '(' and the last ')', so "Split(a)(7)" gives "7". Returns
	 * null for unset input or when either bracket is missing.
	 */
	public static String extractModuleId(String moduleNameAndId) {
		if (StringUtil.isSet(moduleNameAndId)) {
			int openingBraceIdx = moduleNameAndId.lastIndexOf('(');
			int closingBraceIdx = moduleNameAndId.lastIndexOf(')');
			if (openingBraceIdx != -1 && closingBraceIdx != -1) {
				return moduleNameAndId.substring(openingBraceIdx + 1, closingBraceIdx);
			}
		}
		return null;
	}

	/**
	 * The property part rewrites references to any module called oldModuleName, whatever its id.
	 * The assignment part only rewrites names decorated with this element's own id. Nothing
	 * happens unless the value is non-null and both names are set.
	 */
	public static void renameModule(TechnicalWorkflowDrawElementValue twfDrawElementValue, String oldModuleName, String newModuleName) {
		Tracer.debug("renameModule(twfDrawElementValue=..., oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");
		if (twfDrawElementValue != null && StringUtil.isSet(oldModuleName) && StringUtil.isSet(newModuleName)) {
			if (twfDrawElementValue.hasProperties()) {
				// The rename runs on a copy wrapped in a handler. The original map is cleared and
				// refilled from the handler only after every rename has been applied.
				IBISPropertyHandler twfPropertyHandler = new IBISPropertyHandler(twfDrawElementValue.getProperties().copy());
				renameModule(twfPropertyHandler, oldModuleName, newModuleName);
				twfDrawElementValue.getProperties().clear();
				twfDrawElementValue.getProperties().setProperties(twfPropertyHandler.toMapProperty());
			}
			if (twfDrawElementValue.hasDataAssignments()) {
				modifyAssignments(twfDrawElementValue, getDecoratedModuleName(oldModuleName, twfDrawElementValue.getId()),
						getDecoratedModuleName(newModuleName, twfDrawElementValue.getId()));
			}
		}
	}

	public static void renameModule(IBISPropertyHandler propertyHandler, String oldModuleName, String newModuleName) {
		Tracer.debug("renameModule(propertyHandler=..., oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");
		if (propertyHandler != null && StringUtil.isSet(oldModuleName) && StringUtil.isSet(newModuleName)) {
			// The old name goes into the regular expression as a literal, and the id group accepts
			// digits only.
			Pattern defaultOutputPattern = Pattern.compile(Pattern.quote(oldModuleName) + "\\(([0-9]*)\\)");
			Pattern errorScopePattern = Pattern.compile("error@@@" + Pattern.quote(oldModuleName) + "\\(([0-9]*)\\)");
			Pattern propertiesPattern = Pattern.compile(Pattern.quote(oldModuleName) + "\\(([0-9]*)\\)@@@(.*)");
			// The loop runs over the array fetched before any change. Each entry is renamed by
			// removing the old key and setting the new one.
			IBISProperty[] moduleProperties = propertyHandler.getPropertyArray();
			for (IBISProperty moduleProperty : moduleProperties) {
				String oldPropertyName = moduleProperty.getName();
				// Only these two keys hold a module reference in their value. The whole value must
				// match, and "Reader()" also matches because the id group allows zero digits.
				if (StringUtil.isOneOf(oldPropertyName, "DefaultOutput", "error@@@CatchAll")) {
					// modify value of default output because it contains the name (id) of the target module
					String propertyValue = moduleProperty.getStringValue();
					Matcher matcher = defaultOutputPattern.matcher(propertyValue);
					if (matcher.matches()) {
						String moduleId = matcher.group(1);
						String newPropertyValue = getDecoratedModuleName(newModuleName, moduleId);
						propertyHandler.removeProperty(oldPropertyName);
						propertyHandler.setProperty(oldPropertyName, newPropertyValue);
					}
				} else if (oldPropertyName.startsWith("error@@@")) {
					// modify property name of error scopes because it contains the name (id) of the target module
					Matcher matcher = errorScopePattern.matcher(oldPropertyName);
					// find() looks for the pattern anywhere in the key, and the new key is built
					// only from the matched id. Error keys that do not match stay unchanged and
					// are never treated as settings keys.
					if (matcher.find()) {
						String moduleId = matcher.group(1);
						String oldPropertyValue = moduleProperty.getStringValue();
						String newPropertyName = "error@@@" + getDecoratedModuleName(newModuleName, moduleId);
						propertyHandler.removeProperty(oldPropertyName);
						propertyHandler.setProperty(newPropertyName, oldPropertyValue);
					}
				} else {
					Matcher matcher = propertiesPattern.matcher(oldPropertyName);
					if (matcher.matches()) {
						// modify properties name because it contains the name (id) of the target module and settings identifier like ProcessingOrder, DeMuxInput, XMLSplitting
						String moduleId = matcher.group(1);
						String propType = matcher.group(2);
						// Only these four settings are renamed, so a key like "Reader(12)@@@Other"
						// keeps its old name.
						if (StringUtil.isOneOf(propType, "DeMuxInput", "ProcessingOrder", "XMLSplitting", "XMLParentSplitting")) {
							String oldPropertyValue = moduleProperty.getStringValue();
							String newPropertyName = getDecoratedModuleName(newModuleName, moduleId) + "@@@" + propType;
							propertyHandler.removeProperty(oldPropertyName);
							propertyHandler.setProperty(newPropertyName, oldPropertyValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Decorates both values and applies the change to propertiesValue's map and, for technical
	 * workflow values, to its data assignments. Unlike renameModule, only references carrying the
	 * old id change.
	 */
	public static void modify(DrawElementValue propertiesValue, DrawElementValue oldValue, DrawElementValue newValue) {
		Tracer.debug("modify(propertiesValue=..., oldValue=..., newValue=...)");
		if (propertiesValue != null && oldValue != null && newValue != null) {
			if (propertiesValue.hasProperties()) {
				modify(propertiesValue.getProperties(), getDecoratedModuleName(oldValue), getDecoratedModuleName(newValue));
			}
			if (propertiesValue instanceof TechnicalWorkflowDrawElementValue) {
				modifyAssignments((TechnicalWorkflowDrawElementValue) propertiesValue, getDecoratedModuleName(oldValue), getDecoratedModuleName(newValue));
			}
		}
	}

	private static void modifyAssignments(TechnicalWorkflowDrawElementValue twfPropertiesValue, String oldDecoratedModuleName, String newDecoratedModuleName) {
		Tracer.debug("modifyAssignments(twfPropertiesValue=..., oldDecoratedModuleName=" + oldDecoratedModuleName + ", newDecoratedModuleName=" + newDecoratedModuleName
				+ ")");
		if (twfPropertiesValue != null && twfPropertiesValue.hasDataAssignments()) {
			for (I_SingleAssignment singleAssignment : twfPropertiesValue.getDataAssignments()) {
				if (singleAssignment.getFromType() == I_SingleAssignment.From.Type.MODULE_PROPERTY) {
					String modulePropertyName = ((FromModuleProperty) singleAssignment.getFrom()).getName();
					if (modulePropertyName.startsWith(oldDecoratedModuleName)) {
						String newModulePropertyName = modulePropertyName.replace(oldDecoratedModuleName, newDecoratedModuleName);
						((FromModuleProperty) singleAssignment.getFrom()).setName(newModulePropertyName);
					}
				}
				if (singleAssignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY) {
					String modulePropertyName = ((ToModuleProperty) singleAssignment.getTo()).getName();
					if (modulePropertyName.startsWith(oldDecoratedModuleName)) {
						String newModulePropertyName = modulePropertyName.replace(oldDecoratedModuleName, newDecoratedModuleName);
						((ToModuleProperty) singleAssignment.getTo()).setName(newModulePropertyName);
					}
				}
			}
		}
	}

	public static void modify(MapProperty mapProperty, String oldDecoratedModuleName, String newDecoratedModuleName) {
		Tracer.debug("modify(mapProperty=..., oldDecoratedModuleName=" + oldDecoratedModuleName + ", newDecoratedModuleName=" + newDecoratedModuleName + ")");
		if (mapProperty != null && StringUtil.isSet(oldDecoratedModuleName) && StringUtil.isSet(newDecoratedModuleName)) {
			IBISProperty[] properties = mapProperty.getPropertyArray();
			if (properties != null) {
				for (IBISProperty property : properties) {
					String oldPropertyName = property.getName();
					if (StringUtil.isOneOf(oldPropertyName, "DefaultOutput", "error@@@CatchAll")) {
						String oldPropertyValue = property.getStringValue();
						if (oldPropertyValue.equalsIgnoreCase(oldDecoratedModuleName)) {
							property.setValue(newDecoratedModuleName);
						}
					} else {
						if (oldPropertyName.equals("error@@@" + oldDecoratedModuleName)) {
							String newPropertyName = "error@@@" + newDecoratedModuleName;
							// Each renamed key comes from a copy of the property under the new
							// name. The old key is removed before the copy is set.
							IBISProperty modifiedProperty = property.copy(newPropertyName);
							mapProperty.removeProperty(oldPropertyName);
							mapProperty.setProperty(modifiedProperty);
						} else if (oldPropertyName.startsWith(oldDecoratedModuleName)) {
							String oldPropertyNameRemainder = oldPropertyName.substring(oldDecoratedModuleName.length());
							String newPropertyName = newDecoratedModuleName + oldPropertyNameRemainder;
							IBISProperty modifiedProperty = property.copy(newPropertyName);
							mapProperty.removeProperty(oldPropertyName);
							mapProperty.setProperty(modifiedProperty);
						}
					}
				}
			}
		}
	}

	/**
	 * Drops entries whose module is missing from decoratedModuleNames. Matching uses endsWith: a
	 * DefaultOutput value or key prefix counts as present when at least one listed name ends with
	 * it. With an empty list, every such DefaultOutput, CatchAll, settings and error-scope entry
	 * is removed.
	 */
	public static void removeObsoleteProperties(MapProperty mapProperty, List<String> decoratedModuleNames) {
		Tracer.debug("removeObsoleteProperties(mapProperty=..., decoratedModuleNames=" + decoratedModuleNames + ")");
		if (mapProperty == null) {
			return;
		}
		IBISProperty[] properties = mapProperty.getPropertyArray();
		if (properties == null) {
			return;
		}
		// Only keys whose second part is one of these settings are checked against the module
		// list.
		String[] knownSettingsIdentifier = { "DeMuxInput", "ProcessingOrder", "XMLSplitting", "XMLParentSplitting" };
		for (IBISProperty property : properties) {
			String propertyName = property.getName();
			if (StringUtil.isOneOf(propertyName, "DefaultOutput", "error@@@CatchAll")) {
				String propertyValue = property.getStringValue();
				boolean containsDecorated = false;
				for (String decorated : decoratedModuleNames) {
					if (decorated.endsWith(propertyValue)) {
						containsDecorated = true;
						break;
					}
				}
				if (!containsDecorated) {
					mapProperty.removeProperty(propertyName);
				}
				// This skips the "@@@" parsing below. Without it, "error@@@CatchAll" would split
				// into "error" and "CatchAll" and be removed as an error scope whose target is not
				// listed.
				continue;
			}
			// Names that do not split into exactly two parts are kept.
			List<String> temp = StringUtil.explode("@@@", propertyName);
			if (temp.size() == 2) { // allowed property names are moduleName@@@knownSettings and error@@@knownError
				String decoratedModuleName = temp.get(0);
				String settingsIdentifier = temp.get(1);
				if (StringUtil.isOneOf(settingsIdentifier, knownSettingsIdentifier)) {
					boolean containsDecorated = false;
					for (String decorated : decoratedModuleNames) {
						if (decorated.endsWith(decoratedModuleName)) {
							containsDecorated = true;
							break;
						}
					}
					if (!containsDecorated) {
						mapProperty.removeProperty(propertyName);
					}
					continue;
				} else if ("error".equals(decoratedModuleName)) {
					if (!decoratedModuleNames.contains(settingsIdentifier)) {
						mapProperty.removeProperty(propertyName);
					}
				}

			}
		}
	}

	/**
	 * Key that removeObsoletePropertiesForMux never removes.
	 */
	public static final String ROOT_XMLENVELOPE_NAME = "RootXMLEnvelopeName";

	public static void removeObsoletePropertiesForMux(MapProperty mapProperty, List<String> decoratedModuleNames) {
		Tracer.debug("removeObsoleteProperties(mapProperty=..., decoratedModuleNames=" + decoratedModuleNames + ")");
		if (mapProperty == null) {
			return;
		}
		IBISProperty[] properties = mapProperty.getPropertyArray();
		if (properties == null) {
			return;
		}
		for (IBISProperty property : properties) {
			String propertyName = property.getName();
			//don't attempts to delete ROOT_XMLENVELOPE_NAME
			if(!ROOT_XMLENVELOPE_NAME.equals(propertyName)) {
				boolean containsDecorated = false;
				for(String decorated : decoratedModuleNames) {
					if(propertyName.startsWith(decorated)) {
						containsDecorated = true;
						break;
					}
				}
				if(!containsDecorated) {
					mapProperty.removeProperty(propertyName);
				}
			}
		}	
	}


	/**
	 * clears the properties of the source module regarding its target module if the source is of type demultiplexer.<br>
	 * clears the properties of the source module regarding its target module if the source is of type splitter.<br>
	 * clears the properties of the target module regarding its source module if the target is of type multiplexer.<br>
	 * 
	 * @param drawSurface
	 * @param connectionLine
	 * @return an undoable edit with all affected properties or null
	 */
	public static UndoableModulePropertiesEdit clearPropertiesOfSpecialModules(DrawPanel drawSurface, ConnectionLine connectionLine) {
		// The edit stays null unless the line is a module transition and both ends carry values.
		// Once created, it is returned even when neither end is a matching plugin and nothing was
		// removed.
		UndoableModulePropertiesEdit undoableEdit = null;
		if (connectionLine instanceof ModuleTransition) {
			DrawElement source = connectionLine.getSource();
			DrawElement target = connectionLine.getTarget();
			TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
			TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();
			if (sourceValue != null && targetValue != null) {
				undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
				// The old value is kept before the removal and the new value after it, so the edit
				// receives the element's state on both sides of the change.
				if (source instanceof TechnicalWorkflowModule) {
					ModuleData sourceModuleData = sourceValue.getModuleData();
					if (sourceModuleData.isPlugin("Demultiplexer")) {
						undoableEdit.keepOldDrawElementValue(source);
						ModulePropertiesHelper.removeAllModuleWorkflowProperties(sourceValue, targetValue);
						undoableEdit.keepNewDrawElementValue(source);
					}
					if (sourceModuleData.isPlugin("Splitter")) {
						undoableEdit.keepOldDrawElementValue(source);
						ModulePropertiesHelper.removeAllModuleWorkflowProperties(sourceValue, targetValue);
						undoableEdit.keepNewDrawElementValue(source);
					}
				}
				// For a multiplexer the roles swap: the target's properties keyed by the source's
				// decorated name are removed.
				if (target instanceof TechnicalWorkflowModule) {
					ModuleData targetModuleData = targetValue.getModuleData();
					if (targetModuleData.isPlugin("Multiplexer")) {
						undoableEdit.keepOldDrawElementValue(target);
						ModulePropertiesHelper.removeAllModuleWorkflowProperties(targetValue, sourceValue);
						undoableEdit.keepNewDrawElementValue(target);
					}
				}
			}
		}
		return undoableEdit;
	}

	/**
	 * Removes all properties that starts with oldTargetModuleName from fromModuleValue
	 * @param fromModuleValue the module value the properties should be removed from
	 * @param oldTargetModuleValue all properties which are defined as from module to the target module are removed
	 * @return all removed Properties as clones or null
	 */
	public static IBISProperty[] removeAllModuleWorkflowProperties(TechnicalWorkflowDrawElementValue fromModuleValue, TechnicalWorkflowDrawElementValue oldTargetModuleValue) {
		// Returns null when either value is null or the source has no properties. Otherwise it
		// removes the entries keyed by the target's decorated name.
		if (fromModuleValue != null && oldTargetModuleValue != null && fromModuleValue.hasProperties()) {
			return ModulePropertiesHelper.removeAllModuleWorkflowProperties(fromModuleValue.getProperties(), getDecoratedModuleName(oldTargetModuleValue));
		}
		return null;
	}

	/**
	 * Removes all properties that starts with oldDecoratedTargetModuleName from fromMapProperty
	 * @param fromMapProperty all properties which are defined as from the target module are removed
	 * @param decoratedModuleName the decoratedTargetModuleName, which should be removed as from target
	 */
	public static IBISProperty[] removeAllModuleWorkflowProperties(MapProperty fromMapProperty, String decoratedModuleName) {
		// For "Writer(7)", the keys "Writer(7)@@@DeMuxInput" and a DefaultOutput of "writer(7)"
		// are removed, while "error@@@Writer(7)" and error@@@CatchAll stay. Each entry is copied
		// before removal, and the copies are returned as an array that is empty, not null, when
		// the map is null or the name unset.
		List<IBISProperty> removedPropertyCopies = new ArrayList<IBISProperty>();
		if (fromMapProperty != null && StringUtil.isSet(decoratedModuleName)) {
			for (IBISProperty property : fromMapProperty.getPropertyArray()) {
				String propertyName = property.getName();
				if (propertyName.startsWith(decoratedModuleName) || ("DefaultOutput".equals(propertyName) && property.getStringValue().equalsIgnoreCase(decoratedModuleName))) {
					removedPropertyCopies.add(fromMapProperty.get(propertyName).copy());
					fromMapProperty.removeProperty(propertyName);
				}
			}
		}
		return removedPropertyCopies.toArray(new IBISProperty[] {});
	}
}
