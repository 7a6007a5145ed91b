/*
 * Finds and renames workflow variable references stored in a workflow module's property handler.
 * getUsedVarNamesInWFModuleProperties reads the properties that every module may have, then uses
 * the plugin name to choose extra plugin-specific properties. It pulls names out of plain values,
 * map values, list entry names, "@@@"-delimited strings and XPath expressions, and it hands
 * condition strings to addUsedVarNamesInDeMuxInputConfig. renameVariableInWFModuleProperties walks
 * an overlapping but not identical set of properties and rewrites the matches in place on the
 * handler. The two methods share no state and need no call order, but the plugin names they check
 * differ: reading alone covers PartnerManagement and Demultiplexer splitting, and renaming alone
 * covers XML Diff, Execution Connector and XSLT Converter.
 */
package com.velnonex.ibis.server.globalvariable;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowModule;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only holds static helpers and cannot be instantiated; all results are either returned or written
 * back into the handler passed in.
 */
public class GlobalVariableUsageUtil {

	/**
	 * Value of Document1Source or Document2Source meaning the XML Diff document is located by an
	 * XPath held in the matching PathInfo property.
	 */
	private static final String SOURCE_TYPE_DATASTREAM = "XML";

	/**
	 * Source value meaning the XML Diff document comes from the variable named in the matching
	 * VarInfo property.
	 */
	private static final String SOURCE_TYPE_VARIABLESTREAM = "VAR";
	private static final String FOR_EACH_START_COUNTER_VALUE = "ForEach.StartCounterValue";
	private static final String FOR_EACH_FINAL_COUNTER_VALUE = "ForEach.FinalCounterValue";
	private static final String FOR_EACH_COMPLETION_CONDITION = "ForEach.CompletionCondition";
	private static final String XPATH = "XPath";
	private static final String VARIABLES = "Variables";
	/**
	 * Kind prefix marking a literal value, which names no variable and is never parsed as XPath.
	 */
	private static final String STATIC = "STATIC";

    private GlobalVariableUsageUtil() {}

	/**
	 * Builds a fresh set on each call, so duplicates across properties collapse to one entry and
	 * the caller may modify the result. A null pluginName matches none of the plugin branches
	 * because every comparison is made on the literal, so only the generic properties are read.
	 */
	public static Set<String> getUsedVarNamesInWFModuleProperties(IBISPropertyHandler wfModuleProperties, String pluginName){
		Set<String> variableNames = new HashSet<>();

		// A missing handler yields an empty set rather than an exception.
		if(wfModuleProperties == null){
			return variableNames;
		}

		// XPath property
        String xPathString = wfModuleProperties.getProperty(XPATH);
		if (xPathString != null){
			// The XPath may reference several variables, and each of them is added.
			variableNames.addAll(XPathUtil.getVariableNamesInXPath(xPathString));
		}

        // FaultVariable property
        IBISProperty faultVar = wfModuleProperties.get("FaultVariable");
        if (faultVar != null)
            variableNames.add(faultVar.getStringValue());


        // Workflow Connector InputVariablesMap/OutputVariablesMap properties
        if ("Workflow Connector".equals(pluginName))
        {
            // mapping properties
            MapProperty wfInputMapping = (MapProperty) wfModuleProperties.get("InputVariablesMap");
            if (wfInputMapping != null)
            {
                Map<String, String> inputMappingData = wfInputMapping.toMap();
                variableNames.addAll(inputMappingData.values());
            }
            MapProperty wfOutputMapping = (MapProperty) wfModuleProperties.get("OutputVariablesMap");
            if (wfOutputMapping != null)
            {
                Map<String, String> outputMappingData = wfOutputMapping.toMap();
                variableNames.addAll(outputMappingData.values());
            }
        }

        IBISProperty incomingMsgVar = wfModuleProperties.get("IncomingMsgVariable");
        if (incomingMsgVar != null)
            variableNames.add(incomingMsgVar.getStringValue());
        IBISProperty outgoingMsgVar = wfModuleProperties.get("OutgoingMsgVariable");
        if (outgoingMsgVar != null)
            variableNames.add(outgoingMsgVar.getStringValue());

		// Variables property
		IBISProperty variablesProperty = wfModuleProperties.get(VARIABLES);
		if (variablesProperty != null){
			// Each list entry's name, not its value, is the variable name, which matches how the
			// rename method rebuilds this list.
			ListProperty variablesList = (ListProperty) variablesProperty;
			for (IBISProperty variableProperty : variablesList.getListValue()){
				variableNames.add(variableProperty.getName());
			}
		}

        // DeMux input configuration
        // check in 'If', 'Demultiplexer', 'SwitchLoop', 'WhileLoop' or 'RepeatUntilLoop' plugin
        if ("If".equals(pluginName) || "Demultiplexer".equals(pluginName) ||
                "SwitchLoop".equals(pluginName) || "WhileLoop".equals(pluginName) ||
                "RepeatUntilLoop".equals(pluginName))
        {
            //here we´re handling 'XCF1Id=XMLContainsXPath@@@DeMuxInput'
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                // Any property whose name ends with this suffix is read as a condition string,
                // such as the key shown in the comment above.
                if (propertyName.endsWith("@@@DeMuxInput"))
                    addUsedVarNamesInDeMuxInputConfig(wfModuleProperties.getProperty(propertyName), variableNames);
            }
        }

