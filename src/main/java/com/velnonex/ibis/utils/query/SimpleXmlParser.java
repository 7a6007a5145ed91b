/*
 * Turns an XML request whose root element is queries into SQL statements, runs them over a JDBC
 * connection and streams an XML answer into a ResultSetOutput. parse walks the element children of
 * the root and routes each one down one of four paths. A properties=force element goes straight to
 * QueryExecutor.rawQuery, and type=call goes to parseCall for stored procedures.
 * type=preparedStatement is handled by doParsePreparedStatement, and every other type goes to
 * doParse. doParse delegates to parseQuery, which fills a QueryBuilder from the tables, fields,
 * criterias, group, having, sortOrders and tail elements, typing literal values through
 * MetaDataAccessor lookups when an accessor is present. The _builder field and the subSelects map
 * carry state from one query element to the next, so a named subselect must be declared before a
 * later table, field or condition refers to it.
 */
package com.velnonex.ibis.utils.query;

import com.google.common.base.Joiner;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a simple extern query protocol using XML File
 */
public class SimpleXmlParser implements Parser {
    /** Logger instance **/
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleXmlParser.class);
    /**
     * Source of case-aware QueryBuilder instances; doParse asks it for a fresh builder for every
     * query whenever a connection is available.
     */
    private final ConnectorComponentFactory componentFactory;
    /**
     * Validates tables and table/column pairs; its ValidationExceptions are converted to
     * QueryExceptions in parseQuery and createQueryException.
     */
    private final QueryValidatorImpl queryValidator;
    /**
     * May be null. When it is null, values are never typed from column metadata but passed as
     * keywords, tables are not validated, and the case-sensitive name lookups are skipped.
     */
    private final MetaDataAccessor metaDataAccessor;
    private final DBConnector _dbConnector;
    /**
     * Connection given at construction. parseTables and getTableNameFromMetaData read this field,
     * whereas most other methods use the connection passed to parse.
     */
    private final Connection connection;
    /**
     * Chosen once in the constructor from the DBConnector's driver class, or the default closer
     * without a connector; parse uses it to close every result set it reads.
     */
    private final ResultSetCloser resultSetCloser;
    /**
     * Replaced by doParse for each normal query, while the prepared-statement path reconfigures
     * the current instance; after parse it holds the builder of the last query processed, which
     * getLastQueryString reads.
     */
    private QueryBuilder _builder;
    private boolean _ignoreErrors;
    /**
     * When true, field values and right-hand condition values are trimmed before they are
     * converted or added.
     */
    private boolean _trimValues;
    private boolean _alwaysEnvelope;
    /**
     * When set, encode re-decodes strings from their server-encoding bytes using this charset.
     */
    private String _encoding;
    /**
     * Copied into every builder this class configures; a null value is stored as well.
     */
    private String _quotationToken;
    private String _enclosureToken;
    /**
     * Cached by the constructor or getDBType after the first successful guess; stays null while no
     * connection has been seen.
     */
    private DatabaseProductName dbType;
    private static final String VARCHAR = "VARCHAR";
    private static final String DBPRODUCT_NAME_NOT_SET = "DbProductName could not be set in querybuilder class";
    /**
     * Prefixes recognised by addQuotesToTimestamp; a value starting with one of them has only the
     * part after its first space quoted.
     */
    private static final String[] timestampList = {"TIMESTAMP", "TIMESTAMPTZ"};
    private static final int TIMESTAMP_WITH_TIMEZONE = -101;
    /**
     * Holds a list of QueryBuilders which hold subselects
     */
    private final HashMap subSelects;


    /**
     * Leaves connection, metadata accessor and DBConnector null, so a plain QueryBuilder and the
     * default ResultSetCloser are used and metadata-based value conversion is off.
     */
    public SimpleXmlParser() {
        this(null, null, null);
    }

    /**
     * Constructor taking a JDBC Connection and a MetaDataAccessor instance.
     * Both can be null, but some features and checks are disabled if they are.
     * @param connection A JDBC connection instance, may be null.
     * @param metaDataAccessor A MetaDataAccessor instance, may be null.
     */
    public SimpleXmlParser(Connection connection, MetaDataAccessor metaDataAccessor, DBConnector dbConnector) {
        this.subSelects = new HashMap();
        this.componentFactory = CaseAwareComponentFactory.getInstance();
        this.connection = connection;
        this.metaDataAccessor = metaDataAccessor;
        // The product name is guessed eagerly; a SQLException only leaves dbType null, and
        // getDBType repeats the lookup later.
        try {
            if (connection != null) {
                dbType = IBISJDBC.guessDatabaseType(connection.getMetaData());
            }
        } catch (SQLException e) {
            LOGGER.debug("DbProductName could not be set");
        }
        // Any SQLException while creating the case-aware builder falls back to a plain
        // QueryBuilder, so construction itself never fails on metadata errors.
        try {
            if (connection != null) {
                this._builder = componentFactory.createQueryBuilder(connection, getDBType(connection));
            } else {
                _builder = new QueryBuilder();
            }
        } catch (SQLException e) {
            _builder = new QueryBuilder();
        }
        // Reuses the value cached above when the first guess succeeded; a failure here is only
        // logged.
        try {
            if (connection != null) {
                _builder.setDbProductName(getDBType(connection));
            }
        } catch (SQLException e) {
            LOGGER.debug(DBPRODUCT_NAME_NOT_SET);
        }
        // The validator receives the same connection and accessor, either of which may be null.
        this.queryValidator = new QueryValidatorImpl(connection, metaDataAccessor, CaseAwareComponentFactory.getInstance());
        _dbConnector = dbConnector;
        // A DBConnector selects a closer matching its JDBC driver class; without one the default
        // closer is used.
        if (_dbConnector != null) {
            this.resultSetCloser = ResultSetCloserFactory.getResultSetCloser(_dbConnector.getDriverClassName());
        } else {
            this.resultSetCloser = ResultSetCloserFactory.getDefaultResultSetCloser();
        }
    }

    /**
     * Returns the cached product name if present, otherwise guesses it from the connection
     * metadata and caches it. With no connection it returns UNKNOWN without caching, so a later
     * call with a connection can still fill the cache. Once cached, the value is returned for any
     * connection passed in.
     */
    private DatabaseProductName getDBType(Connection connection) throws SQLException {
        if (dbType != null) {
            return dbType;
        }
        if (connection != null) {
            dbType = IBISJDBC.guessDatabaseType(connection.getMetaData());
            return dbType;
        } else {
            return DatabaseProductName.UNKNOWN;
        }
    }

    /**
     * If set to 'true', a failing query does not stop the parsing; an error element
     * is written to the output instead and the remaining queries are processed.
     * If the value is false, the exception is rethrown and no further queries are parsed.
     * @param ignoreErrors
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        _ignoreErrors = ignoreErrors;
    }

    /**
     * Sets the encoding for internal transformations
     * @param encoding to use, may be <code>null</code>
     */
    public void setEncoding(String encoding) {
        _encoding = encoding;
    }


    public void setTrimValues(boolean trimValues) {
        _trimValues = trimValues;
    }
    /**
     * @param alwaysEnvelope the alwaysEnvelope to set
     */
    public void setAlwaysEnvelope(boolean alwaysEnvelope) {
        _alwaysEnvelope = alwaysEnvelope;
    }

    /**
     * Sets the Quotation token
     * @param token to use
     */
    public void setQuotationToken(String token) {
        // A null token is stored but not pushed to the current builder, which keeps its previous
        // token until doParse copies the field again.
        _quotationToken = token;
        if (token != null) {
            _builder.setQuotationToken(token);
        }
    }

    /**
     * Sets the Enclosure token
     * @param token to use
     */
    public void setEnclosureToken(String token) {
        // Unlike the quotation token, the enclosure token is pushed to the builder even when null.
        _enclosureToken = token;
        _builder.setEnclosureToken(token);
    }

    public DBConnector getDbConnector() {
        return _dbConnector;
    }


    /**
     * Parses the Strings value. The target type is taken from the meta data of the table and column.
     *
     * @param tableName used to retrieve meta dat from
     * @param columnName of the type of the value
     * @param value the value as String
     * @param connection which can be given to supply additional meta data,
     * @throws QueryException
     */
    private Object parseString(String tableName, ColumnName columnName, Object value, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parseString: tableName:{} columnName:{} class:{}", new Object[]{tableName, columnName.getName(), value.getClass().getName()});
        }
        /** Handle Token while calling getSqlType */
        String nameWithoutToken = DBUtils.extractNameWithoutToken(columnName.getName(), _enclosureToken);
        int sqlType = getSqlType(connection, tableName, nameWithoutToken);
        // A type of Integer.MAX_VALUE from the metadata lookup is reported as a missing field
        // type, naming table, column and value.
        if (sqlType == Integer.MAX_VALUE) {
            throw new QueryException(QueryUtil.translate("MissingFieldSqlType",
                    tableName + "." + columnName.getName(), value.toString()));
        }
        try {
            // QueryUtil.getObject converts the value into the Java object for sqlType; any
            // exception is wrapped with the type name, value and table.column so the message shows
            // what failed to parse.
            Object object = QueryUtil.getObject(sqlType, value, connection, _dbConnector);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseString: return:{}", object.getClass().getName());
            }
            return object;
        } catch (Exception ex) {
            String typeString = QueryUtil.getTypeString(sqlType);
            throw new QueryException(QueryUtil.translate("FailedToParseFieldValue", value.toString(),
                    typeString, tableName + "." + columnName), ex);
        }
    }

    /**
     * Executes a DB method call.
     */
    private void parseCall(org.dom4j.Element query, QueryExecutor qe, OutputStream out, ResultSetOutput rso, String queryTimeout, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parseCall");
        }
        // Declared outside the try so the QueryException raised on failure can name the procedure;
        // it stays empty when reading the method element fails first.
        String methodName = "";
        CallableStatement stmnt = null;
        List<SQLXML> tempSqlXmlObjects = null; //temporary SQLXML objects created for use in current operation

        try {
            // Out-parameter keys in registration order: an Integer position for positional
            // parameters or a String name for named ones. After execution they are read back in
            // the same order and each becomes one value element.
            ArrayList outparameters = new ArrayList();
            // Counts the parameters processed so far. A positional parameter binds at i + 1
            // because JDBC indexes start at 1; when a return value is registered it takes index 1
            // and shifts every parameter by one, so the first parameter binds at 2.
            int i = 0;
            org.dom4j.Element method = query.element("method");
            methodName = method.attributeValue("name");
            org.dom4j.Element result = method.element("result");
            List parameters = method.elements("parameter");
            // useDefault is honoured only on Oracle. When true, every parameter is bound and
            // registered by position even if it has a name, and the flag is also passed to
            // rawCallableStatement.
            boolean useDefault = Boolean.parseBoolean(method.attributeValue("useDefault"))
                    && getDBType(connection).toString().equals(DatabaseProductName.ORACLE.toString());
            // A RESULTSET return type is treated specially only on SQL Server: no return slot is
            // registered and the result set is read from the statement's results after execution.
            boolean isResultSetExpected = result != null
                    && "RESULTSET".equalsIgnoreCase(result.attributeValue("type", VARCHAR))
                    && getDBType(connection).toString().equals(DatabaseProductName.SQL_SERVER.toString());
            // The second argument tells rawCallableStatement whether a return-value placeholder is
            // needed; it is false without a result element and in the SQL Server result-set case.
            stmnt = qe.rawCallableStatement(methodName, (result != null && !isResultSetExpected), parameters, useDefault);
            if (result != null && !isResultSetExpected) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("result");
                }
                String type = result.attributeValue("type", VARCHAR);
                // The return value always takes index 1 and its key is stored first, so it is
                // written before any OUT parameter value.
                stmnt.registerOutParameter(++i, QueryUtil.getType(type));
                outparameters.add(1);
            }
            Iterator iter = parameters.iterator();
            while (iter.hasNext()) {
                org.dom4j.Element parameter = (org.dom4j.Element) iter.next();
                // null="true", in any case, binds SQL NULL of the declared type instead of the
                // element text; the default is false.
                boolean setParameterInputNull = parameter.attributeValue("null", "false").equalsIgnoreCase("TRUE");
                String type = parameter.attributeValue("type", VARCHAR);
                String name = parameter.attributeValue("name");
                // Direction defaults to IN. INOUT parameters are both bound and registered, while
                // any other string is neither, yet still advances i.
                String direction = parameter.attributeValue("direction", "IN");
                String text = parameter.getText();
                int sqlType = QueryUtil.getType(type);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("parameter: {} name:{}  type: {}  direction: {}  "
                            + "text: {}  sqlType: {}", new Object[]{i, name, type,
                                direction, text, sqlType});
                }
                if ("IN".equals(direction) || "INOUT".equals(direction)) {
                    // BLOB text is decoded with Encoder.decodeToString and the resulting string's
                    // bytes, taken in the platform default charset by getBytes(), are bound.
                    if (sqlType == Types.BLOB) {
                        if (!setParameterInputNull) {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setBytes(name, Encoder.decodeToString(text).getBytes());
                            } else {
                                stmnt.setBytes(i + 1, Encoder.decodeToString(text).getBytes());
                            }
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    } else if (sqlType == Types.CLOB) {
                        // CLOB values are bound as plain strings from the element text.
                        if (!setParameterInputNull) {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setString(name, text);
                            } else {
                                stmnt.setString(i + 1, text);
                            }
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    } else if (sqlType == Types.SQLXML) {
                        // The list is created lazily, so the finally block only frees SQLXML
                        // objects when an SQLXML parameter was bound.
                        if (tempSqlXmlObjects == null) {
                            tempSqlXmlObjects = new ArrayList<SQLXML>();
                        }
                        Iterator<org.dom4j.Element> xmlParamIterator = parameter.elementIterator();
                        // Child elements of the parameter are serialised and appended to its text,
                        // so the XML can be written as markup inside the parameter. The SQLXML
                        // object is created on the executor's connection and kept for freeing in
                        // finally.
                        if (!setParameterInputNull) {
                            while (xmlParamIterator.hasNext()) {
                                org.dom4j.Element xmlParam = xmlParamIterator.next();
                                text += xmlParam.asXML();
                            }
                            SQLXML sqlXmlObject = qe.getConnection().createSQLXML();
                            sqlXmlObject.setString(text);
                            tempSqlXmlObjects.add(sqlXmlObject);
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setSQLXML(name, sqlXmlObject);
                            } else {
                                stmnt.setSQLXML(i + 1, sqlXmlObject);
                            }
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    } else if (sqlType == Types.STRUCT) {
                        // The struct child element, not the text, is converted by
                        // QueryUtil.getObject using the executor's connection and DBConnector.
                        if (!setParameterInputNull) {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setObject(name, QueryUtil.getObject(sqlType,
                                        parameter.element("struct"), qe.getConnection(), _dbConnector));
                            } else {
                                stmnt.setObject(i + 1, QueryUtil.getObject(sqlType,
                                        parameter.element("struct"), qe.getConnection(), _dbConnector));
                            }
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    } else if (sqlType == Types.ARRAY) {
                        // Arrays can only be bound by position; a named array parameter without
                        // useDefault raises an error that fails the whole call.
                        if (!setParameterInputNull) {
                            if (StringUtil.isSet(name) && !useDefault) {
                                throw new VelnonexException("Array data type can not be used as named parameter.");
                            }
                            stmnt.setArray(i + 1, (Array) QueryUtil.getObject(sqlType,
                                    parameter.element("array"), qe.getConnection(), _dbConnector));
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    } else {
                        // All remaining types are converted from the text without a connection or
                        // connector and bound with the explicit sqlType.
                        if (!setParameterInputNull) {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setObject(name, QueryUtil.getObject(sqlType,
                                        text, null, null), sqlType);
                            } else {
                                stmnt.setObject(i + 1, QueryUtil.getObject(sqlType,
                                        text, null, null), sqlType);
                            }
                        } else {
                            if (StringUtil.isSet(name) && !useDefault) {
                                stmnt.setNull(name, sqlType);
                            } else {
                                stmnt.setNull(i + 1, sqlType);
                            }
                        }
                    }
                }
                if ("OUT".equals(direction) || "INOUT".equals(direction)) {

                    // STRUCT and ARRAY OUT parameters are registered with the typename attribute,
                    // which defaults to an empty string.
                    if (sqlType == Types.STRUCT || sqlType == Types.ARRAY) {
                        String typeName = parameter.attributeValue("typename", "");
                        if (!(type.length() > 0)) {
                            throw new VelnonexException("type attribute of "
                                    + "element not found.");
                        }

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Set out parameter of typename:{}", typeName);
                        }
                        if (StringUtil.isSet(name) && !useDefault) {
                            stmnt.registerOutParameter(name, sqlType, typeName);
                        } else {
                            stmnt.registerOutParameter(i + 1, sqlType, typeName);
                        }
                    } else {
                        if (StringUtil.isSet(name) && !useDefault) {
                            stmnt.registerOutParameter(name, sqlType);
                        } else {

                            stmnt.registerOutParameter(i + 1, sqlType);
                        }
                    }

                    // The stored key matches how the parameter was registered, so getObject later
                    // reads it back by the same name or position.
                    if (StringUtil.isSet(name) && !useDefault) {
                        outparameters.add(name);
                    } else {

                        outparameters.add(i + 1);
                    }
                }
                // Incremented for every parameter element, whatever its direction, keeping
                // positions aligned with the order of the parameter list.
                i++;
            }
            try {
                // Only a positive integer is applied, as seconds for JDBC setQueryTimeout; empty,
                // zero or negative values are ignored and a non-numeric value fails the call.
                if (StringUtil.isSet(queryTimeout) && Integer.parseInt(queryTimeout) > 0) {
                    stmnt.setQueryTimeout(Integer.parseInt(queryTimeout));
                }
            } catch (NumberFormatException nfe) {
                throw new VelnonexException("DBConnectorQueryTimeoutInvalid", queryTimeout);
            }

            // execute returns true when the first result is a ResultSet, false for an update count
            // or no result.
            boolean resultSetsAvailable = stmnt.execute();
            // The writer targets the out stream, while the literal tags go to rso's stream; parse
            // passes output.getOutputStream() as out, so both end up in the same stream.
            XMLWriter writer = new XMLWriter(out, new OutputFormat());
            // The output is <call>, then an optional <ReturnedResultSets> wrapping each parsed
            // result set, then one <value> per OUT parameter or return value, then </call>.
            rso.getOutputStream().write("<call>".getBytes(ServerConfiguration.getServerEncoding()));
            rso.getOutputStream().flush();
            if (resultSetsAvailable) {
                rso.getOutputStream().write("<ReturnedResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
                // Reads every returned result set in order; getMoreResults advances and returns
                // false once the next result is an update count or nothing remains.
                while (resultSetsAvailable) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("retrieve data of dynamic returned resultSet:");
                    }
                    ResultSet dynamicResultSet = stmnt.getResultSet();
                    if (dynamicResultSet != null) {
                        rso.parse(dynamicResultSet);
                    }
                    resultSetsAvailable = stmnt.getMoreResults();
                }
                rso.getOutputStream().write("</ReturnedResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
            } else if (isResultSetExpected && stmnt.getMoreResults()) {
                //stmnt has no resultSet, it may be due to failure to store the resultSet in cursor variable
                //so here is the workaround to consider this too
                rso.getOutputStream().write("<ReturnedResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
                // Only this one extra result is read in the SQL Server result-set case.
                ResultSet dynamicResultSet = stmnt.getResultSet();
                if (dynamicResultSet != null) {
                    rso.parse(dynamicResultSet);
                }
                rso.getOutputStream().write("</ReturnedResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("handle out parameters:{}", outparameters);
            }

            Iterator outs = outparameters.iterator();
            while (outs.hasNext()) {
                Object index = outs.next();
                if ((index instanceof Integer)) {
                    index = ((Integer) index).intValue();
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("get out parameter: {}", index);
                }
                // A ResultSet OUT parameter, such as a cursor, is streamed by the ToXml writer
                // between literal value tags instead of being built as a dom4j element. rso must
                // implement ToXml, otherwise the cast fails and the call is reported as an error.
                if ((index instanceof Integer && stmnt.getObject((Integer) index) instanceof ResultSet)
                        || (index instanceof String && stmnt.getObject((String) index) instanceof ResultSet)) {

                    rso.getOutputStream().write("<value>".getBytes(ServerConfiguration.getServerEncoding()));
                    rso.getOutputStream().flush();
                    if (index instanceof Integer) {
                        ((ToXml) rso).getNode(null, null, stmnt.getObject((Integer) index), -1);
                    } else {
                        ((ToXml) rso).getNode(null, null, stmnt.getObject((String) index), -1);
                    }
                    rso.getOutputStream().write("</value>".getBytes(ServerConfiguration.getServerEncoding()));
                    rso.getOutputStream().flush();
                } else {
                    // Scalar values become a node through ToXml.getNode; a null node produces
                    // <value null="true"/>.
                    org.dom4j.Element value = DocumentHelper.createElement("value");
                    Node resultNode;
                    if (index instanceof Integer) {
                        resultNode = ((ToXml) rso).getNode(null, null, stmnt.getObject((Integer) index), -1);
                    } else {
                        resultNode = ((ToXml) rso).getNode(null, null, stmnt.getObject((String) index), -1);
                    }
                    if (resultNode != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("resultNode:{}", resultNode.asXML());
                        }
                        value.add(resultNode);
                    } else {
                        value.addAttribute("null", "true");
                    }
                    writer.write(value);
                    writer.flush();
                }
            }
            rso.getOutputStream().write("</call>".getBytes(ServerConfiguration.getServerEncoding()));
            rso.getOutputStream().flush();
        } catch (Exception e) {
            // Any failure frees the executor's resources and is rethrown as a QueryException
            // carrying the procedure name.
            qe.freeResources();
            throw new QueryException(methodName, e);
        } finally {
            // Temporary SQLXML objects are freed whether the call succeeded or not; a failing free
            // is only logged, so the statement is still closed afterwards.
            if (tempSqlXmlObjects != null) {
                for (SQLXML temp : tempSqlXmlObjects) {
                    try {
                        temp.free();
                    } catch (SQLException e) {
                        LOGGER.warn("Exception: ", e);
                    }
                }
            }
            IBISJDBC.closeQuietly(stmnt);
        }
    }

    @Override
    public void parse(InputStream input, Connection connection, ResultSetOutput output, String queryTimeout) throws Exception {
        // Passed into QueryExecutor.process and processPreparedStatement and replaced by what they
        // return, so it carries over from one query element to the next.
        Statement stmnt = null;
        // A single executor serves every query in the document; its resources are freed after each
        // one.
        QueryExecutor queryExecutor = new QueryExecutor(connection);
        boolean isCall = false;
        /** extract Node queries from the document **/
        Document query = XmlUtil.getDocument(input);
        // Only a root element named queries is accepted; otherwise the request is rejected before
        // any output is written.
        org.dom4j.Element elementList = (org.dom4j.Element) query.selectSingleNode("/queries");
        if (elementList == null) {
            throw new QueryException(QueryUtil.translate("QueriesTagExpected"));
        }
        // nodeIterator yields every child node, including text and comments, so this check counts
        // any node; non-element nodes are skipped in the loop below.
        Iterator queries = elementList.nodeIterator();
        if (!queries.hasNext()) {
            throw new QueryException(QueryUtil.translate("DBConnectorNoQueries"));
        }

        // The ResultSets envelope is written for two or more query elements, or always when
        // _alwaysEnvelope is set; a single query's result is otherwise unwrapped.
        boolean hasMoreElements = hasMoreElement(elementList);
        /** write additional enveloping tag around the result if several elements are returned **/
        if (hasMoreElements || _alwaysEnvelope) {
            output.getOutputStream().write("<ResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("iterate over all queries in the input stream");
        }
        while (queries.hasNext()) {
            // Reset for every element so the result handling below runs for anything that is not a
            // call.
            isCall = false;
            ResultSet rs = null;
            Object nextElement = queries.next();
            if (!(nextElement instanceof org.dom4j.Element)) {
                continue;
            }
            org.dom4j.Element queryNode = (org.dom4j.Element) nextElement;

            // Both default to an empty string when the attribute is missing, which the checks
            // below treat as unset.
            String checkProperties = "";
            String queryID = "";
            /** get access to query tag **/

            try {
                checkProperties = queryNode.attributeValue("properties", "");
                queryID = queryNode.attributeValue("queryID", "");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("queryID = {}", queryID);
                }
                /** defaultstatus for valid queries **/
                int oneQuery = -1;
                /**
                 * direct parsing of raw query string If the attribute 'properties' is set to
                 * the value 'force' the query were send into the DB as raw text and it will
                 * not be buffered or merged.
                 * */
                if (!"".equals(checkProperties) && !"force".equals(checkProperties)) {
                    // Any properties value other than empty or "force" is rejected for this query.
                    throw new VelnonexException("'force' is the only possible attribute for properties.");
                } else if ("force".equals(checkProperties)) {
                    // A forced query needs a value child; its text is sent as is, with CR and LF
                    // turned into spaces and the ends trimmed. The result set is expected only
                    // when forceResult is exactly "true".
                    org.dom4j.Element forceTag = queryNode.element("value");
                    if (forceTag == null) {
                        throw new QueryException(QueryUtil.translate("ForceWithoutValue"));
                    }
                    String str = forceTag.getText();
                    /**
                     * Extra In Case we get Query Separated Seeking it on CR and LF and replace It with
                     * " " if found
                     * */
                    str = str.replace('\r', ' ').replace('\n', ' ');
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("do raw Query: {}", str);
                    }
                    // the forceResult attribute signals whether a resultset is expected
                    queryExecutor.rawQuery(str.trim(), "true".equals(queryNode.attributeValue("forceResult", "false")), queryTimeout, getDBType(connection));

                } else if ("call".equals(queryNode.attributeValue("type", ""))) {

                    // parseCall writes its own XML; isCall then skips the generic result handling
                    // below.
                    parseCall(queryNode, queryExecutor, output.getOutputStream(), output, queryTimeout, connection);

                    isCall = true;
                } else if ("preparedStatement".equals(queryNode.attributeValue("type"))) {
                    // Configures the current builder with the SQL text of the preparedStatement
                    // element instead of creating a new builder.
                    _builder = doParsePreparedStatement(queryNode, connection);
                    // The builder's id is exposed through the output properties for the writer; it
                    // is removed when absent so the previous query's id does not leak into this
                    // result.
                    if (_builder.getId() != null) {
                        output.getProperties().setProperty("queryID", _builder.getId());
                    } else {
                        output.getProperties().remove("queryID");
                    }
                    /** Execute the query **/
                    stmnt = queryExecutor.processPreparedStatement(_builder, stmnt, queryTimeout, queryNode, connection, this);
                    // The processing hint is read before clearQuery so the rows tag below can name
                    // the kind of statement.
                    oneQuery = _builder.getProcessingHint();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("do query builder Query: {}", _builder.getLastQuery());
                    }
                    // Cleared only after the last query has been logged, since the log reads it
                    // from the builder.
                    _builder.clearQuery();
                } else {
                    /** parse queries and create the generated query **/
                    _builder = doParse(queryNode, connection);
                    // doParse sets the id from the queryID attribute, so it may be null here.
                    if (_builder.getId() != null) {
                        output.getProperties().setProperty("queryID", _builder.getId());
                    } else {
                        output.getProperties().remove("queryID");
                    }
                    /** Execute the query in QueryExecutor **/
                    stmnt = queryExecutor.process(_builder, stmnt, queryTimeout, this);
                    // Hints set by doParse: 0 select, 1 insert, 2 update, 3 delete, 4 integrate or
                    // updateOrInsert, 5 preparedStatement.
                    oneQuery = _builder.getProcessingHint();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("do query builder Query: {}", _builder.getLastQuery());
                    }
                    /** release the querybuilder after retrieving the requested information **/
                    _builder.clearQuery();
                }
                if (!isCall) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("get the resultset");
                    }
                    // A non-null result means the statement produced rows; null means only a
                    // processed-row count is available.
                    rs = queryExecutor.getResult();
                    if (rs != null) {
                        /** some queries has sql results, which has to be build up in xml **/
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("parse the resultset/build xml");
                        }
                        /** Set the queryID for generating xml for e.g.<ergebnis queryID='<queryID>'> **/
                        if (!("").equals(queryID)) {
                            output.getProperties().setProperty("queryID", queryID);
                        }
                        // The output writer turns the result set into XML, using the queryID
                        // property set above when one exists.
                        output.parse(rs, connection);
                    } else {
                        /** other queries has to update the database, the changes has to build up in xml too **/
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("build number of rows afer insert/update/delete");
                        }
                        String writeThis = "<rows type=\"";
                        // Maps the hint to the type attribute: 1 insert, 2 update, 3 delete, 5
                        // preparedStatement. Anything else, including the -1 kept for forced
                        // queries and hints 0 and 4, is labelled force. For example, an update
                        // changing 3 rows with queryID q1 writes <rows type="update"
                        // queryID="q1">3</rows>.
                        if (oneQuery == 1) {
                            writeThis += "insert";
                        } else if (oneQuery == 2) {
                            writeThis += "update";
                        } else if (oneQuery == 3) {
                            writeThis += "delete";
                        } else if (oneQuery == 5) {
                            writeThis += "preparedStatement";
                        } else {
                            writeThis += "force";
                        }
                        writeThis += "\"";
                        if (StringUtil.isSet(queryID)) {
                            // The queryID is XML-escaped because it is placed inside an attribute
                            // value.
                            writeThis += " queryID=\"" + StringEscapeUtils.escapeXml10(queryID) + "\"";
                        }
                        writeThis += ">" + queryExecutor.getProcessedRows() + "</rows>";
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(writeThis);
                        }
                        output.getOutputStream().write(writeThis.getBytes(ServerConfiguration.getServerEncoding()));
                    }
                    /** Close the resultset **/
                    resultSetCloser.close(rs);
                }
            } catch (Exception e) {
                // With _ignoreErrors the failure is written as an error element and the loop
                // continues. Otherwise the exception leaves parse at once, so no further query
                // runs and the closing ResultSets tag is not written.
                if (_ignoreErrors) {
                    _builder.getProcessingHint();
                    String message = e.getMessage();
                    if (message == null) {
                        // Exceptions without a message are reported by their class name so the
                        // error element is never empty.
                        message = e.getClass().getName();
                    }
                    // The message is added as element text, so dom4j escapes markup characters
                    // when asXML serialises it.
                    org.dom4j.Element error = DocumentHelper.createElement("error");
                    if (StringUtils.isNotEmpty(queryID)) {
                        error.addAttribute("queryID", queryID);
                    }
                    error.addText(message);
                    String writeThis = error.asXML();
                    LOGGER.debug(writeThis);
                    output.getOutputStream().write(writeThis.getBytes(ServerConfiguration.getServerEncoding()));
                    // Clears the failed query so the next element starts from an empty builder.
                    _builder.clearQuery();
                } else {
                    throw e;
                }
            } finally {
                // Runs after every query, whether it succeeded, failed or was reported as an
                // error.
                queryExecutor.freeResources();
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Queries execution completed");
        }
        // Closes the envelope under the same condition that opened it.
        if (hasMoreElements || _alwaysEnvelope) {
            output.getOutputStream().write("</ResultSets>".getBytes(ServerConfiguration.getServerEncoding()));
        }
    }

    /**
     * Counts only element children and stops at the second one, so it returns true for two or more
     * query elements; text nodes and comments never count.
     */
    private boolean hasMoreElement(org.dom4j.Element elementList) {
        LOGGER.debug("hasMoreElement()...");
        boolean hasMoreElements = false;
        Iterator oit = elementList.nodeIterator();
        int i = 0;
        while (oit.hasNext()) {
            Object nextElement = oit.next();
            if (!(nextElement instanceof org.dom4j.Element)) {
                continue;
            }
            i++;
            if (i == 2) {
                hasMoreElements = true;
                break;
            }
        }
        return hasMoreElements;
    }

    /**
     * Reconfigures the existing _builder instead of creating a new one: product name, prepared
     * flag and both tokens are set, then parseQueryPreparedStatement stores the SQL text. Unlike
     * doParse, it does not set an id or the distinct flag.
     */
    private QueryBuilder doParsePreparedStatement(org.dom4j.Element queryNode, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parsing the sql commands");
        }
        try {
            // A failure to read the product name only leaves the builder's previous product name
            // in place.
            _builder.setDbProductName(getDBType(connection));
        } catch (SQLException e) {
            LOGGER.debug(DBPRODUCT_NAME_NOT_SET);
        }
        _builder.setPrepared(true);
        _builder.setQuotationToken(_quotationToken);
        _builder.setEnclosureToken(_enclosureToken);
        /** get type information of query **/
        String action = queryNode.attributeValue("type");
        if (action == null) {
            throw new QueryException("the attribute type at the element 'query' need to be filled!");
        } else {
            if ("preparedStatement".equals(action)) {
                // Hint 5 makes parse label update counts as preparedStatement and makes
                // getLastQueryString return the raw SQL text.
                _builder.setProcessingHint(5);
                /** check, if the preparedStatment should be prepared or not **/
                String prepare = queryNode.attributeValue("prepared", "");
                // Only the exact value "false" disables preparation; any other value keeps the
                // statement prepared.
                if ("false".equals(prepare)) {
                    _builder.setPrepared(false);
                }
                /** parse preparedStatement information from xml to querybuilder **/
                parseQueryPreparedStatement(queryNode, _builder);
            } else {
                throw new QueryException(QueryUtil.translate("TypeOfQuery"));
            }
        }
        return _builder;
    }

    /**
     * Main method for parsing an query with given "type" of type query,
     * insert or update
     * @param queryNode the XML element name query
     * @return the ready to execute native SQL query for the db connection
     * @throws QueryException if no supported op is found
     */
    public QueryBuilder doParse(org.dom4j.Element queryNode, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parsing the sql commands");
        }
        // A fresh builder is created per query, so fields and conditions never carry over. Unlike
        // in the constructor, a SQLException here aborts the query.
        try {
            if (connection != null) {
                _builder = componentFactory.createQueryBuilder(connection, getDBType(connection));
            } else {
                _builder = new QueryBuilder();
            }
        } catch (SQLException e) {
            throw new QueryException("Failed to determine case sensitivity of database", e);
        }
        try {
            if (connection != null) {
                _builder.setDbProductName(getDBType(connection));
            }
        } catch (SQLException e) {
            LOGGER.debug(DBPRODUCT_NAME_NOT_SET);
        }
        // Statements are prepared by default; the prepared attribute below can switch this off.
        _builder.setPrepared(true);
        /** set the quotation token **/
        _builder.setQuotationToken(_quotationToken);
        _builder.setEnclosureToken(_enclosureToken);
        /** get type information of query **/
        String action = queryNode.attributeValue("type");
        if (action == null) {
            throw new QueryException("the attribute type at the element 'query' need to be filled!");
        } else {
            // The id comes from the queryID attribute and may be null, which parse uses to drop
            // the queryID output property.
            _builder.setId(queryNode.attributeValue("queryID"));
            String distinct = queryNode.attributeValue("distinct");
            // distinct is enabled only by the value TRUE, in any case.
            _builder.setDistinct(distinct != null && distinct.equalsIgnoreCase("TRUE"));
            // Each query type maps to a processing hint that drives both query generation and the
            // row labels in parse; unknown types are rejected.
            if ("select".equals(action)) {
                _builder.setProcessingHint(0);
            } else if ("insert".equals(action)) {
                _builder.setProcessingHint(1);
            } else if ("update".equals(action)) {
                _builder.setProcessingHint(2);
            } else if ("delete".equals(action)) {
                _builder.setProcessingHint(3);
            } else if ("integrate".equals(action) || "updateOrInsert".equals(action)) {
                _builder.setProcessingHint(4);
            } else if ("preparedStatement".equals(action)) {
                _builder.setProcessingHint(5);
            } else {
                throw new QueryException(QueryUtil.translate("TypeOfQuery"));
            }
        }
        /** check, if the query should be prepared or not **/
        String prepare = queryNode.attributeValue("prepared", "");
        // Only the exact value "false" disables preparation.
        if ("false".equals(prepare)) {
            _builder.setPrepared(false);
        }
        parseQuery(queryNode, _builder, connection);
        return _builder;
    }

    /**
     * parse query for its parts over all needed tags and attributes
     * @param queryNode root node of datatree, represents query part
     * @param builder Query Builder
     */
    private void parseQueryPreparedStatement(org.dom4j.Element queryNode, QueryBuilder builder) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  parsing the table tags");
        }
        // The preparedStatement child is required; its text content is stored without trimming as
        // the query of the builder.
        org.dom4j.Element psElement = queryNode.element("preparedStatement");
        if (psElement == null) {
            throw new QueryException(QueryUtil.translate("PreparedStatementTagExpected"));
        }
        String psQuery = psElement.getText();
        if (psQuery != null) {
            builder.setQuery(psQuery);
        }
    }

    /**
     * parse query for its parts over all needed tags and attributes
     * @param queryNode root node of datatree, represents query part
     * @param builder Query Builder
     */
    private void parseQuery(org.dom4j.Element queryNode, QueryBuilder builder, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("  parsing the table tags");
        }
        // Parsing continues only when the query has a tables element or a prepare element; the
        // table loop below reads from tables.
        if (queryNode.element("tables") != null || queryNode.element("prepare") != null) {
            org.dom4j.Element tablesTags = queryNode.element("tables");
            Iterator iter = tablesTags.elementIterator("table");
            if (iter.hasNext()) {
                while (iter.hasNext()) {
                    org.dom4j.Element node = (org.dom4j.Element) iter.next();
                    QueryBuilder bld;
                    boolean isSubselect;
                    // A table with type=subselect and a name gets its own select builder with hint
                    // 0 and the shared tokens; all other tables feed the main builder, so several
                    // table elements accumulate into one statement.
                    String type = node.attributeValue("type", "");
                    String alias = node.attributeValue("alias");
                    if (alias == null) {
                        alias = node.attributeValue("name");
                    }
                    if ("subselect".equals(type) && alias != null) {
                        isSubselect = true;
                        bld = new QueryBuilder();
                        if (_quotationToken != null) {
                            bld.setQuotationToken(_quotationToken);
                        }
                        bld.setEnclosureToken(_enclosureToken);
                        bld.setProcessingHint(0);
                    } else {
                        isSubselect = false;
                        bld = builder;
                    }
                    // Every table element needs a tableNames child, and parseTables requires at
                    // least one tableName inside it.
                    org.dom4j.Element innerNode = node.element("tableNames");
                    if (innerNode == null) {
                        throw new QueryException(QueryUtil.translate("DBConnectorNoTableNames"));
                    }
                    parseTables(innerNode.elementIterator("tableName"), bld);

                    // Tables are validated only when metadata is available. A ValidationException
                    // without a nested cause means the table was not found; one with a cause means
                    // the metadata itself could not be read.
                    if (metaDataAccessor != null) {
                        for (Element tableElement : bld.getTables()) {
                            String tableName = tableElement.getRealName();
                            TableName qualifiedTableName = new TableName(tableName);
                            try {
                                queryValidator.validateTable(qualifiedTableName);
                            } catch (ValidationException e) {
                                if (e.getNestedException() == null) {
                                    throw new QueryException("DBConnectorTableNotFound", tableName);
                                } else {
                                    throw new QueryException("MetaDataCouldNotBeUsed", e);
                                }
                            }
                        }
                    }
                    innerNode = node.element("fields");
                    QueryBuilder subSelectQueryBuilder = null;
                    if (innerNode != null) {
                        // A values attribute on fields names an earlier subselect, which becomes
                        // the insert source of this builder; parseFields also adds subselectField
                        // values to it. A name not present in subSelects passes null as the insert
                        // source.
                        String valuesSubSelect = innerNode.attributeValue("values");
                        /** value was set at an subselect query (subselectField) **/
                        subSelectQueryBuilder = (QueryBuilder) subSelects.get(valuesSubSelect);
                        if (valuesSubSelect != null) {
                            bld.setInsertSubSelect(subSelectQueryBuilder);
                        }
                        parseFields(innerNode.elementIterator("field"), bld, subSelectQueryBuilder, connection);
                    }
                    // criterias takes precedence; conditions is read only when no criterias
                    // element exists.
                    innerNode = node.element("criterias");
                    if (innerNode != null) {
                        parseCriterias(innerNode.elements(), bld, connection);
                    } else {
                        innerNode = node.element("conditions");
                        if (innerNode != null) {
                            parseCriterias(innerNode.elements(), bld, connection);
                        }
                    }
                    innerNode = node.element("group");
                    if (innerNode != null) {
                        // group must contain field or expression children. All field children are
                        // added before all expression children, regardless of their order in the
                        // document.
                        boolean hasNext = false;
                        Iterator i_fields = innerNode.elementIterator("field");
                        if (i_fields.hasNext()) {
                            hasNext = true;
                            parseGroups(i_fields, bld);

                        }
                        Iterator i_expressions = innerNode.elementIterator("expression");
                        if (i_expressions.hasNext()) {
                            hasNext = true;
                            parseGroups(i_expressions, bld);
                        }
                        if (!hasNext) {
                            throw new QueryException(QueryUtil.translate("FieldTagOrExpressionTagExpected"));
                        }
                    }
                    innerNode = node.element("having");
                    if (innerNode != null) {
                        // An empty having element is an error, because parseHavings requires at
                        // least one expression.
                        parseHavings(innerNode.elementIterator("expression"), bld);
                    }
                    innerNode = node.element("sortOrders");
                    if (innerNode != null) {
                        // Each sort child adds its text with the order attribute, which defaults
                        // to ASC.
                        parseOrders(innerNode.elementIterator("sort"), bld);
                    }
                    innerNode = node.element("tail");
                    if (innerNode != null) {
                        // The tail text is handed to the builder unchanged.
                        bld.addTail(innerNode.getText());
                    }
                    /** if bld is an subselect we have to store it **/
                    if (isSubselect) {
                        // Stored only after all parts are parsed, so the subselect is available to
                        // later table elements and later queries but not to its own parts.
                        subSelects.put(alias, bld);
                    }
                }
            } else {
                throw new QueryException(QueryUtil.translate("TableTagExpected"));
            }
        } else {
            if (queryNode.element("tables") == null) {
                throw new QueryException(QueryUtil.translate("TablesTagExpected"));
            }
            throw new QueryException(QueryUtil.translate("PrepareTagExpected"));
        }
    }

    /**
     * Parse all table names
     * @param iter list of table names
     * @param builder DB Query Builder
     */
    private void parseTables(Iterator iter, QueryBuilder builder) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing tables");
        }
        // At least one tableName is required; each one is added in document order.
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                org.dom4j.Element node = (org.dom4j.Element) iter.next();
                String alias = node.attributeValue("alias");
                String strTableName = node.getText();
                // Under DB case sensitivity with metadata, the name is converted to its stored
                // case. Lookup failures are only logged and the name is kept as written.
                if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                    try {
                        /** If Datbase is SQLServer and doublequote is used we will not do identifier in storedcase as that will make table name case-sensitive **/
                        if (builder.getDbProductName() != DatabaseProductName.SQL_SERVER || !strTableName.contains("\"")) {
                            // Uses the connection given at construction, not the one passed to
                            // parse.
                            strTableName = metaDataAccessor.getIdentifierInStoredCase(connection, strTableName, true);
                        }
                    } catch (SQLException ex) {
                        LOGGER.debug(" Exception during getIdentifierInStoredCase");
                    }
                }
                if (alias != null) {
                    // The alias is appended after a space, so ORDERS with alias o is added as
                    // "ORDERS o".
                    strTableName = strTableName + " " + alias;
                }
                builder.addTable(strTableName);
                /** check whether table is DUAL Table in which we dont need to call metadata **/
                if (" DUAL ".trim().equalsIgnoreCase(strTableName.trim())) {
                    builder.setDualTable(true);
                }
            }
        } else {
            throw new QueryException(QueryUtil.translate("TableNameTagExpected"));
        }
    }

    /**
     * Parse all sql group bindings (name field)
     * @param iter list of groups
     * @param builder DB Query Builder
     */
    private static void parseGroups(Iterator<org.dom4j.Element> iter, QueryBuilder builder) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing groups");
        }
        // Field entries use their trimmed fieldName text and expression entries their trimmed
        // element text, in iteration order.
        while (iter.hasNext()) {
            org.dom4j.Element node = iter.next();
            if (node.getName().equalsIgnoreCase("field")) {
                /**
                 * The 'field' tag has also an 'alias'. This additional info is
                 * ignored here.
                 */
                builder.addGroupBy((node.elementText("fieldName")).trim());
            } else {
                /** For pure 'expression' tags. */
                builder.addGroupBy((node.getText()).trim());
            }
        }
    }

    /**
     * Parse all sql group havings (name field)
     * @param iter list of havings
     * @param builder DB Query Builder
     */
    private static void parseHavings(Iterator iter, QueryBuilder builder) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing havings");
        }
        // Each expression's trimmed text is added as one having entry; an empty list is rejected.
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                org.dom4j.Element node = (org.dom4j.Element) iter.next();
                builder.addHavingExpression(node.getText().trim());
            }
        } else {
            throw new QueryException(QueryUtil.translate("ExpressionTagExpected"));
        }
    }

    /**
     * Parse the fields/values for a sql statement from the iterator
     * into a QueryBuilder
     * @param iter representing the fields
     * @param builder to use
     * @param subsel the subselect builder the values are taken from, may be null
     * @param connection
     */
    private void parseFields(Iterator iter, QueryBuilder builder, QueryBuilder subsel, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing fields");
        }
        /** get the value of the key of the field **/
        Object keyObject;
        // structValue, fieldValue and valueType live outside the loop. The last two are reassigned
        // only when a fieldValue child exists, and a field without one goes straight to addField,
        // so stale values are never used.
        org.dom4j.Element structValue;
        String fieldValue = "";
        String valueType = "";
        /** only a delete query may come without fields **/
        if (!iter.hasNext() && builder.getProcessingHint() != 3) {
            // Thrown for an empty fields list unless the builder is a delete (hint 3).
            throw new QueryException(QueryUtil.translate("FieldTagExpected"));
        }
        while (iter.hasNext()) {
            org.dom4j.Element node = (org.dom4j.Element) iter.next();
            /** get information, if the skip-attribute is set and check which type **/
            String skip = node.attributeValue("skip");
            String alias = node.attributeValue("alias");
            /** get the name of the field, which value shall be insert, updated or a query restriction **/
            String fieldName = node.elementText("fieldName");
            String function = node.attributeValue("function");
            String format = node.attributeValue("format");
            org.dom4j.Element valueElement = node.element("fieldValue");
            // may be null in case fieldValue is kept empty
            structValue = valueElement == null ? null : valueElement.element("struct");
            /** If there is a fieldValue set **/
            if (valueElement != null) {
                /** get key info **/
                fieldValue = valueElement.getText();
                // Trimming applies only to the text of fieldValue, not to a struct child.
                if (_trimValues) {
                    fieldValue = fieldValue.trim();
                }
                valueType = valueElement.attributeValue("type", "");
            }
            if (fieldName == null) {
                throw new QueryException(QueryUtil.translate("FieldNameExpected"));
            }
            // The name is trimmed before the case lookup, aliasing and function wrapping below.
            fieldName = fieldName.trim();
            // In case-sensitive mode the name is first resolved to its stored spelling, before any
            // alias or function text is appended.
            if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                fieldName = getDatabaseColumnName(connection, builder, fieldName, alias != null);
            }
            /** find column alias and append it to fieldname **/
            if (alias != null) {
                try {
                    if (metaDataAccessor.supportsColumnAliasing(connection)) {
                        throw new QueryException(QueryUtil.translate("AliasForColumnsNotSupported") + fieldName + " - " + alias);
                    }
                } catch (Exception e) {
                    // errors while checking the alias support are ignored
                }
                // The alias is always appended, so a field NAME with alias n becomes "NAME AS n".
                fieldName += " AS " + alias;
            }
            /** find column function and append it to fieldname **/
            if (function != null && function.equals("to_timestamp")) {
                // Only to_timestamp wraps the field name; with format YYYY-MM-DD the field NAME
                // becomes to_timestamp(NAME, 'YYYY-MM-DD').
                fieldName = function + "(" + fieldName + ", '" + format + "')";
            }
            if (valueElement != null) {
                /** get key info **/
                String valueFunction = valueElement.attributeValue("function");
                String valueFormat = valueElement.attributeValue("format");
                /** if this value is set by an subselect (field), get it out of the *subsel* **/
                if ("subselectField".equals(valueType) && subsel != null) {
                    // subselectField: the value is added as a field of the linked subselect, and
                    // the field name as a field of this builder.
                    subsel.addField(fieldValue);
                    builder.addField(fieldName);
                    /** if this value is an subselect, find and fill it over subSelects**/
                } else if ("subselect".equals(valueType)) {
                    // subselect: the value names a stored subselect whose builder becomes this
                    // field's value; an unknown name is an error.
                    QueryBuilder bld = (QueryBuilder) subSelects.get(fieldValue);
                    if (bld != null) {
                        builder.addValue(fieldName, bld);
                    } else {
                        throw new QueryException("The subselect with the name '" + fieldValue + "' could not be found!");
                    }
                } /** value is set itself **/ else {
                    // Built from the field name after aliasing and function wrapping.
                    ColumnName columnName = new ColumnName(fieldName);
                    /** fill querybuilder columns and values fields
                     * fieldValues was set by an fieldValue tag and field "fieldName"
                     * get meta data automatically (if available)
                     */
                    keyObject = getValueObject(fieldName, (structValue != null) ? structValue : fieldValue, valueType, builder, connection);
                    // Three paths follow. Case-sensitive mode with metadata re-resolves the column
                    // name and types the value. With metadata but no case sensitivity, non-force
                    // values are typed by column. Otherwise the KeyWord produced by getValueObject
                    // is added as is.
                    if (DBConnector.isDBCaseSensitivityEnabled()) {
                        if (metaDataAccessor != null) {
                            String colname = getDatabaseColumnName(connection, builder, columnName.getName(), alias != null);

                            // Forced values skip the type lookup; getValueObject has already
                            // returned a KeyWord for them.
                            if (!"force".equals(valueType)) {
                                /** special handling of Oracle update of date**/
                                if (builder.getDbProductName() == DatabaseProductName.ORACLE && valueFunction != null
                                        && valueFormat != null) {
                                    // On Oracle with both a value function and a format, they are
                                    // handed to the builder together with the value.
                                    builder.addValue(colname, keyObject, valueFunction, valueFormat,
                                            getRestrictType(skip));
                                } else { /** set values (not function based) **/
                                    // The column's SQL type decides in setBuilderValues whether
                                    // the value is added as a keyword or as a typed object.
                                    String tableName = findTableNameOfColumnName(fieldName, builder);
                                    int sqlType = getSqlType(connection, tableName, fieldName);
                                    setBuilderValues(sqlType, builder, keyObject, skip, colname);
                                }
                            } /** force row (point blank value, no checks etc.)**/ else {
                                builder.addValue(colname, (QueryBuilder.KeyWord) keyObject, getRestrictType(skip));
                            }
                        } else {
                            // Without metadata getValueObject always returns a KeyWord, which
                            // makes this cast hold.
                            builder.addValue(columnName.getName(), (QueryBuilder.KeyWord) keyObject, getRestrictType(skip));
                        }
                    } else if (metaDataAccessor != null && !"force".equals(valueType)) {
                        String tableName = findTableNameOfColumnName(fieldName, builder);
                        int sqlType = getSqlType(connection, tableName, fieldName);
                        setBuilderValues(sqlType, builder, keyObject, skip, columnName.getName());
                    } else {
                        // Reached only when metadata is missing or the value type is force; in
                        // both cases getValueObject produced a KeyWord.
                        builder.addValue(columnName.getName(), (QueryBuilder.KeyWord) keyObject, getRestrictType(skip));
                    }
                    // With a linked subselect, the value is also recorded against this field in
                    // that subselect builder.
                    if (subsel != null) {
                        subsel.addSubselectValueToField(fieldName, keyObject);
                    }
                }
            } else {
                builder.addField(fieldName);
            }
        }
    }

    /**
     * Uses the same condition as getValueObject, which has already turned such timestamp values
     * into a quoted KeyWord, so they are added as keywords; every other value is added as a typed
     * object.
     */
    private void setBuilderValues(int sqlType, QueryBuilder builder, Object keyObject, String skip, String colname) {
        if (isTimestampColumnForNonOracleAndSQLServerDB(builder.getDbProductName(), sqlType)) {
            builder.addValue(colname, (QueryBuilder.KeyWord) keyObject, getRestrictType(skip));
        } else {
            builder.addValue(colname, keyObject, getRestrictType(skip));
        }
    }

    /**
     * Checks for a timestamp column on a database other than Oracle and SQL Server.
     * The values of such columns are passed as quoted keywords.
     */
    private boolean isTimestampColumnForNonOracleAndSQLServerDB(DatabaseProductName dbProductName, int sqlType) {
        // Only java.sql.Types.TIMESTAMP qualifies; other timestamp-like type codes do not.
        return dbProductName != DatabaseProductName.ORACLE && dbProductName != DatabaseProductName.SQL_SERVER
                && (sqlType == Types.TIMESTAMP);
    }

    /**
     * Maps a column reference as written to the spelling stored in the database by scanning the
     * metadata columns of every table in the builder. Only Oracle, DB2 and PostgreSQL are scanned;
     * other products get the name back unchanged, as does any name without a match.
     */
    private String getDatabaseColumnName(Connection connection, QueryBuilder build, String name, Boolean isalias) throws QueryException {
        String colname = null;
        String aliasname = null;
        String tablename = null;
        String tableAndColName = null;
        // DISTINCT prefix: the name is split at the first whitespace into the keyword, kept in
        // aliasname, and the column, with double quotes removed. A dotted column is then split at
        // its last dot, so "DISTINCT t.name" gives aliasname DISTINCT, tablename t and colname
        // name.
        if (name.contains("DISTINCT")) {
            String[] col = name.split("\\s+", 2);
            aliasname = col[0];
            colname = col[1] != null ? col[1].replaceAll("\"", "") : col[1];
            if (isalias || colname.contains(".")) {
                tableAndColName = colname;
                colname = tableAndColName.substring(tableAndColName.lastIndexOf(".") + 1);
                tablename = tableAndColName.substring(0, tableAndColName.lastIndexOf("."));
            }
        } else if (isalias || name.contains(".")) {
            // For a dotted or aliased name, colname is the part after the last dot and aliasname
            // the prefix up to and including that dot, so "s.t.col" gives colname col and
            // aliasname "s.t.".
            colname = name.substring(name.lastIndexOf(".") + 1);

            aliasname = name.substring(0, name.lastIndexOf(".") + 1);
        }
        String tableNamefromMetaData = null;
        try {
            String dbProductName = getDBType(connection).toString();
            if (build.getTables() != null && (dbProductName.equals(DatabaseProductName.ORACLE.toString())
                    || dbProductName.equals(DatabaseProductName.DB2.toString())
                    || dbProductName.equals(DatabaseProductName.POSTGRESQL.toString()))) {
                for (Element each : build.getTables()) {
                    for (String col_name : metaDataAccessor.getColumns(connection, each.getRealNameOrName())) {
                        // A plain name matching a stored column ignoring case returns the stored
                        // spelling at once, for example CUSTOMER_ID against a stored customer_id.
                        if (!isalias && col_name.equalsIgnoreCase(name)) {
                            return col_name;
                        }
                        if (name.toUpperCase().contains("DISTINCT")) {
                            if (tableAndColName != null && tableAndColName.contains(".")) {
                                // The table identifier compared below is the last segment of a
                                // dotted real name, otherwise the table alias, otherwise the plain
                                // name; the same rule is repeated in the branches below.
                                if (each.getRealNameOrName().contains(".")) {
                                    tableNamefromMetaData = each.getRealNameOrName()
                                            .substring(each.getRealNameOrName().lastIndexOf(".") + 1);
                                } else if (StringUtil.isSet(each.getAliasName())) {
                                    tableNamefromMetaData = each.getAliasName();
                                } else {
                                    tableNamefromMetaData = each.getRealNameOrName();
                                }
                                if (tablename.equalsIgnoreCase(tableNamefromMetaData) && col_name.equalsIgnoreCase(colname)) {
                                    // Returns the keyword followed by the stored table and column,
                                    // for example "DISTINCT T.NAME" for "DISTINCT t.name" when the
                                    // table is stored as T.
                                    return aliasname.concat(" " + tableNamefromMetaData + "." + col_name);
                                }
                            } else if (col_name.equalsIgnoreCase(colname)) {
                                // An unqualified DISTINCT column becomes the keyword plus the
                                // stored column, such as "DISTINCT NAME".
                                return aliasname.concat(" " + col_name);
                            }
                        } else if (name.contains(".") && col_name.equalsIgnoreCase(colname)) {
                            if (each.getRealNameOrName().contains(".")) {
                                tableNamefromMetaData = each.getRealNameOrName()
                                        .substring(each.getRealNameOrName().lastIndexOf(".") + 1);
                            } else if (StringUtil.isSet(each.getAliasName())) {
                                tableNamefromMetaData = each.getAliasName();
                            } else {
                                tableNamefromMetaData = each.getRealNameOrName();
                            }
                            // originalAliasName is the prefix without its trailing dot. For
                            // "s.t.col" against table S.T, the prefix "s.t." contains T but
                            // differs from it, so "s.t." plus the stored column is returned; for
                            // "t.col" the stored table identifier replaces t, giving T.COL.
                            String originalAliasName = aliasname.substring(0, aliasname.lastIndexOf('.'));
                            if (aliasname.toUpperCase().contains(tableNamefromMetaData.toUpperCase())) {
                                if (!originalAliasName.equalsIgnoreCase(tableNamefromMetaData)) {
                                    return aliasname.concat(col_name);
                                } else {
                                    return tableNamefromMetaData.concat(".").concat(col_name);
                                }
                            }
                        } else if (isalias && col_name.equalsIgnoreCase(colname)) {
                            // An aliased name without a matching table prefix keeps its prefix and
                            // takes the stored column spelling.
                            return aliasname.concat(col_name);
                        } else if (name.contains("*")) {
                            // Wildcards: quotes are removed and the name is split on dots into at
                            // most three parts. The table part, the middle of three or the first
                            // of two, takes the metadata spelling when it matches ignoring case. A
                            // two- or three-part name returns on the first column scanned.
                            name = name.replaceAll("\"", "");
                            String[] schemaTable = name.split("\\.", 3);
                            if (each.getRealNameOrName().contains(".")) {
                                tableNamefromMetaData = each.getRealNameOrName()
                                        .substring(each.getRealNameOrName().lastIndexOf(".") + 1);
                            } else if (StringUtil.isSet(each.getAliasName())) {
                                tableNamefromMetaData = each.getAliasName();
                            } else {
                                tableNamefromMetaData = each.getRealNameOrName();
                            }
                            if (schemaTable.length == 3) {
                                if (tableNamefromMetaData.equalsIgnoreCase(schemaTable[1])) {
                                    schemaTable[1] = tableNamefromMetaData;
                                }
                                return schemaTable[0] + "." + schemaTable[1] + "." + schemaTable[2];

                            } else if (schemaTable.length == 2) {
                                if (tableNamefromMetaData.equalsIgnoreCase(schemaTable[0])) {
                                    schemaTable[0] = tableNamefromMetaData;
                                }
                                return schemaTable[0] + "." + schemaTable[1];
                            }
                        }
                    }
                }
            }
            return name;
        } catch (SQLException e) {
            // Metadata failures are rethrown as a QueryException carrying only the SQL error
            // message.
            throw new QueryException(e.getMessage());
        }
    }

    /**
     * No skip attribute gives -1, skip="update" gives 2, and any other skip value gives 1.
     */
    private int getRestrictType(String skip) {
        int restrictType = -1;
        if (skip != null) {
            restrictType = "update".equals(skip) ? 2 : 1;
        }
        return restrictType;
    }

    /**
     * Returns the value of a field. The value needs to be casted to its type on sql level.
     * @param fieldName
     * @param fieldValue
     * @param valueType
     * @param builder
     * @param connection
     * @return the java object of the casted value
     * @throws QueryException
     */
    Object getValueObject(String fieldName, Object fieldValue, String valueType, QueryBuilder builder,
            Connection connection) throws QueryException {
        // The value is re-encoded first: a string directly, or the value children of a struct
        // element.
        fieldValue = encode(fieldValue);
        Object keyObject;
        // Without metadata, or with valueType force, the value becomes a KeyWord built from its
        // text.
        if (metaDataAccessor == null || "force".equals(valueType)) {
            /** only if there is no metadataobject set or the force type is selected **/
            keyObject = QueryBuilder.makeKeyWord((String) fieldValue);
        } else {
            /** if not there is an automatic conversion **/
            String tableName;
            // Resolving the table validates the column against the builder's tables, so an unknown
            // column fails here.
            tableName = findTableNameOfColumnName(fieldName, builder);

            int sqlType = getSqlType(connection, tableName, fieldName);

            // On databases other than Oracle and SQL Server, a TIMESTAMP column value is quoted
            // and returned as a KeyWord rather than converted.
            if (isTimestampColumnForNonOracleAndSQLServerDB(builder.getDbProductName(), sqlType)) {
                String quotedValue = addQuotesToTimestamp((String) fieldValue);
                /** the quoted timestamp is passed as keyword **/
                return QueryBuilder.makeKeyWord(quotedValue);
            }

            /** get a real name of fieldName **/
            ColumnName columnName = getRealQualifiedColumnName(fieldName, builder);
            /** cast value string to java object **/
            keyObject = parseString(tableName, columnName, fieldValue, connection);
        }
        // Either the KeyWord from the first branch or the typed object produced by parseString.
        return keyObject;
    }

    /**
     * Wraps a timestamp literal in single quotes unless it is already quoted. For a value starting
     * with TIMESTAMP or TIMESTAMPTZ, only the part after the first space is quoted, so "TIMESTAMP
     * x" becomes "TIMESTAMP 'x'". replace swaps every occurrence of that text in the original
     * untrimmed string.
     */
    private String addQuotesToTimestamp(String originalString) {
        String timestamp = originalString.trim();
        if (StringUtil.startsWithOneOf(timestamp, timestampList)) {
            // Split the string to get the value part after the prefix
            String timestampValue = timestamp.substring(timestamp.indexOf(' ') + 1);
            // Check if the value is already wrapped in single quotes
            if (!(timestampValue.startsWith("'") && timestampValue.endsWith("'"))) {
                // Wrap the value in single quotes
                String quotedTimestamp = "'" + timestampValue + "'";
                // Reconstruct the original string with the modified value
                return originalString.replace(timestampValue, quotedTimestamp);
            }
        } else if (!(timestamp.startsWith("'") && timestamp.endsWith("'"))) {
            // A bare value x becomes 'x'; surrounding whitespace of the original string is kept
            // because only the trimmed part is replaced.
            String quotedTimestamp = "'" + timestamp + "'";
            return originalString.replace(timestamp, quotedTimestamp);
        }
        // Return the original string if no changes are needed
        return originalString;
    }

    /**
     * Get the sql type of a table column. Helper routine which surrounds some
     * sqlexceptions for translatable messages.
     * @param connection to insert meta data
     * @param tableName to get the type
     * @param fieldName There type is wanted
     * @return the type
     * @throws QueryException
     */
    protected int getSqlType(Connection connection, String tableName, String fieldName) throws QueryException {
        // Requires a non-null metaDataAccessor. For a dotted field name only the part after the
        // last dot is looked up, so "o.total" looks up column total in tableName.
        int sqlType = 0;
        try {
            if (fieldName.contains(".")) {
                sqlType = metaDataAccessor.getSqlType(connection, tableName, getFieldValue(fieldName));
            } else {
                sqlType = metaDataAccessor.getSqlType(connection, tableName, fieldName);
            }
        } catch (SQLException ex) {
            throw new QueryException(QueryUtil.translate("MissingFieldSqlType",
                    tableName + "." + tableName, fieldName), ex);
        }
        return sqlType;
    }

    /**
     * Returns the part of the field name after the last dot, or an empty string if there is no dot.
     * @param fieldName
     * @return the part after the last dot
     */
    private String getFieldValue(String fieldName) {
        // Scans backwards for the last dot: "a.b.c" gives "c", while "a." and a name without any
        // dot both give an empty string.
        int dotIndex = fieldName.length() - 1;
        while (dotIndex >= 0 && fieldName.charAt(dotIndex) != '.') {
            dotIndex--;
        }
        if (dotIndex != -1) {
            return fieldName.substring(dotIndex + 1);
        }
        return "";
    }

    /**
     * Fill the restriction part of the query. Nested conditions represented by conditions
     * within conditions tag.
     * @param list of the restrictions
     * @param builder query builder to fill
     * @param connection Connection for the database connection, be careful with null
     * @throws QueryException
     */
    private void parseCriterias(List<org.dom4j.Element> list, QueryBuilder builder, Connection connection) throws QueryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing conditions");
        }
        String binding;
        org.dom4j.Element node;
        String nodeName;
        // At each nesting level the first element gets an empty binding and later ones use their
        // type attribute, default " AND ". Three conditions with type " OR " on the second give
        // "", " OR " and " AND ".
        int size = list.size();
        for (int i = 0; i < size; i++) {
            node = list.get(i);
            nodeName = node.getName();
            if ("conditions".equals(nodeName) || "criterias".equals(nodeName)) {
                /** is there a nested condition **/
                builder.setConditionsOpen(i == 0 ? "" : node.attributeValue("type", " AND "));
                // Nested groups are opened with their binding, parsed recursively with their own
                // first-element rule, and closed, in document order among the plain conditions.
                parseCriterias(node.elements(), builder, connection);
                builder.setConditionsClose();
            } else if ("condition".equals(nodeName) || "criteria".equals(nodeName)) {
                /** get the binding of the actual criteria **/
                binding = i == 0 ? "" : node.attributeValue("type", " AND ");
                String leftValue = (node.elementText("leftValue")).trim();
                String rightValue = node.elementText("rightValue");
                /** fill the table with the criteria **/
                if (_trimValues) {
                    rightValue = rightValue.trim();
                }
                // Attributes are read from the first rightValue element even when several
                // rightValue elements are present.
                String rightType = node.element("rightValue").attributeValue("type", "");
                String leftFunction = node.element("leftValue").attributeValue("function", "");
                String leftFormat = node.element("leftValue").attributeValue("format", "");
                String rightFunction = node.element("rightValue").attributeValue("function", "");
                String rightFormat = node.element("rightValue").attributeValue("format", "");

                String operation = node.elementText("operation").trim();
                String rightValueType = (node.element("rightValue").attributeValue("isValue", ""));
                if (leftValue == null) {
                    throw new QueryException(QueryUtil.translate("LeftValueInCriterias"));
                }
                if (rightValue == null) {
                    throw new QueryException(QueryUtil.translate("RightValueInCriterias"));
                }
                if (operation.length() == 0) {
                    throw new QueryException(QueryUtil.translate("OperationInCriterias"));
                }
                // True when metadata exists and the right type is not force; values are then
                // converted using the left column's type.
                boolean isTypeAgnostic = (metaDataAccessor != null && !"force".equals(rightType));
                List rightValues = node.elements("rightValue");
                // Several rightValue elements form a value list passed with the operation; each
                // one is encoded and converted separately, against the left column when metadata
                // allows.
                if (rightValues.size() > 1) {
                    ArrayList rvValues = new ArrayList(rightValues.size());
                    /** handle several right values, converted with meta data if available **/
                    Iterator rvIterator = rightValues.iterator();
                    while (rvIterator.hasNext()) {
                        org.dom4j.Element rv = (org.dom4j.Element) rvIterator.next();
                        String encodedValue = (String) encode(rv.getText());
                        if (isTypeAgnostic) {
                            String tableName = findTableNameOfColumnName(leftValue, builder);
                            ColumnName columnName = getRealQualifiedColumnName(leftValue, builder);
                            rvValues.add(parseString(tableName, columnName, encodedValue, connection));
                        } else {
                            rvValues.add(QueryBuilder.makeKeyWord(encodedValue));
                        }
                    }
                    // The left column name is resolved to its stored spelling only after the
                    // values have been converted using the name as written.
                    if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                        leftValue = getDatabaseColumnName(connection, builder, leftValue, false);
                    }
                    builder.addConditionValues(binding, leftValue, operation, rvValues, "");
                } else if ("subselect".equals(rightType)) {
                    /** set subselect rigth -> fill leftValue with subselect name **/
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(":subselect:{}", rightValue);
                    }
                    // The right value names a subselect stored earlier in subSelects.
                    if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                        leftValue = getDatabaseColumnName(connection, builder, leftValue, false);
                    }
                    builder.addConditionSubSelect(binding, leftValue, operation,
                            (QueryBuilder) subSelects.get(rightValue), "");

                } else if (isRightValueAColumn(builder, rightValue, rightValueType)) {
                    /** other column is on the right side of the criteria **/
                    if (LOGGER.isDebugEnabled()) {
                        // The right value is a column of one of the builder's tables, so a
                        // column-to-column comparison is added.
                        LOGGER.debug(":addConditionField:isColumn:{}", rightValue);
                    }
                    if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                        rightValue = getDatabaseColumnName(connection, builder, rightValue, false);
                    }
                    // On Oracle with both leftFunction and leftFormat set, they are applied to the
                    // left column.
                    if (builder.getDbProductName() == DatabaseProductName.ORACLE && StringUtil.isSet(leftFunction)
                            && StringUtil.isSet(leftFormat)) {
                        builder.addConditionFieldWithFunction(binding, leftValue, operation,
                                rightValue, "", leftFunction, leftFormat);
                    } else {
                        builder.addConditionField(binding, leftValue, operation,
                                rightValue, "");
                    }
                } else {
                    /**
                     * If a non subselect rigth value are used, the encoding
                     * has to be concerned. Get the real object and fill the
                     * builder
                     */
                    rightValue = (String) encode(rightValue);
                    /**
                     * There is a value on the right side. If there are
                     * metainformation available, get the real representation
                     * for the criteria
                     */
                    if (isTypeAgnostic) {
                        // Converted before the left name is case-resolved, so the type lookup uses
                        // the name as written.
                        Object value = getValue(leftValue, rightValue, builder, connection);
                        if (DBConnector.isDBCaseSensitivityEnabled() && metaDataAccessor != null) {
                            leftValue = getDatabaseColumnName(connection, builder, leftValue, false);
                        }
                        // On Oracle with both rightFunction and rightFormat set, they are applied
                        // to the value.
                        if (builder.getDbProductName() == DatabaseProductName.ORACLE && StringUtil.isSet(rightFunction)
                                && StringUtil.isSet(rightFormat)) {
                            builder.addConditionValueFunction(binding, leftValue, operation,
                                    value, "", rightFunction, rightFormat);
                        } else {
                            builder.addConditionValue(binding, leftValue, operation,
                                    value, "");
                        }
                    } else {
                        // Without metadata, or with right type force, the encoded text is added as
                        // a KeyWord.
                        builder.addConditionValue(binding, leftValue, operation,
                                QueryBuilder.makeKeyWord(rightValue), "");
                    }
                }
            }
        }
    }

    /**
     * Finds the table of the left column: a qualified name through its qualifier, an unqualified
     * one by trying each builder table. When the unqualified search fails and metadata exists,
     * getTableNameFromMetaData is consulted and the value is parsed against the left value as
     * written.
     */
    private Object getValue(String leftValue, String rightValue, QueryBuilder builder, Connection connection)
            throws QueryException {
        ColumnName columnName = getRealQualifiedColumnName(leftValue, builder);
        String tableName = "";
        if (columnName.isQualified()) {
            tableName = getTableNameOfQualifiedColumnName(leftValue, builder, columnName);
        } else {
            try {
                tableName = findTableNameForUnqualifiedColumnName(leftValue, builder, columnName);
            } catch (QueryException e) {
                if (metaDataAccessor != null) {
                    tableName = getTableNameFromMetaData(builder, leftValue, e);
                    return parseString(tableName, new ColumnName(leftValue), rightValue, connection);
                } else {
                    throw e;
                }
            }
        }
        return parseString(tableName, columnName, rightValue, connection);
    }

    /**
     * Consults only the first table in the builder: a successful column metadata lookup returns
     * its real name, while a SQLException or an empty table list rethrows the exception passed in.
     */
    private String getTableNameFromMetaData(QueryBuilder builder, String leftValue, QueryException e) throws QueryException {
        for (Iterator iterator = builder.getTables().iterator(); iterator.hasNext();) {
            Element table = (Element) iterator.next();
            try {
                metaDataAccessor.getColumnMetaData(connection, table.getRealName(), leftValue);
                return table.getRealName();
            } catch (SQLException ex) {
                throw e;
            }
        }
        throw e;
    }

    /**
     * True only when metadata exists, isValue is not true, and the right value resolves to a table
     * of the builder; any resolution error treats it as a literal.
     */
    private boolean isRightValueAColumn(QueryBuilder builder, String rightValue, String rightValueType) {
        if (metaDataAccessor == null) {
            return false;
        }
        // isValue is compared as a boolean ignoring case, so "TRUE" also forces the value to be
        // treated as a literal.
        if (StringUtil.isSet(rightValueType) && Boolean.valueOf(rightValueType)) {
            return false;
        }
        try {
            String tableName = findTableNameOfColumnName(rightValue, builder);
            return tableName != null;
        } catch (QueryException e) {
            return false;
        }
    }



    /**
     * Encode the given object in regards of the current configuration of the parser, only String and xml elements are supported.
     * @param obj
     * @return encoded obj, or obj unchanged if no encoding is set or the type is not supported
     * @throws QueryException in cases of conversion errors
     */
    private Object encode(Object obj) throws QueryException {
        // Without an encoding every object is returned unchanged. A string's bytes in the server
        // encoding are decoded with _encoding; with a UTF-8 server and ISO-8859-1 set, "é", two
        // UTF-8 bytes, becomes two characters.
        if (StringUtil.isSet(_encoding)) {
            if (obj instanceof String) {
                try {
                    return new String(((String) obj).getBytes(ServerConfiguration.getServerEncoding()), _encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new QueryException(e.getLocalizedMessage());
                }
            } else if (obj instanceof org.dom4j.Element) {
                try {
                    // Elements are changed in place: every value element returned by
                    // XmlUtil.getElements has its text re-decoded, and the same element is
                    // returned.
                    for (org.dom4j.Element structValueNode : XmlUtil.getElements((org.dom4j.Element) obj, "value")) {
                        String structValueNodeText = structValueNode.getText();
                        if (structValueNodeText != null) {
                            structValueNode.setText(new String(structValueNodeText.getBytes(ServerConfiguration.getServerEncoding()), _encoding));
                        }
                    }
                    return obj;
                } catch (UnsupportedEncodingException e) {
                    throw new QueryException(e.getLocalizedMessage());
                }
            }
        }
        // Any other type passes through unchanged.
        return obj;
    }

    /**
     * Parse all sql orders (name field)
     * @param iter list of orders
     * @param builder DB query builder
     */
    private static void parseOrders(Iterator iter, QueryBuilder builder) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("    parsing orders");
        }
        while (iter.hasNext()) {
            org.dom4j.Element node = (org.dom4j.Element) iter.next();
            // The order defaults to ASC and the sort text is passed without trimming.
            String order = node.attributeValue("order", "ASC");
            builder.addSort(node.getText(), order);
        }
    }

    /**
     * Changes a user-written field name back to the field name known to the builder.
     * A qualifier before the last dot is dropped.
     * @param fieldName
     * @param builder
     * @return the real column name
     */
    static String getRealColumnName(String fieldName, QueryBuilder builder) {
        // index > 0 keeps a name with a leading dot such as ".x" intact, and a trailing dot
        // returns the name unchanged. Otherwise the qualifier is dropped, so "t.name" becomes
        // "name", and the builder's real field name replaces it when non-empty.
        int index = fieldName.lastIndexOf(".");
        if (index > 0) {
            String afterPoint = fieldName.substring(index + 1);
            if (afterPoint.length() == 0) {
                return fieldName;
            }
            fieldName = afterPoint;
        }
        String tmpName = builder.getRealFieldName(fieldName);
        if (tmpName.length() > 0) {
            fieldName = tmpName;
        }

        return fieldName;
    }

    /**
     * Returns the real column name with the qualifier for a given builder.
     * @param  fieldName The unqualified column name or a variation of the qualified column name
     * @param  qualifier The table name qualifier or table alias
     * @param  builder The query builder
     */
    private String getRealColumnNameWithQualifier(String fieldName, String qualifier, QueryBuilder builder) {
        // The qualifier maps to the builder's real table name, falling back to the qualifier as
        // given. With o mapping to ORDERS and column total, the result is ORDERS.total; a dotted
        // real column keeps only its last segment.
        String realQualifier = builder.getRealTableName(qualifier);
        // The alias is matched against the real name, therefore could be empty
        if (realQualifier.isEmpty()) {
            realQualifier = qualifier;
        }
        String realColumnName = getRealColumnName(fieldName, builder);
        int indexOfPoint = realColumnName.lastIndexOf(".");
        Joiner joiner = Joiner.on(".").skipNulls();
        String result;
        if (indexOfPoint > -1) {
            result = joiner.join(realQualifier, realColumnName.substring(indexOfPoint + 1));
        } else {
            result = joiner.join(realQualifier, realColumnName);
        }
        return result;
    }

    /**
     * Returns the fully qualified 'real' column name including the qualifier, if any.
     * All aliases and/or case sensitivity are translated before returning the result.
     * @param  fieldName The column name with or without table name qualifier or table alias
     * @param builder
     * @return the real column name with the qualifier
     * @throws QueryException
     */
    ColumnName getRealQualifiedColumnName(String fieldName, QueryBuilder builder) throws QueryException {
        try {
            // A dot after the first character marks a qualified name; the qualifier is everything
            // before the last dot, so "s.t.c" has qualifier "s.t".
            int indexOfPoint = fieldName.lastIndexOf(".");
            String realColumnName;
            if (indexOfPoint > 0) {
                String qualifier = fieldName.substring(0, indexOfPoint);
                realColumnName = getRealColumnNameWithQualifier(fieldName, qualifier, builder);
            } else {
                realColumnName = getRealColumnName(fieldName, builder);
            }
            return new ColumnName(realColumnName);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from building the ColumnName is reported as a validation
            // failure for this field.
            throw createQueryException(fieldName, ex);
        }
    }

    /**
     * @param fieldName without quotations
     * @param builder
     * @return the table name
     * @throws QueryException
     */
    protected String findTableNameOfColumnName(String fieldName, QueryBuilder builder) throws QueryException {
        // Qualified names resolve through their qualifier; unqualified ones take the first builder
        // table that validates the column.
        ColumnName columnName = getRealQualifiedColumnName(fieldName, builder);
        String tableName;
        if (columnName.isQualified()) {
            tableName = getTableNameOfQualifiedColumnName(fieldName, builder, columnName);
        } else {
            tableName = findTableNameForUnqualifiedColumnName(fieldName, builder, columnName);
        }
        return tableName;
    }

    /**
     * @param fieldName full contents of the field tag, may contain aliases and such, used to for error messages
     * @param builder
     * @param qualifiedColumnName qualified ColumnName
     * @return the real table name
     * @throws QueryException
     */
    private String getTableNameOfQualifiedColumnName(String fieldName, QueryBuilder builder,
            ColumnName qualifiedColumnName) throws QueryException {
        // Tries the builder's real name for the qualified table name, then for the bare name, then
        // uses the qualified name as written; the pair is then validated.
        TableName tn = qualifiedColumnName.getTableName();
        String tableName = builder.getRealTableName(tn.getQualifiedName());
        if (StringUtils.isEmpty(tableName)) {
            tableName = builder.getRealTableName(tn.getName());
            if (StringUtils.isEmpty(tableName)) {
                tableName = tn.getQualifiedName();
            }
        }
        try {
            validateTableColumnCombination(tableName, qualifiedColumnName);
        } catch (ValidationException e) {
            throw createQueryException(fieldName, e);
        }
        return tableName;
    }

    /**
     * @param fieldName full contents of the field tag, may contain aliases and such, used to for error messages
     * @param builder
     * @param unqualifiedColumnName column name
     * @return the real table name
     * @throws QueryException
     */
    private String findTableNameForUnqualifiedColumnName(String fieldName, QueryBuilder builder,
            ColumnName unqualifiedColumnName) throws QueryException {
        // The first table that validates wins, so when two tables both have the column the earlier
        // one is chosen. With no tables, lastException stays null and a generic
        // DBFailedToValidateIdentifier error is built.
        ValidationException lastException = null;
        for (Element tableElement : builder.getTables()) {
            String tableName = tableElement.getRealNameOrName();
            try {
                validateTableColumnCombination(tableName, unqualifiedColumnName);
                return tableName;
            } catch (ValidationException e) {
                lastException = e;
            }
        }
        throw createQueryException(fieldName, lastException);
    }

    /**
     * validate the combination of table and column
     * @param tableName
     * @param columnName
     * @throws ValidationException
     */
    private void validateTableColumnCombination(String tableName, ColumnName columnName) throws ValidationException {
        // A null or empty table name is rejected before any validator call.
        if (tableName == null || tableName.isEmpty()) {
            throw new ValidationException("DBFailedToValidateIdentifier", tableName);
        }
        TableName qualifiedTableName = new TableName(tableName);
        // Sets the enclosure token on the ColumnName passed in, changing the caller's object
        // before validation.
        columnName.setEnclosureToken(_enclosureToken);
        queryValidator.validateColumn(qualifiedTableName, columnName);
    }

    /**
     * Creates the QueryException for a field that could not be validated.
     * @param fieldName
     * @param ex
     * @return the exception to throw
     */
    private QueryException createQueryException(String fieldName, Exception ex) {
        // A NameNotFoundException keeps its own error key and parameters; every other exception
        // becomes DBFailedToValidateIdentifier for the field.
        if (ex instanceof NameNotFoundException) {
            NameNotFoundException nameNotFoundEx = (NameNotFoundException) ex;
            return new QueryException(nameNotFoundEx.getErrorKey(), ex, nameNotFoundEx.getParams());
        }
        return new QueryException("DBFailedToValidateIdentifier", ex, fieldName);
    }

    /**
     * Retrieves the generated String of the QueryParser
     * @return the generated sql statement
     */
    public String getLastQueryString() {
        // For hint 5 the raw SQL text is returned; otherwise the builder's last query with its
        // values filled in. After parse this describes the last query processed.
        if (_builder.getProcessingHint() == 5) {
            return String.valueOf(_builder.getQuery());
        }
        return _builder.getLastQueryWithValues();
    }
}
