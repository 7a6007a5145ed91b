package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.monitoring.Importer;
import com.velnonex.ibis.server.backup.monitoring.Reader;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Restores the queue log entries of the error logs directory.
 */
public class ErrorLogsRestore {

	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	
	private final RecoverySettings recoverySettings;
	private final ExecutionContext execCtx;
	
	private final File errorLogsDir;

	
	
	public ErrorLogsRestore(RecoverySettings recoverySettings,
			ExecutionContext execCtx, File logsDir) {
		this.recoverySettings = recoverySettings;
		this.execCtx = execCtx;
		errorLogsDir = logsDir;
	}

	
	/**
	 * Creates a specific {@link Importer} and a {@link Reader}.
	 * Only log-entries without a branch or of the 'head'-branch are restored.
	 * 
	 * @throws VelnonexException
	 */
	public void restoreAll() throws VelnonexException, IOException {
		// Every row's values are read against the same queue table definition.
		ErrorLogsDirectoryReader6 reader = new ErrorLogsDirectoryReader6(errorLogsDir);
		Importer importer = new ErrorLogsFacadeImporter(recoverySettings, execCtx.getDataFacade(), reader.getTableDefinition());
		
		// restore only the 'head'-branch log entries
		int readerDataBranchColumnIndex = reader.getTableDefinition().getColumnIndex("is_branch");
		int numIgnoredRows = 0;
		Set<String> branchesOfIgnoredRows = new HashSet<String>();
		
		List<Object> rowColumnValues;
		try {
			while ((rowColumnValues = reader.readRow()) != null) {
				// -1 means the definition has no branch column. In that case every row is imported.
				if (readerDataBranchColumnIndex != -1) {
					// Removing the value shifts every later column one place left before import.
					Object branch = rowColumnValues.remove(readerDataBranchColumnIndex);
					// A null, empty or case-insensitive "head" branch is imported. Any other branch is
					// counted and skipped.
					if (branch == null || branch.toString().isEmpty() || branch.toString().equalsIgnoreCase("head")) {
						importer.importRow(rowColumnValues);
					} else {
						numIgnoredRows++;
						branchesOfIgnoredRows.add(branch.toString());
					}
				} else {
					importer.importRow(rowColumnValues);
				}
			}
		} finally {
			// also when an import fails, so the directory handle is not left open
			reader.closeDirStream();
		}
		
		if (numIgnoredRows > 0) {
			Tracer.info(numIgnoredRows + " entries were skipped because they are associated with a branch (used branches: " + StringUtils.join(branchesOfIgnoredRows, ", ") + ")");
		}
		
		// Reached only if every row was read and imported without an exception.
		importer.finish();
	}

}
