/*
 * Wraps a ModulePropertyHandler and turns the task generator's settings into reads and writes of
 * named module properties, so callers use typed getters and setters instead of raw keys. Every
 * getter falls back to a fixed default when its key is absent, and every setter writes straight to
 * the handler; nothing is cached here. Building an instance has a side effect: it deletes six
 * older rule-set and role keys from the handler. A translatable text spans two keys, a base key
 * plus a matching "I18N" map. Lists are stored as list properties whose entry names carry the
 * values.
 */
package com.velnonex.ibis.plugins.taskgenerator;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Utility class containing methods that allow the setting and getting of various task generator properties.
 *
 */
public class TaskGeneratorModel {
    /**
     * Keys under which values live in the module properties; renaming one leaves values already
     * saved under the old key unread.
     */
    private static final String PROPERTY_KEY_START_DATE = "StartDate";
    private static final String PROPERTY_KEY_WAIT = "Wait";
    private static final String PROPERTY_STOP_WORKFLOW_EXECUTION = "StopWFExecution";
    private static final String PROPERTY_KEY_TASK_POPUP = "TaskPopup";
    private static final String PROPERTY_KEY_TASK_POPUP_FROM_PREVIOUS = "TaskPopupFromPrevious";
    private static final String PROPERTY_KEY_TIMEOUT = "Timeout";
    private static final String PROPERTY_KEY_LOCK_TIMEOUT = "LockTimeout";
    private static final String PROPERTY_KEY_TIMEOUT_EMAIL = "TimeoutEmail";
    private static final String PROPERTY_KEY_NO_TIMEOUT_ERROR = "NoTimeoutError";
    private static final String PROPERTY_KEY_ACTION = "Action";
    private static final String PROPERTY_KEY_WEB_APPLICATIONS = "WebApplications";
    private static final String PROPERTY_KEY_PROCESS_ROLES = "ProcessRoles";
    private static final String PROPERTY_KEY_DELEGATION_TO_ROLE = "restrictDelegationToRole";
    private static final String PROPERTY_KEY_LAYOUT_TEMPLATE = "LayoutTemplate";

    /**
     * Held by reference and shared with the caller, so every write here is visible to anything
     * else using the same handler.
     */
    private final ModulePropertyHandler modulePropertyHandler;

    /**
     * Every construction runs the removal below, so even building a model only to read values
     * changes the handler.
     */
    public TaskGeneratorModel(ModulePropertyHandler modulePropertyHandler) {
        this.modulePropertyHandler = modulePropertyHandler;
        removeObsoleteOrganigramRuleProperties(modulePropertyHandler);
    }

    /**
     * remove rulesets from module properties, if set.
     */
    private void removeObsoleteOrganigramRuleProperties(ModulePropertyHandler modulePropertyHandler) {
        // Removal runs for all six keys without checking whether they exist; "ProcessRole" goes,
        // while the list stored under "ProcessRoles" is kept.
        modulePropertyHandler.removeProperty("RuleSetOrganigram");
        modulePropertyHandler.removeProperty("RuleSet");
        modulePropertyHandler.removeProperty("RuleSets");
        modulePropertyHandler.removeProperty("RuleSetOrganigramDelegate");
        modulePropertyHandler.removeProperty("RuleSetDelegate");
        modulePropertyHandler.removeProperty("ProcessRole");
    }

    /**
     * The default-language name comes from "TaskName" and the other languages from "TaskNameI18N".
     */
    public TranslatableText getTaskName() {
        return getTranslatableTextFromProperty("TaskName");
    }

    public void setTaskName(IBISTranslatableTextField taskNameField) {
        setTranslatableTextInProperty("TaskName", taskNameField);
    }

    public TranslatableText getTaskDescription() {
        return getTranslatableTextFromProperty("Description");
    }

    public void setTaskDescription(IBISTranslatableTextField taskDescriptionField) {
        setTranslatableTextInProperty("Description", taskDescriptionField);
    }

