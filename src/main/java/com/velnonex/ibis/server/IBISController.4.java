package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.plugins.execution.ExecutionConnector;
import com.velnonex.ibis.plugins.openoffice.OOConnector;
import com.velnonex.ibis.plugins.rest.listener.RESTConnectorsRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterServiceFactory;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.database.DatabaseErrorHandleService;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.IBISLogsDAOFactory;
import com.velnonex.ibis.server.log.IBISPortalQueueLogsDAO;
import com.velnonex.ibis.server.metadata.MetadataServiceFactory;
import com.velnonex.ibis.server.observation.ISMessageNotificator;
import com.velnonex.ibis.server.observation.LicenseObserver;
import com.velnonex.ibis.server.observation.UserObserver;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.repository.TimeoutObserver;
import com.velnonex.ibis.server.rest.DefaultRestletApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.diagram.DiagramRestletApplication;
import com.velnonex.ibis.server.rest.health.HealthRestletApplication;
import com.velnonex.ibis.server.rest.log.LogRestletApplication;
import com.velnonex.ibis.server.rest.metrics.MetricsRestletApplication;
import com.velnonex.ibis.server.rest.model.ModelRestletApplication;
import com.velnonex.ibis.server.rest.module.ModuleRestletApplication;
import com.velnonex.ibis.server.rest.partnermanagement.PartnerManagementRestletApplication;
import com.velnonex.ibis.server.rest.process.ProcessRestletApplication;
import com.velnonex.ibis.server.rest.readiness.ReadinessRestletApplication;
import com.velnonex.ibis.server.rest.report.ReportRestletApplication;
import com.velnonex.ibis.server.rest.repository.RepositoryRestletApplication;
import com.velnonex.ibis.server.rest.system.SystemRestletApplication;
import com.velnonex.ibis.server.rest.task.TaskRestletApplication;
import com.velnonex.ibis.server.rest.user.UserRestletApplication;
import com.velnonex.ibis.server.rest.webapp.WebAppRestletApplication;
import com.velnonex.ibis.server.user.LDAPObserver;
import com.velnonex.ibis.server.utils.CustomLogging;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.keymanager.IBISKeyManager;
import com.velnonex.ibis.utils.keymanager.KeyManagerImpl;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.scheduler.aggregatemail.AggregateMailScheduler;
import java.io.File;
import java.io.Serializable;
import java.util.Set;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.restlet.engine.Engine;

public class IBISController implements Serializable {
    private static volatile boolean myShutdownFlag = false;

    /**
     * The tracer for this class.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

    /**
     * registry of all server components
     */
    private ServerComponentRegistry registry;

    private static NodeConfiguration nodeConfiguration;

