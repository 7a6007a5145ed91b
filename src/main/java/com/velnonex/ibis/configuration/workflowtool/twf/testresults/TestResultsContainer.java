package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class TestResultsContainer {

    private static IBISTracer Tracer = IBISTracer.getTracer(TestResultsContainer.class);

    private static final String KEY_SEPARATOR = "@@@";

    private Hashtable<String, TestResultEntries> myTestResultEntries;

    private String myTestErrorString = null;
    private String myTestErrorModuleName = null;
    private String myTestErrorModuleId = null;

    /**
     * Constructor
     */
    public TestResultsContainer() {
        myTestResultEntries = new Hashtable<String, TestResultEntries>();
    }

    /**
     * @return true if no TestResultEntries are available
     */
    public boolean isEmpty() {
        return myTestResultEntries.isEmpty();
    }

    /**
     * Clears all entries
     */
    public void clear() {
        myTestResultEntries.clear();
        clearAllWithoutTestResultEntries();
    }

    /**
     * Clears only the error string, name of the module with error and id of the module with error
     */
    public void clearAllWithoutTestResultEntries() {
        myTestErrorString = null;
        myTestErrorModuleName = null;
        myTestErrorModuleId = null;
    }

    /**
     * @param workflowIdentifier
     * @return true if a test result exists for the given workflow
     */
    public boolean existsTestResultForWorkflow(WorkflowIdentifier workflowIdentifier) {
        for (String key : myTestResultEntries.keySet()) {
            // The separator is part of the prefix, so workflow "1" does not match keys of workflow
            // "12".
            if (key.startsWith(workflowIdentifier.getId(false) + KEY_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param workflowIdentifier
     * @return TestResults found for the given workflow / null if nothing was found
     */
    public ArrayList<TestResultEntries> getTestResultEntries(WorkflowIdentifier workflowIdentifier) {
        // Returns null, not an empty list, when nothing matches. The order of the lists follows
        // Hashtable iteration.
        ArrayList<TestResultEntries> result = null;
        for (String key : myTestResultEntries.keySet()) {
            if (key.startsWith(workflowIdentifier.getId(false) + KEY_SEPARATOR)) {
                if (result == null) {
                    result = new ArrayList<TestResultEntries>();
                }
                result.add(myTestResultEntries.get(key));
            }
        }
        return result;
    }

    /**
     * @param workflowIdentifier
     * @return all test results for the given workflow that have an error message
     */
    public TestResultEntries getTestResultErrors(WorkflowIdentifier workflowIdentifier) {
        // Null when no stored entry of the workflow has a result message.
        TestResultEntries result = null;
        ArrayList<TestResultEntries> workflowTestResults = getTestResultEntries(workflowIdentifier);
        if (workflowTestResults != null) {
            for (TestResultEntries moduleTestResults : workflowTestResults) {
                for (TestResultEntry testResultEntry : moduleTestResults) {
                    if (StringUtil.isSet(testResultEntry.getResultMessage())) {
                        if (result == null) {
                            result = new TestResultEntries();
                        }
                        result.add(testResultEntry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Add a test result in the collection (List of TestResultEntries)
     * @param processInformations with all the informations to be stored
     * @return the entry with the information or null if the given processInformations have no error message
     */
    public TestResultEntry setTestResultEntry(QueueManagerProcessInformations processInformations) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setTestResultEntry(processInformations=" + processInformations + ")");
        }
        String errorMessage = processInformations.getProcessErrorMessage();
        // Entries without an error message are not stored at all, and the last error fields stay
        // unchanged.
        if (StringUtil.isNotSet(errorMessage)) {
            return null;
        }
        this.myTestErrorModuleName = processInformations.getProcessModuleName();
        this.myTestErrorModuleId = String.valueOf(processInformations.getProcessFromModuleId());
        this.myTestErrorString = processInformations.getProcessErrorMessage();
        TestResultEntry testResultEntry = new TestResultEntry(processInformations);
        addTestResultEntry(testResultEntry);

        return testResultEntry;
    }

    /**
     * Add a test result in the collection (List of TestResultEntries).
     * If the new TestResultEntry has an error message the:
     * - myTestErrorModuleName
     * - myTestErrorModuleId
     * - myTestErrorString
     * will be set from that information
     * @param testResultEntry
     */
    public void setTestResultEntry(TestResultEntry testResultEntry) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setTestResultEntry(testResultEntry=" + testResultEntry + ")");
        }
        String errorMessage = testResultEntry.getResultMessage();
        // With an error, the to-module is set to the from-module before the key is built, so the
        // entry is filed under "workflowId@@@fromId@@@fromId".
        if (StringUtil.isSet(errorMessage)) {
            this.myTestErrorModuleName = testResultEntry.getFromModuleName();
            this.myTestErrorModuleId = String.valueOf(testResultEntry.getFromModuleId());
            this.myTestErrorString = errorMessage;
            testResultEntry.setToModuleId(testResultEntry.getFromModuleId());
            testResultEntry.setToModuleName(testResultEntry.getFromModuleName());
        }

        // Unlike the overload taking process information, entries without a message are stored
        // too.
        addTestResultEntry(testResultEntry);
    }

    private void addTestResultEntry(TestResultEntry testResultEntry) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addTestResultEntry(testResultEntry=" + testResultEntry + ")");
        }
        // The key is built from the ids at the time of adding. Changing an entry's ids afterwards
        // leaves it under its old key.
        String key = getKey(testResultEntry.getWorkflowIdentifier(), testResultEntry.getFromModuleId(), testResultEntry.getToModuleId());
        if (myTestResultEntries.containsKey(key)) {
            TestResultEntries entries = myTestResultEntries.get(key);
            entries.add(testResultEntry);
        }
        else {
            TestResultEntries entries = new TestResultEntries();
            entries.add(testResultEntry);
            myTestResultEntries.put(key, entries);
        }
    }

    /**
     * Get the last entry for the given workflow, from ModuleId, to ModuleId
     * @param workflowIdentifier
     * @param fromModuleId
     * @param toModuleId
     * @return the last entry for given from and to moduleIds or null if there is none
     */
    public TestResultEntry getTestResultEntryFor(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
        TestResultEntries testResultEntries = getTestResultEntriesFor(workflowIdentifier, fromModuleId, toModuleId);
        if (testResultEntries != null) {
            // The last element is the most recently added one. Lists created here always start
            // with one entry, and removal drops the whole key.
            return testResultEntries.get(testResultEntries.size() - 1);
        }
        return null;
    }

    /**
     * Returns the stored list itself, so changes to it change the container.
     */
    public TestResultEntries getTestResultEntriesFor(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
        String key = getKey(workflowIdentifier, fromModuleId, toModuleId);
        if (!myTestResultEntries.containsKey(key)) {
            return null;
        }
        else {
            return myTestResultEntries.get(key);
        }
    }

    /**
     * Removes all entries for given workflow, from ModuleId, to ModuleId
     * @param workflowIdentifier
     * @param fromModuleId
     * @param toModuleId
     */
    public void removeTestResultEntryFor(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
        myTestResultEntries.remove(getKey(workflowIdentifier, fromModuleId, toModuleId));
    }

    /**
     * @return the myTestErrorString
     */
    public String getErrorMessage() {
        return myTestErrorString;
    }

    /**
     * @return the myTestErrorModuleName
     */
    public String getErrorModuleName() {
        // Strip a trailing ": @" so only the module name is returned
        if (myTestErrorModuleName != null && myTestErrorModuleName.endsWith(": @")) {
            // ": @" is three characters, hence length - 3.
            return myTestErrorModuleName.substring(0, myTestErrorModuleName.length() - 3);
        }
        else {
            return myTestErrorModuleName;
        }
    }

    /**
     * Remove the old error if the given previousRunningModuleId matches the storedId in myTestErrorModuleId
     * @param previousRunningModuleId
     */
    public void updateLastErrorInformation(String previousRunningModuleId) {
        // Compared case-insensitively, and a null argument never matches. Only the error fields
        // are cleared; stored entries stay.
        if (myTestErrorModuleId != null && myTestErrorModuleId.equalsIgnoreCase(previousRunningModuleId)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateLastErrorInformation: remove error for previousRunningModuleId=" + previousRunningModuleId);
            }
            this.clearAllWithoutTestResultEntries();
        }
    }

    /**
     * @param workflowIdentifier
     * @param fromModuleId
     * @param toModuleId
     * @return key from given workflow, fromModuleId and toModuleId
     */
    private static String getKey(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
        // For example, workflow id "W" with module ids "5" and "7" gives "W@@@5@@@7". Null ids are
        // appended as "null".
        return new StringBuffer().append(workflowIdentifier.getId(false)).append(KEY_SEPARATOR).append(fromModuleId).append(KEY_SEPARATOR).append(toModuleId).toString();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n******************************************");
        result.append("\nTest Results:");
        result.append("\nError String:").append(myTestErrorString);
        result.append("\nError Modulename:").append(myTestErrorModuleName);
        result.append("\nError Module ID:").append(myTestErrorModuleId);
        for (String key : myTestResultEntries.keySet()) {
            result.append("\nKey:").append(key).append(" = ").append(myTestResultEntries.get(key));
        }
        result.append("\n******************************************");
        return result.toString();
    }

}
