/*
 * Writes a result set as a series of XML files rather than one stream, starting a new file every
 * splitRow rows. initialize must run first. It checks that the directory, split count and
 * file-name prefix properties are present and that the count is an integer, then stores them along
 * with the properties that parse reads. parse builds its parent's Row/Column/Name/Value layout
 * into the shared _document field. writeFile writes that document to disk and replaces it with a
 * fresh, empty root, so rows after a split go to the next file.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Generates XML documents from a given ResultSet and writes them to files
 * in the output directory, starting a new file after the configured number of rows.
 */
public class ResultSetToXmlSplit extends ResultSetToXml implements ResultSetOutput {


	static IBISTracer Tracer = IBISTracer.getTracer(ResultSetToXmlSplit.class);
	
	

	/**
	 * A Property indicating the Path where files should be stored
	 */
	public static final String OUTPUT_DIRECTORY = "splitOutput.directory";
	
	
	/**
	 * A Property indicating the number of Rows where to split
	 */
	public static final String SPLIT_ROW = "splitOutput.row";
	
	/**
	 * A Property indicating the prefix of the written file names
	 */
	public static final String FILE_NAME = "splitOutput.fileName";

	
	
	private File _outputDirectory;
	private int _splitRow;
	
	private Document _document;
	private org.dom4j.Element _row;
	private org.dom4j.Element _column;
	private org.dom4j.Element _nameNode;
	private org.dom4j.Element _valueNode;
	private org.dom4j.Element _root;
	
	private String _resultSetTag;
	private String _rowTag;
	private String _columnTag;
	private String _columnNameTag;
	private String _columnValueTag;
	private String _fileName;
	
	/**
	 * Suffix of the next file name, incremented after each write, so the prefix "part" yields
	 * part1.xml, part2.xml and so on.
	 */
	private int _counter = 1;

    /**
     * Set only by initialize; parse reads tag names from it, so calling parse before initialize
     * fails.
     */
    private Properties _properties;
	
	/**
	 * @see {@link QueryResultVisitor#parse(ResultSet)}
	 * 
	 */
	public void parse(final ResultSet pResultSet) throws QueryException
	{
		// init defaults on offer
		_resultSetTag = _properties.getProperty("RESULT_SET", ResultSetToXmlSplit.RESULT_SET);
		_rowTag = _properties.getProperty("ROW", ResultSetToXmlSplit.ROW);
		_columnTag = _properties.getProperty("COLUMN", ResultSetToXmlSplit.COLUMN);
		_columnNameTag = _properties.getProperty("COLUMN_NAME", ResultSetToXmlSplit.COLUMN_NAME);
		_columnValueTag = _properties.getProperty("COLUMN_VALUE", ResultSetToXmlSplit.COLUMN_VALUE);		
		
		boolean write_id = _properties.getProperty(ID_OUT, "false").equalsIgnoreCase("true");
		
		try {
			QueryResult lResult = new QueryResult(pResultSet);
			ResultSetMetaData lMetaData = lResult.getMetaData();		
			int lColumns = lMetaData.getColumnCount();		
			_document = DocumentHelper.createDocument();
			
			_root = DocumentHelper.createElement(_resultSetTag);
			_document.setRootElement(_root);
			
			// Counts rows in the current file, starting at 1 for the first row.
			int lCurrentRow = 1;
			
			while (lResult.next()) {
				_row = addElement(_root, _rowTag);
				if(write_id){
					_row.addAttribute(ID, Integer.toString(pResultSet.getRow()));
				}
				for (int i = 1; i <= lColumns; i++) {
					_column = addElement(_row, _columnTag);
					
					if(write_id){
						_column.addAttribute(ID, Integer.toString(i));
					}
					_nameNode = addElement(_column, _columnNameTag);
					_nameNode.addText(lMetaData.getColumnLabel(i));
					_valueNode = addElement(_column, _columnValueTag);
					// Unlike the parent, getNode is called without a connection, and the null
					// marker below goes on the Value element rather than on the Column element.
					Node lNode = getNode(lMetaData, lResult.getResultSet(), lResult.getResultSet().getObject(i), i);
					
					if (lNode != null){
						_valueNode.add(lNode);
					}else{
						if(this._markNullValues){
                        _valueNode.addAttribute("null", "true");
						}
						
					}
				}
				// With splitRow 2 and 5 rows, rows 1-2 go to file 1, rows 3-4 to file 2, and row 5
				// to file 3 via the final writeFile. A splitRow of 0 or less never matches, so all
				// rows land in one file.
				if(lCurrentRow == _splitRow){
					writeFile();
					// Reset to 0 because the increment below brings it back to 1 for the next row.
					lCurrentRow = 0;
				}
				lCurrentRow ++;
			}
			// Writes the remaining rows; when there were no rows, or a split happened on the last
			// row, the file holds only the root element.
			writeFile();
		} catch (Exception e) {	    
			Tracer.log(e);
			throw new QueryException("", e);
		} finally {
		    // Runs after every outcome, so the result set reaches releaseResources even when a
		    // file write fails.
		    IBISJDBC.releaseResources(null, null, pResultSet);
		}
	}
	
	
	private void writeFile() throws IOException {
		// The name is the absolute output directory, the separator, the prefix and the counter,
		// e.g. <dir>/part1.xml; an existing file of that name is overwritten.
		FileOutputStream _output = new FileOutputStream(_outputDirectory.getAbsolutePath() + File.separator + _fileName + _counter++ + ".xml");		
		XMLWriter lWriter = new XMLWriter(_output, new OutputFormat());
		lWriter.write(_document);
		lWriter.flush();
		_output.close();
		// A fresh document and root replace the written one, so the next rows start an empty file;
		// the root tag comes from _resultSetTag, which parse sets.
		_document = DocumentHelper.createDocument();
		_root = DocumentHelper.createElement(_resultSetTag);
		_document.setRootElement(_root);
	}

	
	
	
	
	
	public void initialize(OutputStream os, Properties properties){		
		// Each required property is checked before anything is stored, so a misconfigured call
		// throws RuntimeException and leaves no fields set.
		if (properties.get(OUTPUT_DIRECTORY) == null){
			throw new RuntimeException("Missing property: " + OUTPUT_DIRECTORY);
		}
		if (properties.get(SPLIT_ROW) == null){
			throw new RuntimeException("Missing property: " + SPLIT_ROW);
		}
		if (properties.get(FILE_NAME) == null){
			throw new RuntimeException("Missing property: " + FILE_NAME);
		}
		
		try {
			// Parsed here only to validate; a non-integer value such as "ten" raises a
			// RuntimeException naming the property.
			Integer.parseInt(properties.get(SPLIT_ROW).toString());
		} catch (Exception e) {
			throw new RuntimeException("Invalid integer value: " + SPLIT_ROW);
		}
		
		super.initialize(os, properties);
		_properties = properties;
		// Resolved to an absolute path at this point, so a relative directory is taken relative to
		// the working directory at the time initialize is called.
		this._outputDirectory = new File(properties.get(OUTPUT_DIRECTORY).toString()).getAbsoluteFile();
		this._splitRow = Integer.parseInt(properties.get(SPLIT_ROW).toString());
		this._fileName = properties.get(FILE_NAME).toString();
		
	}


	
}
