/*
 * Builds ExecutionContext objects that bundle the data facade, engines, logs DAO, repository and
 * workspace handlers, portal factory and transaction manager used by backup code, in three
 * variants. The online variant takes its components from a ServerComponentRegistry plus a few
 * singletons and logs into the repository for the given user. The offline variant creates its own
 * profile engine, tagging engine and logs DAO, registers logging, a system scheduler and an
 * observation engine in the global registry, then opens repository offline access, and leaves the
 * scheduler and cron job engine unset. The portal offline variant sets only the user engine,
 * portal factory and logs DAO.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.observation.ObservationEngine;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;

/**
 * Constructs an {@link ExecutionContext} for online, offline and portal offline use.
 */
public class ExecutionContextFactory {

	/**
	 * Shared instance returned by getInstance; setInstanceForTest replaces it for every later
	 * caller.
	 */
	private static ExecutionContextFactory instance = new ExecutionContextFactory();

	protected ExecutionContextFactory() {

	}

	public static ExecutionContextFactory getInstance() {
		return instance;
	}

	/**
	 * Set another instance, for example for testing purposes
	 *
	 * @param instance
	 */
	public static void setInstanceForTest(ExecutionContextFactory instance) {
		ExecutionContextFactory.instance = instance;
	}

	public ExecutionContext createOnlineContext(ServerComponentRegistry scr,
			String repositoryLoginUserName) {

		ExecutionContext execCtx = new ExecutionContext();
		execCtx.setDataFacade(scr.getDataFacade());
		execCtx.setUserEngine(IBISUserEngine.getInstance());
		execCtx.setProfileEngine(scr.getProfileEngine());
		execCtx.setTaggingEngine(scr.getTaggingEngine());
		execCtx.setLogsDAO(scr.getLogging().logsDAO);
		execCtx.setRepositoryHandler(scr.getRepositoryHandler());
		// Each call logs into the registry's repository handler as repositoryLoginUserName, so
		// each online context gets a workspace handler from its own login.
		execCtx.setWorkspaceHandler(
				scr.getRepositoryHandler().loginIBIS(repositoryLoginUserName));
		execCtx.setPortalFactory(PortalFactory.getInstance());
		execCtx.setTxManager(IBISTransactionManager.getInstance());
		// Unlike most components here, the scheduler comes from the controller singleton instead
		// of scr.
		execCtx.setScheduler(IBISController.getInstance().getSchedulerInstance());
		execCtx.setCronJobEngine(scr.getCronJobEngine());
		return execCtx;
	}

	public ExecutionContext createOfflineContext(DataFacade dataFacade,
			NodeConfiguration nodeConfiguration, RepositoryOfflineAccess roa)
			throws VelnonexException {

		ExecutionContext execCtx = new ExecutionContext();
		execCtx.setDataFacade(dataFacade);
		execCtx.setUserEngine(IBISUserEngine.getInstance());
		execCtx.setProfileEngine(IBISProfileEngine.createFromDefaultDataFacade());
		execCtx.setTaggingEngine(new IBISTaggingEngine(dataFacade.getUserTagsFacade()));
		execCtx.setLogsDAO(new IBISGenericLogsDAO(nodeConfiguration, true));
		ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
		// Replaces whatever logging the global registry held with one wrapping this context's logs
		// DAO; the observation engine created below reads it back from the registry.
		registry.setLogging(new IBISLogging(execCtx.getLogsDAO()));
		// An existing system scheduler is kept; a new one is created only when none is registered.
		if (null == registry.getSystemScheduler()) {
			registry.setSystemScheduler(new IBISScheduler());
		}
		registry.setObservationEngine(
				new ObservationEngine(registry.getLogging(), registry.getSystemScheduler()));
		// roa is opened with the partly built context, and only afterwards are its repository and
		// workspace handlers read.
		roa.open(execCtx);
		execCtx.setRepositoryHandler(roa.getRepositoryHandler());
		execCtx.setWorkspaceHandler(roa.getWorkspaceHandler());
		execCtx.setPortalFactory(PortalFactory.getInstance());
		execCtx.setTxManager(IBISTransactionManager.getInstance());
		return execCtx;
	}

	/**
	 * Creates an {@link ExecutionContext} for portal offline use; no repository handler is set.
	 */
	public ExecutionContext createPortalOfflineContext(NodeConfiguration nodeConfiguration)
			throws VelnonexException {

		ExecutionContext execCtx = new ExecutionContext();
		execCtx.setUserEngine(IBISUserEngine.getInstance());
		execCtx.setPortalFactory(PortalFactory.getInstance());
		execCtx.setLogsDAO(new IBISGenericLogsDAO(nodeConfiguration, true));
		return execCtx;
	}
}
