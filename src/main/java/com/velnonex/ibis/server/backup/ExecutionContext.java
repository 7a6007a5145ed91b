/*
 * Mutable holder for the engines, handlers, DAO, transaction manager, portal factory, scheduler
 * and modifier list used while running a backup, restore or delete. The constructor is
 * package-private, so only code in this package creates it, and callers fill it through setters
 * before use. Getters return whatever was set, null if nothing was, except getScheduler, which
 * throws when no scheduler was set.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;

import java.util.ArrayList;
import java.util.List;

public class ExecutionContext {

    private DataFacade dataFacade;
    private RepositoryHandler repositoryHandler;
    private IBISWorkspaceHandler workspaceHandler;
    private IBISUserEngine userEngine;
    private IBISProfileEngine profileEngine;
    private IBISTaggingEngine taggingEngine;
    private IBISLogsDAO logsDAO;
    private IBISTransactionManager txManager;
    private PortalFactory portalFactory;
    private IBISMultiScheduler scheduler;
    private IBISCronJobEngine cronJobEngine;
    /**
     * Starts as an empty, mutable list, so callers may add modifiers to it directly without
     * calling the setter.
     */
    private List<Modifier> modifierList = new ArrayList<Modifier>();

    /**
     * Sets no fields; every service field stays null until its setter runs.
     */
    ExecutionContext() {
        //default constructor
    }

    public IBISCronJobEngine getCronJobEngine() {
        return cronJobEngine;
    }

    public void setCronJobEngine(IBISCronJobEngine cronJobEngine) {
        this.cronJobEngine = cronJobEngine;
    }

    /**
     * Returns the live list, so additions by the caller are seen by every later reader of this
     * context.
     */
    public List<Modifier> getModifierList() {
        return modifierList;
    }

    public void setModifierList(List<Modifier> modifierList) {
        // Replaces the list reference; modifiers added earlier to the old list are no longer
        // reachable here.
        this.modifierList = modifierList;
    }

    public DataFacade getDataFacade() {
        return dataFacade;
    }

    public void setDataFacade(DataFacade dataFacade) {
        this.dataFacade = dataFacade;
    }

    public IBISWorkspaceHandler getWorkspaceHandler() {
        return workspaceHandler;
    }

    public void setWorkspaceHandler(IBISWorkspaceHandler wsh) {
        this.workspaceHandler = wsh;
    }

    public IBISUserEngine getUserEngine() {
        return userEngine;
    }

    public void setUserEngine(IBISUserEngine userEngine) {
        this.userEngine = userEngine;
    }

    public void setTaggingEngine(IBISTaggingEngine taggingEngine) {
        this.taggingEngine = taggingEngine;
    }

    public IBISTaggingEngine getTaggingEngine() {
        return taggingEngine;
    }

    public RepositoryHandler getRepositoryHandler() {
        return repositoryHandler;
    }

    public void setRepositoryHandler(RepositoryHandler repositoryHandler) {
        this.repositoryHandler = repositoryHandler;
    }

    public IBISLogsDAO getLogsDAO() {
        return logsDAO;
    }

    public void setLogsDAO(IBISLogsDAO logsDAO) {
        this.logsDAO = logsDAO;
    }

    public IBISTransactionManager getTxManager() {
        return txManager;
    }

    public void setTxManager(IBISTransactionManager txManager) {
        this.txManager = txManager;
    }

    public PortalFactory getPortalFactory() {
        return portalFactory;
    }

    public void setPortalFactory(PortalFactory portalFactory) {
        this.portalFactory = portalFactory;
    }

    public IBISMultiScheduler getScheduler() {
        // A missing scheduler fails fast with IllegalStateException instead of returning null, and
        // the message points to offline mode as a context where none is set.
        if (scheduler == null){
            throw  new IllegalStateException("No scheduler available in this execution context! Are you in offline mode?");
        }
        return scheduler;
    }

    public void setScheduler(IBISMultiScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public IBISProfileEngine getProfileEngine() {
        return profileEngine;
    }

    public void setProfileEngine(IBISProfileEngine profileEngine) {
        this.profileEngine = profileEngine;
    }
}
