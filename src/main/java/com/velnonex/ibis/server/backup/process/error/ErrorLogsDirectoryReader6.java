/*
 * Presents a directory of queue log files as a row reader, one file per row. On the first readRow
 * it opens a directory stream and keeps its iterator. Each call then parses the next file with
 * QueueLogData6Reader and counts it. When the files run out or a read fails, the stream is closed.
 * The table definition is a fixed list of nineteen queue columns under the queue table name, which
 * callers pair with the rows read here.
 */
package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.backup.monitoring.Reader;
import com.velnonex.ibis.server.backup.monitoring.TableColumn;
import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read queue-log-entry with SessionData from an given error-logs-directory.
 */
public class ErrorLogsDirectoryReader6 implements Reader {

	
	private final File errorLogsDir;
	
	/**
	 * Stays null until the first readRow. Both fields are set together there and then used by
	 * every later call.
	 */
	private DirectoryStream<Path> errorLogsDirStream;
	private Iterator<Path> errorLogsFileIter;
	
	// logcounter for every read qle (sessionData included)
	private int fileCounter = 0;
	
	public ErrorLogsDirectoryReader6(File errorLogsDir) throws IOException {
		this.errorLogsDir = errorLogsDir;
	}
	
	/**
	 * The column order here is the order callers expect in each row list. It starts with
	 * is_globalPId and ends with is_userDefined5.
	 */
	public static TableDefinition getQueueTableDefinition6() {
        List<TableColumn> columns = new ArrayList<TableColumn>();

        columns.add(new TableColumn("is_globalPId", Types.VARCHAR));
        columns.add(new TableColumn("is_workflowId", Types.BIGINT));
        columns.add(new TableColumn("is_workflowName", Types.VARCHAR));
        columns.add(new TableColumn("is_moduleName", Types.VARCHAR));
        columns.add(new TableColumn("is_tag", Types.VARCHAR));
        columns.add(new TableColumn("is_branch", Types.VARCHAR));
        columns.add(new TableColumn("is_moduleType", Types.VARCHAR));
        columns.add(new TableColumn("is_startTime", Types.BIGINT));
        columns.add(new TableColumn("is_nextStartTime", Types.BIGINT));
        columns.add(new TableColumn("is_status", Types.INTEGER));
        columns.add(new TableColumn("is_fileName", Types.VARCHAR));
        columns.add(new TableColumn("is_fileSize", Types.BIGINT));
        columns.add(new TableColumn("is_owner", Types.VARCHAR));
        columns.add(new TableColumn("is_priority", Types.INTEGER));
        columns.add(new TableColumn("is_userDefined1", Types.VARCHAR));
        columns.add(new TableColumn("is_userDefined2", Types.VARCHAR));
        columns.add(new TableColumn("is_userDefined3", Types.VARCHAR));
        columns.add(new TableColumn("is_userDefined4", Types.VARCHAR));
        columns.add(new TableColumn("is_userDefined5", Types.VARCHAR));

        return new TableDefinition(VelnonexQueueTableDef.tableName(), columns);
    }

	@Override
	public TableDefinition getTableDefinition() {
		// Builds a new definition on each call instead of caching one.
		return getQueueTableDefinition6();
	}

	@Override
	public List<Object> readRow() throws VelnonexException {
		// The directory is opened lazily, so constructing the reader touches no files and an
		// unreadable directory fails only on the first read.
		if (errorLogsDirStream == null) {
			try {
				errorLogsDirStream = Files.newDirectoryStream(errorLogsDir.toPath());
				errorLogsFileIter = errorLogsDirStream.iterator();
			} catch (IOException ex) {
				throw new VelnonexException("Failed to create file iterator", ex);
			}
		}
		// The order of entries follows the directory stream, which guarantees no sorting.
		if(errorLogsFileIter.hasNext()){
			File nextFile = null;
			try {
				nextFile = errorLogsFileIter.next().toFile();
				QueueLogData6Reader queueLogEntry = new QueueLogData6Reader();
				List<Object> columnValues = queueLogEntry.read(nextFile);
				// Counted only after a successful parse, so a file that fails is not included in
				// getRowCount.
				fileCounter++;
				return columnValues;
			} catch (IOException ex) {
				closeDirStream();
				throw new VelnonexException("Failed to read queue-log-entry file=" + nextFile.getAbsolutePath(), ex);
			}
		}
		// A null return tells the caller that all files have been read, and the stream is closed
		// at the same point.
		closeDirStream();
		return null;
	}

	/**
	 * Does nothing if the stream was never opened. Close failures are swallowed because the stream
	 * is not used again.
	 */
	void closeDirStream() {
		if (errorLogsDirStream == null) {
			return;
		}
		try {
			errorLogsDirStream.close();
		} catch (IOException ex) {
			// ignored, the stream is not used any more
		}
	}

	@Override
	public long getRowCount() {
		return fileCounter;
	}
}
