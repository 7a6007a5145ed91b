/*
 * Builds, once per partner management cloud, an index from JMS listener module names to their
 * module data and to the JMS partner management settings that target them. It reads all JMS
 * settings from the cloud and looks each referenced workflow up in the given engine. It keeps the
 * workflow's listener-connector modules whose scope-out key equals the setting's module id.
 * Instances are created only through the static factory, which fills both maps before returning.
 */
package com.velnonex.ibis.server;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contains workflow data of Meta-JWF TWFs by actual JMS listener WFs. This is used to map JMS-IN
 * listeners of Meta-JWF TWF to actual installed JWF listeners like the JMS-ClientListener
 *
 * @see IBISWorkflowEngine#getWorkflowData(String)
 * @see JMSPartnerManagementTWDataMapper#getJMSPartnerManagementTWDataMapper(WorkflowModuleData, IBISWorkflowEngine)
 */
public class JMSPartnerManagementTWDataMapper {

    /**
     * Contains <module name, workflow module data> entries e.g. "ibis://localhost/ClientListener", moduleData)
     * the key is used to map Meta-JWF TWFs list module names
     */
    private final Map<String, WorkflowModuleData> moduleName2ModuleDataMap;

    /**
     * Contains JMS partnerManagement settings for all Meta-JWF TWFs scoped by the given WF module name.
     */
    private final SetMultimap<String, JMSPartnerManagementSetting> moduleName2PartnerManagementSettingsMap;

    /**
     * Private constructor as factory method is provided to construct an instance of this class
     */
    private JMSPartnerManagementTWDataMapper() {
        moduleName2ModuleDataMap = new HashMap<>();
        // The settings multimap is wrapped as synchronized, while the module data map is a plain
        // HashMap. Settings are stored with set semantics per module name.
        moduleName2PartnerManagementSettingsMap = Multimaps.synchronizedSetMultimap(HashMultimap.create());
    }

    /**
     * Maps workflow data of Meta-JWF TWFs to actual JMS listener WFs.
     *
     * @param cloud     workflow module data of the Partner Management Cloud
     * @param engine    workflow engine the workflow data are given by
     */
    private void mapData(final WorkflowModuleData cloud, final IBISWorkflowEngine engine) {
        // get partner management settings for each Meta-JWF TWF
        JMSPartnerManagementSettingUtils jmsPartnerManagementSettingUtils = new JMSPartnerManagementSettingUtils();
        List<JMSPartnerManagementSetting> allSettings = jmsPartnerManagementSettingUtils.getAllJMSPartnerManagementSettings(cloud);

        for (JMSPartnerManagementSetting setting : allSettings) {
            // Settings whose referenced workflow the engine does not know, including unresolved ""
            // names, are dropped silently.
            WorkflowData refWorkflowData = engine.getWorkflowData(setting.getRefWorkflowName());

            if (refWorkflowData != null) {

                // get listener module of the referenced TWF installed on the referenced partner management module
                for (WorkflowModuleData moduleData : refWorkflowData.getModuleList()) {
                    // For example, a setting with module id "M1" matches only listener-connector
                    // modules of the workflow whose scope-out key is "M1"; non-listener modules
                    // are ignored.
                    if (setting.getRefPartnerManagementModuleId().equals(moduleData.getScopeOutKey())
                            && moduleData.getIsListenerConnector()) {
                        String moduleName = moduleData.getModuleNameObject().getName();
                        // Several settings can hit the same module name. The module data entry is
                        // simply overwritten, while each distinct setting is added under that
                        // name.
                        moduleName2ModuleDataMap.put(moduleName, moduleData);
                        moduleName2PartnerManagementSettingsMap.put(moduleName, setting);
                    }
                }
            }
        }
    }

    /**
     * Returns the live internal map, not a copy, so callers' changes affect this mapper.
     */
    public Map<String, WorkflowModuleData> getModuleName2ModuleDataMap() {
        return moduleName2ModuleDataMap;
    }

    public SetMultimap<String, JMSPartnerManagementSetting> getModuleName2PartnerManagementSettingsMap() {
        return moduleName2PartnerManagementSettingsMap;
    }

    /**
     * Factory method to create an instance of JMSPartnerManagementTWDataMapper class
     *
     * @param   cloud   the cloud data to read partner management settings from
     * @param   engine  the engine of the same namespace the cloud data are given for
     * @return  a new instance of JMSPartnerManagementTWDataMapper class
     */
    public static JMSPartnerManagementTWDataMapper getJMSPartnerManagementTWDataMapper(
            final WorkflowModuleData cloud, final IBISWorkflowEngine engine) {
        // preconditions
        Objects.requireNonNull(cloud);
        Objects.requireNonNull(engine);

        // create and set data
        JMSPartnerManagementTWDataMapper mapper = new JMSPartnerManagementTWDataMapper();
        // Mapping runs exactly once here, so a returned instance is always fully populated for the
        // given cloud and engine.
        mapper.mapData(cloud, engine);


        return mapper;
    }
}