    public synchronized void startScheduler() {
        // The scheduler is set only after the repository, workflow engine and model facade are up,
        // so this guard treats startup as done from then on. A failure before that point leaves it
        // unset, so a later call runs the whole sequence again.
        if (registry.getMultiScheduler() != null) {
            Tracer.debug("startScheduler already invoked - return");
            return;
        }
        Tracer.log("startScheduler");

        // Logging is created first because the database access check, the scheduler and the key
        // manager all use its DAO.
        IBISLogging systemLog = getLoggerInstance();
        systemLog.logsDAO.checkDatabaseAccess();
        IBISUserEngine ibisUserEngine = IBISUserEngine.getInstance();

        registry.setTaggingEngine(new IBISTaggingEngine(registry.getDataFacade().getUserTagsFacade()));

        registry.setMetadataServiceFactory(new MetadataServiceFactory(this, ibisUserEngine, registry.getProfileEngine()));

        registry.setClusterServiceFactory(new ClusterServiceFactory(this, ibisUserEngine, registry.getProfileEngine()));

        // The cluster listener is installed only when the data facade is cache based.
        if (registry.getDataFacade() instanceof CacheDataFacade) {
            //install cluster listener that listens on changes in the cluster
            getCacheManager().addListener(new IBISClusterEventListener());
        }

        DatabaseErrorHandleService databaseErrorHandleService = new DatabaseErrorHandleService();
        registry.setDatabaseErrorHandleService(databaseErrorHandleService);
        databaseErrorHandleService.start();

        // repository startup
        try {
            // A repository failure is fatal and aborts startup. The failures that follow, such as
            // those for the task generator, REST or plugins, are only logged.
            RepositoryHandler repositoryHandler = new RepositoryHandler(getTmpFileFactory(), registry.getDataFacade(),
                    ibisUserEngine, getTaggingEngine(), registry.getProfileEngine());
            repositoryHandler.init();
            registry.setRepositoryHandler(repositoryHandler);
        }
        catch (Exception e) {
            Tracer.error("Repository startup failed", e);
            throw new RuntimeException("Repository startup failed", e);
        }

        initAndRegisterWorkflowEngine();

        registry.setModelChangeFacade(new ModelChangeFacade());

        IBISMultiScheduler scheduler = new IBISMultiScheduler(systemLog);
        scheduler.initializePersistentBlocker(registry.getDataFacade());

        // Once this is set, any further startScheduler or getSchedulerInstance call returns early,
        // even if a later step fails.
        registry.setMultiScheduler(scheduler);
        registry.setCronJobEngine(new IBISCronJobEngine());

        getListenerEngineInstance();
        // The key manager needs the workflow engine registered above and the logging DAO. It must
        // exist before initialize is called on it.
        createAndRegisterKeyManager();

        getWorkflowEngine().initializeActiveTags();
        getKeyManager().initialize();
        getWorkflowEngine().initializeCacheForBPDLinks();
        try {
            // Called for its side effect of creating the task generator. A failure here does not
            // stop startup.
            registry.getTaskGenerator();
        } catch (Exception e) {
            Tracer.error("TaskGenerator startup failed", e);
        }

        // An executor manager that already exists is kept rather than replaced.
        if (registry.getPluginExecutorManager() == null) {
            registry.setPluginExecutorManager(new IBISPluginExecutorManager());
        }
        registry.getWatchDogController();
        registry.getConnectionController().start();
        registry.getIguasuConnectionManager().start();

        registry.getMultiScheduler().initQueue();

        deleteOrRestartCrashedWorkflows();

        Tracer.debug("startScheduler Node Configuration : " + nodeConfiguration.getOperationMode());
        // Only in SINGLE mode are waiting entries for this node name removed. This happens after
        // crashed workflows are handled and before the pool is notified.
        if (nodeConfiguration.getOperationMode().equals(NodeConfiguration.NodeOperationMode.SINGLE)) {
            Tracer.debug("startScheduler : deleteWaitingWithNodeName");
            registry.getLogging().logsDAO.deleteWaitingWithNodeName(nodeConfiguration.getNodeName());    
        }

        registry.getMultiScheduler().notifyPool();
        registry.getCronJobEngine().init();

        registry.getFileManager().startDownloadScheduler();

        //read rest mapping
        RESTConnectorsRegistry.getInstance().deployDefaultApplication();

        //read observation mapping
        registry.getObservationEngine().startUp(registry.getDataFacade().getConfigurationDataFacade());

        registry.getObservationEngine().registerObserver(new LicenseObserver(ServerComponentRegistry.getInstance().getLogging()));
        registry.getObservationEngine().registerObserver(new TimeoutObserver(registry.getRepositoryHandler()));
        registry.getObservationEngine().registerObserver(new UserObserver(ibisUserEngine));
        registry.getObservationEngine().registerObserver(new LDAPObserver(ibisUserEngine));
        registry.getObservationEngine().addObservationEventListener(new ISMessageNotificator(registry.getRepositoryHandler()));

        try {
            // If one attachment throws, every later path is skipped as well, because they share a
            // single try block. Startup still continues.
            RESTComponent.getInstance().attachRestlet("/task", new TaskRestletApplication());
            RESTComponent.getInstance().attachRestlet("/report", new ReportRestletApplication());
            RESTComponent.getInstance().attachRestlet("/model", new ModelRestletApplication());
            RESTComponent.getInstance().attachRestlet("/process", new ProcessRestletApplication());
            RESTComponent.getInstance().attachRestlet("/user", new UserRestletApplication());
            RESTComponent.getInstance().attachRestlet("/system", new SystemRestletApplication());
            RESTComponent.getInstance().attachRestlet("/log", new LogRestletApplication());
            RESTComponent.getInstance().attachRestlet("/partnermanagement", new PartnerManagementRestletApplication());
            RESTComponent.getInstance().attachRestlet("/metrics", new MetricsRestletApplication());
            RESTComponent.getInstance().attachRestlet("/webapp", new WebAppRestletApplication());
            RESTComponent.getInstance().attachRestlet("/diagrams", new DiagramRestletApplication());
            RESTComponent.getInstance().attachRestlet("/", new DefaultRestletApplication());
            RESTComponent.getInstance().attachRestlet("/healthcheck", new HealthRestletApplication());
            RESTComponent.getInstance().attachRestlet("/health", new HealthRestletApplication());
            RESTComponent.getInstance().attachRestlet("/repository", new RepositoryRestletApplication());
            RESTComponent.getInstance().attachRestlet("/modules", new ModuleRestletApplication());
            RESTComponent.getInstance().attachRestlet("/ready", new ReadinessRestletApplication());

        }
        catch (Exception e) {
            Tracer.error("startScheduler: ExternalInterfaceRestletApplication startup failed", e);
        }


        // Sets a process-wide static flag for the configuration suite.
        IBISConfigurationSuite.ToolsetInServerMode = true;

        autoImportOnCoordinator();

        if (IBISCore.getAACJobDataFacade() != null) {
            IBISCore.getAACJobDataFacade().registerListeners();
        }

        startMaintenanceManager();
        
        registry.getMaintenanceModeManager().updateClusterMaintenanceModeOnStartup(getNodeConfiguration());

        startActiveNodeCoordinatorProvider();

        IBISGenericLogsDAO.installActiveNodeChangeListenerForEntriesLimiter();
        
        getListenerEngineInstance().initializeModules();
        getListenerEngineInstance().installListenerForActiveNodeChange();
        
        getCacheManager().startExecutorService();
        
        // Readiness is announced before the workflow threads are started.
        registry.getISClusterEventManager().fireServerReady();

        registry.getMultiScheduler().startWorkflowThreads();

        importDefaultReports();
        
        try {
			registerPluginsIfNotRegistered();
		} catch (VelnonexException e) {
			Tracer.debug("Unable to register Custom License plugin");
		}
                
        registry.getBSIAS4PluginObject();

        registry.getHsmKeyStoreCacheObject();
        registry.getHsmCertificateCacheObject();
		
		// Start the Quartz Scheduler
        quartzSchedulerStarter();
        Tracer.debug("startScheduler: end");
    }

