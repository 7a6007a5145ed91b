package com.velnonex.ibis.server;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.backup.restoreModifier.MuxQueueLogOrCacheKeyInOldFormatModifier;
import com.velnonex.ibis.server.backup.restoreModifier.NodeNameModifier;
import com.velnonex.ibis.server.backup.restoreModifier.ProcessCounterModifier;
import com.velnonex.ibis.server.backup.restoreModifier.ProcessIdBlockingModifier;
import com.velnonex.ibis.server.backup.restoreModifier.ProcessIdModifier;
import com.velnonex.ibis.server.backup.restoreModifier.RetryCacheKeyModifier;
import com.velnonex.ibis.server.backup.restoreModifier.TaskFileNameModifier;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.IBISVersionComparator;

import java.util.ArrayList;
import java.util.List;

public class ModifiersFactory {

    List<Modifier> modifiers;
    DataFacade dataFacade;


    /**
     * Create ModifiersFactory
     *
     * @param dataFacade to work with in modifiers
     */
    public ModifiersFactory(final DataFacade dataFacade) {
        this.dataFacade = dataFacade;
    }

    /**
     * Builds the list of restore modifiers for the given recovery settings
     *
     * @param recoverySettings settings
     * @param callCtx               context
     * @return list of restore modifiers
     */
    public List<Modifier> getModifiers(final RecoverySettings recoverySettings, final CallContext callCtx) {
        // Each call replaces the field with a new list, so a list returned earlier is not changed
        // by later calls.
        modifiers = new ArrayList<>();

        if (recoverySettings.isDoAssignNewProcessIds()) {
            modifiers.add(new ProcessIdModifier(dataFacade.getConfigurationDataFacade()));
        }

        if (recoverySettings.isDoBlockProcesses()) {
            modifiers.add(new ProcessIdBlockingModifier(dataFacade.getBlockedProcessIdsDataFacade(), callCtx.getOperationId()));
        }

        if (recoverySettings.isSystemArchive()) {
            modifiers.add(new ProcessCounterModifier());
        }

        if (recoverySettings.isDoMigration()) {
            modifiers.add(new NodeNameModifier());
        }

        if (recoverySettings.isDoTasksRestore()) {
            modifiers.add(new TaskFileNameModifier());
        }

        final IBISVersionComparator ibisVersionComparator = new IBISVersionComparator();
        if (ibisVersionComparator.compare(recoverySettings.getSourceIbisVersion(), IBISVersion.valueOf("7.0.0.19")) < 0) {
            modifiers.add(new MuxQueueLogOrCacheKeyInOldFormatModifier());
        }

        // Added unconditionally and last, so every returned list has at least this one modifier.
        modifiers.add(new RetryCacheKeyModifier());

        return modifiers;
    }

}
