/*
 * Turns JDBC column values into dom4j nodes and writes dom4j documents to an output stream, as a
 * base for concrete result-set writers. initialize must run first: it stores the stream and reads
 * the encoding, trimming, null-marking, stop-without-result and schema-date switches from the
 * Properties into fields. getNode then reads those fields on every call, choosing a conversion by
 * the value's runtime type and the column's JDBC type, and calling itself again for struct
 * attributes and array elements. Nested result sets are handed to parse and yield no node, while
 * addElement, appendNodeWithText and serialize let subclasses build element trees and write them
 * out.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.plugins.exchange.actions.DateUtil;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class ToXml implements ResultSetOutput
{
    static final IBISTracer Tracer = IBISTracer.getTracer(ResultSetToXml.class);

    /**
     * Element name used by addElement when a table or column name fails its XML-name pattern; the
     * unusable name is then kept in the name attribute instead.
     */
    static final String INVALID_XML_NAME = "InvalidXmlName";

    /**
     * Property keys read by initialize; each switch is on only when its value equals "true"
     * exactly, so "TRUE" or "yes" leave it off.
     */
    static final String ATTRIBUTE_NAME              = "name";
    static final String ATTRIBUTE_NULL              = "null";
    static final String ATTRIBUTE_ENCODNG           = "encoding";
    static final String ATTRIBUTE_TRIM              = "trimOutputValue";
    static final String ATTRIBUTE_MARK_NULL         = "markNullValue";
    static final String ATTRIBUTE_STOP_WITHOUT_RESULT  = "stopWithoutResult";
    static final String ATTRIBUTE_XSD_TYPES_OUTPUT  = "xsdTypesOutput";
    static final String VALIDATE                    = "validate";
    static final String TRUE                        = "true";
    static final String FALSE                       = "false";

    boolean _validate               = true;
    /**
     * Chosen once in initialize; every text node that getNode builds from a String passes through
     * it, except the raw-byte path for character columns.
     */
    StringTrimmer trimmer;
    boolean _markNullValues         = false;
    boolean _stopWithoutResult   = false;
    /**
     * When set, TIMESTAMP, DATE and TIME values are written through DateUtil.xmlFormat instead of
     * their toString form.
     */
    boolean _dateLikeSchema            = false;
    OutputStream _output;
    Properties properties;

    /**
     * When set, character columns are read again as raw bytes and decoded with this charset name
     * rather than taken from the driver's value.
     */
    String _outputEncoding;

    /**
     * Strategy for the trimOutputValue switch, so getNode needs no flag test per value.
     */
    interface StringTrimmer
    {
        String trim(String s);
    }

    static class NoneTrimmer implements StringTrimmer
    {
        public String trim(String s)
        {
            return s;
        }
    }

    static class Trimmer implements StringTrimmer
    {
        public String trim(String s)
        {
            return s.trim();
        }
    }

    @Override
    public void initialize(OutputStream output, Properties properties)
    {
        // Fields are assigned before serialize runs below, because serialize reads _output and
        // _stopWithoutResult.
        this.properties = properties;
        _output = output;

        _outputEncoding = properties.getProperty(ATTRIBUTE_ENCODNG);
        trimmer     = (properties.getProperty(ATTRIBUTE_TRIM,       FALSE).equals(TRUE)) ? new Trimmer() : new NoneTrimmer();
        _markNullValues             = properties.getProperty(ATTRIBUTE_MARK_NULL, FALSE).equals(TRUE);
        _stopWithoutResult       = properties.getProperty(ATTRIBUTE_STOP_WITHOUT_RESULT,  FALSE).equals(TRUE);
        _dateLikeSchema             = properties.getProperty(ATTRIBUTE_XSD_TYPES_OUTPUT, FALSE).equals(TRUE);

        //generate an empty xml document
        try
        {
            // A new empty document has no root element, so serialize skips the stop-without-result
            // check and writes it; a failure is only logged, and initialize still completes.
            serialize(DocumentHelper.createDocument());
        }
        catch(QueryException ignored)
        {
            Tracer.error("Failed to serialize empty XML document!");
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        return _output;
    }

    @Override
    public Properties getProperties()
    {
        return properties;
    }

    /** Test if the column is a character type, that is read as raw bytes in the output encoding*/
    protected boolean isStringType(ResultSetMetaData resultSetMetaData, int index) throws SQLException
    {
        int type = resultSetMetaData.getColumnType(index);
        return
            (type == Types.CHAR) ||
            (type == Types.LONGVARCHAR) ||
            (type == Types.VARCHAR);
    }

    protected boolean isDateType(int columnType) throws SQLException
    {
        return
            (columnType == Types.TIMESTAMP) ||
            (columnType == Types.DATE)      ||
            (columnType == Types.TIME);
    }

    /**
     * The value's class must match columnType (Timestamp for TIMESTAMP, and so on) or the cast
     * fails; any other type falls back to toString.
     */
    protected String getSchemaLike(int columnType, Object value)
    {
        if(columnType == Types.TIMESTAMP)
        {
            Timestamp val = (Timestamp)value;
            return DateUtil.xmlFormat(val);
        }
        else if(columnType == Types.TIME)
        {
            Time val = (Time)value;
            return DateUtil.xmlFormat(val);
        }
        else if(columnType == Types.DATE)
        {
            Date val = (Date)value;
            return DateUtil.xmlFormat(val);
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * @return always null if this class is used in parse-mode
     * @throws SQLException
     */
    public Node getNode(ResultSetMetaData resultSetMetaData, ResultSet resultSet, Object value, int index) throws SQLException, QueryException
    {
        // Passes a null connection, which the five-argument overload accepts.
        return getNode(resultSetMetaData, resultSet, value, index, null);
    }

    /**
     * @return always null if this class is used in parse-mode
     * @throws java.sql.SQLException
     * @throws QueryException
     */
    public Node getNode(final ResultSetMetaData resultSetMetaData, final ResultSet resultSet, final Object value, final int index, final Connection connection) throws SQLException, QueryException
    {
        // A null value gives a null node; the struct and array branches turn that into a value
        // element with null="true".
        if(value == null)
            return null;

        try
        {
            // Needs metadata, a configured encoding and a character column; if getBytes returns
            // null the method goes on to the type checks below.
            if(resultSetMetaData != null && StringUtil.isSet(_outputEncoding) && isStringType(resultSetMetaData, index))
            {
                final byte b[] = resultSet.getBytes(index);
                if (b != null)
                    return DocumentHelper.createText(new String(b, _outputEncoding));
            }
        }
        catch(UnsupportedEncodingException uee)
        {
            throw new QueryException(uee.getLocalizedMessage(), uee);
        }

        // column type, used for binary and date handling
        int columnType = Integer.MAX_VALUE;
        if (resultSetMetaData != null) {
            columnType = resultSetMetaData.getColumnType(index) ;
        }

        if(value instanceof ResultSet)
        {
            // The nested result set is consumed by parse and closed in the finally block even when
            // parse throws; returning null means the caller adds no node for it.
            final ResultSet rs = (ResultSet)value;
            try
            {
                parse(rs);
                return null;
            }
            finally
            {
                IBISJDBC.closeQuietly(rs);
            }
        }
        else if(value instanceof Blob)
        {
            final Blob blob = (Blob) value;
            try
            {
                final String resultString = QueryUtil.getEncodedValueFromBlob(blob);
                return this.getXmlTextNode(resultString);
            }
            finally
            {
                try
                {
                    // LOBs whose class name starts with "oracle." are released through
                    // OracleTempObjectUtil, others through free(); an SQLException is rethrown
                    // unchanged and anything else is wrapped. An exception thrown here replaces
                    // one thrown from the try block.
                    if(blob.getClass().getName().startsWith("oracle."))
                        OracleTempObjectUtil.freeOracleLOB(blob);
                    else
                                blob.free();
                }
                catch(final SQLException se)
                {
                    throw se;
                }
                catch(final Exception e)
                {
                    throw new QueryException("Failed to free temporary Oracle BLOB", e);
                }
            }
        }
        else if(QueryUtil.isBinary(columnType))
        {
            // Reached only for values that are not Blobs, so byte arrays from binary columns get
            // the same QueryUtil encoding as Blob contents.
            final String resultString = QueryUtil.getEncodedValueFromBinaryData((byte [])value);
            return this.getXmlTextNode(resultString);
        }
        else if(value instanceof Clob)
        {
            Clob clob = (Clob)value;

            try
            {
                // The length is cast to int before reading; a zero-length CLOB yields a null node,
                // just like SQL NULL, and getSubString starts at position 1, so (1, length) reads
                // the whole text.
                int length = (int) clob.length();
                if (length > 0)
                {
                    String resultString = clob.getSubString(1, length);
                    return DocumentHelper.createText(trimmer.trim(resultString));
                }
                return null;
            }
            finally
            {
                try
                {
                    if(clob.getClass().getName().startsWith("oracle."))
                        OracleTempObjectUtil.freeOracleLOB(clob);
                    else
                        clob.free();
                }
                catch(SQLException se)
                {
                    throw se;
                }
                catch(Exception e)
                {
                    throw new QueryException("Failed to free temporary Oracle CLOB", e);
                }
            }
        }
        else if(value instanceof SQLXML)
        {
            SQLXML xmlObject = (SQLXML)value;
            try
            {
                String resultString = xmlObject.getString();
                return this.getXmlTextNode(resultString);
            }
            finally
            {
                xmlObject.free();
            }
        }
        else if(value instanceof Struct)
        {
            // Each attribute is converted by calling getNode again with the same metadata and
            // index; for example attributes "A" and null give struct type="T" containing value "A"
            // followed by value null="true".
            Element st = DocumentHelper.createElement("struct");
            Struct structValue = (Struct)value;

            String dataType = structValue.getSQLTypeName();
            st.addAttribute("type", dataType);
            Object[] attributes = structValue.getAttributes();
            for(Object attrObj : attributes)
            {
                Node attr = getNode(resultSetMetaData, resultSet, attrObj, index);
                Element val = DocumentHelper.createElement("value");
                if(attr != null)
                {
                    // Text nodes are wrapped in value, while element results such as a nested
                    // struct or array are added to struct directly without a wrapper.
                    if(attr.getNodeTypeName().equals("Text"))
                    {
                        //Text values are wrapped in a "value" element, element nodes are added directly
                        val.add(attr);
                        st.add(val);
                    }
                    else
                        st.add(attr);
                }
                else
                {
                    val.addAttribute(ATTRIBUTE_NULL, TRUE);
                    st.add(val);
                }
            }
            return st;
        }
        else if(value instanceof Array)
        {
            Array arrayValue = (Array)value;
            try
            {
                // Unlike the struct branch, every element gets its own value wrapper, including
                // element nodes, and the array is freed even if a conversion throws.
                Object[] elements = (Object [])arrayValue.getArray();
                Element arr = DocumentHelper.createElement("array");
                for(Object element : elements)
                {
                    Element entry = DocumentHelper.createElement("value");
                    arr.add(entry);
                    Node elementNode = getNode(resultSetMetaData, resultSet, element, index);
                    if(elementNode != null)
                        entry.add(elementNode);
                    else
                        entry.addAttribute(ATTRIBUTE_NULL, TRUE);
                }
                return arr;
            }
            finally
            {
                arrayValue.free();
            }
        }
        else if(value.getClass().getName().startsWith("oracle.sql.TIMESTAMP"))
        {
            //Oracle timestamps are read again as JDBC timestamps

            String resultString;
            // The driver's own timestamp object is not converted directly; the column is fetched
            // again through getTimestamp, and a null result gives a null node.
            Timestamp timestamp = resultSet.getTimestamp(index);
            if(timestamp == null)
            {
                return null;
            }
            else
            {
                if(_dateLikeSchema)
                    resultString = getSchemaLike(Types.TIMESTAMP, timestamp);
                else
                    resultString = timestamp.toString();

                return DocumentHelper.createText(trimmer.trim(resultString));
            }
        }
        else if(_dateLikeSchema && isDateType(columnType))
        {
            // Taken only when schema dates are on and the metadata reported a date or time type;
            // otherwise such values fall through to toString below.
            String resultString = getSchemaLike(columnType, value);
            return this.getXmlTextNode(resultString);
        }
        else
        {
            String resultString = value.toString();
            return this.getXmlTextNode(resultString);
        }
    }

    /**
     * A null string gives a null node, so callers treat it like SQL NULL; otherwise the text is
     * trimmed according to trimOutputValue.
     */
    private Node getXmlTextNode(String resultString)
    {
        if (resultString == null)
            return null;
        else
            return DocumentHelper.createText(trimmer.trim(resultString));
    }

    protected void serialize(Branch sxc) throws QueryException
    {
        OutputFormat outformat = new OutputFormat();
        Element e = sxc.getDocument().getRootElement();
        // With stopWithoutResult on, a document whose root has no child elements is not written at
        // all; text-only or attribute-only roots count as empty.
        if(_stopWithoutResult && e != null && e.elements().isEmpty())
            return;
        else
        {
            try
            {
                // Default OutputFormat; the writer is flushed but not closed, so the stream stays
                // open for later writes.
                XMLWriter writer = new XMLWriter(_output, outformat);
                writer.write(sxc);
                writer.flush();
            }
            catch (Exception e1)
            {
                throw new QueryException("serializer", e1);
            }
        }
    }

    protected Element addElement(Element parent, String tablename)
    {
        Element ret;
        // Names that fail the pattern are kept as an attribute rather than used as the element
        // name, e.g. "order total" becomes InvalidXmlName with name="order total".
        if(!IBISRegExp.match("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", tablename))
        {
            ret = parent.addElement(INVALID_XML_NAME);
            ret.addAttribute(ATTRIBUTE_NAME, tablename);
        }
        else
            ret = parent.addElement(tablename);

        return ret;
    }

    protected Element appendNodeWithText(Element node, String nodeName, String nodeValue)
    {
        // A null nodeValue leaves the element empty, with no null attribute added.
        Element table = addElement(node, nodeName);
        if(nodeValue != null)
            table.addText(nodeValue);

        return table;

    }
}
