/*
 * Wraps one office document loaded through a connected session. openDocument either creates a
 * blank document from a factory URL or loads bytes from a stream. write stores the document
 * through a chosen export filter into a Java stream, and close releases it. Subclasses set session
 * before calling openDocument, because the loader comes from the session's desktop, and they read
 * component and the document's service factory afterwards.
 */
package com.velnonex.ibis.plugins.openoffice.api;

import com.sun.star.lib.uno.adapter.ByteArrayToXInputStreamAdapter;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.task.ErrorCodeIOException;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OODocument implements Closeable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(OODocument.class);
	
	/**
	 * Factory URLs that make the loader create an empty text or spreadsheet document.
	 */
	static final String FACTORY_WRITER = "private:factory/swriter";
	static final String FACTORY_CALC = "private:factory/scalc";
	
	protected OOSession session;
	
	protected XComponent component;
	
	protected XMultiServiceFactory multiServicefactory;
		
	protected XMultiServiceFactory getXMultiServiceFactory() {
		return multiServicefactory;
	}
	
	protected void openDocument(InputStream is, String factory ) throws com.sun.star.uno.Exception, IOException {
		
		// New documents are loaded with no properties, so unlike streamed ones they are not marked
		// Hidden.
		if(is == null) {
			//new document
			component = createComponent(session, factory);
		}
		else {
			//existing document
			component = openComponent(session, is);	
		}
		// Queried from the document component, not from the session's service manager.
		multiServicefactory = UnoRuntime.queryInterface(XMultiServiceFactory.class, component);
	}
	
	private XComponent createComponent(OOSession session, String factory) throws com.sun.star.uno.Exception {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("create new document " + factory);
		}
		XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, session.getXDesktop());
		return loader.loadComponentFromURL(factory, "_blank", 0, new PropertyValue[0] );	
	}
	
	private XComponent openComponent(OOSession session, InputStream is) throws com.sun.star.uno.Exception, IOException {
		Tracer.debug("openDocument");
		// The whole input is buffered in memory first, because the office reads it through a
		// byte-array adapter.
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		IBISPluginStreamUtils.readStream(is, bos, true);
		final ByteArrayToXInputStreamAdapter oois = new ByteArrayToXInputStreamAdapter(bos.toByteArray());
				
		PropertyValue[] props = new PropertyValue[2];

		props[0] = new PropertyValue();
		props[0].Name = "InputStream";
		props[0].Value = oois;
		
		props[1] = new PropertyValue();
		// Hidden keeps the loaded document from opening a visible window.
		props[1].Name = "Hidden"; 
		props[1].Value = Boolean.valueOf(true);

		XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, session.getXDesktop());		
		// private:stream with the InputStream property tells the loader to read the document from
		// that stream instead of from a URL.
		return loader.loadComponentFromURL("private:stream", "_blank", 0, props );
	}
	
	public void write(OutputStream os, String filterName ) throws com.sun.star.uno.Exception, VelnonexException {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("write '" + filterName + "'");
		}
		OOOutputStream ooos = new OOOutputStream(os);
		
		try {
			PropertyValue[] props = new PropertyValue[2];

			props[0] = new PropertyValue();
			props[0].Name = "OutputStream";
			props[0].Value = ooos;
			
			props[1] = new PropertyValue();
			props[1].Name = "FilterName"; 
			props[1].Value = filterName;
			
			try {
				XStorable xstorable = UnoRuntime.queryInterface(XStorable.class, component);
				// Storing to private:stream sends the output to the OutputStream property,
				// converted by the named filter.
				xstorable.storeToURL("private:stream", props);
			}
			catch(ErrorCodeIOException ex){
				// Only ErrorCodeIOException is translated; other UNO exceptions propagate
				// unchanged.
				throw new VelnonexException("Error at document storing. Maybe unsupported filter name '"+filterName+"'?");
			}
		}
		finally {
			// Runs even when storing fails, so the caller's stream is closed after write.
			ooos.closeOutput();
		}
	}
	
	public void close() {
		Tracer.debug("Close document");
		
		XCloseable xCloseable;
		try {
			xCloseable = UnoRuntime.queryInterface(XCloseable.class, component);
			if(xCloseable!=null) {
				// false means ownership is not handed on, so the close may be refused with an
				// exception, which is only logged here.
				xCloseable.close(false);
			}
			else {
				XComponent xComp;
				xComp = UnoRuntime.queryInterface(XComponent.class, component);
				xComp.dispose();
			}
		} catch (com.sun.star.uno.Exception ex) {
			Tracer.debug("Exception at OODocument closing");
			Tracer.debug(ex);
		}
	}
}
