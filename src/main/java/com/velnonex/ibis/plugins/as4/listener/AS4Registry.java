/*
 * Tracks which AS4 listener modules are registered for which CPA ids at the gateway, and turns
 * each deploy or undeploy into a task that talks to the gateway through the mediator. The desired
 * CPA ids per module name change at once on the calling thread, while the registrations actually
 * made per module key change only inside tasks. A task runs immediately when the registry is
 * initialized; otherwise it is queued. initialize replays the latest deployment task of every
 * module key and then drains the queue. connectionLost clears the flag so later calls queue until
 * connectionRestored calls initialize again.
 */
package com.velnonex.ibis.plugins.as4.listener;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.velnonex.ibis.plugins.as4.AS4MessageReceiver;
import com.velnonex.ibis.plugins.as4.mediator.AS4Mediator;
import com.velnonex.ibis.plugins.as4.mediator.CpaDataFactory;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4GatewayUpdateProperties;
import com.velnonex.ibis.plugins.as4.mediator.api.MessageReceiver;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.AS4PartnerManagementSetting;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;

public class AS4Registry {
    private static final IBISTracer Tracer = IBISTracer.getTracer(AS4Registry.class);
    /**
     * Static, so it serialises initialize across every registry instance in the JVM, not just this
     * one.
     */
    private static final Object AS4_INIT_LOCK = new Object();

    private final ModulePropertiesHelper propertiesHelper;
    private final AS4Mediator mediator;
    private final CpaDataFactory cpaDataFactory;


    /**
     * Latest deployment task per module key, replayed on every initialize. The LinkedHashMap keeps
     * first-insertion order, and re-putting an existing key keeps its place. Undeploy removes the
     * entry so the module is not re-registered later.
     */
    private final Map<String, RegisterTask> moduleKey2RegisterTasks = new LinkedHashMap<>();
    /**
     * CPA id to the module keys whose listener tasks actually ran, so it reflects gateway state,
     * not intent. Being a SetMultimap, the same pair put twice is stored once.
     */
    private final SetMultimap<String, String> cpaIdToRegisteredListenerModuleKeysMap =
            Multimaps.synchronizedSetMultimap(HashMultimap.create());
    /**
     * Keyed by module name, not module key, so all partner keys of one partner-managed module
     * share one entry. It holds the desired ids used to work out which CPA ids no module needs any
     * more.
     */
    private final SetMultimap<String, String> moduleNameToManyCpaIds = HashMultimap.create();
    /**
     * Keeps the receiver per key so a redeploy reuses the same instance, and unregistering targets
     * the object that was registered.
     */
    private final Map<String, MessageReceiver> moduleKeyToMessageReceiver = new HashMap<>();
    private boolean connectedToGateway = true;
    private boolean isInitialized = false;
    /**
     * Concurrent queue because tasks are added outside AS4_INIT_LOCK while initialize drains it.
     */
    private final Queue<RegisterTask> tasksToRunOnInitialized = new ConcurrentLinkedQueue<>();


    public AS4Registry(AS4Mediator mediator, ModulePropertiesHelper propertiesHelper, CpaDataFactory cpaDataFactory) {
        this.mediator = mediator;
        this.propertiesHelper = propertiesHelper;
        this.cpaDataFactory = cpaDataFactory;
    }

    /**
     * Only clears the flags; recorded registrations stay, and the stored deployment tasks are
     * replayed on the next initialize.
     */
    public void connectionLost() {
        Tracer.debug("Connection to AS4 gateway lost!");
        connectedToGateway = false;
        isInitialized = false;
    }

    public void connectionRestored() {
        Tracer.debug("Connection to AS4 gateway restored!");
        connectedToGateway = true;
        initialize();
    }

    private IBISPropertyHandler getModuleProperties(GlobalModuleData module) {
        return this.propertiesHelper.getModuleProperties(module);
    }

