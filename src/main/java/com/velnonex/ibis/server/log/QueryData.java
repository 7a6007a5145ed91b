/*
 * Turns an XML query request into the parts of a SQL query against the log tables, then renders
 * the query's result rows back as XML. parseRequest reads the Column elements into the columns
 * array, a sort map, a WHERE filter string with ? placeholders, and a parallel filterValues list.
 * getSqlWhereClause, getSqlOrderClause and getColumnsAsSqlSelectListString expose these parts so a
 * caller can build the statement, and prepareStatement binds filterValues in order, converting
 * each value by its column's type in columnTypes. After the caller hands over the ResultSet with
 * setResultSet, getResultAsXml walks it, limited by amount, and a subclass fills each cell through
 * readCell. The static tables columnTypes and priorities are filled once in the static initialiser
 * and shared by all instances.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Super class to retrieve data from the log database
 * Subclasses must overwrite the various methods to read and add userspecific
 * columns
 */
public abstract class QueryData {
	private final static IBISTracer Tracer = IBISTracer.getTracer(QueryData.class);

	/**
	 * Status codes are all negative, which keeps them apart from the non-negative retry counts
	 * that isRetry and the Retry filter treat as is_status values.
	 */
	public static final int SUSPEND = -25;

	/** status code for queued */
	public static final int QUEUED = -20;
	/**status code for errors*/
	public static final int ERROR = -15;
	/**status code for waiting queues*/
	public static final int WAITING  = -10;
	/** status code for processing queues */
	public static final int PROCESSING = -5;
	/** string typed status name queued  */
	public static final String STATUS_QUEUED = "Queued";
	/** string typed status name processing  */
	public static final String STATUS_PROCESSING = "Processing";

	/**
	 * Element names used both when reading a request (Column, Filter) and when writing elements
	 * back (Column, Available).
	 */
	public static final String COLUMN = "Column";
	public static final String AVAILABLE = "Available";
	public static final String FILTER = "Filter";

	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String SQL_TYPE = "SQLtype";
	/**
	 * SQL fragments carry their own surrounding spaces so they can be concatenated directly;
	 * parseRequest relies on AND being exactly five characters long.
	 */
	public static final String WHERE = " WHERE ";
	public static final String ORDER = " ORDER BY ";
	public static final String LIKE = " LIKE ";
	public static final String AND = " AND ";
	public static final String OR = " OR ";

	/** plain or qualified column names (letters of any script, $ after the first character), optionally the difference of two columns */
	private static final Pattern COLUMN_NAME_PATTERN =
			Pattern.compile("\\(?[\\w.][\\w.$]*\\)?(-\\(?[\\w.][\\w.$]*\\)?)?", Pattern.UNICODE_CHARACTER_CLASS);

	/**
	 * Type attribute values that addColumnElement writes for date and formatted-long columns.
	 */
	public final static String JAVA_DATE ="java.util.Date";
	public final static String JAVA_LONG ="java.lang.Long";

	/**
	 * Maps upper-cased column names to one of the type codes below; getType and prepareStatement
	 * upper-case the name before lookup, so matching ignores case.
	 */
	public final static HashMap<String, Integer> columnTypes = new HashMap();
        /**
         * Holds the priority mapping in both directions: names map to numeric strings and numeric
         * strings map back to names, so one table serves both getPriority overloads.
         */
        public final static Hashtable<String, String> priorities = new Hashtable();


	/**
	 * Type codes stored in columnTypes; they are compared with equals, so any Integer of the same
	 * value matches.
	 */
	public final static Integer STRING = new Integer(1);

	public final static Integer LONG = new Integer(2);

	public final static Integer DATE = new Integer(3);

	public final static Integer BOOLEAN = new Integer( 4 );

	public final static Integer INTEGER = new Integer( 5 );
	public final static Integer FORMATTED_LONG = new Integer( 6 );

	public String toolset_ID;
        /**
         * Column names in request order; entry i is read from JDBC column i+1 in addCell, so this
         * array must follow the same order as the select list.
         */
        String [] columns;
		/**
		 * When set, getColumnsForResponse reports only this one column instead of the full list.
		 */
		String restrict;
		/**
		 * Maps sort level to an ORDER BY term; the TreeMap keeps the levels ascending, so
		 * getSqlOrderClause emits them in level order whatever order the columns came in.
		 */
		Map<Integer, String> sortOrder = new TreeMap<Integer, String>();
		/**
		 * WHERE condition without the WHERE keyword; null means no condition.
		 */
		protected String filter;
		/**
		 * One [value, columnName] pair per ? in filter, in the same order as the placeholders;
		 * prepareStatement binds entry i to parameter i+1, so a clause and its value must always
		 * be appended together.
		 */
		List<String[]> filterValues = new ArrayList<String[]>();
		String tableNames;
		/**
		 * Set by the caller through setResultSet and released by closeResultSet; the paging
		 * methods move its cursor.
		 */
		ResultSet resultSet;
		String id;
                protected long rowCount;
		boolean allData;
                private boolean ignoreUserDefinedColumns = false;
		/**
		 * True while getResultAsXml writes the first row, so readCell in a subclass can tell the
		 * first row apart.
		 */
		boolean firstTime;



