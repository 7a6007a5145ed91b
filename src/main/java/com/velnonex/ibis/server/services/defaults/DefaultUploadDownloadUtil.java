package com.velnonex.ibis.server.services.defaults;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Utility class with commonly used methods to upload and download.
 *
 */
public final class DefaultUploadDownloadUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer( DefaultUploadDownloadUtil.class );

    /**
     * Get all bytes from the file.
     *
     * @param file the file to be read
     * @return the file content
     * @throws VelnonexException any file opening exception
     */
    public static byte[] getFileContent ( File file ) throws VelnonexException {

        // A null file is a programming error, so it gets an unchecked exception rather than
        // VelnonexException.
        if ( file == null )
        {
            throw new IllegalArgumentException ( "File is null!" );
        }

        try
        {

            if ( Tracer.isDebugEnabled () )
            {
                Tracer.debug ( "getFileContent(): " + file.getAbsolutePath () );
            }

            // Reads the whole file into memory.
            return IBISFileHandler.readFileAsBytes ( file.getAbsolutePath () );

        }
        catch ( FileNotFoundException e )
        {
            // This catch must stay ahead of the IOException one. FileNotFoundException is a
            // subclass, so swapping them does not compile.
            Tracer.warn ( "getFileContent()", e );
            throw new VelnonexException ( "FileWasNotFound", e, file.getAbsolutePath () );
        }
        catch ( IOException e )
        {
            Tracer.warn ( "getFileContent()", e );
            throw new VelnonexException ( "Cannot read file [" + file.getAbsolutePath () + "]!", e );
        }

    }

    /**
     * No longer supported; always fails.
     *
     * @param file the file to be written
     * @param fileContent the file content
     * @throws VelnonexException always, as writing is not supported anymore
     */
    public static void setFileContent ( File file, byte[] fileContent ) throws VelnonexException {

        if ( file == null )
        {
            throw new IllegalArgumentException ( "File is null!" );
        }

        // Runs after the null check, so a null file still gets IllegalArgumentException rather
        // than this error.
        throw new VelnonexException ( "setFileContent called with param: " + file.getAbsolutePath () + "; such invocations are not supported anymore and must be changed!" );

    }

    /**
     * Get the user directory for the given user name. If the workflow name is
     * set, then the user directory is the corresponding workflow directory.
     *
     * @param userName the user name
     * @param workflowName the workflow name
     * @return a file object representing the user directory
     * @throws VelnonexException if file retrieval fails
     */
    public static File getUserDirectory ( String userName, String workflowName ) throws VelnonexException {

        // At least one name must be set. When both are set, the workflow name wins.
        if ( StringUtil.isNotSet ( userName ) && StringUtil.isNotSet ( workflowName ) )
        {
            throw new IllegalArgumentException ( "Workflow or user name must be set!" );
        }

        if ( StringUtil.isSet ( workflowName ) )
        {

            // look up the workflow by its lower case name
            WorkflowData wData = IBISController.getInstance ()
                    .getWorkflowEngine ().getWorkflowData ( workflowName
                            .toLowerCase () );

            // A workflow name that is set but unknown fails here instead of falling back to the
            // user directory.
            if ( wData == null )
            {
                throw new VelnonexException ( "MissingWorkflowWithName", workflowName );
            }

            return new File ( wData.getWorkflowDirectory () );

        }
        else
        {

            return new File ( IBISUserEngine.getInstance ()
                    .getUserDirectoryWF ( userName ) );

        }

    }

    /**
     * Get the import directory for the given user name and workflow.
     *
     * @param userName the user name
     * @param workflowName the workflow name
     * @return the import directory, which need not exist
     * @throws VelnonexException if the user directory cannot be determined
     */
    public static File getImportDirectory ( String userName, String workflowName ) throws VelnonexException {

        // Only builds the path; the import directory is not created.
        return new File ( DefaultUploadDownloadUtil.getUserDirectory ( userName, workflowName ), "import" );

    }

    /**
     * Logs an import upload for the workflow and connector that belong to the given system user.
     *
     * @param fileName the file name to be logged
     * @param workflowName the workflow name being used for this upload
     * @param connectorName the connector name (not used)
     * @param userName the system user name used to determine the log workflow and connector
     * @param messageFile the content of the messaging file
     * @param fileSize the file size
     * @param processId the process id
     * @throws VelnonexException any upload error
     */
    public static void uploadImport ( String fileName, String workflowName, String connectorName, String userName, String messageFile, String fileSize, String processId ) throws VelnonexException {

        // first obtain the workflow data. Determination procedure of workflow name:
        // 1. use the user name given to determine the API user and read the workflow name from there
        String logWorkflowName = ServerComponentRegistry.getInstance ().getWorkflowEngine ().getSystemUserToWorkflowMap ().getWorkflowForSystemUser ( userName );

        // Each lookup in this chain fails with its own error key, and nothing is logged unless all
        // four succeed.
        if ( logWorkflowName == null )
        {
            throw new VelnonexException ( "MissingWorkflow" );
        }

        WorkflowData logWorkflowData = IBISController.getInstance ().getWorkflowEngine ().getWorkflowData ( logWorkflowName.toLowerCase () );

        if ( logWorkflowData == null )
        {
            throw new VelnonexException ( "MissingWorkflowWithName", logWorkflowName );
        }

        // The lookup is by lower-case name; this replaces the name with the one stored on the
        // workflow data.
        logWorkflowName = logWorkflowData.getWorkflowName ();

        // 2. use the user name to determine the API user and read the connector name from there!
        String logModuleName = ServerComponentRegistry.getInstance ().getWorkflowEngine ().getSystemUserToModuleMap ().getModuleForSystemUser ( userName );

        if ( logModuleName == null )
        {
            throw new VelnonexException ( "MissingConnector" );
        }

        WorkflowModuleData logModuleData = IBISController.getInstance ().getWorkflowEngine ().getModuleFromWorkflow ( logModuleName );

        if ( logModuleData == null )
        {
            throw new VelnonexException ( "MissingConnectorWithName", logModuleName );
        }

        // Entries are logged under the owner of the system user's workflow, not under the calling
        // user.
        String logUser = logWorkflowData.getUser ();

        // now the real log part
        String startDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds ();
        // Both timestamps are taken back to back, so start and end are practically equal.
        String endDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds ();

        // we must search for the corresponding REAL workflow data
        WorkflowData workflowData = ServerComponentRegistry.getInstance ().getWorkflowEngine ().getWorkflowData ( workflowName );

        // workflowData above is looked up with the name exactly as given, without lower-casing.
        Vector<LogData> logDataList = new Vector<> ();
        LogData logData = IBISCore.processMessagingText ( processId, workflowData, logUser, messageFile, "", fileSize, fileName, fileSize, startDateString, startDateString, endDateString, false, "", "", false, logModuleData, logModuleData, false, processId, false, null, null, null );

        logDataList.add ( logData );
        // The entry is filed under the system user's module name, not under connectorName.
        IBISController.getInstance ().getLoggerInstance ().logMessage ( logUser, logDataList, workflowData, logModuleName );

    }

}