    /**
     * Example: module "Inbound" with ISPartnerId "P1" gives "Inbound_P1", and without that
     * property just "Inbound". This is why partner-managed deployments get one key per partner.
     */
    private String getModuleKey(GlobalModuleData module, IBISPropertyHandler propertyHandler) {
        String moduleName = module.getModuleNameObject().getName();
        IBISProperty isPartnerId = propertyHandler.get("ISPartnerId");
        return moduleName + (isPartnerId == null ? "" : "_" + isPartnerId.getStringValue());
    }

    public boolean isInitialized() {
        return this.isInitialized;
    }

    public boolean isNotInitialized() {
        return !this.isInitialized;
    }

    /**
     * Counts only registrations whose tasks have run, so queued deployments do not make this true.
     */
    public boolean isAnyListenerActive() {
        return !this.cpaIdToRegisteredListenerModuleKeysMap.isEmpty();
    }

    private Set<String> getUnusedCpaIds(String moduleToUnregister) {
        Set<Map.Entry<String, String>> entries = this.cpaIdToRegisteredListenerModuleKeysMap.entries();
        Set<String> matchingCpas = new HashSet<>();
        for (Map.Entry<String, String> entry : entries) {
            String cpaId = entry.getKey();
            String moduleName = entry.getValue();
            if (moduleName.equals(moduleToUnregister)) {
                matchingCpas.add(cpaId);
            }
        }

        Set<String> unusedCpas = new HashSet<>();
        for (String cpaId : matchingCpas) {
            this.cpaIdToRegisteredListenerModuleKeysMap.remove(cpaId, moduleToUnregister);
            if (this.cpaIdToRegisteredListenerModuleKeysMap.get(cpaId).isEmpty()) {
                unusedCpas.add(cpaId);
            }
        }
        return unusedCpas;
    }