    /**
     * The base key's value, or "" when unset, becomes the default-language text, and the key plus
     * "I18N" (for example "Description" gives "DescriptionI18N") supplies the other languages. An
     * absent map yields a new empty MapProperty with that name; a stored property of another type
     * makes the cast throw ClassCastException.
     */
    private TranslatableText getTranslatableTextFromProperty(String translatablePropertyName) {
        var additionalLanguagesPropertyName = translatablePropertyName + "I18N";
        var additionalLanguageProperty = Optional.ofNullable(modulePropertyHandler.get(additionalLanguagesPropertyName))
                .map(MapProperty.class::cast)
                .orElse(new MapProperty(additionalLanguagesPropertyName));

        var translatableNames = new TranslatableText(modulePropertyHandler.getProperty(translatablePropertyName, "")); // default value
        translatableNames.setAdditionalLanguageTexts(additionalLanguageProperty);

        return translatableNames;
    }

    /**
     * The default text goes under the base key. The field's language map is renamed to the base
     * key plus "I18N" before it is stored, so getTranslatableTextFromProperty finds it. A null map
     * leaves any earlier I18N property in place.
     */
    private void setTranslatableTextInProperty(String propertyName, IBISTranslatableTextField translatableTextField) {
        modulePropertyHandler.setProperty(propertyName, translatableTextField.getTranslatableText().getDefaultLanguageText());
        Optional.ofNullable(translatableTextField.getTranslatableText().getAdditionalLanguagesAsMapProperty())
                .ifPresent(mapProperty -> {
                    mapProperty.setName(propertyName + "I18N");
                    modulePropertyHandler.setProperty(mapProperty);
                });
    }

    /**
     * When unset this returns the localized text for "TaskStartOnGeneration" rather than a stored
     * date, so callers get a display string for that case.
     */
    public String getFormTaskStartDate() {
        return modulePropertyHandler.getProperty(PROPERTY_KEY_START_DATE, TaskGeneratorClient.getLangString("TaskStartOnGeneration"));
    }

