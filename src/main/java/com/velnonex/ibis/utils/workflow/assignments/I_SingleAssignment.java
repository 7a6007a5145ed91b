/*
 * Declares one copy step as a pair of a From source and a To target, each with its own kind enum.
 * It adds flags for skipping the step, for ignoring missing source data and for ignoring an
 * uninitialized source variable. Both sides report the variable names they read, can rename
 * variables, and can write themselves as dom4j or W3C DOM elements. Only the target reports a
 * written variable.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.XPathNameSpace;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.w3c.dom.Document;

public interface I_SingleAssignment extends Serializable {

    public interface From extends Serializable {
        enum Type {
            /**
             * UNDEFINED is what DefaultSingleAssignment reports when no source is set.
             */
            UNDEFINED, INPUT_DATASTREAM, OUTPUT_DATASTREAM, MODULE_PROPERTY, VARIABLE, STATIC_VALUE, EXPRESSION, XSLT, PARTNERLINK, BUSINESS_RULE, METADATA_PROPERTY, NULL_VALUE, WORKFLOW_OUTPUT_VARIABLE, WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE
        }

        Type getType();

        Set<String> getReadVariableNames();

        void renameVariable(String variableName, String newVariableName);

        Element asDom4JElement();

        Element asELDom4JElement();

        org.w3c.dom.Element asW3cDomElement(Document document);

        String getStringForSearch();

        /**
         * Picks the variable extractor by the text. An XPath that passes StringUtil.isSet and
         * contains $, such as $order/id, is parsed together with the shared namespace map from
         * XPathNameSpace. Any other text, such as count(a), goes to the one-argument form.
         */
        default Set<String> getUsedVariableNames(String xPath) {
            if(StringUtil.isSet(xPath) && xPath.contains("$")){
                Map<String, String> nameSpacesMap = XPathNameSpace.getInstance().getNameSpacesMap();
                return XPathUtil.getVariableNamesInXPath(xPath,nameSpacesMap);
            } else{
                return XPathUtil.getVariableNamesInXPath(xPath);
            }
        }
    }

    public interface To extends Serializable {

        public enum Type {
            /**
             * NOTHING and UNDEFINED are separate values; DefaultSingleAssignment reports UNDEFINED
             * only when no target is set.
             */
            UNDEFINED, INPUT_DATASTREAM, OUTPUT_DATASTREAM, MODULE_PROPERTY, VARIABLE, PARTNERLINK, EXPRESSION, WORKFLOW_INPUT_VARIABLE, NOTHING
        };

        Type getType();

        Set<String> getReadVariableNames();

        /**
         * May return null when the target writes no variable; DefaultAssignments then leaves it
         * out.
         */
        String getWrittenVariableName();

        void renameVariable(String variableName, String newVariableName);

        Element asDom4JElement();

        Element asELDom4JElement();

        org.w3c.dom.Element asW3cDomElement(Document document);

        String getStringForSearch();

        /**
         * Makes the same choice as in From: text with $ uses the shared namespace map, and other
         * text uses the plain extractor.
         */
        default Set<String> getUsedVariableNames(String xPath){
            if(StringUtil.isSet(xPath) && xPath.contains("$")){
                Map<String, String> nameSpacesMap = XPathNameSpace.getInstance().getNameSpacesMap();
                return XPathUtil.getVariableNamesInXPath(xPath,nameSpacesMap);
            } else{
                return XPathUtil.getVariableNamesInXPath(xPath);
            }
        }

    }

    void setFrom(From from);

    From getFrom();

    void setTo(To to);

    To getTo();

    From.Type getFromType();

    To.Type getToType();

    void setSkipAssignment(boolean skipAssignment);

    boolean isSkipAssignment();

    boolean isIgnoreMissingFromData();

    void setIgnoreMissingFromData(boolean value);

    void setIgnoreUninitializedFromVariable(
            boolean ignoreUninitializedFromVariable);

    boolean isIgnoreUninitializedFromVariable();

    Set<String> getUsedVariableNames();

    Set<String> getReadVariableNames();

    String getWrittenVariableName();

    void renameVariable(String variableName, String newVariableName);

    Element asDom4JElement();

    org.w3c.dom.Element asW3cDomElement(Document document);

}