		/**
		 * Leaves allData false and, unlike the String constructor, does not call
		 * resetColumnsToDefault.
		 */
		protected QueryData() {
		}

		public String getUserColumnName() {
			return "";
		}

		public String getProcessIdColumnName() {
			return "";
		}

                /**
                 * Maps a priority name to its number, e.g. "low" gives 2 and "" gives -1; null or
                 * an unknown name falls back to 1, the value of normal.
                 */
                public static int getPriority(String priority) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getPriority: priority = " + priority);
                    }
                    return priority != null && priorities.containsKey(priority) ?
                            Integer.parseInt(priorities.get(priority)) : 1;
                }

                /**
                 * Reverse lookup: 3 gives "lower" and -1 gives the empty string; an unmapped
                 * number also gives the empty string.
                 */
                public static String getPriority(int i) {
                    String s = Integer.toString(i);
                    return priorities.containsKey(s) ? priorities.get(s) : "";
                }

                /**
                 * Status codes are negative, so zero or above counts as a retry count.
                 */
                public static boolean isRetry(int status){
                    return status >= 0;
                }
		/**
		 * overwrite this method to set the table name
		 * @param tableName
		 */
		abstract void setTableName(String tableName);

		/**
		 * overwrite this method to create a statement to create the userspecific columns
		 * @param createTableStatement
		 */
		abstract void setCreateTable(String createTableStatement);

		/**
		 * overwrite this method to create statements to create indexes for the userspecific columns
		 * @param createIndexStatement
		 */
		abstract void setCreateIndex(String createIndexStatement);

		/**
		 * overwrite this method to reset the columns to their defaults
		 */
		abstract void resetColumnsToDefault ();

		/**
		 * overwrite this method to read an userspecific table cell value
		 * @param con
		 * @param columnName
		 * @param columnNr
		 * @param result
		 * @param objectNode
		 * @throws SQLException
		 */
		abstract void readCell (Connection con, String columnName, int columnNr, ResultSet result, Element objectNode  ) throws SQLException;

		/**
		 * adds a table cell to the response document and calls readCell
		 * @param con
		 * @param objectNode
		 * @param columnName
		 * @param columnNr
		 * @throws SQLException
		 */
		void addCell (Connection con, Element objectNode, String columnName, int columnNr) throws SQLException{
			// JDBC columns are 1-based, so the zero-based position in columns is shifted by one;
			// each cell gets its own C element under the row.
			readCell(con, columnName, columnNr+1, resultSet, objectNode.addElement("C"));
		}

		void readFilter ( Connection con, ResultSet result, Element objectNode, String columnName) throws SQLException {
			// The value query for the Available list selects a single column, so the cell is
			// always read from index 1.
			readCell(con, columnName, 1, result , objectNode);
		}

                void setColumns(String [] columns) {
                    this.columns = columns;
                }



		public boolean isAllData() {
			return allData;
		}

		public void setAllData(boolean allData) {
			this.allData = allData;
		}

		/**
		 * creates a QueryData object and calls parseRequest to init the object
		 * @param requestStr
		 * @throws VelnonexException
		 */
		public QueryData (String requestStr) throws VelnonexException {
			Tracer.debug("QueryData: Constructor");

			// An empty request keeps allData false. Any other request sets it, but only text
			// starting with '<' is parsed as XML, so other non-empty text keeps the state left by
			// resetColumnsToDefault.
			if (requestStr.length() == 0) {
				allData = false;
				resetColumnsToDefault ();
			}  else {
				allData = true;
				resetColumnsToDefault ();

				if(requestStr.startsWith("<")){
					parseRequest(requestStr);
				}
			}
		}

		/**
		 * scans a xml request for queryable tablecolumns
		 * @param request
		 * @throws VelnonexException
		 */
		public void parseRequest (String request) throws VelnonexException {
			Tracer.debug("parseRequest: ");
			Element columnNode;
			List l;
			String filterString;

			// Clearing both first keeps placeholders and values from an earlier request out of
			// this one.
			filterValues.clear();
			filter = null;

			StringBuffer buffer = new StringBuffer();

			Document requestDoc = XmlUtil.getDocument(new StringReader(request));

			Element root =  requestDoc.getRootElement();
			Properties attributes = getAttributesAsProperties(root);

			// Stored for getColumnsForResponse; absent means null and the full column list is
			// reported.
			restrict = attributes.getProperty("restrict");
			String val = attributes.getProperty(MonitorHelper.ATTRIBUTE_IGNORE_USER_DEFINED_COLUMNS, "false");
			this.ignoreUserDefinedColumns = Boolean.parseBoolean(val);

			// A request with type="setColumns" switches allData off; any other type keeps the
			// value the constructor set.
			if ("setColumns".equals(attributes.getProperty("type")) ) {
				allData = false;
			}

			//scan the columns
			l = root.elements(COLUMN);

			// The array is rebuilt with one slot per Column element; parseColumnAttributes fills
			// slot i, so it must run before parseFilters reads columns[i].
			columns = new String[l.size()];

			for( int i = 0  ; i < l.size(); i++ ) {
				columnNode = (Element) l.get(i);
				this.parseColumnAttributes(columnNode, buffer, i);
				filterString = parseFilters (columnNode, columns[i]);
				buffer.append(filterString);

				// Every clause in the buffer begins with " AND ", which is five characters, so
				// dropping them removes the leading conjunction: " AND is_user=? " becomes
				// "is_user=? ". This runs after each column, so filter ends up covering all of
				// them and stays null when no column adds a clause.
				if ( buffer.length() > 5 ) {
					filter = buffer.substring( 5 );
				}
			}
		}

	  private String parseFilters(Element columnNode, String columnName) {
		  StringBuffer buffer = new StringBuffer();
		  Element filterNode;

		  // Builds one bracketed group per column: the first Filter opens " AND  ( " and each
		  // further one is joined with OR, so plain filters a and b give " AND  ( col=? OR col=?
		  // ) ", with a then b appended to filterValues.
		  List l = columnNode.elements(FILTER);
		  String filterStr;

		  if( !l.isEmpty() ) {
			  // Predefined filters are tried first; a null result means the element's text is an
			  // ordinary value compared for equality.
			  filterNode = (Element) l.get(0);
			  filterStr = parseDefinedFilter(filterNode, columnName);

			  if( filterStr == null ) {
				buffer.append(" AND ").append(" ( ").append(columnName).append("=? ");
				String filterValue = filterNode.getText();
				filterValues.add( new String []{ filterValue, columnName });

				//an empty filter value also matches NULL
				if(filterValue.isEmpty()) {
					buffer.append(OR).append(columnName).append(" IS NULL ");
				}
			  } else {
				  // A predefined condition is appended as returned; any value it needs was already
				  // pushed onto filterValues inside parseDefinedFilter, which keeps the
				  // placeholder order intact.
				  if( filterStr.trim().length() > 0 ) {
					buffer.append(AND).append(" ( ").append(filterStr);
				  }
			  }

			  for ( int i = 1; i < l.size(); i++ ) {
				filterNode = (Element) l.get(i);
				filterStr = parseDefinedFilter(filterNode, columnName);

				if( filterStr == null ) {
					buffer.append(OR).append(columnName).append("=? ");
					filterValues.add( new String []{ filterNode.getText(), columnName });
                                } else {
					if( filterStr.trim().length() > 0 ) {
						buffer.append(OR).append(filterStr);
					}
				}
			  }
			  // Closes the group opened for the first Filter element.
			  buffer.append(" ) ");
		  }
		  return buffer.toString();
	  }

        /**
         *
         * @param element
         * @return the Attributes of the supplied element as properties.
         */
        public static Properties getAttributesAsProperties(Element element) {
            // Each attribute becomes a string property; keys are case-sensitive, so lookups must
            // use the exact attribute name.
            Properties result = new Properties();
            Iterator iter = element.attributeIterator();
            while (iter.hasNext()) {
                Attribute att = (Attribute) iter.next();
                result.setProperty(att.getName(), att.getValue());
            }
            return result;
        }

	/**
	 * checks for expandable filter categories and adds
	 * according filter clauses to the result.
	 * @param columnNode
	 * @param result
	 */
	private void parseColumnAttributes ( Element columnNode, StringBuffer result, int column ) {
		// Records the column name and appends one condition for each min, max, like, lt or gt
		// attribute, pushing each bound value onto filterValues in the same order as its clause.
		Properties attributes = getAttributesAsProperties(columnNode);
		columns[column] = attributes.getProperty(NAME);
		// Names are checked against COLUMN_NAME_PATTERN because they are concatenated into the SQL
		// text. For example, is_user and (is_endTime)-(is_startTime) pass, while a name containing
		// a space or a quote throws IllegalArgumentException. A missing name stays null and is not
		// checked.
		if (columns[column] != null && !COLUMN_NAME_PATTERN.matcher(columns[column]).matches()) {
			throw new IllegalArgumentException("invalid column name: " + columns[column]);
		}

		//attention: sortOrder is a map, therefore doesn't need to start with Map<Integer = 1, String>
		if (attributes.containsKey("sortLevel")) {
			// sortLevel must be an integer string, or the Integer constructor throws
			// NumberFormatException; any sort value other than DESC, in any letter case, gives
			// ASC.
			Integer sortLevel = new Integer( attributes.getProperty("sortLevel") );
			String sort = attributes.getProperty("sort", "").trim();
			sortOrder.put(sortLevel, columns[column] + ("DESC".equalsIgnoreCase(sort) ? " DESC" : " ASC"));
		}

		if (attributes.containsKey("min")) {

			// min and max are inclusive bounds and lt and gt exclusive ones; all four bind their
			// value through a placeholder.
			result.append( AND + columns[column] + ">=? ");
			filterValues.add( new String []{ attributes.getProperty("min"), columns[column] } );
		}

		if (attributes.containsKey("max")) {

			result.append( AND + columns[column] + "<=? ");
			filterValues.add( new String []{ attributes.getProperty("max"), columns[column] } );
		}

		if (attributes.containsKey("like")) {
			String value = attributes.getProperty("like");
			// like puts the value straight into the SQL as a '%value%' match with single quotes
			// doubled, so it adds nothing to filterValues; an empty value adds no clause.
			if (value.length() > 0)
			result.append(AND + columns[column] + LIKE + "'%" + value.replace("'", "''") + "%'");
		}

                if (attributes.containsKey("lt")) {
			result.append( AND + columns[column] + "<? ");
			filterValues.add( new String []{ attributes.getProperty("lt"), columns[column] } );
		}

		if (attributes.containsKey("gt")) {
			result.append( AND + columns[column] + ">? ");
			filterValues.add( new String []{ attributes.getProperty("gt"), columns[column] } );
		}
	}

	/**
	 * Creates filters from predefined filter categories like lastDay for
	 * datecolumns.
	 * @param filterNode
	 * @return
	 */
	private String parseDefinedFilter (Element filterNode, String columnName) {
		// Returns the SQL condition for a known defined name and null otherwise; the date ranges
		// push their cutoff onto filterValues before returning the placeholder.
		String defined;

		Properties attributes = getAttributesAsProperties( filterNode );
		defined = attributes.getProperty("defined", "");

		Tracer.debug("parseDefinedFilter: filterName = " + defined );


		if (defined.equals("Retry")){
			// Retry matches every row with a positive status, uses no placeholder, and ignores the
			// column the filter sits on.
			return " is_status>0 ";
		} else if (defined.equals("lastDay")) {
			// The cutoff is passed as epoch milliseconds, which prepareStatement binds with
			// setLong for DATE columns.
			filterValues.add(new String[]{getDateBeforeDays(1), columnName});
			return columnName + ">?";
		} else if (defined.equals("last7Days")) {
			filterValues.add( new String []{ getDateBeforeDays(7), columnName} );
			return columnName + ">?";
		} else if (defined.equals("last30Days")) {
			filterValues.add( new String []{ getDateBeforeDays(30), columnName} );
			return columnName + ">?";
		} else { //not a predefined filter but ordinary
			return null;
		}
	}

	private String getDateBeforeDays(int days){
		// Counts back from the current moment and keeps the time of day, so with days 7 the result
		// is the millisecond value of the same clock time seven calendar days ago in the default
		// time zone.
		Calendar cal = Calendar.getInstance();
		cal.setLenient(true);
		cal.add(Calendar.DATE, (-1)*days);
		return Long.toString(cal.getTime().getTime());
	}

	public String getId () {
		return id;
	}

	public void setId (String id) {
		this.id = id;
	}

	public String getTableNames() {
		return tableNames;
	}

	/**
	 * creates the expression to order the result table retrieved
	 * from server
	 * @return
	 */
	public String getSqlOrderClause(){
		// Joins sort terms in ascending sortLevel: level 2 on is_time with DESC and level 1 on
		// is_user give " ORDER BY is_user ASC , is_time DESC"; no levels give the empty string.
		StringBuffer buffer;
		String expression = "";

		if (!sortOrder.isEmpty()) {
			Iterator<Integer> it = sortOrder.keySet().iterator();
			buffer = new StringBuffer(ORDER + sortOrder.get( it.next()));

			while ( it.hasNext() ) {
				buffer.append(" , ").append( sortOrder.get (it.next()) );
			}
			expression = buffer.toString();
		}
		Tracer.debug("orderExpression: expression = " + expression);
		return expression;
	}

	public String[] getColumnsForResponse(){
		// A restrict column takes precedence over the parsed column list.
		if (restrict != null)
			return new String[]{restrict};
		return columns;
	}


	public String[] getColumns(){
		return columns;
	}

	public String getColumnsAsSqlSelectListString () {
		return getColumnsAsSqlSelectListString(columns);
	}

	/**
	 * Falls back to * when columns is null or empty. Each entry after the first that contains '-',
	 * such as a difference of two columns, also gets an alias wrapped in the ${enclosure.start}
	 * and ${enclosure.end} markers, which are written literally.
	 */
	public static String getColumnsAsSqlSelectListString(String[] columns) {
		Tracer.debug("getColumnsAsString: ");
		String col=" * ";

		if (columns!= null && columns.length != 0) {
			StringBuffer buffer = new StringBuffer(columns[0]);

			for (int i=1; i < columns.length; i++) {
				buffer.append(" , ").append(columns[i]);
				if (columns[i].contains("-")){
					buffer.append(" AS ").append("${enclosure.start}").append(columns[i]).append("${enclosure.end}");
				}
			}

			col=buffer.toString();
		}
		Tracer.debug("getColumnsAsString: columns = " + col );
		return col;
	}

	/**
	 * Same as getColumnsAsSqlSelectListString, except that every column is wrapped in double
	 * quotes so identifiers keep the case they are written in.
	 */
	public static String getColumnsAsSqlSelectListStringWithQuotes(String[] columns) {
		Tracer.debug("getColumnsAsStringWithQuotes: ");
		String col=" * ";

		if (columns!= null && columns.length != 0) {
			StringBuffer buffer = new StringBuffer("\"" + columns[0] + "\"");

			for (int i=1; i < columns.length; i++) {
				buffer.append(" , ").append("\"" + columns[i] + "\"");
				if (columns[i].contains("-")){
					buffer.append(" AS ").append("${enclosure.start}").append(columns[i]).append("${enclosure.end}");
				}
			}

			col=buffer.toString();
		}
		Tracer.debug("getColumnsAsStringWithQuotes: columns = " + col );
		return col;
	}

	/**
	 * adds a XML columns element to a given columnsElement with the column name
	 * and either its data type or an empty like attribute.
	 * @param columnsElement
	 * @param columnName
	 * @return
	 */
	public Element addColumnElement(Element columnsElement, String columnName){
		// Columns with no known type or a string type get an empty like attribute; date, boolean
		// and formatted-long columns get a type attribute instead, and LONG or INTEGER columns get
		// neither.
		Element columnElement = columnsElement.addElement(COLUMN).addAttribute("name", columnName);
		Object cType = getType(columnName);

            if (cType == null || STRING.equals(cType)) {
                columnElement.addAttribute("like", "");
            } else if (DATE.equals(cType)) {
                columnElement.addAttribute(TYPE, JAVA_DATE);
            } else if (BOOLEAN.equals(cType)) {
                columnElement.addAttribute(TYPE, "i18n");
            }else if (FORMATTED_LONG.equals(cType)){
                columnElement.addAttribute(TYPE, JAVA_LONG);
            }

		return columnElement;
	}

        public Object getType(String columnName){
            // Upper-cases the name to match the keys of columnTypes; returns null for an unknown
            // column and throws on a null name.
            return columnTypes.get(columnName.toUpperCase());
        }

        public void setResultSet(ResultSet result){
            if (Tracer.isDebugEnabled()) {
		Tracer.debug("setResultSet");
            }

            resultSet = result;
        }

        public ResultSet getResultSet(){
            return resultSet;
        }

	/**
	 * Clears the field after closing, so hasResultSet reports false and a second call does
	 * nothing.
	 */
	public void closeResultSet() throws SQLException {
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
	}

	/**
	 * Prefixes the filter with WHERE, or returns the empty string when no filter is set, so the
	 * result can always be appended to a statement.
	 */
	public String getSqlWhereClause(){
		String expression = "";

		if (filter != null) {
			expression = WHERE  + filter;
		}

		if (Tracer.isDebugEnabled()) {
                    Tracer.debug("whereExpression: expression = " + expression);
                }

		return expression;
	}

	public Document getResultAsXml( Connection con )  throws SQLException {
		// Uses amount as it stands: getResultAsXml(con, amount) sets it first, while a direct call
		// keeps the value left from before, with WAITING meaning no limit.
		Tracer.debug("getResultAsXml: amount = " + amount + " columnCount:"  + columns.length );
		Document tableDoc = DocumentHelper.createDocument();
		Element tableElement;
		Element rowElement;
		//create Root Element
		tableElement = tableDoc.addElement("Result").addAttribute("id", id);

		// firstTime is cleared only after every cell of the row has been added.
		firstTime = true;
		while ( next() ) {
			rowElement = tableElement.addElement("R");

			for (int i=0; i < columns.length; i++) {
				this.addCell(con, rowElement, columns[i], i);
			}

			firstTime = false;
		}

		return tableDoc;
	}


	/**
	 * 	Move the cursor to the next row
	 * 	then check if we are not already beyond the requested range.
	 * @return
	 */
	protected boolean next() throws SQLException {
		// amount counts down the rows still allowed: with amount 3 the first three rows are
		// returned, and the fourth call stops after moving the cursor once more. Only WAITING
		// (-10) means no limit; any other value, including 0 or another negative, limits the rows.
		if( amount != WAITING ) {
			//a limited number of rows is requested
			return resultSet.next() && amount-- > 0;
		}
		// return all rows 
		return resultSet.next();
	}

	/**
	 * Row limit for next(); it starts at WAITING, which means all rows.
	 */
	int amount = WAITING;

	static {
		// Keys are stored upper-cased, so a lookup succeeds for any case of the name once the name
		// is upper-cased.
		columnTypes.put("is_workflowName".toUpperCase(), STRING);
		columnTypes.put("is_globalPId".toUpperCase(), STRING);
		columnTypes.put("is_moduleName".toUpperCase(), STRING);
		columnTypes.put("is_moduleType".toUpperCase(), STRING);
		columnTypes.put("is_inputModule".toUpperCase(), STRING);
		columnTypes.put("is_outputModule".toUpperCase(), STRING);
		columnTypes.put("is_fileName".toUpperCase(), STRING);
		columnTypes.put("is_message".toUpperCase(), STRING);
		columnTypes.put("is_owner".toUpperCase(), STRING);
		columnTypes.put("is_user".toUpperCase(), STRING);
		columnTypes.put("is_operation".toUpperCase(), STRING);
		columnTypes.put("is_objectName".toUpperCase(), STRING);

		columnTypes.put("is_previousModule".toUpperCase(), STRING);
		columnTypes.put("is_nextModule".toUpperCase(), STRING);
		columnTypes.put("is_type".toUpperCase(), STRING);
		columnTypes.put("is_tag".toUpperCase(), STRING);

		columnTypes.put("is_branch".toUpperCase(), STRING);
		columnTypes.put("is_node".toUpperCase(), STRING);

		columnTypes.put("is_userDefined1".toUpperCase(), STRING);
		columnTypes.put("is_userDefined2".toUpperCase(), STRING);
		columnTypes.put("is_userDefined3".toUpperCase(), STRING);
		columnTypes.put("is_userDefined4".toUpperCase(), STRING);
		columnTypes.put("is_userDefined5".toUpperCase(), STRING);

		columnTypes.put("is_serverName".toUpperCase(), STRING);

		columnTypes.put("is_workflowId".toUpperCase(), LONG);
		columnTypes.put("is_inputSize".toUpperCase(), FORMATTED_LONG);
		columnTypes.put("is_outputSize".toUpperCase(), FORMATTED_LONG);
		columnTypes.put("is_fileSize".toUpperCase(), FORMATTED_LONG);

		columnTypes.put("is_durationTime".toUpperCase(), LONG);
		columnTypes.put("is_durationTimeWithWait".toUpperCase(), LONG);
		columnTypes.put("is_plannedTime".toUpperCase(), LONG);
		columnTypes.put("is_plannedTimeWithWait".toUpperCase(), LONG);

		columnTypes.put("is_startTime".toUpperCase(), DATE);
		columnTypes.put("is_endTime".toUpperCase(), DATE);
		// A derived column, the difference of two date columns, is typed as a formatted long.
		columnTypes.put("(is_endTime)-(is_startTime)".toUpperCase(), FORMATTED_LONG);
		columnTypes.put("is_time".toUpperCase(), DATE);
		columnTypes.put("is_lastConnection".toUpperCase(), DATE);
		columnTypes.put("is_nextStartTime".toUpperCase(), DATE);
		columnTypes.put("is_validity".toUpperCase(), DATE);
		columnTypes.put("is_validityClient".toUpperCase(), DATE);
		columnTypes.put("is_licenceDuration".toUpperCase(), DATE);
		columnTypes.put("is_licenceLastUpdate".toUpperCase(), DATE);


		columnTypes.put("is_success".toUpperCase(), BOOLEAN);

		columnTypes.put("is_status".toUpperCase(), INTEGER);
		columnTypes.put("is_statusActive".toUpperCase(), INTEGER);
		columnTypes.put("is_priority".toUpperCase(), INTEGER);
		columnTypes.put("is_useByIS".toUpperCase(), INTEGER);
		columnTypes.put("is_webserviceStatus".toUpperCase(), INTEGER);

                // Priority Constants
                priorities.put("high", "0");
                priorities.put("normal", "1");
                priorities.put("low", "2");
                priorities.put("lower", "3");
                priorities.put("lowest", "4");
                priorities.put("higher", "5");
                priorities.put("highest", "6");

                // The empty name and -1 map to each other, so an unset priority converts both
                // ways.
                priorities.put("", "-1");
                priorities.put("-1", "");

                priorities.put("0", "high");
                priorities.put("1", "normal");
                priorities.put("2", "low");
                priorities.put("3", "lower");
                priorities.put("4", "lowest");
                priorities.put("5", "higher");
                priorities.put("6", "highest");

	}

        public String getResultAsXml( Connection con, int amount ) throws SQLException {
            Tracer.debug("getResultAsXml: amount = " + amount);
            // Stores the limit in the field that next() counts down, then serialises the Result
            // document as UTF-8.
            this.amount = amount;

            return XmlUtil.serializeUTF8(getResultAsXml( con ));

        }

        public  String getResultAsXml(Connection con, int offset, int amount) throws SQLException {
		Tracer.debug("getResultAsXml: start = " + offset);
		// offset is the number of rows to skip: absolute(offset) puts the cursor on row offset, so
		// the first row read is offset+1, e.g. offset 20 and amount 10 give rows 21 to 30. A value
		// below 1 starts before the first row. Both calls need a scrollable result set.
		if (resultSet == null) {
			Tracer.error("getResultAsXml: resultSet ==  null, return");
			return "";
		} else if ( offset < 1 ){
			resultSet.beforeFirst();
		} else {
			resultSet.absolute(offset);
		}
		return getResultAsXml(con, amount);
	}

	public boolean hasResultSet() {
		return resultSet != null;
	}

	/**
	 * Binds filterValues to parameters 1 to n in list order, converting each value by its column's
	 * type. Unknown and string columns bind as strings, and values for long, date and
	 * formatted-long columns must parse as a long.
	 */
	public void prepareStatement(Connection con, PreparedStatement statement) throws SQLException  {
		String[] val;
		Object colType;

		Tracer.debug("prepareStatement:");
		for( int i = 0; i < filterValues.size(); i++) {
			val = filterValues.get(i);
                        colType =  columnTypes.get(val[1].toUpperCase());

			if(colType == null || colType.equals(STRING)) {
				statement.setString( i + 1, val[0] );
                        } else  if (colType.equals(LONG) || colType.equals(DATE)
					|| colType.equals(FORMATTED_LONG) ) {
                                statement.setLong( i + 1, Long.parseLong(val[0]) );
                        } else if (colType.equals(BOOLEAN)) {
                                statement.setBoolean(i+1, Boolean.parseBoolean(val[0]));
                        } else if (colType.equals(INTEGER)) {
                                // Status names are mapped back to the negative codes defined at
                                // the top of the class.
                                if(val[1].equalsIgnoreCase("is_status")){
                                    if (val[0].equals(STATUS_QUEUED)) {
                                        statement.setInt(i+1, QUEUED);
                                    } else if (val[0].equals("Error")) {
                                        statement.setInt(i+1, ERROR);
                                    } else if (val[0].equals("Waiting")) {
                                        statement.setInt(i+1, WAITING);
                                    } else if (val[0].equals(STATUS_PROCESSING)) {
                                        statement.setInt(i+1, PROCESSING);
                                    } else if (val[0].equals("Suspend")) {
                                        statement.setInt(i+1, SUSPEND);
                                    } else if (val[0].contains("Retry")) {
                                        // the retry count precedes the first '.'
                                        int retry = Integer.parseInt(val[0].substring(0, val[0].indexOf(".")));
                                        statement.setInt(i + 1, retry);
                                    }
                                } else if ( val[1].equalsIgnoreCase("is_priority") ) {
                                    // Converting String Priority to int for DB Filter
                                    String res = priorities.get(val[0]);
                                    // An unknown priority name binds 1, the same default that
                                    // getPriority(String) uses.
                                    if (res != null)
                                        statement.setInt(i + 1, Integer.parseInt(res));
                                    else statement.setInt(i + 1, 1);
                                }

                                // These are separate ifs rather than an else chain, but each one
                                // tests a different column name, so at most one of them binds the
                                // parameter.
                                if(val[1].equalsIgnoreCase("is_statusActive")){
					if(val[0].equals("true")){
						statement.setInt(i+1, 1);
					} else if (val[0].equals("false")){
						statement.setInt(i+1, 0);
					} else if (val[0].equals("workflowNotActive")) {
                                            statement.setInt(i + 1, 2);
                                        }
				}

                                // For is_webserviceStatus, faulty binds 2 and workflowNotActive
                                // binds 3, one higher than workflowNotActive for is_statusActive.
                                if(val[1].equalsIgnoreCase("is_webserviceStatus")){
					if(val[0].equals("true")){
						statement.setInt(i+1, 1);
					} else if (val[0].equals("false")){
						statement.setInt(i+1, 0);
					} else if (val[0].equals("faulty")){
						statement.setInt(i+1, 2);
                                        } else if (val[0].equals("workflowNotActive")) {
                                            statement.setInt(i + 1, 3);
                                        }
				}
			}
		}
	}

    /**
     * Inserts a new filter option inside the filter clause which filters  only 
     * for this columnName value restrained by the values
     * @param columnName
     * @param values 
     */
    public void setFilter(String columnName, Set<String> values) {      
        // A blank column name is logged together with an exception, for its stack trace, and the
        // call is ignored.
        if (StringUtils.isBlank(columnName)) {
            Tracer.debug("Missing column name!", new IllegalArgumentException("columnName is not set!"));
            return;
        }
        // Builds (col='a' OR col='b') with quotes doubled inside each value; these literals add
        // nothing to filterValues, so placeholder binding is unaffected.
        StringBuilder buff = new StringBuilder("(");
        int size = values.size();        
        for (String value: values){
            buff.append(columnName).append("='").append(StringUtils.replace(value, "'", "''")).append("'");
            --size;
            if (size > 0){
                buff.append(" OR ");
            }else {// last value
                buff.append(")");
            }
        }
        // An empty set leaves only the opening bracket, length 1, and the filter stays as it was;
        // otherwise the group is ANDed onto any existing filter.
        if (buff.length() > 1){
            if (StringUtil.isSet(filter)){
                filter = filter + " AND " + buff.toString();
            }else {
                filter = buff.toString();
            }
        }
    }

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * scans the result for available column values and adds them to the given objectNode
	 */
	public void addFilters( Connection con, ResultSet values, Element objectNode, String columnName) throws SQLException {
		// Each row of values becomes an Available element, and the result set is closed here, so
		// the caller must not read it afterwards.
		Tracer.debug("addFilters: ");

		while (values.next()) {
			Element filter = objectNode.addElement(AVAILABLE);
			this.readFilter(con, values, filter, columnName);
		}
		values.close();
	}

	/**
	 * adds predefined filters like 'last 7 days' for date columns
	 * @param objectNode
	 * @param columnName
	 */
	public void addDefinedFilters (Element objectNode, String columnName, Object type) {
		// Only DATE columns get choices; the three defined names are the ones parseDefinedFilter
		// turns into date conditions.
		Tracer.debug("addDefinedFilters: columnName = " + columnName + ", type = " + type);
		if (type.equals(DATE)) {
			 objectNode.addElement(AVAILABLE).addAttribute("defined", "lastDay");
			 objectNode.addElement(AVAILABLE).addAttribute("defined", "last7Days");
			 objectNode.addElement(AVAILABLE).addAttribute("defined", "last30Days");
		}
	}

	/**
	 * reads the value of the given column index from the row as string
	 * @param columnName
	 * @param row
	 * @return
	 */
	String readMinMax (String columnName, ResultSet row, int columnIndex) throws SQLException {
		// Returns the raw string of the given 1-based column, or null for SQL NULL.
		return row.getString(columnIndex);
	}

	void updateSourceData (){

	}

    /**
     *
     * @param rowCount the rowCount to set
     */
    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     *
     * @return the rowCount
     */
    public long getRowCount() {
        return rowCount;
    }

    /**
     *
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    public List<String[]> getFilterValues() {
        // Callers get a read-only view, which still reflects later changes made by parseRequest.
        return Collections.unmodifiableList(filterValues);
    }

    /**
     * set list of filterValues 
     * @param filterValues
     */
    public void setFilterValues(List<String[]> filterValues) {
        // Replaces the list itself, so its order must match the placeholders in filter.
        this.filterValues = filterValues;
    }

    /**
     *
     * @return the restrict
     */
    public String getRestrict() {
        return restrict;
    }

    public void setRestrict(String restrict) {
        this.restrict = restrict;
    }

    /**
     * retrieve sortOrder 
     * @return
     */
    public Map<Integer, String> getSortOrder() {
        // Returns the live map, so changes made by a caller change the ORDER BY clause.
        return sortOrder;
    }

    /**
     * set sortOrder list (map)
     * @param sortOrder
     */
    public void setSortOrder(Map<Integer, String> sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    @Override
    public String toString() {
        // Reflection-based, so it lists every instance field, the result set included.
        return ToStringBuilder.reflectionToString(this, 
                ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     *
     * @return the ignoreUserDefinedColumns
     */
    public boolean isIgnoreUserDefinedColumns() {
        return ignoreUserDefinedColumns;
    }
}
