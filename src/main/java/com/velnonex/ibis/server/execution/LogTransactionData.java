/*
 * Holds three parallel call stacks: invoking workflow names, invoking module name-and-id values
 * and input file names. Each stack is a single string whose elements are joined by "###".
 * Instances are immutable, so pushing or popping a level returns a new object built from a base
 * one. The data is read from and written to a property handler under names built by VariableNames,
 * which gives the WFC and CRASH variants separate sets of variables.
 * createValueForISWFConnectorStackVariable merges the three stacks level by level into one string.
 */
package com.velnonex.ibis.server.execution;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class LogTransactionData {
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(LogTransactionData.class);

    private static final String TA_IS_INVOKING_WORKFLOW = "TAISInvokingWorkflow";
    private static final String TA_IS_INVOKING_MODULENAME_AND_ID = "TAISInvokingModulenameAndId";
    private static final String TA_IS_INPUT_FILE_NAME = "TAISInputFileName";
    private static final String PREFIX_IS_WF_CONNECTOR = "ISWFConnector@@@";
    private static final String PREFIX_IS_SERVER_CRASH = "ISServerCrash@@@";
    private static final String SUFFIX_STACK = "Stack";
    /**
     * An element that itself contains "###" would be read back as two elements.
     */
    public final static String STACK_SEPARATOR = "###";

    public enum VariableNames {
        WFC (PREFIX_IS_WF_CONNECTOR, ""),
        CRASH (PREFIX_IS_SERVER_CRASH, SUFFIX_STACK);

        private final String prefix;
        private final String suffix;

        VariableNames(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        public String getVarNameInputFileNameStack() {
            return prefix + TA_IS_INPUT_FILE_NAME + suffix;
        }

        public String getVarNameInvokingModuleStack() {
            return prefix + TA_IS_INVOKING_MODULENAME_AND_ID + suffix;
        }

        public String getVarNameInvokingWorkflowStack() {
            return prefix + TA_IS_INVOKING_WORKFLOW + suffix;
        }
    }

    private final String invokingWorkflowStack;
    private final String invokingModuleNameAndIdStack;
    private final String inputFileNameStack;

    /**
     * Starts with all three stacks empty, so isEmpty is true and isValuesSet is false.
     */
    public LogTransactionData() {
        this("", "", "");
    }

    public LogTransactionData(String invokingWorkflowStack,
                              String invokingModuleNameAndIdStack,
                              String inputFileNameStack) {

        this.invokingWorkflowStack = invokingWorkflowStack;
        this.invokingModuleNameAndIdStack = invokingModuleNameAndIdStack;
        this.inputFileNameStack = inputFileNameStack;
    }

    /**
     * Reads the three variables named by varNames and stores the values as returned. Nothing
     * checks that the stacks have equal depth.
     */
    public static LogTransactionData createFromVariables(IBISPropertyHandler variables,
                                                         VariableNames varNames) {
        // read
        String invokingWorkflowStack = variables.getProperty(varNames.getVarNameInvokingWorkflowStack());
        String invokingModuleNameAndIdStack = variables.getProperty(varNames.getVarNameInvokingModuleStack());
        String inputFileNameStack = variables.getProperty(varNames.getVarNameInputFileNameStack());

        return new LogTransactionData(invokingWorkflowStack,
                invokingModuleNameAndIdStack,
                inputFileNameStack);
    }

    /**
     * Pushes one level onto each stack. A set stack gets "###" and the new element appended, and
     * an unset stack becomes just the new element. For example, workflow stack "A" plus "B" gives
     * "A###B", and "" plus "B" gives "B".
     */
    public static LogTransactionData createWithAddedStackElements(LogTransactionData baseData,
                                                                 String workflowName,
                                                                 String moduleNameAndId,
                                                                 String inputFile) {
        String invokingWorkflowStack;
        if (StringUtil.isSet(baseData.getInvokingWorkflowStack())) {
            invokingWorkflowStack = baseData.getInvokingWorkflowStack() + STACK_SEPARATOR + workflowName;
        } else {
            invokingWorkflowStack = workflowName;
        }

        String invokingModuleNameAndIdStack;
        if (StringUtil.isSet(baseData.getInvokingModuleNameAndIdStack())) {
            invokingModuleNameAndIdStack = baseData.getInvokingModuleNameAndIdStack() + STACK_SEPARATOR + moduleNameAndId;
        } else {
            invokingModuleNameAndIdStack = moduleNameAndId;
        }

        String inputFileNameStack;
        if (StringUtil.isSet(baseData.getInputFileNameStack())) {
            inputFileNameStack = baseData.getInputFileNameStack() + STACK_SEPARATOR + inputFile;
        } else {
            inputFileNameStack = inputFile;
        }

        return new LogTransactionData(invokingWorkflowStack,
                invokingModuleNameAndIdStack,
                inputFileNameStack);
    }

    /**
     * Pops the top element from each stack on its own. "A###B###C" becomes "A###B", and a
     * single-element stack "A" becomes "".
     */
    public static LogTransactionData createWithRemovedLastStackElements(LogTransactionData baseData){
        String invokingWorkflowStack = getAllButLastElementFromStack(baseData.getInvokingWorkflowStack());
        String invokingModuleNameAndIdStack = getAllButLastElementFromStack(baseData.getInvokingModuleNameAndIdStack());
        String inputFileNameStack = getAllButLastElementFromStack(baseData.getInputFileNameStack());

        return new LogTransactionData(invokingWorkflowStack,
                invokingModuleNameAndIdStack,
                inputFileNameStack);

    }

    /**
     * True only when all three stacks are set. isEmpty needs all three unset, so a partly filled
     * instance is neither set nor empty.
     */
    public boolean isValuesSet() {
        return StringUtil.isSet(invokingWorkflowStack)
                && StringUtil.isSet(invokingModuleNameAndIdStack)
                && StringUtil.isSet(inputFileNameStack);
    }

    public boolean isEmpty(){
        return StringUtil.isNotSet(invokingWorkflowStack)
                && StringUtil.isNotSet(invokingModuleNameAndIdStack)
                && StringUtil.isNotSet(inputFileNameStack);
    }

    public String getInvokingWorkflowStack() {
        return invokingWorkflowStack;
    }

    public String getInvokingModuleNameAndIdStack() {
        return invokingModuleNameAndIdStack;
    }

    public String getInputFileNameStack() {
        return inputFileNameStack;
    }

    /**
     * Returns the text after the last separator, or the whole string when there is none. For
     * example, "A###B" gives "B".
     */
    public static String getLastElementFromStack(String stack) {
        int index = stack.lastIndexOf(STACK_SEPARATOR);
        if (index != -1) {
            return stack.substring(index + STACK_SEPARATOR.length(), stack.length());
        }
        return stack;
    }

    /**
     * Returns the text before the last separator, or "" when there is none, so popping the only
     * element leaves an empty stack.
     */
    public static String getAllButLastElementFromStack(String stack) {
        int index = stack.lastIndexOf(STACK_SEPARATOR);
        if (index != -1) {
            return stack.substring(0, index);
        }
        return "";
    }

    /**
     * Writes all three stacks back under the names of varNames. This is the counterpart of
     * createFromVariables.
     */
    public void writeToVariables(IBISPropertyHandler variables, VariableNames varNames) {
        variables.setProperty(varNames.getVarNameInvokingWorkflowStack(), invokingWorkflowStack);
        variables.setProperty(varNames.getVarNameInvokingModuleStack(), invokingModuleNameAndIdStack);
        variables.setProperty(varNames.getVarNameInputFileNameStack(), inputFileNameStack);
    }

    public static void removeVariables(IBISPropertyHandler variables, VariableNames varNames) {
        // remove
        variables.removeProperty(varNames.getVarNameInvokingWorkflowStack());
        variables.removeProperty(varNames.getVarNameInvokingModuleStack());
        variables.removeProperty(varNames.getVarNameInputFileNameStack());
    }

    /**
     * Only the workflow stack variable is checked, so its presence alone counts as presence of the
     * whole set.
     */
    public static boolean variablesContainLogTransactionData(IBISPropertyHandler variables, VariableNames varNames) {
        return variables.containsProperty(varNames.getVarNameInvokingWorkflowStack());
    }

    public String createValueForISWFConnectorStackVariable(){
        // Returns null unless all three stacks hold a value.
        if(!isValuesSet()) return null;

        // Commons Lang split treats each character of the separator string as a separator and
        // drops empty tokens, so the arrays hold only the non-empty elements.
        String[] invokingWFStackItems = StringUtils.split(invokingWorkflowStack, STACK_SEPARATOR);
        String[] invokingModuleNameAndIdStackItems = StringUtils.split(invokingModuleNameAndIdStack, STACK_SEPARATOR);
        String[] invokingInputFileNameStackItems = StringUtils.split(inputFileNameStack, STACK_SEPARATOR);


        // each element: workflow@@@moduleNameAndId@@@plainFileName, elements joined by the stack separator
        if(invokingWFStackItems.length == invokingModuleNameAndIdStackItems.length
           && invokingWFStackItems.length == invokingInputFileNameStackItems.length) {

            // Levels are paired by index, so all three stacks must have the same depth. Each file
            // name is first reduced with StringUtil.getPlainFileName.
            String[] invokingInputFileNameStackItemsToUse = new String[invokingInputFileNameStackItems.length];

            for (int i = 0; i < invokingInputFileNameStackItems.length; i++) {
                invokingInputFileNameStackItemsToUse[i] = StringUtil.getPlainFileName(invokingInputFileNameStackItems[i]);
            }

            final StringBuilder wfcStackBuilder = new StringBuilder();

                // For example, workflows "W1###W2", modules "M1###M2" and files "f1###f2" give
                // "W1@@@M1@@@f1###W2@@@M2@@@f2", with each file name passed through
                // getPlainFileName. No separator follows the last level.
                for (int i = 0; i < invokingWFStackItems.length; i++) {
                wfcStackBuilder.append(invokingWFStackItems[i])
                               .append("@@@")
                               .append(invokingModuleNameAndIdStackItems[i])
                               .append("@@@")
                               .append(invokingInputFileNameStackItemsToUse[i]);
                if (i < invokingWFStackItems.length - 1) {
                    wfcStackBuilder.append(STACK_SEPARATOR);
                }
            }

            return wfcStackBuilder.toString();
        } else {
            // Stacks of unequal depth cannot be paired, so the raw stacks are logged and null is
            // returned.
            Tracer.warn("createISWFConnectorStack: inconsistent stack variable lengths; " +
                        "logTAISInvokingWorkflowStack=" + invokingWorkflowStack
                        + ", logTAISInvokingModuleNameAndIdStack=" + invokingModuleNameAndIdStack
                        + ", logTAISInputFileNameStack=" + inputFileNameStack);
        }

        return null;
    }

    @Override
    public String toString() {
        return "LogTransactionData{" +
                "inputFileNameStack='" + inputFileNameStack + '\'' +
                ", invokingWorkflowStack='" + invokingWorkflowStack + '\'' +
                ", invokingModuleNameAndIdStack='" + invokingModuleNameAndIdStack + '\'' +
                '}';
    }
}
