/*
 * Copies the backed-up error data of one workflow back into the execution data facade. It looks in
 * the error subdirectory of the workflow data directory, skips the logs subdirectory, and treats
 * each remaining entry by its file name. Files ending in .wfsp are read as property sets and
 * stored as error variables, and all other files are streamed into the error output stream for
 * their key. The key for each entry is built from the user, the workflow key, the error directory
 * name and the entry's file name.
 */
package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Restores error files from the workflow data backup directory.
 * 
 */
public class ErrorRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    
    private final RecoverySettings recoverySettings;
    
    private ExecutionContext execCtx;

    public ErrorRestore(ExecutionContext execCtx, RecoverySettings recoverySettings) {
        this.execCtx = execCtx;
        this.recoverySettings = recoverySettings;
    }

    /**
     * Restores all error files.
     */
    public void restoreAll(IBISUserEntity userEntity, File wfDataDir, String wfKey) throws IOException, VelnonexException {
    	ExecutionDataFacade edf = execCtx.getDataFacade().getExecutionDataFacade();
    	
    	// A missing error directory is a normal case: the method logs at debug level and returns
    	// without restoring anything.
    	File errorDir = new File(wfDataDir, ErrorFileConstants.ERROR_DIR_NAME);
		if (!errorDir.exists()) {
			Tracer.debug("No error data in directory=" + errorDir.getAbsolutePath());
			return;
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Reading error data from directory=" + errorDir.getAbsolutePath());
		}

		// The name comparison ignores case, so an entry named "Logs" or "LOGS" is also excluded.
		DirectoryStream.Filter logsDirFilter = new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) throws IOException {
				// filter 'logs'-directory
				return !entry.getFileName().toString().equalsIgnoreCase(ErrorFileConstants.ERROR_LOGS_DIR_NAME);
			}
		};
		// try-with-resources closes the directory stream even when restoring one entry throws.
		try (DirectoryStream<Path> errorDataFileStream = Files.newDirectoryStream(errorDir.toPath(), logsDirFilter)) {
		    int counter = 0;
		    for (Path errorDataFileName : errorDataFileStream) {
		        // The counter covers both kinds of entry, and progress is logged only when it is a
		        // multiple of 100, so entries 100 and 200 are logged but 150 is not.
		        counter++;
		        // The key is built the same way for data files and variable files, so a data file
		        // and a variable file are told apart only by the .wfsp suffix checked next.
		        String errorKey = WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, ErrorFileConstants.ERROR_DIR_NAME, errorDataFileName.getFileName().toString());
		        
		        if (!errorDataFileName.getFileName().toString().endsWith(".wfsp")) {
		            if(Tracer.isDebugEnabled() && counter % 100 == 0){
		                   Tracer.debug("Reading error data. counter="+counter);
		            }
		            
		            File errorDataFile = errorDataFileName.toFile();
		            FileInputStream eis = null;
		            OutputStream eos = null;
		            try {
		                   eis = new FileInputStream(errorDataFile);
		                   eos = edf.getErrorOutputStream(errorKey);
		                   
		                   // Copies the whole backup file into the facade's output stream for
		                   // errorKey.
		                   IBISPluginStreamUtils.readStream(eis, eos);
		            } finally {
		                   // Both streams are closed in the finally block, so a failed copy does
		                   // not leave the file or the facade stream open.
		                   IBISPluginStreamUtils.close(eis);
		                   IBISPluginStreamUtils.close(eos);
		            }
		        } else {
		            if(Tracer.isDebugEnabled() && counter % 100 == 0){
		                Tracer.debug("Reading error variables. counter="+counter);
		            }
		            
		            // Each variable file gets its own handler, which is filled from the file and
		            // passed to setErrorVariables under errorKey.
		            IBISPropertyHandler eph = new IBISPropertyHandler();
		            File errorVarFile = errorDataFileName.toFile();
		            eph.read(errorVarFile);
		            edf.setErrorVariables(errorKey, eph);
		        }
		    }
		}
    }

}