    private void quartzSchedulerStarter() {
        try {
            SchedulerFactory schedulerFactory = new StdSchedulerFactory();
            Scheduler scheduler = schedulerFactory.getScheduler();

            JobDetail jobDetail = JobBuilder.newJob(AggregateMailScheduler.class)
                    .withIdentity("aggregateMailScheduler")
                    .build();

            Trigger cronTrigger = TriggerBuilder.newTrigger()
                    .withIdentity("myCronTrigger")
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 * * ? * *"))
                    .build();

            // Schedule the job with the cron trigger
            scheduler.scheduleJob(jobDetail, cronTrigger);
            scheduler.start();
        }
        catch (Exception e) {
            Tracer.error("quartzSchedulerStarter: An error occurred while starting the Quartz Scheduler", e);
        }
    }

    private void deleteOrRestartCrashedWorkflows() {
        // If this node is listed for cleaning after a restore, its crashed transactions are
        // deleted rather than restarted. The node is then removed from the list so the next start
        // restarts them normally.
        StringListProperty restoreNodes = ServerConfiguration.getProperty(ServerConfiguration.CLEAN_NODES_AFTER_RESTORE);
        NodeName nodeName = getCacheManager().getNodeName();

        if (restoreNodes.contains(nodeName.getName())) {
            IBISTransactionManager.getInstance().deleteCrashedJobs(registry.getDataFacade().getExecutionDataFacade().getTransactionsForRestart());
            restoreNodes.remove(nodeName.getName());

            try {
                // If this write fails, the stored list still names this node, so the next start
                // deletes crashed jobs again.
                ServerConfiguration.setProperty(restoreNodes);
            } catch (VelnonexException e) {
                Tracer.error("deleteOrRestartCrashedWorkflows: An error occurred while setting a property to serverconfiguration", e);
            }
        }
        else {
            IBISTransactionManager.getInstance().restartCrashedJobs(registry.getDataFacade().getExecutionDataFacade().getTransactionsForRestart());
        }
    }

    private void autoImportOnCoordinator() {
        try {
            if (registry.getDataFacade().getConfigurationDataFacade().isCoordinator()) {
                // Runs synchronously on the calling thread, only on the coordinator. Errors are
                // logged and startup continues.
                new AutoImportTask(new File(getIBISConfDirectory(), "autoimport").getCanonicalFile(), this, IBISUserEngine.getInstance()).run();
            }
        } catch (Exception t) {
            Tracer.error("Error during auto import", t);
        }
    }

