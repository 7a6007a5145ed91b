package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.StringUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provide query preparing function
 *
 */
public class QueryPrepareHandlerImpl implements QueryPrepareHandler {
	
	
	
	private final Logger logger = LoggerFactory.getLogger(QueryPrepareHandlerImpl.class);
	
	private Connection connection;
	/**
	 * A parser built once, on first need, when a caller passes none.
	 */
	private SimpleXmlParser simpleXmlParser;
	
	public QueryPrepareHandlerImpl(Connection con) {
		connection = con;
	}

  /**
   * prepare for querying
   * 
   * @param startPosition
   *          the start position for the prepare satements
   * @param elements
   *          a list of {@link Element}s with the attributes
   * @param statement
   *          the prepared statement
   * @param processingHint
   *          indicating {@link QueryBuilder#getProcessingHint()}.
   *          previous procession (for subselects)
   * @param simpleXmlParser
   *          maybe {@code null} only required to resolve the types
   * @return the next position in the statement index
   * @throws SQLException
   */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public int doPrepare(int startPosition, List elements,
      PreparedStatement statement, int processingHint,
      QueryBuilder queryBuilder,SimpleXmlParser simpleXmlParser) throws SQLException {

    // Nothing to bind, so the start position comes back unchanged.
    if (elements == null) {
      return startPosition;
    }

    // the position indicator in the PreparedStatement
    int i = startPosition;
    ListIterator iterator = elements.listIterator();

    while (iterator.hasNext()) {
      Element element = (Element)iterator.next();

      if (element.isAttribute(7)) {
        // a list of values, each bound to its own position
        List valist = (List)element.getAttribute(7);
        Object blobObject = null;
        // Each list entry takes its own position: three entries from position 2 use 2, 3 and 4,
        // and 5 is returned. A null or "@null" entry binds NULL.
        for (Object object : valist) {
          blobObject = object;
          if (blobObject == null
              || String.valueOf(blobObject).equalsIgnoreCase("@null")) {
            statement.setString(i, null);
          } else if (blobObject instanceof Blob)  {
             statement.setBlob(i, (Blob)blobObject);
          } else {
            statement.setObject(i, blobObject);
          }
          i++;
        }
      } else if (element.isAttribute(1)) {
      i = prepareValueAttribute(element, i, statement,
          processingHint, queryBuilder,simpleXmlParser);

    } else {
      // handle the subselets
      Object ob = element.getAttribute(5);
      // Attribute 5 is passed on as a subselect builder. A null or non-prepared one binds nothing.
      i = handleSubSelect(ob, i, startPosition, statement, processingHint,
          queryBuilder,simpleXmlParser);
    

    }

  }

    return i;
  }

  /**
   * prepare an Element with a value attribute.
   * 
   * @param element
   *          the Element
   * @param position
   *          the current position
   * @param statement
   *          the prepared statement
   * @param processingHint
   *          indicating {@link QueryBuilder#getProcessingHint()}.
   *          previous procession (for subselects)
   * @param simpleXmlParser
   *          maybe {@code null} only required to resolve the types
   * @return the next position in the statement index
   * @throws SQLException
   */
  private int prepareValueAttribute(Element element, int position, 
	      PreparedStatement statement, int processingHint, QueryBuilder queryBuilder,SimpleXmlParser simpleXmlParser
	      ) throws SQLException 
  {
	  int i = position;
	  Object value = element.getAttribute(1);
	  
	  Object function = element.getAttribute(9);
	  Object format = element.getAttribute(10);
	  Object operator = element.getAttribute(2);
	  String operatorVal = String.valueOf(operator);
	  // The value attribute must be non-null here, since its class is logged.
	  logger.debug("doPrepare:{} {}",i,value.getClass().getName());		  

	  // Skipped only when the element is marked skip for this very processing hint. A skipped
	  // element uses no position.
	  if (!element.isSkip() || element.getSkip() != processingHint) {			  
		  // For "@null", nothing is bound when the operator starts with IS, yet the position still
		  // advances.
		  if (String.valueOf(value).equalsIgnoreCase("@null")) {
			  // handle null situation
	    	  if (!operatorVal.trim().toUpperCase().startsWith(" IS ".trim())) {
	    		  statement.setObject(i, null);
	    	  }
		  } 
		  else {

			  // fall back to an own parser if none is given
			  if ((simpleXmlParser == null) && (this.simpleXmlParser == null)) {
				  // The caller's parser wins; otherwise one parser is built here and kept for
				  // later calls.
				  this.simpleXmlParser = new SimpleXmlParser(connection , new MetaDataAccessorImpl(), null);
			  }				 

		      int sqlType = getSqlType(element, queryBuilder, Optional.ofNullable(simpleXmlParser) .orElseGet(() -> this.simpleXmlParser));
		      setPrepareStatement(value, statement, i, sqlType, function, format);
		  }		       
		   i++;
	    }
	    return i;
  }