        // Property config 'ForEach.StartCounterValue', 'ForEach.FinalCounterValue','ForEach.CompletionCondition'
        // check in ForEachLoop Plugin
        if ("ForEachLoop".equals(pluginName))
        {
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                if (propertyName.equals(FOR_EACH_START_COUNTER_VALUE) || propertyName.equals(FOR_EACH_FINAL_COUNTER_VALUE) ||
                        propertyName.equals(FOR_EACH_COMPLETION_CONDITION))
                {

                    // For example "WFSP@@@counter" splits into ["WFSP", "counter"] and adds
                    // counter, "STATIC@@@5" adds nothing, and any other kind sends the second part
                    // to the XPath parser. A value with fewer than two parts is skipped, and parts
                    // after the second are ignored.
                    List<String> valueParts = StringUtil.explode("@@@", wfModuleProperties.getProperty(propertyName));

                    if (valueParts.size() >= 2)
                    {
                        if ("WFSP".equals(valueParts.get(0)))
                            variableNames.add(valueParts.get(1));
                        else if (!STATIC.equals(valueParts.get(0)))
                            variableNames.addAll(XPathUtil.getVariableNamesInXPath(valueParts.get(1)));
                    }
                }
                // The loop variable's own name is stored as a plain value, not in the kind@@@value
                // form.
                if (propertyName.equals("ForEach.VariableName"))
                    variableNames.add(wfModuleProperties.getProperty(propertyName));
            }
        }

        // Multiplexer Plugin
        // properties ending with '_InputXMLTreeNodeName' hold an XPath such as $ivar/root/input1
        if ("Multiplexer".equals(pluginName))
        {
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                // These values are XPaths, so a value like "$ivar/root/input1" contributes ivar.
                if (propertyName.endsWith("_InputXMLTreeNodeName"))
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(wfModuleProperties.getProperty(propertyName)));
            }
        }

        // Demultiplexer Plugin
        // properties ending with '@@@XMLSplitting' hold an XPath
        if ("Demultiplexer".equals(pluginName))
        {
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                if (propertyName.endsWith("@@@XMLSplitting"))
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(wfModuleProperties.getProperty(propertyName)));
            }
        }

        //Partner Management plugin
        if ("PartnerManagement".equals(pluginName))
        {
            // Local constant naming the map key that holds the partner id source.
            String PROPERTY_ID = "ID";
            // Every top-level property's value is cast to LinkedHashMap here, so this branch
            // requires each property of a PartnerManagement module to carry a map.
            for (IBISProperty propertyName : wfModuleProperties.getPropertyList())
            {
                //we want the value only
                LinkedHashMap map = (LinkedHashMap)propertyName.getValue();

                if(map.get(PROPERTY_ID)!=null){
                    StringProperty propertyValue = (StringProperty) map.get(PROPERTY_ID);
                    // For example "V@@@partnerVar" adds partnerVar. A value with another first
                    // part, or one with no separator at all, adds nothing.
                    List<String> valueParts = StringUtil.explode("@@@", propertyValue.getStringValue()); //a value of the form "V@@@varName" names
                    //the variable the partner id should be taken from

                    if(valueParts.size()<2) //if < 2 the property does not contain "V@@@varName"
                        continue;

                    if((valueParts.get(0).equals("V"))){
                        variableNames.add(valueParts.get(1));
                    }
                }
            }
        }

		return variableNames;
	}


	/**
	 * Adds to the caller's set instead of returning one. The whole value is split once on the AND
	 * joiner and once on the OR joiner, and the split with more parts is used. On a tie, including
	 * a value with neither joiner, the AND split is used, which then holds the whole string.
	 */
	public static void addUsedVarNamesInDeMuxInputConfig(final String demuxInputConfigValue, Set<String> variableNames)
    {
        List<String> condParts1 = StringUtil.explode("@@@AND@@@", demuxInputConfigValue);
        List<String> condParts2 = StringUtil.explode("@@@OR@@@", demuxInputConfigValue);

        List<String> conditionParts = (condParts1.size() >= condParts2.size()) ? condParts1 : condParts2;

		for (String conditionPart : conditionParts)
        {
            // Each condition reads "left@@@condition@@@right". The condition word's prefix says
            // how the left value is interpreted, and its suffix says how the right value is
            // interpreted.
            List<String> conditionSubParts = StringUtil.explode("@@@", conditionPart);
            if (conditionSubParts.size() < 2)
                continue; // invalid condition

            String leftValue = conditionSubParts.get(0);   // left value
            String conditionString = conditionSubParts.get(1);   // condition
            // A missing right side becomes an empty string, so the checks below can test it
            // without a null check.
            String rightValue = (conditionSubParts.size() >= 3 ? conditionSubParts.get(2) : "");   // right value

			// XPath condition referencing variables
			if (conditionPart.toLowerCase().contains("xpath") && (leftValue.contains("$") || rightValue.contains("$")))
            {
                variableNames.addAll(XPathUtil.getVariableNamesInXPath(leftValue));
                if(StringUtil.isSet(rightValue))
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(rightValue));
				continue;
			}

			// WFSP: the value itself is a variable name
            if (conditionString.startsWith("WFSP"))         // left value is a variable name
                variableNames.add(leftValue);
            if (conditionString.endsWith("WFSP") &&(StringUtil.isSet(rightValue)))  // right value is a variable name
                variableNames.add(rightValue);

            // values that are neither variable names nor static are XPath expressions
            if (!conditionString.startsWith("WFSP") && !conditionString.startsWith("STATIC"))
                variableNames.addAll(XPathUtil.getVariableNamesInXPath(leftValue));
            // A right side is parsed as XPath only when the suffix is neither WFSP nor STATIC,
            // mirroring the left-side rule that uses the prefix.
            if (StringUtil.isSet(rightValue) && (!conditionString.endsWith("WFSP") && !conditionString.endsWith("STATIC")))
                variableNames.addAll(XPathUtil.getVariableNamesInXPath(rightValue));

		}
	}

	/**
	 * Mutates the handler in place and returns nothing; a null handler is a no-op. Plain name
	 * properties are replaced only on an exact, case-sensitive match, and XPath-bearing values are
	 * rewritten through XPathUtil.
	 */
	public static void renameVariableInWFModuleProperties(IBISPropertyHandler wfModuleProperties, String pluginName,
			String variableName, String newVariableName) {

		if (wfModuleProperties == null) {
			return;
		}

		// XPath property
        String xPathString = wfModuleProperties.getProperty(XPATH);
		if (xPathString != null) {

			String newXPath = XPathUtil.replaceVariableNamesInXPath(xPathString, variableName, newVariableName);
			// The handler is only touched when the rewrite actually changed the XPath.
			if (!xPathString.equals(newXPath)) {
                wfModuleProperties.setProperty(XPATH, newXPath);
			}
		}
        // FaultVariable property
        IBISProperty faultVar = wfModuleProperties.get("FaultVariable");
        if (faultVar != null && faultVar.getStringValue().equals(variableName))
        {
            faultVar.setValue(newVariableName);
        }

        // Workflow Connector InputVariablesMap/OutputVariablesMap properties
        if ("Workflow Connector".equals(pluginName))
        {
            // mapping properties
            MapProperty wfInputMapping = (MapProperty) wfModuleProperties.get("InputVariablesMap");

            if (wfInputMapping != null)
            {
                // Entries are changed in place through their property objects. Only values equal
                // to the old name change, and the map keys stay as they are.
                for (IBISProperty property : wfInputMapping.getPropertyArray())
                {
                    if (property.getStringValue().equals(variableName))
                        property.setValue(newVariableName);
                }
            }
            MapProperty wfOutputMapping = (MapProperty) wfModuleProperties.get("OutputVariablesMap");
            if (wfOutputMapping != null)
            {
                for (IBISProperty property : wfOutputMapping.getPropertyArray())
                {
                    if (property.getStringValue().equals(variableName))
                        property.setValue(newVariableName);
                }
            }
        }

        // IncomingMsgVariable property
        IBISProperty incomingMsgVar = wfModuleProperties.get("IncomingMsgVariable");
        if (incomingMsgVar != null && incomingMsgVar.getStringValue().equals(variableName))
            incomingMsgVar.setValue(newVariableName);

        // Outgoing Message Variable property
        IBISProperty outgoingMsgVar = wfModuleProperties.get("OutgoingMsgVariable");
        if (outgoingMsgVar != null && outgoingMsgVar.getStringValue().equals(variableName))
            outgoingMsgVar.setValue(newVariableName);


        // Variables property
        IBISProperty variablesProperty = wfModuleProperties.get(VARIABLES);
		if (variablesProperty != null) {
			// A new list is built so that entry order is kept. A matched entry is replaced by a
			// StringProperty whose name and value are both the new name, and null entries are
			// copied unchanged.
			ListProperty newVariablesList = new ListProperty(VARIABLES);
			ListProperty variablesList = (ListProperty) variablesProperty;
			for (IBISProperty variableProperty : variablesList.getListValue()) {
				if (variableProperty != null && variableProperty.getName().equals(variableName)) {
					newVariablesList.addProperty(new StringProperty(newVariableName, newVariableName));
				} else {
					newVariablesList.addProperty(variableProperty);
				}
			}
            // The rebuilt list replaces the old Variables property on the handler.
            wfModuleProperties.setProperty(newVariablesList);
		}
        // DeMux input configuration
        // check in 'If', 'Demultiplexer', 'SwitchLoop', 'WhileLoop' or 'RepeatUntilLoop' plugin
        if ("If".equals(pluginName) || "Demultiplexer".equals(pluginName) ||
                "SwitchLoop".equals(pluginName) || "WhileLoop".equals(pluginName) ||
                "RepeatUntilLoop".equals(pluginName))
        {
            //here we´re handling 'XCF1Id=XMLContainsXPath@@@DeMuxInput'
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                if (propertyName.endsWith("@@@DeMuxInput"))
                {

                    // The condition rewrite is delegated to DefaultWorkflowModule, and its result
                    // is written back even when nothing changed.
                    String newPropertyValue = DefaultWorkflowModule.renameVariableInDeMuxInputConfig(wfModuleProperties.getProperty(propertyName),
                            variableName, newVariableName);
                    wfModuleProperties.setProperty(propertyName, newPropertyValue);
                }
            }
        }

        // Property config 'ForEach.StartCounterValue', 'ForEach.FinalCounterValue','ForEach.CompletionCondition'
        // check in ForEachLoop Plugin
        if ("ForEachLoop".equals(pluginName))
        {
            // Testen, ob in START_COUNTER_VALUE,FINAL_COUNTER_VALUE,COMPLETION_CONDITION der Variablename gefunden wird
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                // This check runs before the filter below, because ForEach.VariableName is not one
                // of the three kind@@@value properties and would otherwise be skipped.
                if (propertyName.equals("ForEach.VariableName") && variableName.equals(wfModuleProperties.getProperty(propertyName)))
                    wfModuleProperties.setProperty(propertyName, newVariableName);
                if (!propertyName.equals(FOR_EACH_START_COUNTER_VALUE) &&
                        !propertyName.equals(FOR_EACH_FINAL_COUNTER_VALUE) &&
                        !propertyName.equals(FOR_EACH_COMPLETION_CONDITION))
                    continue;

                List<String> valueParts = StringUtil.explode("@@@", wfModuleProperties.getProperty(propertyName));
                // Unlike the read path, which accepts two or more parts, only exactly two parts
                // are rewritten. A value with an extra "@@@" section is left as it is.
                if (valueParts.size() != 2)
                    continue; // Name/Value-Paar in der Property also nicht getrennt
                // Rebuilds "kind@@@value": "WFSP@@@old" becomes "WFSP@@@new", "STATIC@@@old" stays
                // the same, and "XML@@@$old/a" has its XPath rewritten.
                String newPropertyValue = valueParts.get(0) + "@@@";
                if ("WFSP".equals(valueParts.get(0)))
                {
                    if (variableName.equals(valueParts.get(1)))
                        newPropertyValue += newVariableName;
                    else
                        newPropertyValue += valueParts.get(1);
                }
                else if(!STATIC.equals(valueParts.get(0)))
                    newPropertyValue += XPathUtil.replaceVariableNamesInXPath(valueParts.get(1), variableName, newVariableName);
                else
                    newPropertyValue += valueParts.get(1);
                // Written back on every pass, even when the value is unchanged.
                wfModuleProperties.setProperty(propertyName, newPropertyValue);
            }
        }
        // Multiplexer Plugin
        // properties ending with '_InputXMLTreeNodeName' hold an XPath such as $ivar/root/input1
        if ("Multiplexer".equals(pluginName))
        {
            //no difference between $vars and istream
            for (String propertyName : wfModuleProperties.getPropertyNames())
            {
                if (propertyName.endsWith("_InputXMLTreeNodeName"))
                {
                    // Both stream paths and $variables live in the same XPath, so the whole value
                    // goes through the XPath rewrite.
                    String updatedxPathString = XPathUtil.replaceVariableNamesInXPath(
                            wfModuleProperties.getProperty(propertyName), variableName, newVariableName);
                    wfModuleProperties.setProperty(propertyName, updatedxPathString);
                }
            }
        }

        // XML Diff - document sources 1 and 2
        if ("XML Diff".equals(pluginName))
        {
            //Source 1
            IBISProperty doc1Source = wfModuleProperties.get("Document1Source");
            // For an XML source, the rewritten XPath is stored in both PathInfo and Path so the
            // two stay equal. Document1PathInfo must exist whenever the source is XML, because its
            // value is read without a null check.
            if (doc1Source != null && SOURCE_TYPE_DATASTREAM.equals(doc1Source.getStringValue()))
            {

                IBISProperty doc1Xpath = wfModuleProperties.get("Document1PathInfo");
                if (StringUtil.isSet(doc1Xpath.getStringValue()))
                {
                    String updatedXpath = XPathUtil.replaceVariableNamesInXPath(doc1Xpath.getStringValue(), variableName , newVariableName);
                    wfModuleProperties.setProperty("Document1PathInfo", updatedXpath);
                    wfModuleProperties.setProperty("Document1Path", updatedXpath);
                }
            }
            else if (doc1Source != null && SOURCE_TYPE_VARIABLESTREAM.equals(doc1Source.getStringValue()))
            {
                IBISProperty doc1Var = wfModuleProperties.get("Document1VarInfo");
                // For a VAR source, only an exact match on the stored variable name is renamed,
                // and Path is kept in step with VarInfo.
                if (StringUtil.isSet(doc1Var.getStringValue()) && doc1Var.getStringValue().equals(variableName))
                {
                    wfModuleProperties.setProperty("Document1VarInfo", newVariableName);
                    wfModuleProperties.setProperty("Document1Path", newVariableName);
                }
            }

            // source 2
            IBISProperty doc2Source = wfModuleProperties.get("Document2Source");
            // Same handling as source 1, applied to the second document's properties.
            if (doc2Source != null && SOURCE_TYPE_DATASTREAM.equals(doc2Source.getStringValue()))
            {

                IBISProperty doc2Xpath = wfModuleProperties.get("Document2PathInfo");
                if (StringUtil.isSet(doc2Xpath.getStringValue()))
                {
                    String updatedXpath = XPathUtil.replaceVariableNamesInXPath(doc2Xpath.getStringValue(), variableName , newVariableName);
                    wfModuleProperties.setProperty("Document2PathInfo", updatedXpath);
                    wfModuleProperties.setProperty("Document2Path", updatedXpath);
                }
            }
            else if (doc2Source != null && SOURCE_TYPE_VARIABLESTREAM.equals(doc2Source.getStringValue()))
            {
                IBISProperty doc2Var = wfModuleProperties.get("Document2VarInfo");
                if (StringUtil.isSet(doc2Var.getStringValue()) && doc2Var.getStringValue().equals(variableName))
                {
                    wfModuleProperties.setProperty("Document2VarInfo", newVariableName);
                    wfModuleProperties.setProperty("Document2Path", newVariableName);
                }
            }
        }
        // Execution Connector: variables are referenced as {Property:VariableName} in the Parameters property
        if ("Execution Connector".equals(pluginName))
        {
            // Defaults to an empty string when absent, so the contains check works. The handler is
            // written only when the old placeholder is present.
            String execConnParameters = wfModuleProperties.getProperty("Parameters", "");

            String oldVar = "{Property:" + variableName + "}";
            String newVar = "{Property:" + newVariableName + "}";

            if (execConnParameters.contains(oldVar))
            {
            	// Pattern.quote makes the braces in the placeholder literal, since replaceAll
            	// treats its first argument as a regex. Every occurrence is replaced.
            	execConnParameters = execConnParameters.replaceAll(Pattern.quote(oldVar), newVar);
            	wfModuleProperties.setProperty("Parameters", execConnParameters);
            }
        }

        // XSLT Converter: property xslt.params
        if ("XSLT Converter".equals(pluginName))
        {
            IBISProperty xsltParams = wfModuleProperties.get("xslt.params");
            if (xsltParams != null){
                ListProperty xsltParamsList = (ListProperty) xsltParams;
                // A parameter whose value equals the old name is renamed in place; parameter names
                // are left unchanged.
                for (IBISProperty paramProperty : xsltParamsList.getListValue()){
                    if (variableName.equals(paramProperty.getStringValue())){
                        paramProperty.setValue(newVariableName);
                    }
                }
            }
            // xslt.stylesheet with result documents written to a variable, e.g. <xsl:result-document href="v1">
            String styleSheet = wfModuleProperties.getProperty("xslt.stylesheet", "");


            // Rewrites only this exact form: double quotes and href as the only attribute. For
            // example, renaming v1 to v2 turns href="v1" into href="v2".
            if (styleSheet.contains("<xsl:result-document")){
                String oldVar = "<xsl:result-document href=\"" + variableName + "\">";
                String newVar = "<xsl:result-document href=\"" + newVariableName + "\">";
                if (styleSheet.contains(oldVar)){
                    styleSheet = styleSheet.replaceAll(Pattern.quote(oldVar), newVar);
                }
            }
            
            // The stylesheet is also passed through the XSLT-aware variable rewrite. It is written
            // back whenever it is non-empty, and this write also stores the href change made
            // above.
            if(StringUtil.isSet(styleSheet)){
                wfModuleProperties.setProperty("xslt.stylesheet", XPathUtil.replaceVariableNamesInXsltStylesheet(styleSheet, variableName, newVariableName));
            }

            // xsl.input with <xsl:result-document href="v1">
            String xslInput = wfModuleProperties.getProperty("xsl.input", "");
            // xsl.input gets only the href rewrite, not the XSLT variable rewrite, and it is
            // stored only when that href form was found.
            if (xslInput.contains("<xsl:result-document")){
                String oldVar = "<xsl:result-document href=\"" + variableName + "\">";
                String newVar = "<xsl:result-document href=\"" + newVariableName + "\">";
                if (xslInput.contains(oldVar)){
                    xslInput = xslInput.replaceAll(Pattern.quote(oldVar), newVar);
                    wfModuleProperties.setProperty("xsl.input", xslInput);
                }
            }


        }
	}

}