    private void registerPluginsIfNotRegistered() throws VelnonexException {
      for (PluginData customPlugin : (IBISPluginEngine.getCustomLicensePlugins())) {
          final PluginData pluginData = registry.getDataFacade().getConfigurationDataFacade().getPluginData(customPlugin.getPluginName());
          // Only plugins that have no stored entry and pass the license check are registered. The
          // first failed registration ends the loop and is reported to the caller.
          if (pluginData == null &&
              IBISPluginEngine.isCustomLicensePlugin(customPlugin)) {
              registerPlugin(customPlugin);
          }
          else if (pluginData != null){
              // An existing plugin with this name whose image still refers to mail_connector.svg
              // is overwritten with the custom license definition. Any other existing plugin is
              // left unchanged.
              if ("Microsoft 365 Connector".equals(pluginData.getPluginName()) && pluginData.getImageName().contains("mail_connector.svg")){
                  registry.getDataFacade().getConfigurationDataFacade().setPlugin(customPlugin);
              }             
          }
      }
    }

    private void registerPlugin(PluginData pluginData) throws VelnonexException {
        // After registration, profiles are written and the plugin class loader is rebuilt so the
        // new classes can be loaded.
        registry.getPluginEngine().registerPlugins(null, generatePluginXML(pluginData), pluginData.getLastUpdateUser());
        ServerComponentRegistry.getInstance().getProfileEngine().writeProfiles();
        ServerComponentRegistry.getInstance().getClassPathManager().updatePluginClassLoader();
    }

    private String generatePluginXML(PluginData pluginData) {
        StringBuilder pluginXML = new StringBuilder();
        pluginXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pluginXML.append("<IBISPlugin version=\"1.0\">");
        pluginXML.append("<Plugin>");
        pluginXML.append("<Name>").append(pluginData.getPluginName()).append("</Name>");
        pluginXML.append("<PluginGroup>").append(pluginData.getPluginGroup()).append("</PluginGroup>");
        pluginXML.append("<ClientJavaClass>").append(pluginData.getClientJavaClass()).append("</ClientJavaClass>");
        pluginXML.append("<ClientComment>").append(pluginData.getClientComment()).append("</ClientComment>");
        pluginXML.append("<ServerJavaClass>").append(pluginData.getServerJavaClass()).append("</ServerJavaClass>");
        pluginXML.append("<ServerComment>").append(pluginData.getServerComment()).append("</ServerComment>");
        pluginXML.append("<Image>").append(pluginData.getImageName()).append("</Image>");
        pluginXML.append("<PluginComment>").append(pluginData.getPluginComment()).append("</PluginComment>");
        pluginXML.append("<LastUpdateUser>").append(pluginData.getLastUpdateUser()).append("</LastUpdateUser>");
        pluginXML.append("<LastUpdateTime>").append(pluginData.getLastUpdateTime()).append("</LastUpdateTime>");
        pluginXML.append("</Plugin>");
        pluginXML.append("</IBISPlugin>");

        return pluginXML.toString();
    }
	
    private void importDefaultReports() {
        // Defaults are imported only on the coordinator, and only when no admin module has type
        // "report". An empty module set counts as having no reports.
        if (registry.getDataFacade().getConfigurationDataFacade().isCoordinator()) {
            Set<GlobalModuleData> modules = registry.getDataFacade().getModelDataFacade().getModulesForUser("admin");
            boolean hasReports = false;
            for (GlobalModuleData m : modules) {
                if ("report".equals(m.getModuleType2())) {
                    hasReports = true;
                    break;
                }
            }
            if (!hasReports) {
                IBISChartHandler.importDefaultReports("admin");
            }
        }
    }

    private void createAndRegisterKeyManager() {
        IBISKeyManager keyManager = new KeyManagerImpl(getInstance().getWorkflowEngine(), getInstance().getLoggerInstance().logsDAO);
        registry.setKeyManager(keyManager);
    }

    public CacheManager getCacheManager() {
        DataFacade dataFacade = registry.getDataFacade();
        // Returns null when the data facade is not cache based, so callers must check for null.
        return dataFacade instanceof CacheBasedDataFacade ? ((CacheBasedDataFacade) dataFacade).getCacheManager() : null;
    }

    private void stopCustomLogging() {
        CustomLogging customLogging = registry.getCustomLogging();
        try {
            customLogging.shutdown();
        } catch (Exception t) {
            Tracer.error("Error stopping custom logging", t);
        }
    }

    public void stopRepositoryHandler() {
        if (registry.getRepositoryHandler() != null) {
            // Shutdown runs on a separate thread so the caller does not wait for it. The thread
            // reads the handler from the registry again when it starts.
            new Thread() {
                @Override
                public void run() {
                    registry.getRepositoryHandler().shutdown();
                }
            }.start();
        }
    }

