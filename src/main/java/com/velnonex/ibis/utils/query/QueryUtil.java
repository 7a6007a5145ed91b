/*
 * Converts parameter values, mostly strings or dom4j elements, into the JDBC objects that match a
 * java.sql.Types code, and maps between IBIS type names and those codes. getObject dispatches on
 * the code. CLOB, BLOB, STRUCT and ARRAY values are built against the unwrapped connection. For
 * drivers whose class name contains "ORACLE", LOBs come from oracle.sql classes through
 * reflection, and their Method and Field handles are cached in static fields on first use. Created
 * CLOB, BLOB, SQLXML and ARRAY objects are registered with the DBConnector as temporary. getStruct
 * and getArray call back into getObject for nested struct elements, and the base64 helpers turn
 * binary column data back into text.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.tree.DefaultElement;

/**
 * General Utils Functions for Query creation
 */
public class QueryUtil {

    static final IBISTracer Tracer = IBISTracer.getTracer(QueryUtil.class);

    /**
     * returns an java object which is set at the right position in the statement
     *
     * @param sqlType The type of the column or parameter
     * @param value The value of the column or parameter
     * @param connection the connection for the database
     * @param connector the connector which maintains all required connection infos.
     * @return an Object to be inserted
     */
    public static final Object getObject(int sqlType, Object value, Connection connection, DBConnector connector) {

        // The struct check runs before the type dispatch, so an element with a "struct" child is
        // built as a STRUCT whatever code the caller passed. The element itself, not its child,
        // becomes the root handed to getStruct.
        if (value instanceof DefaultElement && ((DefaultElement) value).element("struct") != null) {
            Tracer.debug("getObject for struct type:");
            sqlType = java.sql.Types.STRUCT;
        }

        Tracer.debug("getObject - sqlType:" + sqlType + " con:" + connection);

        Object obj;
        try {
            // The marker test comes first, so a value whose text equals "@null" in any case passes
            // through unchanged for every type, before any parse could fail. A Java null does not
            // match because String.valueOf gives "null". It then fails in the numeric and date
            // branches and passes through in the character ones.
            if (String.valueOf(value).equalsIgnoreCase("@null")) {
                obj = value;
            } else if (sqlType == java.sql.Types.BIGINT) {
                // Every parsing branch casts value to String. A non-string value raises
                // ClassCastException, and the outer catch wraps it. For example, "42" becomes Long
                // 42 and "4x" raises NumberFormatException.
                obj = new Long((String) value);
            } else if ((sqlType == java.sql.Types.CHAR) || (sqlType == java.sql.Types.VARCHAR)
                    || (sqlType == java.sql.Types.LONGVARCHAR)) {
                obj = value;
            } else if (sqlType == java.sql.Types.CLOB) {
                // On non-Oracle drivers getClob returns the String itself, and on Oracle failure
                // it throws. Only a real Clob is registered with the connector as temporary.
                obj = getClob((String) value, unwrap(connection), connector);
                // Only a real Clob is registered as temporary. The plain String returned for other
                // drivers goes to the statement as it is.
                if (obj instanceof Clob) {
                    connector.addTemporaryClob((Clob) obj);
                }
            } else if (sqlType == java.sql.Types.BLOB) {
                // Same pattern as CLOB: a byte[] (non-Oracle) is passed on
                // without being registered.
                obj = getBlob((String) value, unwrap(connection), connector);
                if (obj instanceof Blob) {
                    connector.addTemporaryBlob((Blob) obj);
                }
            } else if ((sqlType == java.sql.Types.NUMERIC) || (sqlType == java.sql.Types.DECIMAL)) {
                // NUMERIC and DECIMAL keep the exact decimal text. For example, "12.50" becomes a
                // BigDecimal with scale 2.
                obj = new BigDecimal((String) value);
            } else if (sqlType == java.sql.Types.BIT) {
                // Boolean(String) yields true only for "true" in any case. Every other text,
                // including "1", yields false without an error.
                obj = new Boolean((String) value);
            } else if ((sqlType == java.sql.Types.TINYINT) || (sqlType == java.sql.Types.SMALLINT)
                    || (sqlType == java.sql.Types.INTEGER)) {
                // All three integer widths become an Integer. For example, "300" yields 300
                // whether the type is TINYINT, SMALLINT or INTEGER.
                obj = new Integer((String) value);
            } else if (sqlType == java.sql.Types.REAL) {
                // REAL maps to Float, while FLOAT and DOUBLE in the next branch both map to
                // Double.
                obj = new Float((String) value);
            } else if ((sqlType == java.sql.Types.FLOAT) || (sqlType == java.sql.Types.DOUBLE)) {
                obj = new Double((String) value);
            } else if (sqlType == java.sql.Types.DATE) {
                // Date.valueOf accepts only yyyy-[m]m-[d]d. Time.valueOf below needs hh:mm:ss and
                // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f]. Any other layout throws
                // IllegalArgumentException, which is wrapped.
                obj = Date.valueOf((String) value);
            } else if (sqlType == java.sql.Types.TIME) {
                obj = Time.valueOf((String) value);
            } else if (sqlType == java.sql.Types.TIMESTAMP) {
                obj = Timestamp.valueOf((String) value);
            } else if (isBinary(sqlType)) {
                try {
                    Tracer.debug("encode binary data");
                    // The inner catch replaces any decode failure with a fixed message. The outer
                    // catch then wraps that RuntimeException once more.
                    obj = Encoder.decode(((String) value).getBytes(), 1);
                } catch (Exception ex) {
                    //wrong value
                    Tracer.debug("Failed to decode: " + value);
                    Tracer.log(ex);
                    throw new RuntimeException("Unable to decode base64 data for binary storage.");
                }
            } else if (sqlType == java.sql.Types.SQLXML) {
                // SQLXML is created on the connection as passed, not the unwrapped one. The result
                // is registered as temporary.
                obj = createSqlXmlObject((String) value, connection);
                connector.addTemporarySqlXmlObject((SQLXML) obj);
            } else if(sqlType == java.sql.Types.STRUCT) {
                // Struct objects are not registered with the connector, unlike the arrays in the
                // next branch.
                obj = getStruct((org.dom4j.Element) value, unwrap(connection), connector);
            } else if(sqlType == java.sql.Types.ARRAY) {
                obj = getArray((org.dom4j.Element) value, unwrap(connection), connector);
                connector.addTemporaryArray((Array) obj);
            } else {
                // Types with no branch, such as BOOLEAN, NULL, OTHER or REF, pass the value
                // through unconverted.
                obj = value;
            }
        } catch (Exception ex) {
            //wrong value
            Tracer.debug("Invalid value:'" + value + "'", ex);
            // All conversion failures surface as an unchecked RuntimeException carrying the cause,
            // so callers declare no checked exceptions.
            throw new RuntimeException(ex);
        }
        return obj;
    }

