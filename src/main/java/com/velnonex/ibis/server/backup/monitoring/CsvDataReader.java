package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Implementation of {@link Reader} that processes backup data files in CSV format.
 */
class CsvDataReader extends AbstractReader {

    private CsvListReader csvFileReader;
    private TableDefinition tableDefinition;
    private long rows;

    /**
     * see {@link AbstractReader#AbstractReader(File, IBISTracer)}
     *
     * @throws VelnonexException if the file cannot be opened or its header cannot be read
     */
    public CsvDataReader(File tableBackup, IBISTracer Tracer) throws VelnonexException {
        super(tableBackup, Tracer);
        // AbstractReader's init is private, so this one does not override it; the super
        // constructor has already opened inputStream, which this init wraps.
        init();
    }

    /**
     * initializes {@link CsvListReader} and {@link TableDefinition} object. Must be invoked by constructor.
     *
     * @throws VelnonexException
     */
    protected void init() throws VelnonexException {
        try {
            // Fields are quoted with a single quote, separated by commas and ended by "\n".
            CsvPreference csvPrefs = new CsvPreference.Builder('\'', ',', "\n").build();
            // The close shield means closing the CSV reader leaves inputStream open.
            csvFileReader = new CsvListReader(new InputStreamReader(new CloseShieldInputStream(inputStream)), csvPrefs);
            tableDefinition = initTableDefinition(csvFileReader);
        }
        catch (IOException e) {
            close();
            throw new VelnonexException("Failed to initialize reader for CSV file " + tableBackupFile.getAbsolutePath(), e);
        }
    }

    /**
     * create a {@link TableDefinition} using the table name determined from this reader's table backup file and the columns determined by
     * {@link #readTableColumns(ICsvListReader)}
     *
     * @throws IOException
     * @see #getTableName()
     */
    protected TableDefinition initTableDefinition(ICsvListReader csvFileReader) throws IOException {
        return new TableDefinition(getTableName(), readTableColumns(csvFileReader));
    }

    /**
     * parse the first row of the CSV input file, which it expects to find to contain a list of the table's column names
     *
     * @return See {@link TableColumn}
     * @throws IOException
     */
    protected List<TableColumn> readTableColumns(ICsvListReader csvFileReader) throws IOException {
        // Every column is typed VARCHAR here, since the CSV carries names only.
        String[] columnNames = csvFileReader.getHeader(false);  // *false*: read the current line as header without checking that it is the first line
        List<TableColumn> result = new ArrayList<TableColumn>();

        for (String columnName : columnNames)
            result.add(new TableColumn(columnName, Types.VARCHAR));

        return result;
    }

    /**
     * @return a list of column values to be inserted by {@link Importer#importRow(List)}, or null at the end of the file
     */
    @Override
    public List<Object> readRow() throws VelnonexException {
        List<Object> rowColumnValues = null;
        try {
            List<String> values = csvFileReader.read();

            if (values != null) {
                // Empty cells come back from the CSV reader as null; they become "" so that only
                // the literal text null below turns into a SQL null.
                Collections.replaceAll(values, null, "");  // replace nulls with empty strings
                rowColumnValues = new ArrayList<Object>();
                // Rows are returned one value shorter than read, so a row fits a definition of n
                // header columns only if it had n+1 fields.
                values.remove(values.size()-1); // the last CSV column is not imported
                convertNull(values);
                rowColumnValues.addAll(values);
                // Counts rows returned so far; the error message reports this count, not the
                // physical line.
                rows++;
            }

            return rowColumnValues;
        }
        catch (IOException e) {
            throw new VelnonexException("Failed to read line #" + rows + " from CSV file " + tableBackupFile.getAbsolutePath(), e);
        }
    }

    /**
     * 'null' strings in rows of backup files stand for null values. They are reconverted into null values.
     */
    protected void convertNull(List<String> values) {
        for(int i=0;i<values.size();i++){
            String value = values.get(i);
            if("null".equals(value)){
                values.set(i, null);
            }
        }
    }

    @Override
    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }


    /**
     * This is the CSV reader's physical line count, header included, so it can differ from the
     * number of rows returned by readRow.
     */
    @Override
    public long getRowCount() {
        return csvFileReader.getLineNumber();
    }
}
