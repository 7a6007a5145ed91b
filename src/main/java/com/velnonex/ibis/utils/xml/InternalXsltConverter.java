/*
 * Compiles one XSLT script into reusable Templates at construction, then applies it to many
 * inputs. Every convert, convertAsDocument and convertAsBytes overload wraps its input and output
 * as a JAXP Source and Result and ends in the three-argument convert(Source, Result,
 * ISProperties). That method builds a fresh Transformer for each call, so the compiled script is
 * shared but per-call parameters are not. Optional properties become stylesheet parameters, and
 * compile and transform errors are rethrown unchecked.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.ISProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * A convenience XSLT transformer utility used to transform some input source
 * into some output source using a given XSLT script.
 */
public class InternalXsltConverter {

	/**
	 * Set once by the constructor; every conversion derives its own Transformer from it.
	 */
	private Templates templates;

	public InternalXsltConverter(InputStream script){
		this(new StreamSource(script));
	}

	public InternalXsltConverter(Document script){
		this(new DocumentSource(script));
	}

	public InternalXsltConverter(Source script){
		// A script that fails to compile raises a RuntimeException wrapping the configuration
		// error, so no converter without templates is returned.
		final TransformerFactory saxonFactory = XsltUtil.getEnterpriseTransformerFactory();

		try {
			templates = saxonFactory.newTemplates(script);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public void convert(Source source, Result result, ISProperties properties){
		try {
			// A new Transformer per call keeps parameters set below from carrying over into later
			// conversions.
			Transformer transformer = templates.newTransformer();
			if (properties != null) {
				// Each key's string form becomes the parameter name and the value is passed
				// unchanged; with null properties no parameters are set.
				for (Map.Entry<Object,Object> property : properties.toProperties().entrySet()) {
					transformer.setParameter(property.getKey().toString(), property.getValue());
				}
			}
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	public void convert(Source source, Result result){
		convert(source, result, null);
	}

	public Document convertAsDocument(Document source, ISProperties properties){
		DocumentResult target = new DocumentResult();
		this.convert(new DocumentSource(source), target, properties);
		return target.getDocument();
	}

	public Document convertAsDocument(Document source){
		return this.convertAsDocument(source, null);
	}

	public Document convertAsDocument(InputStream source, ISProperties properties){
		DocumentResult target = new DocumentResult();
		this.convert(new StreamSource(source), target, properties);
		return target.getDocument();
	}

	public Document convertAsDocument(InputStream source){
		return this.convertAsDocument(source, null);
	}

	public byte[] convertAsBytes(InputStream source,  ISProperties properties){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.convert(new StreamSource(source), new StreamResult(baos), properties);
		// The whole result is buffered in memory before its bytes are returned.
		return baos.toByteArray();
	}

	public byte[] convertAsBytes(InputStream source){
		return convertAsBytes(source, null);
	}

	public void convert(InputStream source, OutputStream output, ISProperties properties){
		// Neither stream is closed here, so the caller keeps ownership of both.
		this.convert(new StreamSource(source), new StreamResult(output), properties);
	}

	public void convert(InputStream source, OutputStream output){
		this.convert(source, output, null);
	}

}