    /**
     * Asks the JDBC Wrapper mechanism for the Connection object it exposes. For pooled or proxied
     * connections this can be the driver's own connection, which the oracle.sql factories are
     * handed.
     */
    private static Connection unwrap(Connection connection) throws SQLException {
         return connection.unwrap(Connection.class);
    }

    /**
     * translates the strings into the current language
     * @param string the string to translate
     * @return the translated string
     */
    public static String translate (String string) {
        // Delegates lookup to IBISUtilsHandler.getLangString. The overload below also passes the
        // message arguments.
        return IBISUtilsHandler.getLangString(string);
    }

    /**
     * translates the strings into the current language
     * @param string the string to translate
     * @param params the args for the msg text
     * @return the translated string
     */
    public static String translate(String string, String... params) {
        return IBISUtilsHandler.getLangString(string, params);
    }

    /**
     * checks whether the given sql type is a bytearray
     * @param sqlType a sql type
     * @return true if the type is BINARY, VARBINARY or LONGVARBINARY
     */
    public static final boolean isBinary(int sqlType) {
        return (sqlType == java.sql.Types.BINARY)
                || (sqlType == java.sql.Types.VARBINARY) 
                || (sqlType == java.sql.Types.LONGVARBINARY);
    }

  /**
     * Transforms a blob to a string containing the byte array as a base64 encoded String
     * @param blob the blob to read
     * @return the base64 encoded blob content as a string
     * @throws SQLException if the blob cannot be read
     */
     public static final String getEncodedValueFromBlob(Blob blob) throws SQLException {
        Tracer.debug("getEncodedValueFromBlob");
        int l = (int) blob.length();
        // JDBC blob positions start at 1, so this reads the whole content, as measured by
        // length(), in one call.
        byte[] res = blob.getBytes(1, l);
        res = Encoder.encode( res );
        try {
            // The encoded bytes are read as text in the server encoding. If that encoding is
            // unsupported, the failure is logged and an empty string is returned instead of
            // throwing.
            return new String(res, ServerConfiguration.getServerEncoding() );
        } catch (UnsupportedEncodingException ex) {
            Tracer.log(ex);
            return "";
        }
    }