    public void setTaskStartDate(String startDateValue) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_START_DATE, startDateValue);
    }

    /**
     * After removal, reads return that localized default again.
     */
    public void removeTaskStartDate() {
        modulePropertyHandler.removeProperty(PROPERTY_KEY_START_DATE);
    }

    public int getTaskPopupTimeout() {
        // Returns 0 when "Wait" has never been set.
        return modulePropertyHandler.getIntProperty(PROPERTY_KEY_WAIT, 0);
    }

    public void setTaskPopupTimeout(int timeout) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_WAIT, timeout);
    }

    /**
     * An absent key reads as true, so execution stops on error unless false was stored explicitly.
     */
    public boolean stopWorkflowExecutionOnError() {
        return modulePropertyHandler.getBoolProperty(PROPERTY_STOP_WORKFLOW_EXECUTION, true);
    }

    public void stopWorkflowExecutionOnError(boolean shouldStop) {
        modulePropertyHandler.setProperty(PROPERTY_STOP_WORKFLOW_EXECUTION, shouldStop);
    }

    public boolean showTaskDirectly() {
        return modulePropertyHandler.getBoolProperty(PROPERTY_KEY_TASK_POPUP, false);
    }

    public void showTaskDirectly(boolean show) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_TASK_POPUP, show);
    }

    public boolean assignTaskToPreviousPerson() {
        return modulePropertyHandler.getBoolProperty(PROPERTY_KEY_TASK_POPUP_FROM_PREVIOUS, false);
    }

    public void assignTaskToPreviousPerson(boolean shouldAssign) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_TASK_POPUP_FROM_PREVIOUS, shouldAssign);
    }

    public int getTaskTimeout() {
        // Both this timeout and the lock timeout default to 60 * 60 = 3600 when unset.
        return modulePropertyHandler.getIntProperty(PROPERTY_KEY_TIMEOUT, 60 * 60);
    }

    public void setTaskTimeout(int timeout) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_TIMEOUT, timeout);
    }

    public int getTaskLockTimeout() {
        return modulePropertyHandler.getIntProperty(PROPERTY_KEY_LOCK_TIMEOUT, 60 * 60);
    }

    public void setTaskLockTimeout(int timeout) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_LOCK_TIMEOUT, timeout);
    }

    public String getTaskTimoutEmailAddress() {
        return modulePropertyHandler.getProperty(PROPERTY_KEY_TIMEOUT_EMAIL, "");
    }

    public void setTaskTimoutEmailAddress(String emailAddress) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_TIMEOUT_EMAIL, emailAddress);
    }

    /**
     * Also defaults to true when the key is absent.
     */
    public boolean noErrorOnTimeout() {
        return modulePropertyHandler.getBoolProperty(PROPERTY_KEY_NO_TIMEOUT_ERROR, true);
    }

    public void noErrorOnTimeout(boolean noError) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_NO_TIMEOUT_ERROR, noError);
    }

    /**
     * Defaults to "WebApp", so a module with no "Action" key counts as a web app task.
     */
    private String getFormType() {
        return modulePropertyHandler.getProperty(PROPERTY_KEY_ACTION, "WebApp");
    }

    /**
     * The match ignores case, so "form" also qualifies. A stored value other than the three names
     * makes all three checks false.
     */
    public boolean isFormTask() {
        return getFormType().equalsIgnoreCase("Form");
    }

    public void setFormTask() {
        modulePropertyHandler.setProperty(PROPERTY_KEY_ACTION, "Form");
    }

    public boolean isWebAppTask() {
        return getFormType().equalsIgnoreCase("WebApp");
    }

    public void setWebAppTask() {
        modulePropertyHandler.setProperty(PROPERTY_KEY_ACTION, "WebApp");
    }

    public boolean isInfoTask() {
        return getFormType().equalsIgnoreCase("Info");
    }

    public void setInfoTask() {
        modulePropertyHandler.setProperty(PROPERTY_KEY_ACTION, "Info");
    }

    /**
     * Connector names are the entry names of the stored list; the entry values are ignored. An
     * absent key gives an empty list, and a non-list property throws ClassCastException at the
     * cast.
     */
    public List<String> getWebApplicationConnectors() {
        return Optional.ofNullable(modulePropertyHandler.get(PROPERTY_KEY_WEB_APPLICATIONS))
                .map(ListProperty.class::cast)
                .map(this::getPropertyNames)
                .orElse(Collections.emptyList());
    }

    /**
     * Names come out in the order getPropertyArray returns the entries.
     */
    private List<String> getPropertyNames(ListProperty listProperty) {
        return Arrays.stream(listProperty.getPropertyArray())
                .map(IBISProperty::getName)
                .collect(Collectors.toList());
    }

    /**
     * Builds a fresh list and replaces the stored one as a whole. Each name becomes an entry name
     * with an empty value, matching getPropertyNames. An empty input stores an empty list rather
     * than removing the key.
     */
    public void setWebApplicationConnectorNames(List<String> webApplicationConnectorNames) {
        var listProperty = new ListProperty(PROPERTY_KEY_WEB_APPLICATIONS);
        webApplicationConnectorNames.forEach(item -> listProperty.addProperty(new StringProperty(item, "")));
        modulePropertyHandler.setProperty(listProperty);
    }

    public List<String> getProcessRoles() {
        return Optional.ofNullable(modulePropertyHandler.get(PROPERTY_KEY_PROCESS_ROLES))
                .map(ListProperty.class::cast)
                .map(this::getPropertyNames)
                .orElse(Collections.emptyList());
    }

    /**
     * Stored the same way as the connector names, replacing the whole "ProcessRoles" list.
     */
    public void setProcessRoles(List<String> roleNames) {
        var listProperty = new ListProperty(PROPERTY_KEY_PROCESS_ROLES);
        roleNames.forEach(item -> listProperty.addProperty(new StringProperty(item, "")));
        modulePropertyHandler.setProperty(listProperty);
    }

    public String getDelegationToRole() {
        return modulePropertyHandler.getProperty(PROPERTY_KEY_DELEGATION_TO_ROLE, "");
    }

    public void setDelegationToRole(String delegationToRole) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_DELEGATION_TO_ROLE, delegationToRole);
    }

    /**
     * Reads the same "Action" key as the task type. Setting a profile therefore changes what
     * isFormTask, isWebAppTask and isInfoTask report, and setFormTask and its siblings overwrite
     * the profile. The default here is "", not "WebApp".
     */
    public String getApplicationProfile() {
        return modulePropertyHandler.getProperty("Action", "");
    }

    public void setApplicationProfile(String applicationProfile) {
        modulePropertyHandler.setProperty("Action", applicationProfile);
    }

    public boolean ignoreInputMessage() {
        return modulePropertyHandler.getBoolProperty("xslt.ignoreInput", false);
    }

    public void ignoreInputMessage(boolean ignore) {
        modulePropertyHandler.setProperty("xslt.ignoreInput", ignore);
    }

    public boolean saveSourceTargetFiles() {
        return modulePropertyHandler.getBoolProperty("xslt.saveAtServer", false);
    }

    public void saveSourceTargetFiles(boolean save) {
        modulePropertyHandler.setProperty("xslt.saveAtServer", save);
    }

    /**
     * Caching is encoded by the key's presence alone; the stored value "input" is never read back
     * here.
     */
    public boolean cacheInputStylesheet() {
        return modulePropertyHandler.containsProperty("xslt.cacheTransformer.input");
    }

    /**
     * Disabling removes the key, because any stored value would read as enabled.
     */
    public void cacheInputStylesheet(boolean cache) {
        if (cache) {
            modulePropertyHandler.setProperty("xslt.cacheTransformer.input", "input");
        } else {
            modulePropertyHandler.removeProperty("xslt.cacheTransformer.input");
        }
    }

    public String getXsltInputProcessor() {
        // Returns this factory class name when the key is absent; the output processor uses the
        // same default.
        return modulePropertyHandler.getProperty("xslt.transformer.input", "com.saxonica.config.EnterpriseTransformerFactory");
    }

    public void setXsltInputProcessor(String inputProcessor) {
        modulePropertyHandler.setProperty("xslt.transformer.input", inputProcessor);
    }

    public boolean cacheOutputStylesheet() {
        return modulePropertyHandler.containsProperty("xslt.cacheTransformer.output");
    }

    public void cacheOutputStylesheet(boolean cache) {
        if (cache) {
            modulePropertyHandler.setProperty("xslt.cacheTransformer.output", "output");
        } else {
            modulePropertyHandler.removeProperty("xslt.cacheTransformer.output");
        }
    }

    public String getXsltOutputProcessor() {
        return modulePropertyHandler.getProperty("xslt.transformer.output", "com.saxonica.config.EnterpriseTransformerFactory");
    }

    public void setXsltOutputProcessor(String outputProcessor) {
        modulePropertyHandler.setProperty("xslt.transformer.output", outputProcessor);
    }

    public void setVerticalLayout() {
        setLayout("vertical");
    }

    /**
     * An unset layout reads as "vertical", so this is true for modules with no layout key;
     * layoutNotSet tells the two cases apart.
     */
    public boolean isVerticalLayout() {
        return getLayout().equalsIgnoreCase("vertical");
    }

    public void setTableLayout() {
        setLayout("table");
    }

    public boolean isTableLayout() {
        return getLayout().equalsIgnoreCase("table");
    }

    public void setAbsoluteLayout() {
        setLayout("absolute");
    }

    public boolean isAbsoluteLayout() {
        return getLayout().equalsIgnoreCase("absolute");
    }

    private void setLayout(String layout) {
        modulePropertyHandler.setProperty(PROPERTY_KEY_LAYOUT_TEMPLATE, layout);
    }

    private String getLayout() {
        return modulePropertyHandler.getProperty(PROPERTY_KEY_LAYOUT_TEMPLATE, "vertical");
    }

    /**
     * The only way to tell an explicitly chosen layout from the "vertical" default.
     */
    public boolean layoutNotSet() {
        return !modulePropertyHandler.containsProperty(PROPERTY_KEY_LAYOUT_TEMPLATE);
    }

    /**
     * Stores both flags as the string "true"; no method here clears either one.
     */
    public void setInternalDocumentsBase64Zipped() {
        modulePropertyHandler.setProperty("xslt.base64Zipped", "true");
        modulePropertyHandler.setProperty("isNewModule", "true");
    }
}
