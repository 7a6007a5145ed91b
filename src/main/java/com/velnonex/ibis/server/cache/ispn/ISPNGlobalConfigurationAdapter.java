/*
 * Builds the single Infinispan GlobalConfiguration shared by all caches from the
 * CacheManagerConfiguration. It starts from the clustered defaults, names the cluster, registers
 * the JVM shutdown hook, adds the custom externalizers and enables JMX statistics. In offline mode
 * it removes the transport. ISPNCacheConfigurationAdapter checks that null transport and builds
 * every cache in local mode.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.ispn.externalizer.BinaryExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ByteArrayExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ClientSubscriptionInfoExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ConnectionDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ETagExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.EventDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.EventDataListExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.GlobalVariableDataExteralizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISPropertyExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISPropertyHandlerExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISUserEntityExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISUserLoginExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ISPNCacheKeyExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ISPNCacheValueExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.IntegerExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.JGroupsAddressExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.JGroupsTopologyAwareAddressExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.LongExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ModuleDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.MonitoringQueryExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.PasswordManagerDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.PluginDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ProcessIdBlockerConfigExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ProcessingDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ProfileExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.QueueLogRequestDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.RetryTaskExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.StringExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.StringStringMapExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.TaskExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.TasklistExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.TimeoutTaskExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.TransactionDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.UserEntityProcessBlockerConfigExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.UserTagsExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.VersionDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.VersionHistoryExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.WorkflowDataCacheValueExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.WorkflowDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.WorkflowGroupDataExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.WorkflowVariableProcessBlockerConfigExternalizer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.keymanager.UpdateTaskDataExternalizer;

import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.configuration.global.ShutdownHookBehavior;

/**
 * Holds only the final CacheManagerConfiguration, so adapt can be called more than once; each call
 * produces a fresh GlobalConfiguration from the current settings.
 */
class ISPNGlobalConfigurationAdapter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ISPNGlobalConfigurationAdapter.class);
    private final CacheManagerConfiguration cmc;

    public ISPNGlobalConfigurationAdapter(CacheManagerConfiguration cmc) {
        this.cmc = cmc;
    }

    /**
     * converts the current {@link CacheManagerConfiguration} to the Global ISPN
     * {@link GlobalConfiguration}.
     *
     * To do so, first the default global configuration is "adapted" based
     * on the given CacheManagerConfiguration settings.
     *
     * @return the default ISPN configuration "adapted" based on the given CacheManagerConfiguration
     */
    public GlobalConfiguration adapt() {


        // The clustered default builder comes with a transport already configured; that transport
        // stays unless the offline check below removes it.
        GlobalConfigurationBuilder gcb = GlobalConfigurationBuilder.defaultClusteredBuilder();
        // Only nodes of the configured cluster and version join each other.
        gcb.transport().clusterName(cmc.getClusterNameWithISVersion());

        // explicitly set the shutdown hook behavior to REGISTER
        gcb.shutdown().hookBehavior(ShutdownHookBehavior.REGISTER);

        // Externalizers are registered whether or not a transport exists, because the file and
        // JDBC stores also marshal entries without a cluster.
        addExternalizers(gcb);

        // Offline mode keeps the clustered builder and only drops the transport. The cluster name
        // and serialization settings stay in place, and each cache is then configured as local.
        if (cmc.isOffline()) {
            Tracer.debug("Disable transport");

            // A null transport is the signal ISPNCacheConfigurationAdapter.adapt checks, so a
            // clustered cache mode on its own cannot make a cache clustered here.
            gcb.transport().transport(null);
        }

        // Allowing duplicate JMX domains lets more than one cache manager in the same JVM register
        // its statistics, instead of failing on an MBean name clash.
        gcb.globalJmxStatistics().enable().allowDuplicateDomains(Boolean.TRUE);


        // The built configuration is the one ISPNCacheConfigurationAdapter.adapt receives and
        // checks for a transport.
        return gcb.build();
    }

    /**
     * setup the used externalizers of the different classes
     * used by cachemanager
     * @param gcb globalconfiguration builder to work on
     */
    private void addExternalizers(GlobalConfigurationBuilder gcb) {
        // Three advanced externalizers are registered at the top level: keys, ISPNCacheValue
        // wrappers and WorkflowData. The long list inside is not registered here; it is passed as
        // constructor arguments to ISPNCacheValueExternalizer, so that is where a type-specific
        // externalizer for wrapped values is supplied. Each top-level advanced externalizer
        // registered with Infinispan needs an id that no other registered externalizer uses.
        gcb.serialization().addAdvancedExternalizer(new ISPNCacheKeyExternalizer())
                .addAdvancedExternalizer(new ISPNCacheValueExternalizer<>(
                        new IBISPropertyHandlerExternalizer(),
                        new TransactionDataExternalizer(),
                        new ClientSubscriptionInfoExternalizer(),
                        new WorkflowDataCacheValueExternalizer(),
                        new WorkflowGroupDataExternalizer(),
                        new ModuleDataExternalizer(),
                        new IBISPropertyExternalizer(),
                        new TaskExternalizer(),
                        new IBISUserEntityExternalizer(),
                        new ProcessingDataExternalizer(),
                        new UserTagsExternalizer(),
                        new VersionHistoryExternalizer(),
                        new VersionDataExternalizer(),
                        new PluginDataExternalizer(),
                        new EventDataExternalizer(),
                        new EventDataListExternalizer(),
                        new ProfileExternalizer(),
                        new TimeoutTaskExternalizer(),
                        new RetryTaskExternalizer(),
                        new MonitoringQueryExternalizer(),
                        new JGroupsAddressExternalizer(),
                        new LongExternalizer(),
                        new ByteArrayExternalizer(),
                        new StringExternalizer(),
                        new IntegerExternalizer(),
                        new TasklistExternalizer(),
                        new BinaryExternalizer(),
                        new QueueLogRequestDataExternalizer(),
                        new ConnectionDataExternalizer(),
                        new ETagExternalizer(),
                        new JGroupsTopologyAwareAddressExternalizer(),
                        new UpdateTaskDataExternalizer(),
                        new UserEntityProcessBlockerConfigExternalizer(),
                        new WorkflowVariableProcessBlockerConfigExternalizer(),
                        new ProcessIdBlockerConfigExternalizer(),
                        new StringStringMapExternalizer(),
                        new PasswordManagerDataExternalizer(),
                        new GlobalVariableDataExteralizer(),
                        new IBISUserLoginExternalizer()
                        ))
                .addAdvancedExternalizer(new WorkflowDataExternalizer());
    }
}