    /**
     * Base64 encodes a byte array and transforms it into a string representation
     * @param byteData the bytes to encode
     * @return the base64 encoded byte data as a string
     */
    public static final String getEncodedValueFromBinaryData(byte[] byteData) {
        Tracer.debug("getEncodedValueFromBinaryData");
        byte[] res = Encoder.encode( byteData );
        try {
            // As for blobs, an unsupported server encoding is logged and yields an empty string.
            return new String(res, ServerConfiguration.getServerEncoding() );
        } catch (UnsupportedEncodingException ex) {
            Tracer.log(ex);
            return "";
        }
    }


    /**
     * These reflective handles for oracle.sql.BLOB are resolved together by getBlob.
     * oraBlobClassSetBytesMethod is assigned last and serves as the marker that all of them are
     * set.
     */
    private static Class oraBlobClass = null;
    private static Method oraBlobClassCreateTemporaryMethod = null;
    private static Field oraBlobClassDurationSessionField = null;
    private static Method oraBlobClassOpenMethod = null;
    private static Field oraBlobClassModeReadWriteField = null;
    private static Method oraBlobClassSetBytesMethod = null;

    private static Object getBlob(String value, Connection connection, DBConnector connector) throws IOException {
        // The driver test is a case-insensitive substring match on the driver class name. Any
        // other driver gets plain decoded bytes.
        if (connector.getDriverClassName().toUpperCase().contains("ORACLE")) {
            try {
                // Because the marker is assigned last, a lookup that throws partway leaves it
                // null, and the next call retries the whole set.
                if (oraBlobClassSetBytesMethod == null) {// lazy init
                    oraBlobClass = Class.forName("oracle.sql.BLOB");
                    oraBlobClassDurationSessionField = oraBlobClass.getField("DURATION_SESSION");
                    oraBlobClassCreateTemporaryMethod = oraBlobClass.getMethod("createTemporary", new Class[]{Connection.class, boolean.class, int.class});
                    oraBlobClassOpenMethod = oraBlobClass.getMethod("open", new Class[]{int.class});
                    oraBlobClassModeReadWriteField = oraBlobClass.getField("MODE_READWRITE");
                    oraBlobClassSetBytesMethod = oraBlobClass.getMethod("setBytes", new Class[]{long.class, byte[].class});
                }
                // createTemporary is static, so the receiver is ignored. It is called with cache
                // true and the session-duration constant read from the class.
                Object blobObject = oraBlobClassCreateTemporaryMethod.invoke(oraBlobClass, new Object[]{connection, Boolean.TRUE, oraBlobClassDurationSessionField.getInt(oraBlobClass)});
                // The temporary BLOB is opened read-write before the bytes are written into it.
                oraBlobClassOpenMethod.invoke(blobObject, new Object[]{oraBlobClassModeReadWriteField.getInt(blobObject)});
                // The decoded bytes are written starting at position 1, the first byte of the
                // BLOB.
                oraBlobClassSetBytesMethod.invoke(blobObject, new Object[]{1, Encoder.decode(value.getBytes(), 1)});
                return blobObject;
            } catch (Throwable ex) {
                Tracer.log(ex);
                throw new RuntimeException(ex);
            }
        } else {
            // With other drivers the decoded byte[] is returned, and getObject does not register
            // it as temporary.
            return Encoder.decode(value.getBytes(), 1);
        }
    }

