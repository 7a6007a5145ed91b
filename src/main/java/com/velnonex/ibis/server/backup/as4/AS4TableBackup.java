package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.log.VelnonexGenericTableDef;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.binary.Base64;

/**
 *This is used to store entries of a table  into zip file
 */

public class AS4TableBackup {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    /**
     * Counts the rows written for the current table. It is reset by each backup call and written
     * to the info file.
     */
    private int countOfRows;
    private final ZipOutputStream out;
    private final Connection connection;

    private String baseName;
    private final ArchiveSettings archiveSettings;


    /**
     * out belongs to the caller; entries are added to it but it is never closed here.
     */
    public AS4TableBackup(ZipOutputStream out, Connection connection, String baseName, ArchiveSettings archiveSettings) {
        this.out = out;
        this.connection = connection;
        this.baseName = baseName;
        this.archiveSettings = archiveSettings;
    }

    /**
     * It is a controller function which performs
     * 1) Backup of the table into a zip file
     * 2) Creation of info file for table
     *
     * @param tableName
     * @param messageIdList
     * @throws IOException
     * @throws XMLStreamException
     * @throws SQLException
     */
    public void backup(String tableName, Set<String> messageIdList) throws IOException, XMLStreamException, SQLException {
        // With failOnError off, a failure is only recorded in the archive settings. If writing the
        // zip threw, the info file for this table is not written.
        try {
            countOfRows = 0;
            writeTableToZip(tableName, messageIdList);
            writeTableInfoToFile();
        } catch (Exception e) {
            Tracer.error("Error during backup. TableName = " + tableName, e);
            if (archiveSettings.isFailOnError()) {
                throw e;
            } else {
                archiveSettings.appendErrorMessage("Error during backup. TableName = " + tableName + ". Exception was: " + e.getMessage());
            }

        }

    }

    /**
     * It is used to write metadata about the table for which backup is taken
     *
     * @throws IOException
     */
    private void writeTableInfoToFile() throws IOException {
        Tracer.debug("Entering writeTableInfoToFile");
        String infoFilePath = baseName + ".inf";
        writeInfoFile(infoFilePath);
    }


    /**
     * The outer archive gets the entry baseName + ".zip", itself a zip with the single entry
     * tableName + ".xml"; restore reads that first entry and strips ".xml" to get the table name.
     * finish() completes the nested archive without closing the outer stream, so more outer
     * entries can follow.
     */
    private void writeTableToZip(String tableName, Set<String> messageIdList) throws IOException, XMLStreamException, SQLException {
        Tracer.debug("Entering writeTableToZip - " + tableName + "-" + messageIdList.size());
        String backupArchivePath = baseName + ".zip";
        ZipOutputStream nestedOut = addZippedFile(backupArchivePath, tableName + ".xml", out);
        try {
            writeXmlFile(tableName, messageIdList, nestedOut);
        } finally {
            // Finished on a failure too, so the nested archive stays readable by restore.
            nestedOut.finish();
        }

    }

    /**
     * It is used to create entry in zip file
     *
     * @param backupArchivePath
     * @param fileName
     * @param out
     * @return
     * @throws IOException
     */
    private ZipOutputStream addZippedFile(String backupArchivePath, String fileName, ZipOutputStream out) throws IOException {
        Tracer.debug("Entering addZippedFile - " + fileName);
        out.putNextEntry(new ZipEntry(backupArchivePath));
        ZipOutputStream nestedOut = new ZipOutputStream(out, StandardCharsets.UTF_8);
        // Favours speed over size for the nested archive.
        nestedOut.setLevel(Deflater.BEST_SPEED);
        nestedOut.putNextEntry(new ZipEntry(fileName));
        return nestedOut;
    }

    /**
     * It is used to write data into XML
     *
     * @param tableName
     * @param messageIdList
     * @param nestedOut
     * @throws XMLStreamException
     * @throws SQLException
     */
    private void writeXmlFile(String tableName, Set<String> messageIdList, ZipOutputStream nestedOut) throws XMLStreamException, SQLException {

        Tracer.debug("Entering writeXmlFile - " + tableName);
        // The writer is never closed, because closing it would close the nested and outer streams.
        // The final flush pushes the buffered text out.
        XMLStreamWriter writer = new IBISXMLStreamWriter(new OutputStreamWriter(nestedOut, StandardCharsets.UTF_8), 1, false);
        writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
        writer.writeCharacters("\n");
        writer.writeStartElement("Rows");

        // Failures in the header or entries are traced and passed on to the caller, and
        // countOfRows counts only the rows written. The document is closed in either case.
        try {
            writeColumnHeader(tableName, writer);
            writeEntries(tableName, messageIdList, writer);
            writer.writeEndElement();
        } finally {
            // On a failure, writeEndDocument ends the Rows element and any element left open.
            writer.writeEndDocument();
            writer.flush();
        }
    }

