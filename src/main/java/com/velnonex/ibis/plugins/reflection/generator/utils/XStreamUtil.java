/*
 * Converts objects to XML and back with the XStream library, using either the Dom4J driver or the
 * StAX driver. Each call builds a fresh XStream instance, so no configuration is shared between
 * calls. Serialization writes through a UTF-8 writer into a byte buffer, and getSerializedDocument
 * parses that text into a dom4j Document through XmlUtil.
 */
package com.velnonex.ibis.plugins.reflection.generator.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * Utility class for XStream class.
 */
public class XStreamUtil
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(XStreamUtil.class);

    public static <T> T getDeserializedObject(String xstreamElement) throws StreamException
    {
        XStream xstream = new XStream(new Dom4JDriver());
        // Granting permission for every type lets fromXML instantiate any class named in the XML,
        // instead of applying XStream's default type restrictions.
        xstream.addPermission(AnyTypePermission.ANY);
        // The cast is unchecked, so a wrong target type only fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) xstream.fromXML(xstreamElement);
    }

    public static Document getSerializedDocument(Object classInstance) throws DocumentException, VelnonexException
    {
        // The object is first written to XML text, and that text is then parsed into a Document.
        String xml = getSerializedObject(classInstance);
        return XmlUtil.getDocument(new StringReader(xml));
    }

    public static String getSerializedObject(Object classInstance)
    {
        // The same charset is used to encode the writer and to decode the buffer, so the bytes
        // round-trip to the same text.
        String enc = "UTF-8";
        PrintWriter writer = null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            writer = new PrintWriter(new OutputStreamWriter(os, enc), true);
            getSerializedObject(classInstance, writer);
            // Autoflush on PrintWriter only acts on println, so this explicit flush is needed to
            // push buffered characters into the byte array before it is read.
            writer.flush();
            return os.toString(enc);
        }
        catch (IOException e)
        {
            Tracer.warn("getSerializedObject()", e);
            // Failures give an empty string instead of an exception.
            return "";
        }
        finally
        {
            // The writer is closed after the buffer has been read, and closeQuietly ignores a null
            // writer and any close errors.
            IOUtils.closeQuietly(writer);
        }
    }

    private static void getSerializedObject(Object classInstance, Writer writer)
    {
        XStream xstream = new XStream(new Dom4JDriver());
        xstream.toXML(classInstance, writer);
    }

    public static <T> T getDeserializedObjectWithStaxDriver(String xstreamElement) throws StreamException
    {
        // This variant uses the StAX driver instead of Dom4J but otherwise behaves the same,
        // including permitting every type.
        XStream xstream = new XStream(new StaxDriver());
        xstream.addPermission(AnyTypePermission.ANY);
        return (T) xstream.fromXML(xstreamElement);
    }

    public static String getSerializedObjectWithStaxDriver(Object classInstance)
    {
        String enc = "UTF-8";
        PrintWriter writer = null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            writer = new PrintWriter(new OutputStreamWriter(os, enc), true);
            XStream xstream = new XStream(new StaxDriver());
            xstream.toXML(classInstance, writer);
            writer.flush();
            return os.toString(enc);
        }
        catch (IOException e)
        {
            Tracer.warn("getSerializedObjectWithStaxDriver()", e);
            return "";
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }
}