    /**
     * These are the matching cached handles for oracle.sql.CLOB.
     * oraClobClassGetCharOutputStreamMethod is assigned last and is the initialization marker.
     */
    private static Class oraClobClass = null;
    private static Method oraClobClassCreateTemporaryMethod = null;
    private static Field oraClobClassDurationSessionField = null;
    private static Method oraClobClassOpenMethod = null;
    private static Field oraClobClassModeReadWriteField = null;
    private static Method oraClobClassGetCharOutputStreamMethod = null;

    private static Object getClob(String value, Connection connection, DBConnector connector) {
        if (connector.getDriverClassName().toUpperCase().contains("ORACLE")) {
            try {
                if (oraClobClassGetCharOutputStreamMethod == null) {// lazy init
                    oraClobClass = Class.forName("oracle.sql.CLOB");
                    oraClobClassDurationSessionField = oraClobClass.getField("DURATION_SESSION");
                    oraClobClassCreateTemporaryMethod = oraClobClass.getMethod("createTemporary", new Class[]{Connection.class, boolean.class, int.class});
                    oraClobClassOpenMethod = oraClobClass.getMethod("open", new Class[]{int.class});
                    oraClobClassModeReadWriteField = oraClobClass.getField("MODE_READWRITE");
                    oraClobClassGetCharOutputStreamMethod = oraClobClass.getMethod("getCharacterOutputStream");
                }
                Object clobObject = oraClobClassCreateTemporaryMethod.invoke(oraClobClass, new Object[]{connection, Boolean.TRUE, new Integer(oraClobClassDurationSessionField.getInt(oraClobClass))});
                oraClobClassOpenMethod.invoke(clobObject, new Object[]{new Integer(oraClobClassModeReadWriteField.getInt(clobObject))});
                // The text goes through the CLOB's character stream. The writer is flushed and
                // closed before the CLOB is returned, so its content is complete when bound.
                Writer tempClobWriter = (Writer) oraClobClassGetCharOutputStreamMethod.invoke(clobObject);
                tempClobWriter.write(value);
                tempClobWriter.flush();
                tempClobWriter.close();
                return clobObject;
            } catch (Throwable ex) {
                Tracer.log(ex);
                throw new RuntimeException(ex);
            }
        } else {
            // With other drivers the original String is returned unchanged.
            return value;
        }
    }


