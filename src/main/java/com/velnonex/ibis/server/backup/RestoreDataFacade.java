/*
 * Wraps an existing DataFacade for a restore. The getters for execution, job, monitoring and task
 * data return new wrapper objects that carry the shared modifier list. Every other getter and
 * operation passes straight through to the wrapped facade. A fresh wrapper is built on each call
 * to those four getters, so no wrapper is kept between calls. The one call that is not forwarded
 * is initialize, which fails instead.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.ConnectionDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.datafacade.EventDataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.util.List;

public class RestoreDataFacade implements DataFacade, CacheBasedDataFacade {

    /**
     * The facade all work is delegated to; the modifier wrappers are built around the sub-facades
     * it returns.
     */
    private final DataFacade dataFacade;
    /**
     * Shared by reference with every wrapper this class creates, so each of them sees the same
     * modifiers in the same order.
     */
    private final List<Modifier> modifiers;

    public RestoreDataFacade(final DataFacade dataFacade, final List<Modifier> modifiers) {
        this.dataFacade = dataFacade;
        this.modifiers = modifiers;
    }

    @Override
    public void initialize() throws VelnonexException, IOException {
        // Initialization is never forwarded, so this wrapper cannot be used to initialize the
        // wrapped facade; every call throws IllegalStateException.
        throw new IllegalStateException("Could not call initialize on delegate");
    }

    @Override
    public ExecutionDataFacade getExecutionDataFacade() {
        // Each call wraps whatever execution facade the delegate returns at that moment, so two
        // calls give two distinct wrapper objects.
        return new RestoreExecutionDataFacade(dataFacade.getExecutionDataFacade(), modifiers);
    }

    @Override
    public JobDataFacade getJobDataFacade() {
        return new RestoreJobDataFacade(dataFacade.getJobDataFacade(), modifiers);
    }

    @Override
    public MonitoringDataFacade getMonitoringFacade() {
        // Monitoring data is wrapped the same way, sharing the same modifier list.
        return new RestoreMonitoringDataFacade(dataFacade.getMonitoringFacade(), modifiers);
    }

    @Override
    public void destroy() {
        // Destroying the wrapper destroys the wrapped facade too, since there is no separate state
        // to release here.
        dataFacade.destroy();
    }

    @Override
    public CacheManager getCacheManager() {
        // Requires the wrapped facade to also be a CacheBasedDataFacade; otherwise this cast
        // throws ClassCastException.
        return ((CacheBasedDataFacade)dataFacade).getCacheManager();
    }

    @Override
    public void clear() {
        dataFacade.clear();
    }

    @Override
    public void deleteData(IBISUserEntity userEntity, IBISLogsDAO logsDAO) throws VelnonexException {
        dataFacade.deleteData(userEntity, logsDAO);
    }

    @Override
    public ConfigurationDataFacade getConfigurationDataFacade() {
        return dataFacade.getConfigurationDataFacade();
    }

    @Override
    public ModelDataFacade getModelDataFacade() {
        // Model, configuration, user and the remaining facades are returned unwrapped, so data
        // written through them never passes the modifiers.
        return dataFacade.getModelDataFacade();
    }

    @Override
    public UserDataFacade getUserDataFacade() {
        return dataFacade.getUserDataFacade();
    }

    @Override
    public UserTagsFacade getUserTagsFacade() {
        return dataFacade.getUserTagsFacade();
    }

    @Override
    public TaskAccess getTaskAccess() {
        // Task access is wrapped like the execution, job and monitoring facades.
        return new RestoreTaskAccess(dataFacade.getTaskAccess(), modifiers);
    }

    @Override
    public EDIDataFacade getEDIDataFacade() {
        return dataFacade.getEDIDataFacade();
    }

    @Override
    public MonitoringQueriesFacade getMonitoringQueriesFacade() {
        return dataFacade.getMonitoringQueriesFacade();
    }

    @Override
    public EventDataFacade getEventDataFacade() {
        return dataFacade.getEventDataFacade();
    }

    @Override
    public MultipartTransferManager getMultipartTransferManager() {
        return dataFacade.getMultipartTransferManager();
    }

    @Override
    public ConnectionDataFacade getConnectionDataFacade() {
        return dataFacade.getConnectionDataFacade();
    }

    @Override
    public BlockedProcessIdsDataFacade getBlockedProcessIdsDataFacade() {
        return dataFacade.getBlockedProcessIdsDataFacade();
    }
}
