package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementVariablesInfo;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class provides access to all plugin's {@link I_IBIS_ModuleVariablesInfoProvider}s.
 */
public class ModuleVariablesInfoAccess {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleVariablesInfoAccess.class);

    /**
     * The singleton instance.
     */
    private static ModuleVariablesInfoAccess INSTANCE;

    /**
     * INTERNAL: Contains the names of those plugins which are known to not contain any module variables.
     */
    private static final Set<String> PLUGINS_WITH_NO_MODULEVARIABLES = new HashSet<String>();
    static {
        // Names must match plugin names exactly, including case. Listed plugins are skipped before
        // their server class is looked up or loaded.
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Compensate");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Exit");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Reply");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Throw");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Rethrow");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Wait");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Empty");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Assign");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Lookup Table");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Baan Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML-CSV Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Validate");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("AS/400 Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XLSX Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML-MIME Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Demultiplexer");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Flat-XML Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML Enveloper");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Splitter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("OSCI Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML Formatter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("FO Converter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("MIME-XML Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("TIFF Toolbox");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("S/MIME");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("JCA Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Barcode Generator");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("EDI Signature Utility");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Multiplexer");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XSLT Converter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Report Data Collector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Compensate Scope");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML-XLS Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("WebDAV Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("SAP Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("SNMP Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Complex Lookup Table");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Security Token Service");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML Diff");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("JavaScript");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("CSV Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("TCP/IP Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Database Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("velnonex IS Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Java Reflection Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XLS-XML Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Workflow Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("LDAP Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Execution Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Business Object Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("CSV-XML Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML-Flat Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Joiner");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Process Data Logger");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Encoder");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("XML-EDI Adapter");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Cryptographer");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Database Object Connector");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("Data Stream Modifier");
        PLUGINS_WITH_NO_MODULEVARIABLES.add("HL7 TCP/IP Connector");
    }

    /**
     * The plugin name to plugin's info provider instance map.
     */
    private Map<String, InfoProviderWrapper> infoProviderInstances;

    /**
     * Protected constructor.
     */
    protected ModuleVariablesInfoAccess() {
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return the instance of this class
     */
    public static ModuleVariablesInfoAccess getInstance() {
        // Created on first call and then reused for the lifetime of the class.
        if (INSTANCE == null) {
            INSTANCE = new ModuleVariablesInfoAccess();
        }
        return INSTANCE;
    }

    /**
     * Lazily creates the internal data structures and returns the plugin name to plugin info provider instances map.
     */
    private Map<String, InfoProviderWrapper> getInfoProviderInstances() {
        if (infoProviderInstances == null) {
            // Filled in a local map and stored only at the end. If a lookup throws part-way, the
            // field stays null and the next call rebuilds the map from scratch.
            Map<String, InfoProviderWrapper> instances = new HashMap<String, ModuleVariablesInfoAccess.InfoProviderWrapper>();

            // create instances for all plugins
            for (String pluginName : getAllPluginNames()) {
                I_IBIS_ModuleVariablesInfoProvider infoProviderInstance = createInfoProviderInstance(pluginName);
                // Plugins without a provider get no entry. Lookups for them return null, which
                // callers treat as "no module variables".
                if (infoProviderInstance != null) {
                    instances.put(pluginName, new InfoProviderWrapper(pluginName, infoProviderInstance));
                }
            }
            // and special for partner management
            instances.put("PartnerManagement", new InfoProviderWrapper("PartnerManagement", new PartnerManagementVariablesInfo()));

            // From here on the map is fixed, so plugins registered later are not seen. It always
            // holds the PartnerManagement entry, even when no plugin source is available; a plugin
            // of the same name would be replaced by it.
            infoProviderInstances = instances;
        }
        return infoProviderInstances;
    }

    /**
     * INTERNAL:
     * Creates a module variable info provider from the server java class name of the given plugin.
     *
     * @param pluginName the plugin name to create the info provider for
     * @return the info provider for the plugin or <code>null</code> if plugin does not provide any
     */
    private I_IBIS_ModuleVariablesInfoProvider createInfoProviderInstance(String pluginName) {
        // Checked first so that listed plugins never have their class loaded.
        if (PLUGINS_WITH_NO_MODULEVARIABLES.contains(pluginName)) {
            return null;
        }

        String pluginClassName = getPluginServerClassName(pluginName);
        // An unset class name is skipped as well, since there is nothing to load.
        if (StringUtil.isNotSet(pluginClassName) || "com.velnonex.ibis.plugins.dummy".equals(pluginClassName)) {
            // skip dummy plugin
            return null;
        }

        try {

            // Passing true runs the class's static initializers. The context class loader is used
            // so that classes only it can see are found.
            Class<?> pClass = Class.forName(pluginClassName, true, Thread.currentThread().getContextClassLoader());
            // Requires an accessible no-argument constructor. Any failure is handled by the catch
            // below.
            Object pluginObject = pClass.newInstance();

            if (pluginObject instanceof I_IBIS_ModuleVariablesInfoProvider) {
                return ((I_IBIS_ModuleVariablesInfoProvider)pluginObject);
            }
            else {
                // plugins not implementing I_IBIS_ModuleVariablesInfoProvider have no module variables
                return null;
            }

        } catch (Throwable e) {
            // Catching Throwable also covers linkage and initializer errors. Each failure is
            // logged only at debug level, and the plugin is treated as having no module variables.
            Tracer.debug("createInfoProviderInstance() error loading server class for plugin '" + pluginName + "'", e);
            if (IBISConfigurationSuite.isInstantiated()) {
                return null;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Returns the names of all plugins.
     *
     * @return the names of all plugins
     */
    protected Set<String> getAllPluginNames() {
        // The plugin source is chosen in a fixed order: configuration suite first, then server
        // controller, then portal.
        if (IBISConfigurationSuite.isInstantiated()) {
            return PluginManager.getInstance().getPluginNames();
        }
        else if (IBISController.isControllerCreated()) {
            return ServerComponentRegistry.getInstance().getPluginEngine().getPluginNames();
        }
        else if (PortalController.isControllerCreated()) {
            return PluginManager.getInstance().getPluginNames();
        }
        else {
            // no plugin source available
            return Collections.emptySet();
        }
    }

    /**
     * Returns the server java class names for the given plugin.
     *
     * @return the java class name
     */
    protected String getPluginServerClassName(String pluginName) {
        // Uses the same source order as getAllPluginNames, so names and class names come from the
        // same place.
        if (IBISConfigurationSuite.isInstantiated()) {
            return PluginManager.getInstance().getPluginData(pluginName).getServerJavaClass();
        }
        else if (IBISController.isControllerCreated()) {
            return ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);
        }
        else if (PortalController.isControllerCreated()) {
            return PluginManager.getInstance().getPluginData(pluginName).getServerJavaClass();
        }
        else {
            // no plugin source available
            return null;
        }
    }

    /**
     * Returns <code>true</code> if the plugin with given name provides any module variables;
     * <code>false</code> otherwise.
     *
     * @param pluginName the name of the plugin to query
     * @return <code>true</code> if the plugin with given names provides at least one module variable
     */
    public boolean hasModuleVariables(String pluginName) {
        // The first call here builds the provider map. Unknown or skipped plugins report false.
        InfoProviderWrapper infoProviderWrapper = getInfoProviderInstances().get(pluginName);
        if (infoProviderWrapper == null) {
            return false;
        }

        return infoProviderWrapper.hasModuleVariables();
    }

    /**
     * Should be used by workflow tool when creating a new {@link VariableDefinition} in order
     * to try to determine if this variable might be corresponding to a module variable.
     *
     * If variable is recognized as module variable, the variable definition will have the
     * discovered attributes added.
     *
     * @param varDef the variable definition to decorate with module variable information
     */
    public final void decorateModuleVariableDefinition(final VariableDefinition varDef) {

        // Returns before any change, so a system variable keeps whatever attributes it already
        // has.
        if (varDef.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
            // never decorate system variables
            return;
        }

        // More than one plugin can be returned when several providers' patterns match the same
        // name.
        Set<String> pluginNamesForVariable = getPossiblePluginNamesForVariable(varDef);
        if (pluginNamesForVariable.isEmpty()) {
            // variable is no module variable
            varDef.removeAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class);
            return;
        }

        // The attribute carries every plugin whose pattern matched, not just one.
        varDef.setAttribute(new WorkflowVariableDefinition.ModuleVariableAttribute(pluginNamesForVariable));
        // The guard avoids building the message, including varDef's string form, when debug output
        // is off.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("decorateModuleVariableDefinition() found module variable " + varDef);
        }
    }

    /**
     * INTERNAL: Determines which of the plugins is responsible for given variable.
     *
     * @param varDef the name variable define module variable definition info for
     * @return set only empty, if none is found for this variable
     */
    protected final Set<String> getPossiblePluginNamesForVariable(final VariableDefinition varDef) {

        // Stays null until a match is found, so the common case of no match allocates nothing.
        Set<String> pluginNames = null;
        Set<Map.Entry<String, InfoProviderWrapper>> entrySet = getInfoProviderInstances().entrySet();
        for (Map.Entry<String, InfoProviderWrapper> entry : entrySet) {
            // The name must match a provider's whole pattern. Map iteration order is unspecified,
            // but the result is a set.
            if (entry.getValue().isModuleVariable(varDef.getName())) {
                if (pluginNames == null) {
                    // only create set when needed
                    pluginNames = new HashSet<String>();
                }

                pluginNames.add(entry.getKey());
            }
        }
        if (pluginNames == null) {
            // This empty set is immutable, so callers must not add to the result.
            return Collections.emptySet();
        }
        return pluginNames;
    }

    /**
     * Creates the module variables defined by the plugin with given name, based on the
     * given module properties.
     *
     * Module variables whose name contains a wildcard (*) or a bracket ([) may be excluded.
     *
     * @param pluginName the name of the plugin to create the module variables for
     * @param moduleProperties the configured module properties in the workflow
     * @param includeWildcardVariables <code>true</code> if module variables annotated by wildcard name 
     *          element should also be included in the result set.
     * @return the new module variables created for this module based on its configuration
     */
    public List<WorkflowVariableDefinition> getModuleVariableDefinitions(String pluginName, IBISPropertyHandler moduleProperties, boolean includeWildcardVariables) {
        InfoProviderWrapper infoProviderWrapper = getInfoProviderInstances().get(pluginName);
        if (infoProviderWrapper == null) {
            // This empty list is immutable. Otherwise the method returns a new modifiable list.
            return Collections.emptyList();
        }

        List<WorkflowVariableDefinition> varDefs = new ArrayList<WorkflowVariableDefinition>();

        // The provider derives the concrete variables from this module's configured properties.
        List<IBISModuleVariableInfo> moduleVariablesInfo = infoProviderWrapper.getInfoProvider().getModuleVariables(moduleProperties);
        for (IBISModuleVariableInfo moduleVariableInfo : moduleVariablesInfo) {
            varDefs.add(
                    createModuleVariableDefinition(moduleVariableInfo, pluginName));
        }

        // check for module variables which use the wildcard name element (*) or brackets
        if (!includeWildcardVariables) {
            // Removing through the iterator avoids a ConcurrentModificationException during
            // traversal.
            Iterator<WorkflowVariableDefinition> iterator = varDefs.iterator();
            while (iterator.hasNext()) {
                WorkflowVariableDefinition varDef = iterator.next();
                // For example, "Foo.*" and "a[1]" are both dropped, while "Foo.Bar" is kept.
                if (varDef.getName().contains("*") || varDef.getName().contains("[")) {
                    iterator.remove();
                }
            }
        }

        return varDefs;
    }

    /**
     * INTERNAL:
     * Creates a module variable definition based on the module variable info and the provider plugin's name.
     *
     * @param moduleVariableInfo the info to create the module variable defininition from
     * @param pluginName the name of the plugin calling this method
     * @return the module variable definition matching module variable info
     */
    private static WorkflowVariableDefinition createModuleVariableDefinition(IBISModuleVariableInfo moduleVariableInfo, String pluginName) {
        // The usage mode is mapped by constant name. A name with no matching constant makes
        // valueOf throw IllegalArgumentException.
        WorkflowVariableDefinition.ModuleVariableAttribute.UsageMode usageMode = WorkflowVariableDefinition.ModuleVariableAttribute.UsageMode.valueOf(
                moduleVariableInfo.getUsageMode().toString());

        return WorkflowVariableDefinitionFactory.newModuleVariableDefinition(
                moduleVariableInfo.getName(),
                pluginName,
                moduleVariableInfo.getTypeName(),
                usageMode);
    }

    /**
     * Simple wrapper for info provider instances.
     * Pre-compiles the regular expression for matching module variable names.
     */
    public static class InfoProviderWrapper {

        private final String pluginName;
        private final I_IBIS_ModuleVariablesInfoProvider infoProvider;
        private final Pattern moduleNamesPattern;
        private final boolean hasModuleVariables;

        /**
         * Creates a wrapper for the given info provider.
         *
         * @param pluginName the name of the plugin which provides this infos
         * @param infoProvider the info provider to wrap
         */
        public InfoProviderWrapper(String pluginName, I_IBIS_ModuleVariablesInfoProvider infoProvider) {
            this.pluginName = pluginName;
            this.infoProvider = infoProvider;

            StringBuilder patternStringBuilder = new StringBuilder();

            // Read once at construction, so later changes to the provider's names are not
            // reflected. A null set throws at isEmpty.
            Set<String> variableNames = infoProvider.getModuleVariableNames();
            hasModuleVariables = !variableNames.isEmpty();
            Iterator<String> iterator = variableNames.iterator();
            while (iterator.hasNext()) {
                // Dots are escaped before stars are replaced; in the reverse order, the dot
                // inserted for each star would be escaped too. No other regex characters are
                // translated apart from brackets, so they keep their regex meaning in the pattern.
                String variableName = iterator.next();
                // RegEx: if dot (.) in the expression, it needs to be escaped
                variableName = variableName.replace(".", "\\.");
                // RegEx: brackets ([ and ]) in the expression need to be escaped as well
                variableName = variableName.replace("[", "\\[").replace("]", "\\]");
                // RegEx: if star (*) in the expression, it needs to be replaced with dot star
                variableName = variableName.replace("*", ".*");

                // variable name is in brackets, this allows unique grouping
                patternStringBuilder.append("(" + variableName + ")");

                if (iterator.hasNext()) {
                    // OR the different groups
                    patternStringBuilder.append("|");
                }
            }

            // For example, names {"A.B", "C.*"} give "(A\.B)|(C\..*)", which matches "A.B", "C."
            // and "C.x". With no names, the pattern stays null.
            moduleNamesPattern = patternStringBuilder.length() > 0 ? Pattern.compile(patternStringBuilder.toString()) : null;
        }

        /**
         * Returns the plugin name.
         *
         * @return the plugin name.
         */
        public String getPluginName() {
            return pluginName;
        }

        /**
         * Returns the info provider.
         */
        public I_IBIS_ModuleVariablesInfoProvider getInfoProvider() {
            return infoProvider;
        }

        /**
         * Returns <code>true</code> if and only if given variable is a module variable provided by this info provider.
         *
         * @param variableName a fully qualified variable name
         * @return see above
         */
        public boolean isModuleVariable(String variableName) {
            // A provider without variable names never matches any variable.
            if (moduleNamesPattern == null) {
                return false;
            }
            // matches() needs the whole name to match, so "A.Bx" does not match "(A\.B)".
            return moduleNamesPattern.matcher(variableName).matches();
        }

        /**
         * Returns <code>true</code> if this info provider provides any module variables; <code>false</code> otherwise.
         *
         * @return <code>true</code> if this info provider provides any module variables; <code>false</code> otherwise.
         */
        public boolean hasModuleVariables() {
            return hasModuleVariables;
        }
    }
}