    /**
     * Builds the XML object from the connection and fills it with the text. An SQLException
     * becomes an unchecked exception after logging.
     */
    private static SQLXML createSqlXmlObject(String value, Connection connection) {
        try {
            SQLXML sqlXmlObject = connection.createSQLXML();
            sqlXmlObject.setString(value);
            return sqlXmlObject;
        } catch (SQLException ex) {
            Tracer.log(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a STRUCT for the type named in the root's "type" attribute. Child elements become
     * attributes in document order. Each child's 1-based position looks up that attribute's SQL
     * type in the descriptor's metadata.
     */
    private static Object getStruct(org.dom4j.Element structRoot, Connection connection, DBConnector connector) throws Exception {
        if(structRoot == null) {
            throw new VelnonexException("struct element not found.");
        }

        // A missing or empty "type" attribute both fail here, because the default passed is "".
        String typeName = structRoot.attributeValue("type", "");
        if(typeName.length() == 0) {
            throw new VelnonexException("type attribute of struct element not found.");
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getStruct for:" 
                        + structRoot.getUniquePath()
                        + " and type:"
                        + typeName
                        + " and con:"+ connection);
        }

        // Create a struct descriptor
        Method ora_createStructDescriptor = ReflectionUtil.getClass("oracle.sql.StructDescriptor").getMethod("createDescriptor", String.class, Connection.class);
        // createDescriptor is static, so no receiver is given. The descriptor resolves the named
        // database type over the connection.
        Object oraStruct = ReflectionUtil.callMethod(null, ora_createStructDescriptor, typeName, connection);
        // The counter is raised before each child is handled, so the first child is position 1,
        // matching the 1-based ResultSetMetaData columns. Nested struct children also advance it.
        int structAttrPos = 0;

        ArrayList<Object> objArray = new ArrayList<Object>();
        for(org.dom4j.Element structElement : structRoot.elements()) {
            structAttrPos += 1;
            // This match is exact and case-sensitive. A nested struct goes back through getObject,
            // which sends it to getStruct again.
            if(structElement.getName().equals("struct")) {
                objArray.add(getObject(java.sql.Types.STRUCT, structElement, connection, connector));
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("SubStruct of type "
                                + structElement.attributeValue("type", "")
                                + " added. structPath:"
                                + structElement.getUniquePath());
                }
            } else {
                // For example, the third child is looked up with getColumnTypeName(3) to learn
                // that attribute's declared type.
                String attrtype = ((ResultSetMetaData) ReflectionUtil.callMethod(oraStruct, "getMetaData")).getColumnTypeName(new Integer(structAttrPos).intValue());
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("add attribute "
                                + structAttrPos + " value of type:"
                                + attrtype + " to struct. value:"
                                + structElement.getText());
                }
                // Only CLOB attributes are converted, which also registers the temporary CLOB.
                // Every other attribute is passed as raw text for the driver to convert.
                if(attrtype.equalsIgnoreCase("CLOB")) {
                    objArray.add(getObject(java.sql.Types.CLOB, structElement.getText(), connection, connector));
                } else {
                    objArray.add(structElement.getText());
                }
            }
        }

        // pass the StructDescriptor to the ctor
        return ReflectionUtil.createNewInstance(
                            "oracle.sql.STRUCT",
                            new String[]{"oracle.sql.StructDescriptor", "java.sql.Connection", "java.lang.Object[]"},
                            new Object[]{oraStruct, connection, objArray.toArray()});
    }


    /**
     * Builds an ARRAY of the collection type named in the "type" attribute. Each child of the root
     * is one item, whose first child element holds the value.
     */
    private static Array getArray(org.dom4j.Element arrayRoot, Connection connection, DBConnector con) throws Exception {
        if(arrayRoot == null) {
            throw new VelnonexException("'array' element not found.");
        }
        // The root must be named "array", compared without regard to case. Otherwise the message
        // reports the element's path.
        if(!arrayRoot.getName().equalsIgnoreCase("array")) {
            throw new VelnonexException("The element '"
                                        + arrayRoot.getName() + "' must be named '"
                                        + "array'. ( path="
                                        + arrayRoot.getUniquePath() + " )");
        }

        // The type name is trimmed first, so an attribute of only blanks is rejected like a
        // missing one.
        String typeName = arrayRoot.attributeValue("type", "").trim();
        if(StringUtil.isNotSet(typeName)) {
            throw new VelnonexException("'type' attribute of array element not found.");
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getArray for:" 
                        + arrayRoot.getUniquePath()
                        + " and type:"
                        + typeName
                        + " and con:"+ connection);
        }
        
        // create the array values collection
        Vector vector = new Vector();
        // Items with no child element add nothing, so the array can be shorter than the item
        // count. For example, three items with an empty middle one give two entries.
        for(org.dom4j.Element arrayValueItem : arrayRoot.elements()) {
            List<org.dom4j.Element> valueEntries = arrayValueItem.elements();
            if(valueEntries.isEmpty()) {
                // skip items without a value element
            } else {
            org.dom4j.Element valueEntry = valueEntries.get(0);
                // Here "struct" is matched without regard to case, while getStruct matches it
                // exactly.
                if(valueEntry.getName().equalsIgnoreCase("struct")) {
                    vector.add(getObject(java.sql.Types.STRUCT, valueEntry, connection, con));
                    if(Tracer.isDebugEnabled()) {
                        Tracer.debug("SubStruct of type "
                                    + valueEntry.attributeValue("type", "")
                                    + " added. structPath:"
                                    + valueEntry.getUniquePath());
                    }
                } else {
                    // Non-struct values are added as their element text, with no conversion by
                    // element type.
                    vector.add(valueEntry.getText());
                }
            }
        }

