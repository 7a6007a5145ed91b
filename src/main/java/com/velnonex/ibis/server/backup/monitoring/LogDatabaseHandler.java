/*
 * Exports rows of logs-database tables into a caller-supplied ZIP stream and reads exported rows
 * back into an importer. backupTable can narrow the export to a user or group, expanded to its
 * members, and to a set of process ids. For each table it writes, in order, a list of exported
 * names, a nested ZIP holding the table as XML, and a row-count info entry. writeTableAsXml
 * renders the result set as XML, and getWhereClause picks a query-data type by table name to build
 * the filter. importTableData streams rows from a reader to an importer and drops rows tied to a
 * non-head branch.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexKeyManagerTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.server.log.QueryDataAuditLog;
import com.velnonex.ibis.server.log.QueryDataKeyManager;
import com.velnonex.ibis.server.log.QueryDataQueueLog;
import com.velnonex.ibis.server.log.QueryDataSchedulerLog;
import com.velnonex.ibis.server.log.QueryDataSystemLog;
import com.velnonex.ibis.server.log.QueryDataWebserviceManager;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * The LogDatabaseHandler is responsible to export table data from the logs database into a ZIP file.
 *
 */
public class LogDatabaseHandler {

	/**
	 * local instance trace
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	/**
	 * Set once by the constructor; supplies the user engine for group expansion and the logs DAO
	 * that provides the JDBC connection.
	 */
	private ExecutionContext execCtx;

	public LogDatabaseHandler(ExecutionContext execCtx) {
		this.execCtx = execCtx;
	}

