/*
 * Restores the AS4 message tables from a backup directory, where each .zip archive holds one XML
 * table dump that a SAX handler parses and passes back row by row through insertRow. The restore
 * first empties both known tables and then inserts into them over the single connection opened by
 * the base class. That connection is closed when the restore ends, even on failure. Rows reach
 * only the two table names that resolveTableName accepts, and each column name is checked against
 * the table's real columns before it is put into the INSERT text.
 */
package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.server.log.VelnonexGenericTableDef;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.SAXException;

public class AS4RestoreDatabaseHandlerImpl extends AbstractAS4DatabaseHandler implements AS4RestoreDatabaseHandler {

    /**
     * Cache from table name to its upper-cased column names, filled on first use in checkColumns
     * and never cleared, so later calls for the same table read no metadata.
     */
    private final Map<String, Set<String>> knownColumns = new HashMap<>();

    public AS4RestoreDatabaseHandlerImpl() throws VelnonexException {
        super();
    }

    /**
     * Restore the AS4 database with the given directory and a list of files to
     * be restored
     *
     * @param as4BackupDirectory
     * @param tablesToBeExcluded
     * @throws VelnonexException
     */
    @Override
	public void doSystemRestore(File as4BackupDirectory, Set<String> tablesToBeExcluded) throws VelnonexException {
        try {
            // The delete runs before any archive is looked at, so an empty or unreadable directory
            // still leaves both tables empty; if the path is not a directory, list returns null
            // and the length check throws, which the catch wraps.
            deleteOldDataFromDB();
            String[] filesAsString = as4BackupDirectory.list(new ZipFilenameFilter());
            // No archives are found
            if (filesAsString.length == 0) {
                logger.debug("No exported as4 tables are found in the given archive");
                return;
            }
            doInsert(as4BackupDirectory, filesAsString, tablesToBeExcluded);
        } catch (Exception e) {
            throw new VelnonexException("Could not restore as4 database. Exception was: " + e);
        } finally {
            try {
                // Closing here means one handler serves one restore; any later call would use a
                // closed connection.
                connection.close();
            } catch (SQLException e) {
                logger.error("Could not close connection to as4 database. Exception was:" + e);
            }
        }
    }

    /**
     * Insert data
     */
    private void doInsert(File as4BackupDirectory, String[] filesAsString, Set<String> tablesToBeExcluded) throws IOException, ParserConfigurationException, SAXException {
        for (String fileAsString : filesAsString) {
            File currentFile = new File(as4BackupDirectory, fileAsString);
            try (ZipFile zipFile = new ZipFile(currentFile)) {
                // Only the first entry of each archive is read.
                ZipEntry entry = zipFile.entries().nextElement(); //the archive contains exact one file
                try (InputStream is = zipFile.getInputStream(entry)) {

                    SAXParser saxParser = XMLProcessorUtil.getSaxParser();
                    // Every ".xml" in the entry name is removed, so "IBIS_AS4_MSG_STATUS.xml"
                    // gives the table name IBIS_AS4_MSG_STATUS.
                    String tableName = entry.getName().replace(".xml", "");
                    logger.info("- restoring as4 table with name '" + tableName + "'");

                    // if  file is not in exclude set, insert data
                    if (tablesToBeExcluded.stream().noneMatch(tableName::equalsIgnoreCase)) {
                        // The handler gets this instance so each parsed row comes back through
                        // insertRow.
                        AS4DatabaseXMLHandler handler = new AS4DatabaseXMLHandler(this, tableName);
                        saxParser.parse(is, handler);
                    } else {
                        logger.info(tableName + " is excluded from restoring.");
                    }
                }
            }
        }
    }

    /**
     * Delete old data from the database tables
     *
     * @throws SQLException
     */
    private void deleteOldDataFromDB() throws SQLException {
        logger.info("- deleting old data from as4 database tables.");
        deleteOldDataFromTable(AbstractAS4DatabaseHandler.TABLE_NAME_MESSAGE_LOG);
        deleteOldDataFromTable(TABLE_NAME_MESSAGE_REPOSITORY);
    }

    /**
     * Delete data from given table
     *
     * @param tableName
     * @throws SQLException
     */
    private void deleteOldDataFromTable(String tableName) throws SQLException {
        String emptyWhereClause = "";
        deleteOldDataFromTable(tableName, emptyWhereClause);
    }