    /**
     * It is used to write backup info data into a text file
     *
     * @param infoFilePath
     * @throws IOException
     */
    private void writeInfoFile(String infoFilePath) throws IOException {
        Tracer.debug("Entering writeInfoFile - " + infoFilePath);
        out.putNextEntry(new ZipEntry(infoFilePath));
        // The text is ASCII, so the default charset does not change the bytes.
        out.write(("RowCount: " + countOfRows +"\n").getBytes());
        out.flush();
    }

    /**
     * To write column header in a separate block
     * @param tableName
     * @param writer
     */
    private void writeColumnHeader(String tableName, XMLStreamWriter writer) {
        Tracer.debug("Entering writeColumnHeader - " + tableName);
        // write the column header names to XML file
        try (PreparedStatement statement = connection.prepareStatement(VelnonexGenericTableDef.selectStatement(tableName))) {
            //Execute select statement.
            try (ResultSet rs = statement.executeQuery()) {
                // The whole table is queried only to read column names and types. The type
                // attribute is the java.sql.Types code that restore uses to choose how to bind
                // each value.
                writer.writeCharacters("\n");
                writer.writeStartElement("Columns");
                ResultSetMetaData metadata = rs.getMetaData();
                for (int i = 1; i <= metadata.getColumnCount(); i++) {
                    writer.writeCharacters("\n");
                    writer.writeStartElement("Column");
                    writer.writeAttribute("type", String.valueOf(metadata.getColumnType(i)));
                    writer.writeCharacters(metadata.getColumnName(i));
                    writer.writeEndElement();
                }
                writer.writeCharacters("\n");
                writer.writeEndElement();
                writer.writeCharacters("\n");
            }
        } catch (Exception e) {
            Tracer.error("Error in writing column header. TableName =" + tableName, e);
            throw new IllegalStateException("Error in writing column header. TableName =" + tableName, e);
        }
    }


    /**
     * It is used to write data into XML
     *
     * @param tableName
     * @param messageIdList
     * @param writer
     *
     */
    private void writeEntries(String tableName, Set<String> messageIdList, XMLStreamWriter writer) {
        Tracer.debug("Entering writeEntries - " + tableName + "-" + messageIdList.size());
        try {
            for (String messageIdString : messageIdList) {
                List<String[]> entries = getEntriesForMessageID(tableName, messageIdString);
                for (String[] entry : entries) {
                    // Each row is an R element with one C per column, in result column order. A
                    // null binary value leaves C empty.
                    writer.writeStartElement("R");
                    for (String subElement: entry) {
                        writer.writeStartElement("C");
                        if (subElement != null) {
                            writer.writeCharacters(subElement);
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    countOfRows++;
                }
            }
        } catch (Exception e) {
            Tracer.error("Error in writeEntries - TableName =" + tableName, e);
            throw new IllegalStateException("Error in writeEntries - TableName =" + tableName, e);
        }
    }

    /**
     * used to fetch list of rows of a respective message id
     *
     * @param tableName
     * @return listOfEntries
     */
    private List<String[]> getEntriesForMessageID(String tableName, String messageId) throws SQLException {
        // On any error the failure is traced and passed on to the caller.
        Tracer.debug("Entering getEntriesForMessageID " + tableName + "-" + messageId);
        List<String[]> entries = new ArrayList<>();
        String sql = VelnonexGenericTableDef.selectEntriesForMessageIDStatement(tableName);
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            statement.setString(1, messageId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    String[] entryArray = new String[columnCount];

                    //Get the values of each field of all entries and add it to the entryList
                    for (int i = 1; i <= columnCount; i++) {
                        // Getting column type
                        int columnType = metaData.getColumnType(i);
                        if (columnType == Types.LONGVARBINARY || columnType == Types.BLOB) {
                            byte[] contentInBytes = rs.getBytes(i);
                            if (contentInBytes != null) {
                                // Binary columns are Base64 encoded so they fit into XML text.
                                entryArray[i - 1] = new String(Base64.encodeBase64(rs.getBytes(i)));
                            } else {
                                entryArray[i - 1] = null;
                            }
                        } else {
                            // Concatenation turns a SQL null into the text "null". A Timestamp
                            // becomes its toString form, which Timestamp.valueOf parses on
                            // restore.
                            entryArray[i - 1] = "" + rs.getObject(i);
                        }
                    }
                    entries.add(entryArray);
                }
            }
        } catch (Exception e) {
            Tracer.error("Error in fetching data for TableName - MessageId = " + tableName + "-" + messageId, e);
            throw e;
        } finally {
            statement.close();
        }
        return entries;
    }
}
