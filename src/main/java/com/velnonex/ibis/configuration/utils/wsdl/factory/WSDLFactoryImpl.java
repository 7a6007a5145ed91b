/*
 * Builds WSDL4J definitions, readers and writers from this package's own implementations, through
 * one process-wide instance. getInstance and clearInstance are synchronized on the class, so the
 * instance is created only once until it is cleared. Extension registries are cached per thread.
 * newDefinition and newPopulatedExtensionRegistry return the same PopulatedExtensionRegistry for
 * every call on one thread, so definitions created on that thread share a registry object.
 */
package com.velnonex.ibis.configuration.utils.wsdl.factory;

import com.velnonex.ibis.configuration.utils.wsdl.DefinitionImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.PopulatedExtensionRegistry;
import com.velnonex.ibis.configuration.utils.wsdl.xml.DefinitionUtilAdapter;
import com.velnonex.ibis.configuration.utils.wsdl.xml.UrlUtilAdapter;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLReaderImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.WSDLWriterImpl;
import com.velnonex.ibis.configuration.utils.wsdl.xml.XmlUtilAdapter;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

public class WSDLFactoryImpl extends WSDLFactory {

	private static WSDLFactoryImpl instance;

	private ThreadLocal<ExtensionRegistry> extRegistries = new ThreadLocal<ExtensionRegistry>();


	public static synchronized WSDLFactoryImpl getInstance() {
		if (instance == null) {
			instance = new WSDLFactoryImpl();
		}
		return instance;
	}

	public static synchronized void clearInstance() {
		if (instance != null) {
			// Only the calling thread's registry entry is removed. Other threads' entries remain
			// attached to the discarded instance.
			instance.extRegistries.remove();
			instance = null;
		}
	}

	@Override
	public Definition newDefinition() {
		DefinitionImpl definition = new DefinitionImpl();
		// Attaches the calling thread's cached registry rather than a fresh one.
		ExtensionRegistry extReg = newPopulatedExtensionRegistry();
		definition.setExtensionRegistry(extReg);
		return definition;
	}

	@Override
	public WSDLReader newWSDLReader() {
		return new WSDLReaderImpl(new UrlUtilAdapter(), new DefinitionUtilAdapter(), getClass().getName());
	}

	@Override
	public WSDLWriter newWSDLWriter() {
		return new WSDLWriterImpl(new XmlUtilAdapter());
	}

	@Override
	public ExtensionRegistry newPopulatedExtensionRegistry() {
		ExtensionRegistry reg = extRegistries.get();
		if (reg == null) {
			reg = new PopulatedExtensionRegistry();
			extRegistries.set(reg);
		}
		return reg;
	}
}