        // Create array descriptor
        Method oraCreateArrayDescriptorMethod = ReflectionUtil.getClass("oracle.sql.ArrayDescriptor").getMethod("createDescriptor", String.class, Connection.class);
        Object oraArrayDiscriptor = ReflectionUtil.callMethod(null, oraCreateArrayDescriptorMethod, typeName, connection);
        
        // The collected values are passed as one Object[] together with the descriptor and
        // connection.
        return (Array) ReflectionUtil.createNewInstance(
                                "oracle.sql.ARRAY",
                                 new String[]{"oracle.sql.ArrayDescriptor", "java.sql.Connection", "java.lang.Object"},
                                 new Object[]{oraArrayDiscriptor, connection, vector.toArray()});
    }


    /**
     * Matching is exact and case-sensitive, so for example "varchar" throws QueryException.
     * "RESULTSET" maps to -10, which getTypeString maps back.
     */
    static public int getType(String sqlType) throws QueryException {
        int ret = 0;
        if (sqlType.equals("BIT")) {
            ret = java.sql.Types.BIT;
        } else if (sqlType.equals("TINYINT")) {
            ret = java.sql.Types.TINYINT;
        } else if (sqlType.equals("SMALLINT")) {
            ret = java.sql.Types.SMALLINT;
        } else if (sqlType.equals("INTEGER")) {
            ret = java.sql.Types.INTEGER;
        } else if (sqlType.equals("BIGINT")) {
            ret = java.sql.Types.BIGINT;
        } else if (sqlType.equals("FLOAT")) {
            ret = java.sql.Types.FLOAT;
        } else if (sqlType.equals("REAL")) {
            ret = java.sql.Types.REAL;
        } else if (sqlType.equals("DOUBLE")) {
            ret = java.sql.Types.DOUBLE;
        } else if (sqlType.equals("NUMERIC")) {
            ret = java.sql.Types.NUMERIC;
        } else if (sqlType.equals("DECIMAL")) {
            ret = java.sql.Types.DECIMAL;
        } else if (sqlType.equals("CHAR")) {
            ret = java.sql.Types.CHAR;
        } else if (sqlType.equals("VARCHAR")) {
            ret = java.sql.Types.VARCHAR;
        } else if (sqlType.equals("LONGVARCHAR")) {
            ret = java.sql.Types.LONGVARCHAR;
        } else if (sqlType.equals("DATE")) {
            ret = java.sql.Types.DATE;
        } else if (sqlType.equals("TIME")) {
            ret = java.sql.Types.TIME;
        } else if (sqlType.equals("TIMESTAMP")) {
            ret = java.sql.Types.TIMESTAMP;
        } else if (sqlType.equals("BINARY")) {
            ret = java.sql.Types.BINARY;
        } else if (sqlType.equals("VARBINARY")) {
            ret = java.sql.Types.VARBINARY;
        } else if (sqlType.equals("LONGVARBINARY")) {
            ret = java.sql.Types.LONGVARBINARY;
        } else if (sqlType.equals("NULL")) {
            ret = java.sql.Types.NULL;
        } else if (sqlType.equals("OTHER")) {
            ret = java.sql.Types.OTHER;
        } else if (sqlType.equals("JAVA_OBJECT")) {
            ret = java.sql.Types.JAVA_OBJECT;
        } else if (sqlType.equals("DISTINCT")) {
            ret = java.sql.Types.DISTINCT;
        } else if (sqlType.equals("STRUCT")) {
            ret = java.sql.Types.STRUCT;
        } else if (sqlType.equals("ARRAY")) {
            ret = java.sql.Types.ARRAY;
        } else if (sqlType.equals("BLOB")) {
            ret = java.sql.Types.BLOB;
        } else if (sqlType.equals("CLOB")) {
            ret = java.sql.Types.CLOB;
        } else if (sqlType.equals("REF")) {
            ret = java.sql.Types.REF;
        } else if (sqlType.equals("SQLXML")) {
            ret = java.sql.Types.SQLXML;
        } else if (sqlType.equals("DATALINK")) {
            ret = java.sql.Types.DATALINK;
        } else if (sqlType.equals("BOOLEAN")) {
            ret = java.sql.Types.BOOLEAN;
        } else if (sqlType.equals("RESULTSET")) {
            ret = -10;  // oracle.jdbc.OracleTypes.CURSOR
        } else {
            throw new QueryException("The type " + sqlType + " is unknown!");
        }
        return ret;
    }
    /**
     * This is the reverse of getType, filled once in the static block. A type added on one side
     * must be added to the other for round trips to work.
     */
    private static Map<Integer, String> type2String = new HashMap<Integer, String>();

    static {
        type2String.put(java.sql.Types.BIT, "BIT");
        type2String.put(java.sql.Types.TINYINT, "TINYINT");
        type2String.put(java.sql.Types.SMALLINT, "SMALLINT");
        type2String.put(java.sql.Types.INTEGER, "INTEGER");
        type2String.put(java.sql.Types.BIGINT, "BIGINT");
        type2String.put(java.sql.Types.FLOAT, "FLOAT");
        type2String.put(java.sql.Types.REAL, "REAL");
        type2String.put(java.sql.Types.DOUBLE, "DOUBLE");
        type2String.put(java.sql.Types.NUMERIC, "NUMERIC");
        type2String.put(java.sql.Types.DECIMAL, "DECIMAL");
        type2String.put(java.sql.Types.CHAR, "CHAR");
        type2String.put(java.sql.Types.VARCHAR, "VARCHAR");
        type2String.put(java.sql.Types.LONGVARCHAR, "LONGVARCHAR");
        type2String.put(java.sql.Types.DATE, "DATE");
        type2String.put(java.sql.Types.TIME, "TIME");
        type2String.put(java.sql.Types.TIMESTAMP, "TIMESTAMP");
        type2String.put(java.sql.Types.BINARY, "BINARY");
        type2String.put(java.sql.Types.VARBINARY, "VARBINARY");
        type2String.put(java.sql.Types.LONGVARBINARY, "LONGVARBINARY");
        type2String.put(java.sql.Types.NULL, "NULL");
        type2String.put(java.sql.Types.OTHER, "OTHER");
        type2String.put(java.sql.Types.JAVA_OBJECT, "JAVA_OBJECT");
        type2String.put(java.sql.Types.DISTINCT, "DISTINCT");
        type2String.put(java.sql.Types.STRUCT, "STRUCT");
        type2String.put(java.sql.Types.ARRAY, "ARRAY");
        type2String.put(java.sql.Types.BLOB, "BLOB");
        type2String.put(java.sql.Types.CLOB, "CLOB");
        type2String.put(java.sql.Types.SQLXML, "SQLXML");
        type2String.put(java.sql.Types.REF, "REF");
        type2String.put(java.sql.Types.DATALINK, "DATALINK");
        type2String.put(java.sql.Types.BOOLEAN, "BOOLEAN");
        type2String.put(-10, "RESULTSET");  // oracle.jdbc.OracleTypes.CURSOR
    }

    /**
     * Transforms a Java.sql.Types Constant into the String representation used in IBIS
     * @param sqlType a java.sql.Types constant
     * @return the type in its String representation used in IBIS
     */
    public static final String getTypeString(int sqlType) throws QueryException {
        // Any code absent from the table throws. For example, java.sql.Types.NCHAR has no entry.
        String typeString = type2String.get(sqlType);
        if (typeString == null) {
            throw new QueryException("Unknown SQL type constant=" + sqlType);
        }
        return typeString;
    }
}
