/*
 * An ordered list of QueueManagerRow objects. It is built from an XML document, whose root
 * element's direct children each become one row, or filled through add. asXml writes the rows
 * back, in order, under a Rows root.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class QueueManagerRows
{
    private final List<QueueManagerRow> rows = new ArrayList<QueueManagerRow>();

    public QueueManagerRows()
    {
    }

    public QueueManagerRows(String xmlString)
    {
        StringReader reader = new StringReader(xmlString);
        try
        {
            parse(XmlUtil.getDocument(reader));
        }
        catch (VelnonexException e)
        {
            // Malformed XML is reported as an unchecked IllegalArgumentException that wraps the
            // parse error.
            throw new IllegalArgumentException("The given parameter is not a valid XML string!", e);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }
    }

    public QueueManagerRows(Document document)
    {
        parse(document);
    }

    private void parse(Document document)
    {
        Element root = document.getRootElement();
        // Every child element becomes a row whatever its name. A root with no children gives an
        // empty list.
        List<Element> items = root.elements();
        for (Element item : items)
        {
            QueueManagerRow row = new QueueManagerRow(item);
            rows.add(row);
        }
    }

    public List<QueueManagerRow> getRows()
    {
        // Returns the live list, so changes made through it change this object and what asXml
        // writes.
        return rows;
    }

    public void add(QueueManagerRow row)
    {
        this.rows.add(row);
    }

    public Document asXml()
    {
        Element rowsElement = DocumentHelper.createElement("Rows");
        for (QueueManagerRow row : this.rows)
        {
            rowsElement.add(row.asXml());
        }
        return DocumentHelper.createDocument(rowsElement);
    }

}