  /**
   * Order decides the binding: Blob first, then function plus format as a string, then the type-0
   * text check, then the two timestamp types, then setObject.
   */
  private void setPrepareStatement(Object value, PreparedStatement statement, int i, int sqlType, Object function, Object format)
			throws SQLException {
		if (value instanceof Blob) {
			statement.setBlob(i, (Blob) value);
		} else if (StringUtil.isSet((String) function) && StringUtil.isSet((String) format)) {
			// With both function and format set, the value goes in as a string.
			statement.setString(i, QueryRoot.stringFrom(value));
		} else if (shouldSetAsTimestamp(sqlType, value)) {
			// Only reached for type 0, which getSqlType also returns when the lookup fails. The
			// text is parsed a second time here, and parse reads only a leading match, so trailing
			// fractional seconds are dropped.
			Date dateValue = setChartTimestamp(value.toString());
			statement.setTimestamp(i, dateValue != null ? new Timestamp(dateValue.getTime()) : null);
		} else if (sqlType == -101) {
			// timestamp with time zone
			String timestampString = value.toString();

			setTimestampWithTimeZone(timestampString, statement, i);
		} else if (sqlType == 93) {
			// timestamp
			Timestamp timestamp = Timestamp.valueOf(value.toString());

			// Type 93 is java.sql.Types.TIMESTAMP. Timestamp.valueOf needs yyyy-[m]m-[d]d
			// hh:mm:ss[.f...] and throws IllegalArgumentException otherwise.
			statement.setTimestamp(i, timestamp);
		} else {
			// Every other type is left to the driver's own conversion.
			statement.setObject(i, value);
		}
	}

	private boolean shouldSetAsTimestamp(int sqlType, Object value) {
		return sqlType == 0 && setChartTimestamp(value.toString()) != null;
	}
  

    /**
     * Manually convert a Chart Data timeStamp.
     *
     * @param timeStamp The timeStamp string to be parsed.
     * @return A Date if the conversion is successful; otherwise, null.
     */
    private static Date setChartTimestamp(String timeStamp) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe. Any parse failure
        // yields null.
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.parse(timeStamp);
        } catch (Exception e) {
        }    return null;
    }
    
	/**
	 * Set the timestamp including the timezone depending on timeStampString.
	 *
	 * @param timeStampString The timestamp string to be set.
	 * @param statement The PreparedStatement to set the timestamp.
	 * @param i The index of the parameter where the timestamp will be set.
	 * @throws SQLException If an error occurs while setting the timestamp.
	 */
	private static void setTimestampWithTimeZone(String timeStampString, PreparedStatement statement, int i) throws SQLException {
	    try {
	        // A '+' or a trailing negative offset without 'T' needs the exact pattern yyyy-MM-dd HH:mm:ss.SSSXXX: three fraction
	        // digits and an offset like +02:00. A 'T' selects the ISO offset form. Other strings
	        // go to Timestamp.valueOf.
	        if ((timeStampString.contains("+") || timeStampString.matches(".*-\\d{2}:\\d{2}$"))
	        		&& !timeStampString.contains("T")) {
	        	OffsetDateTime offsetDateTime = parseOffsetDateTime(timeStampString);
	            statement.setObject(i, offsetDateTime);

	        } 
	        else if (timeStampString.contains("T")) {
	            OffsetDateTime offsetDateTime = parseOffsetDateTimeWithTimeZone(timeStampString);
	            statement.setObject(i, offsetDateTime);
	        }
	        else {
	        	Timestamp timestamp = Timestamp.valueOf(timeStampString);
	            statement.setTimestamp(i, timestamp);
	        }
	    } 
	    catch (Exception e) {
	        // Every parse or bind failure surfaces as one SQLException.
	        throw new SQLException("Error setting timestamp with time zone", e);
	    }
	}

	private static final DateTimeFormatter ISO_OFFSET_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
	private static final DateTimeFormatter CUSTOM_OFFSET_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSSXXX");

	private static OffsetDateTime parseOffsetDateTimeWithTimeZone(String timeStampString) {
		return OffsetDateTime.parse(timeStampString, ISO_OFFSET_DATE_TIME_FORMATTER);
	}

	private static OffsetDateTime parseOffsetDateTime(String timeStampString) {
		return OffsetDateTime.parse(timeStampString, CUSTOM_OFFSET_DATE_TIME_FORMATTER);
	}

	private int handleSubSelect(Object ob, int i, int startPosition,
      PreparedStatement statement, int processingHint, QueryBuilder queryBuilder,SimpleXmlParser simpleXmlParser) throws SQLException {
    if ((ob != null) && (((QueryBuilder)ob).isPrepared())) {
      QueryBuilder qb = (QueryBuilder)ob;
      // Subselect fields are skipped for hints 0 and 3, and its conditions for hint 1. The outer
      // processingHint is what gets passed down.
      if (qb.getProcessingHint() != 0
          && qb.getProcessingHint() != 3) {
        // not in case of select
        i = doPrepare(i, qb.getFields(), statement, processingHint,queryBuilder,simpleXmlParser);
      }
      if (qb.getProcessingHint() != 1) {
        // not in case of insert
        i = doPrepare(i, qb.getConditions(), statement, processingHint,queryBuilder,simpleXmlParser);
      }
    }
    return i;
  }
   

	/**
	 * Returns 0 when the element or its name is null, or when the lookup throws QueryException.
	 */
	private int getSqlType(Element element, QueryBuilder queryBuilder, SimpleXmlParser simpleXmlParser) {
		int zero = 0;
		return Optional.ofNullable(element)
				.map(Element::getRealNameOrName)
				.map(fieldName -> {
					try {
						String tableName = simpleXmlParser.findTableNameOfColumnName(fieldName,queryBuilder);
						return simpleXmlParser.getSqlType(getConnection(), tableName, fieldName);
					} catch (QueryException e) {
						logger.error("Failed to fetch getSqlType:",e);
						return zero;
					}
				})
				.orElse(zero);
	}
	
	private Connection getConnection() {
		return connection;
	}
	
}
