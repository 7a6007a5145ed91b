/*
 * Maps plugin names to the finders their server classes provide, so that repository references
 * inside modules can be looked up by plugin. One lazily created instance builds the name-to-finder
 * map on the first lookup and keeps it for every later call. Plugin names and server class names
 * come from whichever is available of the configuration suite, the server controller, the portal
 * controller or the bare plugin engine, checked in that order. Each name not on a fixed exclusion
 * list has its server class loaded and instantiated. The object is kept only if it implements the
 * finder interface; any other plugin has no entry, and lookups for it return null.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InsideModuleFinderDelegator {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideModuleFinderDelegator.class);

    private static InsideModuleFinderDelegator INSTANCE;

    /*
     * plugins for which no reference finder is created
     */
    private static final Set<String> PLUGINS_WITH_NO_REFERENCES = new HashSet<String>();

    static {
        // Entries are matched against the names from getAllPluginNames by exact, case-sensitive
        // String equality, so a listed plugin's server class is never loaded.
        PLUGINS_WITH_NO_REFERENCES.add("AS2 Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Backup Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Compressor");
        PLUGINS_WITH_NO_REFERENCES.add("velnonex IS Configuration");
        PLUGINS_WITH_NO_REFERENCES.add("File Connector");
        PLUGINS_WITH_NO_REFERENCES.add("FTP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("HTTP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("JMS Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Line Reader");
        PLUGINS_WITH_NO_REFERENCES.add("Mail Connector");
        PLUGINS_WITH_NO_REFERENCES.add("WebSphere MQ Connector");
        PLUGINS_WITH_NO_REFERENCES.add("REST Connector");
        PLUGINS_WITH_NO_REFERENCES.add("VFS Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Workflow Starter");
        PLUGINS_WITH_NO_REFERENCES.add("Compensate");
        PLUGINS_WITH_NO_REFERENCES.add("Exit");
        PLUGINS_WITH_NO_REFERENCES.add("Reply");
        PLUGINS_WITH_NO_REFERENCES.add("Throw");
        PLUGINS_WITH_NO_REFERENCES.add("Rethrow");
        PLUGINS_WITH_NO_REFERENCES.add("Wait");
        PLUGINS_WITH_NO_REFERENCES.add("Empty");
        PLUGINS_WITH_NO_REFERENCES.add("Assign");
        PLUGINS_WITH_NO_REFERENCES.add("Lookup Table");
        PLUGINS_WITH_NO_REFERENCES.add("Baan Connector");
        PLUGINS_WITH_NO_REFERENCES.add("XML-CSV Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("Validate");
        PLUGINS_WITH_NO_REFERENCES.add("AS/400 Connector");
        PLUGINS_WITH_NO_REFERENCES.add("XLSX Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("XML-MIME Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("Demultiplexer");
        PLUGINS_WITH_NO_REFERENCES.add("Flat-XML Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("XML Enveloper");
        PLUGINS_WITH_NO_REFERENCES.add("Splitter");
        PLUGINS_WITH_NO_REFERENCES.add("OSCI Connector");
        PLUGINS_WITH_NO_REFERENCES.add("XML Formatter");
        PLUGINS_WITH_NO_REFERENCES.add("FO Converter");
        PLUGINS_WITH_NO_REFERENCES.add("MIME-XML Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("TIFF Toolbox");
        PLUGINS_WITH_NO_REFERENCES.add("S/MIME");
        PLUGINS_WITH_NO_REFERENCES.add("JCA Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Barcode Generator");
        PLUGINS_WITH_NO_REFERENCES.add("EDI Signature Utility");
        PLUGINS_WITH_NO_REFERENCES.add("Multiplexer");
        PLUGINS_WITH_NO_REFERENCES.add("Report Data Collector");
        PLUGINS_WITH_NO_REFERENCES.add("Compensate Scope");
        PLUGINS_WITH_NO_REFERENCES.add("XML-XLS Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("WebDAV Connector");
        PLUGINS_WITH_NO_REFERENCES.add("SAP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("SNMP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Complex Lookup Table");
        PLUGINS_WITH_NO_REFERENCES.add("Security Token Service");
        PLUGINS_WITH_NO_REFERENCES.add("XML Diff");
        PLUGINS_WITH_NO_REFERENCES.add("JavaScript");
        PLUGINS_WITH_NO_REFERENCES.add("CSV Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("TCP/IP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Database Connector");
        PLUGINS_WITH_NO_REFERENCES.add("velnonex IS Connector");
        PLUGINS_WITH_NO_REFERENCES.add("XLS-XML Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("Workflow Connector");
        PLUGINS_WITH_NO_REFERENCES.add("PDF Toolbox");
        PLUGINS_WITH_NO_REFERENCES.add("LDAP Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Execution Connector");
        PLUGINS_WITH_NO_REFERENCES.add("CSV-XML Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("XML-Flat Adapter");
        PLUGINS_WITH_NO_REFERENCES.add("Joiner");
        PLUGINS_WITH_NO_REFERENCES.add("Process Data Logger");
        PLUGINS_WITH_NO_REFERENCES.add("Encoder");
        PLUGINS_WITH_NO_REFERENCES.add("Cryptographer");
        PLUGINS_WITH_NO_REFERENCES.add("Database Object Connector");
        PLUGINS_WITH_NO_REFERENCES.add("Data Stream Modifier");
        PLUGINS_WITH_NO_REFERENCES.add("HL7 TCP/IP Connector");
    }

    /**
     * Protected rather than private, so subclasses and classes in the same package can create
     * instances; other callers go through getInstance.
     */
    protected InsideModuleFinderDelegator() {}

    /**
     * The instance is created on the first call and the same object is returned on every later
     * call.
     */
    public static InsideModuleFinderDelegator getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InsideModuleFinderDelegator();
        }
        return INSTANCE;
    }

    /**
     * The first call triggers building the whole map. The result is null for a plugin that is
     * excluded, has no usable class name, failed to load, or whose server class does not implement
     * the finder interface.
     */
    public I_IBIS_RepositoryReferenceInModuleFinder getFinderForPlugin(String pluginName) {
        return getReferenceFinderInstances().get(pluginName);
    }

    /**
     * Null until the first lookup, then keyed by plugin name and never rebuilt, so plugins that
     * appear after that first lookup get no finder.
     */
    private Map<String, I_IBIS_RepositoryReferenceInModuleFinder> infoProviderInstances;

    /**
     * Asks every known plugin for a finder and keeps only the non-null results. For example, with
     * plugins "Splitter" and a plugin whose server class implements the interface, only the second
     * ends up in the map, because "Splitter" is on the exclusion list.
     */
    private Map<String, I_IBIS_RepositoryReferenceInModuleFinder> getReferenceFinderInstances() {
        if (infoProviderInstances == null) {
            HashMap<String, I_IBIS_RepositoryReferenceInModuleFinder> instances = new HashMap<String, I_IBIS_RepositoryReferenceInModuleFinder>();
            for (String pluginName : getAllPluginNames()) {
                I_IBIS_RepositoryReferenceInModuleFinder infoProviderInstance = createReferenceFinderInstance(pluginName);
                if (infoProviderInstance != null) {
                    instances.put(pluginName, infoProviderInstance);
                }
            }
            // The field is assigned only after the loop completes. An exception thrown during the
            // loop leaves it null, and the next call starts the build again.
            infoProviderInstances = instances;
        }
        return infoProviderInstances;
    }

    private I_IBIS_RepositoryReferenceInModuleFinder createReferenceFinderInstance(String pluginName) {
        if (PLUGINS_WITH_NO_REFERENCES.contains(pluginName))
            return null;
        String pluginClassName = getPluginServerClassName(pluginName);
        // No class loading is tried when the class name is not set or equals this fixed dummy
        // class name.
        if (StringUtil.isNotSet(pluginClassName) || "com.velnonex.ibis.plugins.dummy".equals(pluginClassName)) {
            return null;
        }
        try {
            // Passing true runs the class's static initializers. The thread's context class loader
            // decides which plugin classes can be found.
            Class<?> pClass = Class.forName(pluginClassName, true, Thread.currentThread().getContextClassLoader());
            // This needs an accessible no-argument constructor. Anything thrown while constructing
            // is caught by the Throwable handler below.
            Object pluginObject = pClass.newInstance();
            // A server class that loads fine but is not a reference finder simply contributes no
            // entry.
            if (!(pluginObject instanceof I_IBIS_RepositoryReferenceInModuleFinder))
                return null;

            return (I_IBIS_RepositoryReferenceInModuleFinder) pluginObject;
        } catch (Throwable e) {
            Tracer.debug("createReferenceFinderInstance() error loading server class for plugin '" + pluginName + "'", e);
            if (IBISConfigurationSuite.isInstantiated())
                return null;

            return null;
        }
    }

    /*
     * DELEGATION METHODS TO COMPONENT REGISTRIES FOR THE THE CHECK IF A REPOSITORY FINDER FOR A SPECIFIC PLUGIN EXISTS
     */

    protected Set<String> getAllPluginNames() {
        // The first available context wins: configuration suite, then server controller, then
        // portal controller, then a bare plugin engine.
        if (IBISConfigurationSuite.isInstantiated())
            return PluginManager.getInstance().getPluginNames();

        if (IBISController.isControllerCreated())
            return ServerComponentRegistry.getInstance().getPluginEngine().getPluginNames();

        if (PortalController.isControllerCreated())
            return PluginManager.getInstance().getPluginNames();

        // fallback when only the plugin engine is available
        if (ServerComponentRegistry.getInstance().getPluginEngine() != null)
            return ServerComponentRegistry.getInstance().getPluginEngine().getPluginNames();

        // With no context available, the finder map is built empty and stays empty for the
        // lifetime of the instance.
        return Collections.emptySet();
    }

    protected String getPluginServerClassName(String pluginName) {
        // Uses the same precedence as getAllPluginNames, so each class name comes from the same
        // registry that supplied the plugin name.
        if (IBISConfigurationSuite.isInstantiated())
            return PluginManager.getInstance().getPluginData(pluginName).getServerJavaClass();

        if (IBISController.isControllerCreated())
            return ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);

        if (PortalController.isControllerCreated())
            return PluginManager.getInstance().getPluginData(pluginName).getServerJavaClass();

        // fallback when only the plugin engine is available
        if (ServerComponentRegistry.getInstance().getPluginEngine() != null)
            return ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);

        // Null when no registry is available to resolve the name.
        return null;
    }


}