    /**
     * Delete data satisfying given condition from given table
     *
     * @param tableName
     * @param whereClause
     * @param parameters values bound to the placeholders of the where clause
     * @throws SQLException
     */
    private void deleteOldDataFromTable(String tableName, String whereClause, String... parameters) throws SQLException {
        String sql = VelnonexGenericTableDef.deleteFromTableWithWhereClauseStatement(tableName, whereClause);
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            // JDBC placeholders count from 1, so parameters[0] binds to the first question mark.
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    @Override
    public void insertRow(Map<String, Integer> columnDefinitions, List<String> columnsContent, String tableName) {
        // The archive's name is matched ignoring case but replaced by the constant's spelling, so
        // only the two known names ever reach the SQL text.
        String knownTableName = resolveTableName(tableName);
        if (knownTableName == null) {
            logger.warn("Could not insert data into as4 table '" + tableName + "': unknown table.");
            return;
        }
        try {
            doInsertRow(columnDefinitions, columnsContent, knownTableName);
        } catch (SQLException e) {
            try {
                deleteOldDataFromTable(knownTableName, " WHERE MESSAGE_ID = ?", columnsContent.get(0));
                doInsertRow(columnDefinitions, columnsContent, knownTableName);
            } catch (SQLException exception) {
				logger.warn("Could not insert data into as4 table.");
            }
        }
    }

    private String resolveTableName(String tableName) {
        for (String known : new String[] {TABLE_NAME_MESSAGE_LOG, TABLE_NAME_MESSAGE_REPOSITORY}) {
            if (known.equalsIgnoreCase(tableName)) {
                return known;
            }
        }
        return null;
    }

    /**
     * Metadata comes from a select capped at one row, which still describes the columns when the
     * table is empty; both sides are upper-cased with Locale.ROOT, so "message_id" matches
     * MESSAGE_ID whatever the default locale, and a null name is rejected.
     */
    private void checkColumns(String tableName, Set<String> columns) throws SQLException {
        Set<String> known = knownColumns.get(tableName);
        if (known == null) {
            known = new HashSet<>();
            try (PreparedStatement statement = connection.prepareStatement(VelnonexGenericTableDef.selectStatement(tableName))) {
                statement.setMaxRows(1);
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        known.add(metaData.getColumnName(i).toUpperCase(Locale.ROOT));
                    }
                }
            }
            knownColumns.put(tableName, known);
        }
        for (String column : columns) {
            if (column == null || !known.contains(column.toUpperCase(Locale.ROOT))) {
                throw new SQLException("Unknown column '" + column + "' in table " + tableName);
            }
        }
    }

    private void doInsertRow(Map<String, Integer> columnDefinitions, List<String> columnsContent, String tableName) throws SQLException {
        checkColumns(tableName, columnDefinitions.keySet());
        int columnCount = columnDefinitions.size();
        // The column list and the bound values both follow the iteration order of
        // columnDefinitions, so placeholder n gets the value for the n-th key.
        String sql = getSQLStatementForInsert(columnDefinitions, tableName, columnCount);
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            //set the statement parameters
            prepareStatement(columnDefinitions, columnsContent, statement);
            statement.execute();
        } finally {
            statement.close();
        }
    }

    private void prepareStatement(Map<String, Integer> columnDefinitions, List<String> columnsContent, PreparedStatement statement) throws SQLException {
        int i = 1;
        // Contents are taken by position: the n-th type pairs with columnsContent.get(n-1), and a
        // list shorter than the map throws IndexOutOfBoundsException.
        for (Integer type : columnDefinitions.values()) {
            String content = columnsContent.get(i - 1);
            switch (type) {
                case Types.LONGVARBINARY:
                case Types.BLOB: {
                    // Binary columns arrive as Base64 text and are decoded to bytes before being
                    // bound as a blob.
                    InputStream is = new ByteArrayInputStream(Base64.decodeBase64(content.getBytes()));
                    statement.setBlob(i, is);
                    break;
                }
                case Types.TIMESTAMP:
                    // Timestamp.valueOf accepts only yyyy-mm-dd hh:mm:ss with optional fractions;
                    // other text throws IllegalArgumentException, which is not an SQLException and
                    // so is not caught by insertRow.
                    statement.setTimestamp(i, Timestamp.valueOf(content));
                    break;
                default:
                    // All other types are bound as strings and left to the driver to convert.
                    statement.setString(i, content);
            }
            i++;
        }
    }


    private String getSQLStatementForInsert( Map<String, Integer> columnDefinitions, String tableName, int columnCount) {
        // For columns A and B of IBIS_AS4_MSG_STATUS this builds "INSERT INTO IBIS_AS4_MSG_STATUS
        // (A, B) VALUES (?, ?)".
        StringBuilder sql = new StringBuilder("INSERT INTO "+ tableName +" (");
        int i = 0;
        // Fill column names
        for (String column : columnDefinitions.keySet()) {
            if (i > 0) sql = sql.append(", ");
            sql = sql.append(column);
            i++;
        }
        sql = sql.append(") VALUES (");
        for (i = 0; i < columnCount; i++) {
            if (i > 0) sql = sql.append(", ");
            sql = sql.append("?");
        }
        sql = sql.append(")");
        return sql.toString();
    }

    private static class ZipFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix test ignores case, so "data.ZIP" is accepted; an unreadable directory
            // yields no names, which ends the restore early after the delete.
            return dir.canRead() && name.toLowerCase().endsWith(".zip");
        }
    }
}