    /**
     * RuntimeExceptions are wrapped, and VelnonexException passes through unchanged. When deferred,
     * the method returns normally, so the caller cannot tell a queued task from one that has run.
     */
    private void runIfGatewayIsIntialized(RegisterTask task) throws VelnonexException {
        if (isInitialized()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                throw new VelnonexException("Error while running AS4 registration task!", e);
            }
            return;
        }
        this.tasksToRunOnInitialized.add(task);
    }

    /**
     * replaceValues returns the module's previous ids, and any id still held by a module is then
     * dropped. values() already holds this module's new ids, so kept ids never count as unused.
     * Example: A had {c1,c2}, B has {c2}, and A now gets {c3}. Then {c1,c2} minus {c3,c2} leaves
     * {c1}.
     */
    private Set<String> replaceCpaIdsAndGetUnused(Set<String> newCpaIds, String moduleName) {
        final Set<String> replacedCpaIds = this.moduleNameToManyCpaIds.replaceValues(moduleName, newCpaIds);
        Set<String> unusedCpaIds = new HashSet<>(replacedCpaIds);

        final Collection<String> cpasInUse = this.moduleNameToManyCpaIds.values();
        unusedCpaIds.removeAll(cpasInUse);

        return unusedCpaIds;
    }

    /**
     * A connector that is not an input connector yields an empty set, which unregisters every CPA
     * the module had. Any read failure, including a wrong property type, is rethrown as
     * VelnonexException.
     */
    Set<String> getCpasSetForInputConnector(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        if (propertyHandler.isInputConnector()) {
            try {
                StringListProperty cpaIdStringList = (StringListProperty) (propertyHandler
                        .get("cpaIdsListenerMode"));
                // Copied into a new HashSet, which also drops duplicate ids from the list.
                return new HashSet<>(cpaIdStringList.getValue());
            } catch (Exception e) {
                throw new VelnonexException("Could not read CPA ids from connector property.", e);
            }
        }
        Tracer.debug("AS4 connector type is not input connector");
        return Collections.emptySet();
    }

    /**
     * Reads the partner setting's own map, where ids are one comma-separated string. "c1,c2" gives
     * {c1,c2}; parts are not trimmed, so "c1, c2" yields " c2".
     */
    private Set<String> getCpasSetAtPartnerManagement(MapProperty propertyMap) {
        StringProperty stringProperty = (StringProperty) propertyMap.get("cpaIdsListenerMode");

        if (stringProperty != null) {
            return new HashSet<>(Arrays.asList(stringProperty.getStringValue().split(",")));
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Returns early when already initialized, so a repeated call replays nothing. Stored tasks run
     * before the flag is set. Once it is set, new submissions run directly instead of being
     * queued. The drain then picks up whatever was queued before.
     */
    public void initialize() {
        synchronized (AS4_INIT_LOCK) {
            Tracer.debug("initializeGateway: start");
            if (isInitialized()) {
                return;
            }
            executeAllModuleRegistrationTasks();
            this.isInitialized = true;
            executeAllOpenRegistrationTasks();
            Tracer.debug("initializeGateway: finished");
        }
    }

    /**
     * Failures are logged and skipped so one broken module does not keep the others from
     * registering.
     */
    private void executeAllModuleRegistrationTasks() {
        Tracer.debugf("executing %d AS4 module registration tasks on initialize gateway", this.moduleKey2RegisterTasks.size());
        for (RegisterTask task : moduleKey2RegisterTasks.values()) {
            runRegistrationTaskQuietly(task);
        }
    }

    private void executeAllOpenRegistrationTasks() {
        Tracer.debugf("executing %d registry tasks on initialize gateway", this.tasksToRunOnInitialized.size());
        RegisterTask task;
        // Polls until empty, so tasks queued while this loop runs are also executed.
        while ((task = this.tasksToRunOnInitialized.poll()) != null) {
            runRegistrationTaskQuietly(task);
        }
    }

    private void runRegistrationTaskQuietly(RegisterTask task) {
        try {
            task.run();
            Tracer.debug("Register task executed successfully");
        } catch (VelnonexException | RuntimeException e) {
            Tracer.error("Exception while executing delayed tasks on initialisation of the gateway", e);
        }
    }

    /**
     * The desired CPA set for the module name is replaced before the task runs, even if the task
     * is only queued or later fails. A non-input connector yields an empty set, so every id the
     * module had is reported for removal.
     */
    public void
            registerAndDeployListenerModule(String workflowName, GlobalModuleData moduleData) throws VelnonexException {
        final String userName = moduleData.getUser();
        final String moduleName = moduleData.getModuleNameObject().getName();

        IBISPropertyHandler moduleProperties = getModuleProperties(moduleData);

        IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(moduleProperties);
        Set<String> cpasIdsToAdd = getCpasSetForInputConnector(propertyHandler);
        Set<String> cpaIdsToRemove = this.replaceCpaIdsAndGetUnused(cpasIdsToAdd, moduleName);
        String moduleRegistrationKey = this.getModuleKey(moduleData, moduleProperties);
        deployAS4Listener(workflowName, moduleProperties, propertyHandler, cpasIdsToAdd, userName, moduleName, moduleRegistrationKey, cpaIdsToRemove);
    }

    private void deployAS4Listener(String workflowName, IBISPropertyHandler moduleProperties, IBISPluginPropertyHandler propertyHandler, Set<String> cpasIdsToAdd, final String userName, final String moduleName, String moduleRegistrationKey, Set<String> cpaIdsToRemove) throws VelnonexException {
        Tracer.debugf("registerListenerModule() module %s", moduleName);

        MessageReceiver receiver = getMessageReceiver(moduleRegistrationKey, workflowName, moduleProperties, userName, moduleName);
        RegisterTask task = this.createListenerDeploymentTask(moduleName, moduleRegistrationKey, propertyHandler, cpaIdsToRemove, cpasIdsToAdd, receiver);
        try {
            // The task is stored only if running or queueing it did not throw, so a failed
            // deployment is not replayed on the next initialize.
            runIfGatewayIsIntialized(task);
            moduleKey2RegisterTasks.put(moduleRegistrationKey, task);
        } catch (Exception e) {
            throw new VelnonexException(String.format(
                    "Failed to register AS4 listener:\n" + " module: '%s', workflow '%s', user '%s', cpaIds '%s'",
                    moduleName, workflowName, userName, StringUtils.join(cpasIdsToAdd, ",")), e);
        }
    }

    private MessageReceiver getMessageReceiver(String moduleRegistrationKey, String workflowName, IBISPropertyHandler moduleProperties, final String userName, final String moduleName) {
        MessageReceiver tmp = this.moduleKeyToMessageReceiver.get(moduleRegistrationKey);
        if (tmp == null) {
            tmp = new AS4MessageReceiver(workflowName, moduleName, userName, moduleProperties);
        }
        return tmp;
    }

    /**
     * Each partner setting is deployed under its own key (module name plus partner id). The union
     * of all settings' ids becomes the module's desired set, so one removal set is computed for
     * the module name and passed to every partner's task. A failing partner does not stop the
     * rest, and all messages are thrown together at the end with the last exception as cause.
     */
    public void registerAndDeployListenerModuleForPartnerManagement(List<AS4PartnerManagementSetting> as4PartnerManagementSettings, GlobalModuleData as4Module) throws VelnonexException {
        SetMultimap<AS4PartnerManagementSetting, String> partnerSetting2CpaIDsMap = Multimaps.synchronizedSetMultimap(
                HashMultimap.create());
        for (AS4PartnerManagementSetting partnerManagementSetting : as4PartnerManagementSettings) {
            Set<String> cpasSetAtPartnerManagement = this.getCpasSetAtPartnerManagement(partnerManagementSetting.getModuleProperties());
            partnerSetting2CpaIDsMap.putAll(partnerManagementSetting, cpasSetAtPartnerManagement);
        }
        StringBuilder errorStringBuilder = new StringBuilder();
        Exception lastException = null;
        String moduleName = as4Module.getModuleNameObject().getName();
        Tracer.debugf("registerListenerModule() module %s", moduleName);
        String userName = as4Module.getUser();
        IBISPropertyHandler moduleProperties = getModuleProperties(as4Module);
        // Union across all partners, so an id used by any partner of this module is never reported
        // as unused.
        Set<String> cpasIdsOfModule = new HashSet<>(partnerSetting2CpaIDsMap.values());
        Set<String> cpaIdsToRemove = this.replaceCpaIdsAndGetUnused(cpasIdsOfModule, moduleName);
        for (AS4PartnerManagementSetting partnerManagementSetting : partnerSetting2CpaIDsMap.keySet()) {
            String workflowName = partnerManagementSetting.getRefWorkflowName();
            IBISPropertyHandler extendedModuleProperties = getExtendedModuleProperties(moduleProperties, partnerManagementSetting);
            IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(extendedModuleProperties);
            Set<String> cpaIdsToAdd = partnerSetting2CpaIDsMap.get(partnerManagementSetting);
            String moduleRegistrationKey = this.getModuleKey(as4Module, extendedModuleProperties);
            try {
                deployAS4Listener(workflowName, extendedModuleProperties, propertyHandler, cpaIdsToAdd, userName, moduleName, moduleRegistrationKey, cpaIdsToRemove);
            } catch (VelnonexException e) {
                if (errorStringBuilder.length() > 0) {
                    errorStringBuilder.append("\n");
                }
                errorStringBuilder.append(e.getMessage());
                lastException = e;
            }
        }
        if (lastException != null) {
            throw new VelnonexException(
                    "Error(s) while registering listenerModules: \n" + errorStringBuilder.toString()
                            + "\nLast exception was: ", lastException);
        }
    }

    /**
     * The gateway update properties are built here, when the task is created, so a failure
     * surfaces to the caller and a replayed task resends the same values. When run, it sends the
     * update first, then unregisters ids this key had that are not in the new set, then registers
     * every new id and stores the receiver. Example: the key had {c1,c2} and the new set is
     * {c2,c3}; c1 is unregistered, and c2 and c3 are registered.
     */
    private RegisterTask createListenerDeploymentTask(final String moduleName,
                                                      final String moduleRegistrationKey,
                                                      final IBISPluginPropertyHandler propertyHandler,
                                                      final Set<String> cpaIdsToRemove,
                                                      final Set<String> cpaIdsToAdd,
                                                      final MessageReceiver receiver) throws VelnonexException {
        AS4GatewayUpdateProperties props = this.cpaDataFactory.createUpdateProperties(propertyHandler, cpaIdsToAdd,
                cpaIdsToRemove, moduleName);
        return new RegisterTask() {
            @Override
            public void run() throws VelnonexException {
                Tracer.debugf("Update cpas for module %s. " +
                                "Add or update cpaIds %s and remove cpaIds %s.",
                        moduleName, StringUtils.join(cpaIdsToAdd, ", "), StringUtils.join(cpaIdsToRemove, ", "));
                mediator.sendCPAUpdate(props);
                // getRegisteredCpaIds returns a fresh set, so removing entries from the multimap
                // inside this loop does not disturb the iteration.
                for (String cpaId : getRegisteredCpaIds(moduleRegistrationKey)) {
                    if (!cpaIdsToAdd.contains(cpaId)) {
                        Tracer.debugf("unregisterListenerModule: cpaId %s", cpaId);
                        mediator.unregisterMessageNotificationListener(cpaId, receiver);
                        cpaIdToRegisteredListenerModuleKeysMap.remove(cpaId, moduleRegistrationKey);
                    }
                }
                for (String cpaId : cpaIdsToAdd) {
                    Tracer.debugf("registerListenerModule: cpaId %s", cpaId);
                    // Ids that were already registered are registered again with the same
                    // receiver.
                    mediator.registerMessageNotificationListener(cpaId, receiver);
                    cpaIdToRegisteredListenerModuleKeysMap.put(cpaId, moduleRegistrationKey);
                }
                moduleKeyToMessageReceiver.put(moduleRegistrationKey, receiver);
            }
        };
    }

    /**
     * Each setting gets the same extended properties as at deploy time, so the computed key
     * matches the deployed one. With no module properties, nothing happens.
     */
    public void unregisterAndUndeployListenerModuleForPartnerManagement(List<AS4PartnerManagementSetting> findings, GlobalModuleData as4ListenerModule) throws VelnonexException {
        IBISPropertyHandler moduleProperties = getModuleProperties(as4ListenerModule);
        if (moduleProperties != null) {
            for (AS4PartnerManagementSetting finding : findings) {
                IBISPropertyHandler extendedModuleProperties = getExtendedModuleProperties(moduleProperties, finding);
                undeployListenerModule(as4ListenerModule, extendedModuleProperties);
            }
        }
    }

    public void unregisterAndUndeployListenerModule(GlobalModuleData as4ListenerModule) throws VelnonexException {
        IBISPropertyHandler moduleProperties = getModuleProperties(as4ListenerModule);
        undeployListenerModule(as4ListenerModule, moduleProperties);
    }

    private void undeployListenerModule(GlobalModuleData as4ListenerModule, IBISPropertyHandler moduleProperties) throws VelnonexException {
        if (moduleProperties != null) {
            IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(moduleProperties);
            String moduleRegistrationKey = getModuleKey(as4ListenerModule, moduleProperties);

            Tracer.debugf("unregisterListenerModule: module %s", moduleRegistrationKey);
            // Dropped at once, even if the undeploy task is only queued, so a later initialize
            // cannot re-register this module.
            this.moduleKey2RegisterTasks.remove(moduleRegistrationKey);

            String moduleName = as4ListenerModule.getModuleNameObject().getName();
            // Works on the module name, so for a partner-managed module this clears the desired
            // ids shared by all its partner keys, not only this partner's.
            Set<String> cpaIdsToRemove = removeCpasForModuleAndGetUnusedCpaIds(moduleName);
            RegisterTask task = createListenerUndeploymentTask(as4ListenerModule, moduleRegistrationKey, cpaIdsToRemove, propertyHandler);
            runIfGatewayIsIntialized(task);
        }
    }

    /**
     * removeAll returns the module's former ids, and ids still held by other modules are kept.
     * Example: A had {c1,c2} and B has {c2}; removing A returns {c1}.
     */
    private Set<String> removeCpasForModuleAndGetUnusedCpaIds(String moduleName) {
        Set<String> oldCpaIds = this.moduleNameToManyCpaIds.removeAll(moduleName);
        Set<String> unusedCpaIds = new HashSet<>(oldCpaIds);

        Collection<String> cpasInUse = this.moduleNameToManyCpaIds.values();
        unusedCpaIds.removeAll(cpasInUse);
        return unusedCpaIds;
    }

    /**
     * Unlike deployment, the delete properties are built when the task runs. It removes the stored
     * receiver first, then unregisters each CPA id recorded for this key, then sends the gateway
     * update deleting the unused ids.
     */
    private RegisterTask createListenerUndeploymentTask(final GlobalModuleData as4ListenerModule, final String moduleRegistrationKey, final Set<String> cpaIdsToRemove, final IBISPluginPropertyHandler propertyHandler) {
        return new RegisterTask() {
            @Override
            public void run() throws VelnonexException {

                MessageReceiver messageReceiver = moduleKeyToMessageReceiver.remove(moduleRegistrationKey);
                for (String cpaId : getRegisteredCpaIds(moduleRegistrationKey)) {
                    Tracer.debug("unregisterListenerModule: cpaId " + cpaId);
                    mediator.unregisterMessageNotificationListener(cpaId, messageReceiver);
                    cpaIdToRegisteredListenerModuleKeysMap.remove(cpaId, moduleRegistrationKey);
                }

                Tracer.debugf("Remove cpaIds for module %s. CpaIds: %s.",
                        moduleRegistrationKey, StringUtils.join(cpaIdsToRemove, ", "));
                AS4GatewayUpdateProperties props = cpaDataFactory.createDeleteProperties(as4ListenerModule,
                        propertyHandler, cpaIdsToRemove);
                mediator.sendCPAUpdate(props);
            }
        };
    }

    /**
     * Linear scan over all pairs, returning a new set so callers may change the multimap while
     * iterating it.
     */
    private Set<String> getRegisteredCpaIds(String moduleRegistrationKey) {
        Set<String> cpaIds = new HashSet<>();
        for (Map.Entry<String, String> entry : cpaIdToRegisteredListenerModuleKeysMap.entries()) {
            if (entry.getValue().equals(moduleRegistrationKey)) {
                cpaIds.add(entry.getKey());
            }
        }
        return cpaIds;
    }

    /**
     * Works on a copy so the module's shared properties stay untouched. The partner id is set
     * before the setting's own properties are applied.
     */
    private IBISPropertyHandler getExtendedModuleProperties(IBISPropertyHandler moduleProperties, AS4PartnerManagementSetting partnerManagementSettings) {
        IBISPropertyHandler extendedModuleProperties = moduleProperties.copy();
        extendedModuleProperties.setProperty("ISPartnerId", partnerManagementSettings.getPartnerId());
        extendedModuleProperties.setProperties(partnerManagementSettings.getModuleProperties());
        return extendedModuleProperties;
    }

    /**
     * Guava returns a live view of the module's ids, empty when the module is unknown.
     */
    Set<String> getCpasForModule(String moduleName) {
        return this.moduleNameToManyCpaIds.get(moduleName);
    }

    /**
     * Unit of work either run at once or deferred until the gateway is initialized; it may throw
     * the checked VelnonexException.
     */
    private interface RegisterTask {
        void run() throws VelnonexException;
    }
}
