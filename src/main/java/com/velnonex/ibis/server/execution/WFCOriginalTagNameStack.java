/*
 * Keeps a stack of workflow-name and tag-name pairs in the hidden workflow system property
 * "_hidden.ISWFCOriginalTagNameStack". Each element is written as workflowName@@@tagName, and
 * elements are joined by "###". Callers push with addToStackVariable, read the top with
 * getTopOfStackVariable and pop with removeTopOfStackVariable. Popping the last element removes
 * the property entirely, so an unset property means an empty stack.
 */
package com.velnonex.ibis.server.execution;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

public class WFCOriginalTagNameStack {
    public static final String STACK_SEPARATOR = "###";

    public static void addToStackVariable(String tagName, String workflowName, IBISPropertyHandler workflowSystemProperties) {
        String wfAndTagName = new WFCOriginalTagNameStackElement(workflowName, tagName).toString();

        final String oldValue = workflowSystemProperties.getProperty("_hidden.ISWFCOriginalTagNameStack");
        String updatedValue;
        if (StringUtil.isSet(oldValue)) {
            updatedValue = oldValue + STACK_SEPARATOR + wfAndTagName;
        } else {
            updatedValue = wfAndTagName;
        }
        workflowSystemProperties.setProperty("_hidden.ISWFCOriginalTagNameStack", updatedValue);
    }

    public static WFCOriginalTagNameStackElement getTopOfStackVariable(IBISPropertyHandler workflowSystemProperties) {
        String stack = workflowSystemProperties.getProperty("_hidden.ISWFCOriginalTagNameStack");

        // An unset or empty property means the stack is empty, and that case returns null.
        if(StringUtil.isNotSet(stack)) {
            return null;
        }

        String lastElementString = getLastElementStringFromStack(stack);

        return WFCOriginalTagNameStackElement.fromString(lastElementString);
    }

    public static void removeTopOfStackVariable(IBISPropertyHandler workflowSystemProperties) {
        String stack = workflowSystemProperties.getProperty("_hidden.ISWFCOriginalTagNameStack");

        if(StringUtil.isSet(stack)) {
            // For example, "W1@@@t1###W2@@@t2" leaves "W1@@@t1". Popping once more gives "", which
            // removes the property.
            String allButLastElementString =
                getAllButLastElementStringFromStack(stack);

            // if empty, remove stack property
            if(StringUtil.isSet(allButLastElementString)) {
                workflowSystemProperties.setProperty("_hidden.ISWFCOriginalTagNameStack", allButLastElementString);
            } else {
                workflowSystemProperties.removeProperty("_hidden.ISWFCOriginalTagNameStack");
            }
        }
    }

    private static String getLastElementStringFromStack(String stack) {
        int index = stack.lastIndexOf(STACK_SEPARATOR);
        if (index != -1) {
            return stack.substring(index + STACK_SEPARATOR.length(), stack.length());
        }
        return stack;
    }

    private static String getAllButLastElementStringFromStack(String stack) {
        int index = stack.lastIndexOf(STACK_SEPARATOR);
        if (index != -1) {
            return stack.substring(0, index);
        }
        return "";
    }

    public static class WFCOriginalTagNameStackElement {
        private final String workflowName;
        private final String tagName;

        public WFCOriginalTagNameStackElement(String workflowName, String tagName) {
            this.workflowName = workflowName;
            // A null tag name is stored as "", so toString never writes "null" for it.
            this.tagName = tagName != null ? tagName : "";
        }

        public static WFCOriginalTagNameStackElement fromString(String concatenatedString) {

            int index = concatenatedString.indexOf("@@@");
            final String workflowName = concatenatedString.substring(0, index);
            final String tagName = concatenatedString.substring(index + "@@@".length(), concatenatedString
                .length());

            return new WFCOriginalTagNameStackElement(workflowName, tagName);
        }

        public String getTagName() {
            return tagName;
        }

        public String getWorkflowName() {
            return workflowName;
        }

        @Override
        public String toString() {
            return workflowName + "@@@" + tagName;
        }
    }
}