    private void stopExecutorService() {
        try {
            CacheManager cacheManager = getCacheManager();
            if (cacheManager != null) {
                cacheManager.stopExecutorService();
            }
        } catch (Exception t) {
            Tracer.error("Error stopping executor service", t);
        }
    }

    public void stopScheduler() {
        Tracer.warn("stopScheduler: ");
        // interrupt AWT threads and the first pool thread of the current thread group
        try {
            Thread[] group;
            // activeCount is only an estimate. enumerate leaves unused slots null and drops
            // threads that do not fit, so only the threads captured here are interrupted.
            group = new Thread[Thread.currentThread().getThreadGroup().activeCount()];
            Thread.currentThread().getThreadGroup().enumerate(group);

            for (int i = 0; i < group.length; i++) {
                Thread t = group[i];
                if (t != null) {
                    String tname = t.getName();
                    Tracer.warn("stopScheduler: ThreadName: " + tname);
                    if (tname.startsWith("AWT-")) {
                        Tracer.warn("stopScheduler: Thread will be interrupted " + tname);
                        t.interrupt();
                    } else if (tname.startsWith("pool-1-thread-1")) {
                        Tracer.debug("stopScheduler: interrupt thread " + t);
                        t.interrupt();
                        Tracer.debug("stopScheduler: afterInterrupt");
                    }
                }
            }
        } catch (Exception t) {
            Tracer.error("Error stopping scheduler AWT threads", t);
        }

        try {
            registry.getConnectionController().stop();
            IBISSchedulerThread.setEnd(true);
            ExecutionConnector.stopThreads();
            OOConnector.shutdown();
            // The pool is shut down before the plugin executor manager is destroyed. After that,
            // the scheduler threads are stopped.
            if (registry.getMultiScheduler() != null) {
                registry.getMultiScheduler().shutdownPool();
            }

            registry.destroyPluginExecutionManager();
            if (registry.getMultiScheduler() != null) {
                registry.getMultiScheduler().stopSchedulerThreads();
                // Clearing the scheduler makes a later startScheduler run the full startup
                // sequence again.
                registry.setMultiScheduler(null);
                Tracer.warn("Scheduler stopped");
            }

            if (registry.getDatabaseErrorHandleService() != null) {
                registry.getDatabaseErrorHandleService().stop();
            }
            destroyThreadLocalDataObject();
            RESTComponent.stopInstance();
            WSDLFactoryImpl.clearInstance();
            // No braces, so only the job executor shutdown depends on this check.
            if (registry.getDataFacade() != null)
                registry.getDataFacade().getJobDataFacade().shutdownExecutorService();

            registry.stopIGUASUConnectionManager();

            // clear thread local variables held by the restlet engine
            Engine.clearThreadLocalVariables();

        } catch (Exception t) {
            Tracer.error("Error stopping scheduler AWT threads", t);
        }
    }

    public IBISMultiScheduler getSchedulerInstance() {
        // Calls made after the shutdown flag is set get null here instead of starting the server
        // again as a side effect.
        if (registry.getMultiScheduler() == null && !myShutdownFlag) {
            Tracer.warn("getSchedulerInstance() called before startScheduler() was invoked!\n" + IBISTracer.getStackTrace());
            startScheduler();
        }
        return registry.getMultiScheduler();
    }

    public IBISLogging getLoggerInstance() {
        Tracer.debug("getLoggerInstance:");
        // Double-checked creation on this instance's monitor. startScheduler holds the same
        // monitor, so calling this from inside it re-enters and does not block.
        if (registry.getLogging() == null)
            synchronized (this) {
                if (registry.getLogging() == null) {
                    startLogger();
                    createObservationEngine();
                }
            }

        return registry.getLogging();
    }

    public IBISPortalQueueLogsDAO getPortalLoggerInstance() {
        if (registry.getPortalLogsDAO() == null) {
            IBISPortalQueueLogsDAO portalLogsDAO = new IBISPortalQueueLogsDAO();
            registry.setPortalLogsDAO(portalLogsDAO);
        }

        return registry.getPortalLogsDAO();
    }

    private void startLogger() {
        Tracer.debug("startLogger:");
        if (registry.getLogging() == null) {
            Tracer.debug("startLogger: synchronized");
            registry.setLogging(new IBISLogging(IBISLogsDAOFactory.getDAO()));
            // The logging thread runs at maximum priority.
            registry.getLogging().setPriority(Thread.MAX_PRIORITY);
            registry.getLogging().start();
        }
    }

}