	/**
	 * Backup the table to the given output stream
	 *
	 * @param out 				where to write the backup data
	 * @param tableName 		The name of the table to be backup
	 * @param user 				The user or group to backup data for it.
	 * @param blockedProcessIds	The process ids to restrict the exported data to
	 *
	 * @return the number of exported rows
	 * @throws VelnonexException
	 */
	public long backupTable(ZipOutputStream out, String tableName, String user, Set<Long> blockedProcessIds) throws VelnonexException
	{
		Connection con = null;
		Statement st = null;
		ResultSet resultSet = null;

		try
		{
			Tracer.debug("backUpTable: " + tableName + " for user:" + user);

			// Stays empty when user is null, so the whole table is selected with no filter and
			// entries go straight under the export directory.
			String userWhereClause = "";
			if (user != null)
			{
				// Holds the given name plus, for a group, each member user or group name; being a
				// set, duplicates collapse, so each name is written and filtered once.
				HashSet<String> allUsers = new HashSet<>();
				allUsers.add(user);

				IBISUserEngine ue = execCtx.getUserEngine();
				if (ue.isUserGroup(user))
				{
					for (IBISUserEntity userOrGroup : ue.getUserAndGroupsListForGroup(user))
					{
						allUsers.add(userOrGroup.getUserName());
						if (Tracer.isDebugEnabled())
						{
							if (ue.isUser(userOrGroup.getUserName()))
								Tracer.debug("backUpTable - getVisibleUsers - add user:" + userOrGroup.getUserName() + " of group:" + user);
							else
								Tracer.debug("backUpTable - getVisibleUsers - add userGroup:" + userOrGroup.getUserName() + " of group:" + user);
						}
					}
				}

				// Example: group "ops" with members "a" and "b" gives entry
				// __MonitoringDBExport/ops/exportedUsers.txt with lines ops, a and b in HashSet
				// order, which is not defined.
				out.putNextEntry(new ZipEntry(LogsDbFileConstants.BACKUP_MONITORINGDB_DIRECTORY_NAME + "/" + user + "/"
						+ LogsDbFileConstants.BACKUP_MONITORINGDB_USEREXPORTED_INFOFILE));

				for (String entity : allUsers)
				{
					out.write((entity + "\n").getBytes(ServerConfiguration.getServerEncoding()));
				}

				userWhereClause = getWhereClause(tableName, allUsers, blockedProcessIds);
			}

			con = execCtx.getLogsDAO().getConnection();

			// check the table exists
			if (!IBISJDBC.isTableExist(con, false, tableName, Tracer, "backUpTable"))
			{
				Tracer.debug("backupTable " + tableName + " - Table does not exist.");
				return 0;
			}

			st = con.createStatement();

			if (user != null)
			{
				out.putNextEntry(new ZipEntry(LogsDbFileConstants.BACKUP_MONITORINGDB_DIRECTORY_NAME + "/" + user + "/" + tableName + ".zip"));
			}
			else
			{
				out.putNextEntry(new ZipEntry(LogsDbFileConstants.BACKUP_MONITORINGDB_DIRECTORY_NAME + "/" + tableName + ".zip"));
			}

			// The nested ZIP writes its bytes into the current outer entry, so each table ends up
			// as a complete ZIP archive stored inside a .zip entry of the outer archive.
			out.flush();
			ZipOutputStream nestedOut = new ZipOutputStream(out, StandardCharsets.UTF_8);
			nestedOut.setLevel(Deflater.BEST_SPEED);
			nestedOut.putNextEntry(new ZipEntry(tableName + ".xml"));

			String sql;
			// For the workflow table the filter is built on log-table columns (getWhereClause uses
			// the system-log query data for it), so workflow rows are selected by joining on the
			// distinct workflow ids found in matching log rows.
			if(!userWhereClause.isEmpty() && tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())) {
				String subSelectFromInubitlog = "SELECT DISTINCT " + VelnonexLogTableDef.IS_WORKFLOW_ID + " FROM " + VelnonexLogTableDef.tableName() + " " + userWhereClause;
				sql = "SELECT A.* FROM " + VelnonexWorkflowTableDef.tableName() + " A, (" + subSelectFromInubitlog + ") B"
							+ " WHERE A." + VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " = B." + VelnonexLogTableDef.IS_WORKFLOW_ID;
			} else {
				sql = "SELECT   * FROM " + tableName + " " + userWhereClause;
			}
			Tracer.debug("backUpTable: execute SQL:" + sql);

			resultSet = st.executeQuery(sql);

			long rows = writeTableAsXml(resultSet, nestedOut);

			// finish completes the nested archive without closing the outer stream, which must
			// stay open for the .inf entry and later tables.
			nestedOut.finish();

			writeRowCountInfoFile(out, user, tableName, rows);

			out.flush();

			Tracer.debug("backUpTable: " + tableName + " for users:" + user + " DONE. rows:" + rows);

			return rows;
		}
		catch (Throwable t)
		{
			Tracer.error("backUpTable: ", t);
			// Every failure, including IO and SQL errors, reaches the caller as VelnonexException.
			throw new VelnonexException("backUpTable", t);
		}
		finally
		{
			// Runs on every path, including the early return for a missing table and any failure
			// wrapped above.
			IBISJDBC.releaseResources(con, st, resultSet);
		}
	}

	/**
	 * Writes a Rows root with a Columns block (each column's JDBC type code as attribute and its
	 * label as text), then one R element with C children per row, and returns the number of rows
	 * written; flushes but does not close, so the caller can still finish the nested ZIP.
	 */
	private long writeTableAsXml(ResultSet resultSet, ZipOutputStream nestedOut) throws SQLException, XMLStreamException, UnsupportedEncodingException {
		int columnCount = resultSet.getMetaData().getColumnCount();

		// create xml writer
		XMLStreamWriter writer = new IBISXMLStreamWriter(new OutputStreamWriter(nestedOut, "UTF-8"), 1, false);

		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeCharacters("\n");
		writer.writeStartElement("Rows");
		writer.writeCharacters("\n");

		writer.writeStartElement("Columns");
		ResultSetMetaData metadata = resultSet.getMetaData();
		for(int c = 1; c <= columnCount ; c++) {
			writer.writeCharacters("\n");
			writer.writeStartElement("Column");
			writer.writeAttribute("type", String.valueOf(metadata.getColumnType(c)));
			writer.writeCharacters(metadata.getColumnLabel(c));
			writer.writeEndElement();
		}
		writer.writeCharacters("\n");
		writer.writeEndElement();
		writer.writeCharacters("\n");

		long rows = 0;
		// proceed to write row
		while(resultSet.next() ) {
			rows++;
			writer.writeStartElement("R");
			for(int c = 1; c <= columnCount ; c++) {
				writer.writeStartElement("C");
				int columnType = resultSet.getMetaData().getColumnType(c);
				int precision = resultSet.getMetaData().getPrecision(c);

				String value = null;
				// Single-bit BIT and BOOLEAN columns are written as "1" or "0"; a SQL NULL there
				// reads as false and becomes "0". Other NULLs become an empty string, so NULL and
				// empty text look the same in the output.
				if((columnType == Types.BIT && precision == 1) || (columnType == Types.BOOLEAN)) {
					value = resultSet.getBoolean(c)?"1":"0";
				} else {
					value = resultSet.getString(c);
					if(value == null) {
						value = "";
					}
				}
				writer.writeCharacters(value);
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeCharacters("\n");
		}

		writer.writeEndElement();
		writer.writeEndDocument();

		writer.flush();

		return rows;
	}

	/**
	 * Matches the table name case-insensitively to a query-data type and filters its user column
	 * by allUsers; returns null for an unknown table. The workflow table uses system-log query
	 * data because backupTable applies the clause to a subselect on the log table.
	 */
	protected String getWhereClause(String tableName, Set<String> allUsers, Set<Long> blockedProcessIds) {
		QueryData tmpQueryData;
		if (tableName.equalsIgnoreCase(VelnonexAuditTableDef.tableName()))
		{
			tmpQueryData = new QueryDataAuditLog();
		}
		else if (tableName.equalsIgnoreCase(VelnonexKeyManagerTableDef.tableName()))
		{
			tmpQueryData = new QueryDataKeyManager();
		}
		else if (tableName.equalsIgnoreCase(VelnonexQueueTableDef.tableName()))
		{
			tmpQueryData = new QueryDataQueueLog();
		}
		else if (tableName.equalsIgnoreCase(VelnonexSchedulerTableDef.tableName()))
		{
			tmpQueryData = new QueryDataSchedulerLog();
		}
		else if (tableName.equalsIgnoreCase(VelnonexWebserviceTableDef.tableName()))
		{
			tmpQueryData = new QueryDataWebserviceManager();
		}
		else if (tableName.equalsIgnoreCase(VelnonexLogTableDef.tableName()))
		{
			tmpQueryData = new QueryDataSystemLog();
		}
		else if (tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())) // pass log data on, so we can subselect related workflows
		{
			tmpQueryData = new QueryDataSystemLog();
		}
		else
		{
			Tracer.warn("Unknown table to backup: " + tableName);
			return null;
		}

		// get the colum name to search in the table
		String userColumnName = tmpQueryData.getUserColumnName();

		tmpQueryData.setFilter(userColumnName, allUsers);

		// The process-id filter is added only for a non-empty set that differs from
		// ALL_PROCESS_IDS. Example: {12, 15} adds a filter on the process-id column with the
		// strings "12" and "15"; an empty set leaves only the user filter.
		if (!blockedProcessIds.isEmpty() && !LogsDbSystemBackup.ALL_PROCESS_IDS.equals(blockedProcessIds)) {
			String processIdColumnName = tmpQueryData.getProcessIdColumnName();
			Set<String> blockedProcessIdsStringSet = CollectionUtil.toStringSet(blockedProcessIds);
			tmpQueryData.setFilter(processIdColumnName, blockedProcessIdsStringSet);
		}

		return tmpQueryData.getSqlWhereClause();
	}

	/**
	 * The entry path mirrors the table's .zip entry with an .inf suffix; for 42 rows the content
	 * is "RowCount:42" followed by a newline.
	 */
	private void writeRowCountInfoFile(ZipOutputStream out, String user, String tableName, long rows) throws IOException {
		if (user != null)
		{
			out.putNextEntry(new ZipEntry(LogsDbFileConstants.BACKUP_MONITORINGDB_DIRECTORY_NAME + "/" + user + "/" + tableName + ".inf"));
		}
		else
		{
			out.putNextEntry(new ZipEntry(LogsDbFileConstants.BACKUP_MONITORINGDB_DIRECTORY_NAME + "/" + tableName + ".inf"));
		}
		out.write(("RowCount:" + rows + "\n").getBytes());
	}

	/**
	 * Reads the rows of an exported table and passes them to the importer.
	 * Rows associated with a branch other than head are skipped.
	 *
	 * @param reader
	 * @param importer
	 * @return the number of rows read
	 * @throws VelnonexException
	 */
	public long importTableData(Reader reader, Importer importer) throws VelnonexException {
		long startTime = System.currentTimeMillis();
		// Here we're returning the number of rows read as opposed to the number of rows persisted, ideally they'd be the same, but still
		int readerDataBranchColumnIndex = reader.getTableDefinition().getColumnIndex("is_branch");
		int numIgnoredRows = 0;
		Set<String> branchesOfIgnoredRows = new HashSet<>();
		for(List<Object> rowColumnValues; (rowColumnValues = reader.readRow()) != null; ) {
			if( readerDataBranchColumnIndex != -1) {
				// Removing the branch value shifts the later columns left, so the importer
				// receives rows without that column; null, empty or "head" in any case counts as
				// head.
				Object branch = rowColumnValues.remove(readerDataBranchColumnIndex);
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
		if(numIgnoredRows > 0) {
			Tracer.info(numIgnoredRows + " entries were skipped because they are associated with a branch (used branches: " + StringUtils.join(branchesOfIgnoredRows, ", ") + ")");
		}
		// Called once, after all rows have been read.
		importer.finish();
		long endTime = System.currentTimeMillis();
		Tracer.debug("Reading logs database archive file took " + DurationFormatUtils.formatDurationWords(endTime - startTime, true, true));
		// Returns the reader's row count, which includes rows skipped for their branch, not the
		// number handed to the importer.
		return reader.getRowCount();
	}

}
