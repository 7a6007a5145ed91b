/*
 * Declares runtime data operations: exporting to an archive, importing an archive stream under a
 * file name, and deleting, resuming or listing blocked processes by an operation UUID. Each can
 * throw VelnonexException.
 */
package com.velnonex.ibis.api.runtimedata;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public interface RuntimeDataService {
    String SERVICE_KEY = "RuntimeData";
    String FILE_TYPE = "RuntimeDataArchive";

    RuntimeDataExportResponseData export(RuntimeDataExportRequestData exportRequest)
            throws VelnonexException;

    void importArchive(String fileName, InputStream archive)
            throws VelnonexException;

    void deleteBlockedProcesses(final UUID operationId) throws VelnonexException;

    void resumeProcesses(final UUID operationId) throws VelnonexException;

    Set<Long> listBlockedProcesses(final UUID operationId) throws VelnonexException;
}
