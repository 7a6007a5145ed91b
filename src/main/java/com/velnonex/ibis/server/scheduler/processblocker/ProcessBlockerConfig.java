/*
 * Base of serializable blocker configurations identified by an operation id, which is either
 * given, freshly random, or read from the operationId attribute of an XML root element. writeTo
 * produces the matching XML. It names the root element after the concrete class's simple name and
 * sets the id as its attribute. Then marshalConfigFields adds the subclass's own fields, and the
 * document is pretty-printed to the stream.
 */
package com.velnonex.ibis.server.scheduler.processblocker;

import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class ProcessBlockerConfig implements Serializable
{
    public static final String OPERATION_ID_ATTRIBUTE_NAME = "operationId";
    private final UUID operationId;

    protected ProcessBlockerConfig(UUID operationId)
    {
        this.operationId = operationId;
    }

    protected ProcessBlockerConfig()
    {
        this(UUID.randomUUID());
    }

    public ProcessBlockerConfig(Element rootElement)
    {
        // Throws NullPointerException when the attribute is missing, since dom4j returns null for
        // it, and IllegalArgumentException when the value is not a UUID string.
        this(UUID.fromString(rootElement.attribute(OPERATION_ID_ATTRIBUTE_NAME).getValue()));
    }

    public UUID getOperationId()
    {
        return operationId;
    }

    /**
     * Write the config object to the given stream as XML.
     *
     * @param os
     */
    public void writeTo(OutputStream os) throws IOException
    {
        Element rootElement = createRootElement();
        marshalConfigFields(rootElement);

        writeDocument(os, rootElement);
    }

    private Element createRootElement()
    {
        Element rootElement = DocumentHelper.createElement(getClass().getSimpleName());
        rootElement.addAttribute(OPERATION_ID_ATTRIBUTE_NAME, operationId.toString());
        return rootElement;
    }

    private void writeDocument(OutputStream os, Element rootElement) throws IOException
    {
        Document document = DocumentHelper.createDocument(rootElement);

        try
        {
            XmlUtil.documentToOutputStream(document, os, XmlUtil.createPrettyPrintFormat(document));
        }
        catch (IOException e)
        {
            // I/O errors pass through unchanged; any other failure from the XML writer is wrapped
            // in an IOException, so writeTo declares only that type.
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Write the implementation-specific fields to the given root element.
     * @param el
     */
    public abstract void marshalConfigFields(Element el);

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{operationId=" + operationId + "}";
    }
}
