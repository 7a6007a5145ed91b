/*
 * Runs an XSLT transformation as a workflow plugin step. execute checks the streams, reads the
 * module properties except xslt.source, xslt.sourceVariables and xslt.target, takes the workflow
 * system properties from the plugin execution data or the second property stream, and hands the
 * inline stylesheet to transform. transform compiles the stylesheet or reuses compiled Templates
 * from a static cache keyed by lower-cased module name, passes workflow variables in as stylesheet
 * parameters, and with Saxon/EE stores secondary result documents back as workflow variables. A
 * module change listener evicts cache entries, and the reference methods find and rewrite
 * repository paths in xslt.source, xslt.target and the inline stylesheet.
 */
package com.velnonex.ibis.plugins.xslt;

import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.xslt.XsltTransformer;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.plugins.I_IBISPluginDataInterface;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.PluginExecutionData;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.ISPropertiesHelper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.IBISPropertyNameFilter;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import de.virtimo.saxon.ee.SaxonEnterpriseActivator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.value.UntypedAtomicValue;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IBISXMLXMLConverter implements I_IBISPluginInterface, I_IBIS_RepositoryReferenceInModuleFinder, I_IBISPluginDataInterface
{
	static final IBISTracer TRACER = IBISTracer.getTracer(IBISXMLXMLConverter.class);
	
	/**
	 * Cache switch read in transform: "false" (the default) disables caching, "true" caches under
	 * the module name alone, and any other value becomes a key suffix, e.g. "output" for module
	 * "Orders" gives key "orders.output".
	 */
	public static final String PROPERTY_NAME_CACHE_TRANSFORMER		= "xslt.cacheTransformer";
	public static final String PROPERTY_NAME_TRANSFORMER				= "xslt.transformer";
	/**
	 * Prefix for pass-through settings: the rest of the property name becomes the factory
	 * attribute or Saxon configuration property name, e.g. "xslt.transformer.foo" sets "foo".
	 */
	public static final String PROPERTY_NAME_TRANSFORMER_PROPERTIES	= "xslt.transformer.";
	
	public static final String PROPERTY_STYLESHEET						= "xslt.stylesheet";
	public static final String PROPERTY_PARAMS							= "xslt.params";
	public static final String PROPERTY_SET_ALL_VARIABLES_AS_TRANSFORMER_PARAMS	= "xslt.setAllVariablesAsTransformerParams";
	/**
	 * Only the exact value "true" enables zipped handling; execute rewrites any other value to
	 * "false", so getVariableValueWithUnzipHandling sees exactly one of its two compared values.
	 */
	public static final String PROPERTY_NAME_BASE64_ZIPPED			= "xslt.base64Zipped";
	
	
	/**
	 * Transformer factories keyed by the requested class name, shared by all instances and threads
	 * of this converter.
	 */
	private static final Map<String, TransformerFactory>	__factories	= new ConcurrentHashMap<String, TransformerFactory>();
	
	/**
	 * Compiled stylesheets keyed by lower-cased module name plus optional suffix; entries leave
	 * through the change listener, removeTemplateEntries or resetCache.
	 */
	private static final Map<String, Templates>				__templates	= new ConcurrentHashMap<String, Templates>();
	
	/**
	 * A single listener instance is registered under every module name that gets a cache entry.
	 */
	private static final ModuleChangeListener __moduleChangeListener = new MyModuleChangeListener();
	
	public static final String XSLT_SOURCE_CONSTANT = "xslt.source";

	public static final String XSLT_TARGET_CONSTANT = "xslt.target";
	
	public static final String FALSE_LITERAL = "false";

	/**
	 * Cache key suffixes that are stripped before registering the change listener and removed
	 * together with the base module name.
	 */
	public static final String INPUT_CONSTANT = ".input";
	
	public static final String OUTPUT_CONSTANT = ".output";

	public static final String INUBITREPOSITORY_CONSTANT = "inubitrepository:/";
	
	/**
	 * Attached only to non-cached Saxon/EE transformers; it logs warnings at debug level and
	 * errors and fatal errors at info level, and throws nothing itself.
	 */
	private static class FatalListenerSaxon implements ErrorListener{
		
		public void warning( TransformerException exception ) {
			IBISXMLXMLConverter.TRACER.debug("IBISXMLXMLConverter - warning :"+exception.getMessage());
		}
	
		public void error( TransformerException exception )
				throws TransformerException {
			IBISXMLXMLConverter.TRACER.info("IBISXMLXMLConverter - error :"+exception.getMessage());
		}
	
		public void fatalError( TransformerException exception )
				throws TransformerException {
			IBISXMLXMLConverter.TRACER.info("IBISXMLXMLConverter - fatalError :"+exception.getMessage());
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute( InputStream inputMessages[], InputStream propertyMessages[], OutputStream outputMessages[], OutputStream[] propertyOutputMessages )
			throws VelnonexException
	{
		TRACER.log("IBISXMLXMLConverter - execute()");

		// Exactly one non-null input stream and a non-null first output stream are required; the
		// property array only has to be non-empty.
		if ( inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null )
		{
			throw new VelnonexException("MissingInputMessage"); //$NON-NLS-1$
		}
		
		if ( propertyMessages == null || propertyMessages.length == 0 )
		{
			throw new VelnonexException("MissingPropertyMessage"); //$NON-NLS-1$
		}
		
		if ( outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null )
		{
			throw new VelnonexException("MissingOutputMessage"); //$NON-NLS-1$
		}
		
		// Checked after the null and empty tests, so an empty array reports the missing input
		// rather than this error.
		if ( inputMessages.length != 1 )
		{
			throw new VelnonexException("OnlyOneInputMessageSupported"); //$NON-NLS-1$
		}
		// The start time is only taken when debug tracing is on; otherwise it stays 0 and is never
		// read.
		long time = 0;
		if ( TRACER.isDebugEnabled() )
		{
			time = System.currentTimeMillis();
			IBISUtilsHandler.printMemoryStatistic("IBISXMLXMLConverter - Before Transformation");
		}
		ISProperties properties = new IBISPropertyHandler();
		// The filter accepts a name only when the search over the skip list returns a negative
		// result, so the source, source variables and target entries never reach the properties.
		properties.read(propertyMessages[0], new IBISPropertyNameFilter() {
			private final String[] skip = { XSLT_SOURCE_CONSTANT, "xslt.sourceVariables", XSLT_TARGET_CONSTANT };

			public boolean accept(String propertyName) {
				return StringUtil.search(propertyName, skip) < 0;
			}
		});
		if (!"true".equals(properties.getProperty(PROPERTY_NAME_BASE64_ZIPPED))) {
			properties.setProperty(PROPERTY_NAME_BASE64_ZIPPED, FALSE_LITERAL);
		}
		// With plugin execution data, the live workflow system properties are used, so variables
		// written by transform land there directly; otherwise they come from the optional second
		// property stream or start empty.
		ISProperties systemProperties = pluginExecutionData != null
				? pluginExecutionData.getWorkflowSystemProperties()
				: (propertyMessages.length > 1 && propertyMessages[1] != null ? new ISFastProperties(propertyMessages[1]) : new ISFastProperties());

		// Without xslt.transformer the Saxon/EE factory is used.
		String factory = properties.getProperty(PROPERTY_NAME_TRANSFORMER,
				"com.saxonica.config.EnterpriseTransformerFactory");
		String tmpStylesheet = properties.getProperty(PROPERTY_STYLESHEET);
		if ( tmpStylesheet != null )
		{
			// The inline stylesheet text is parsed into a dom4j document so that both Saxon/EE and
			// other JAXP factories can read it as a Source.
			Source source = new DocumentSource(XmlUtil.getDocument(new StringReader(tmpStylesheet)));
			TRACER.log("script loaded from property");

			// With xslt.ignoreInput set to "true" a null stream is passed, so transform feeds an
			// empty document, and the unread input stream is closed here instead.
			boolean bIgnoreInput = properties.getProperty("xslt.ignoreInput", FALSE_LITERAL).equals("true");
			InputStream in = bIgnoreInput ? null : inputMessages[0];
			// This overload always closes outputMessages[0] after the transformation.
			boolean propertiesWritten = transform(factory, properties, systemProperties, in, source, outputMessages[0]);
			if (bIgnoreInput && inputMessages[0] != null) {
				try {
					inputMessages[0].close();
				} catch (Exception e) {
					TRACER.log(e);
				}
			}
			// Only in stream mode are the variables from secondary result documents saved to the
			// second property output stream; with execution data they were already set on the
			// workflow properties.
			if (propertiesWritten && pluginExecutionData == null) {	// otherwise the variables were already set on the workflow system properties of pluginExecutionData
				systemProperties.save(propertyOutputMessages[1]);
			}
			if ( TRACER.isDebugEnabled())
			{
				long endTime = System.currentTimeMillis();
				TRACER.debug("IBISXMLXMLConverter - time for execute " + (endTime - time) + " milliseconds with ("+factory+")");
				IBISUtilsHandler.printMemoryStatistic("IBISXMLXMLConverter - After Transformation");
			}
		}
		else
		{
			// Without an inline xslt.stylesheet property there is nothing to transform, so
			// execution stops here.
			throw new VelnonexException("MissingPropertyMessage"); //$NON-NLS-1$
		}
	}
	

	/**
	 * Performs the actual transformation and closes the target stream
	 */
	public boolean transform(String factory, ISProperties properties, ISProperties systemProperties, InputStream in, Source source, OutputStream out) throws VelnonexException
	{
		// Legacy processor names are mapped to the Saxon/EE factory name before delegating with
		// closeStream set to true.
		if(XsltTransformer.isLegacyProcessor(factory))
			factory = "com.saxonica.config.EnterpriseTransformerFactory";
		return transform(factory, properties, systemProperties, in, source, out, true);
	}

	/**
	 * Performs the actual transformation
	 */
	public boolean transform(String factory, ISProperties properties, ISProperties systemProperties, InputStream in, Source source, OutputStream out, boolean closeStream) throws VelnonexException
	{
		Templates templates = null;
		
		// The module name is lower-cased so cache keys match the lower-cased names used by the
		// change listener when evicting.
		String moduleName = systemProperties.getProperty( "ISModuleName" );		
		boolean isLocalMode = StringUtil.isSet(systemProperties.getProperty( "_hidden.ISStartLocalTestMode" )); 
		TRACER.debug("Execution in Local Mode :" + isLocalMode);
		if ( moduleName != null )
		{
			moduleName = moduleName.toLowerCase();
		}
	
		String tagName	= systemProperties.getProperty("ISTagName");
		// Counts as head when the tag name is missing, empty or "head" in any case; caching only
		// happens for head.
		boolean isHead = tagName == null || tagName.isEmpty() || tagName.equalsIgnoreCase("head");
		
		
		String tmpCacheProperty  = properties.getProperty(PROPERTY_NAME_CACHE_TRANSFORMER, FALSE_LITERAL);
		// Caching needs all four: the property is not "false", a module name exists, the tag is
		// head, and local test mode is not set (any non-empty value of the hidden flag turns it
		// on).
		boolean cacheTransformer = !FALSE_LITERAL.equals(tmpCacheProperty) && moduleName != null && isHead && !isLocalMode; 
		if ( cacheTransformer )
		{
			if(tmpCacheProperty.equals("true"))
				tmpCacheProperty = "";
			else
				tmpCacheProperty = "." + tmpCacheProperty;
			moduleName += tmpCacheProperty;
			
			templates = __templates.get(moduleName);
			if ( templates == null )
			{
				TRACER.log("IBISXMLXMLConverter - add module change listener for: "+moduleName);
				
				// The suffix is cut off so the listener is registered under the base module name,
				// e.g. "orders.input" registers "orders", whose change event then also removes
				// "orders.input".
				String moduleNameForChangeInformer;
				if(moduleName.endsWith(INPUT_CONSTANT))
					moduleNameForChangeInformer = moduleName.substring(0, moduleName.indexOf(INPUT_CONSTANT));
				else if(moduleName.endsWith(OUTPUT_CONSTANT))
					moduleNameForChangeInformer = moduleName.substring(0, moduleName.indexOf(OUTPUT_CONSTANT));
				else
					moduleNameForChangeInformer = moduleName;
				
				// Registration happens on every cache miss, including after an eviction, always
				// with the same shared listener instance.
				ServerComponentRegistry.getInstance().getEventManager().getModuleChangeInformer().addModuleChangeListenerByName(moduleNameForChangeInformer, __moduleChangeListener);
			}
			else
			{
				TRACER.log("IBISXMLXMLConverter - use cached template for: "+moduleName);
			}
		}
		
		Transformer transformer = null;
		try
		{
			if ( templates == null )
			{
				if ( cacheTransformer )
				{
					// Saxon/EE stylesheets are compiled with a fresh configuration per call; other
					// factories use the shared cached factory with the transformer properties
					// applied to it.
					if(isSaxonEnterpriseProcessor(factory))
						templates = compileStylesheetToSaxonTemplates(properties, source);
					else
					{
						TransformerFactory transFactory = getOrCreateTransformerFactory(factory);
						setTransformerPropertiesOnFactory(properties, transFactory);
						templates = transFactory.newTemplates(source);
					}
						
					TRACER.log("IBISXMLXMLConverter - add to cache: "+moduleName);						
					// The Templates are stored before the first Transformer is created, so later
					// calls with the same key skip compilation.
					__templates.put( moduleName, templates );
					
					// clearParameters runs before setWorkflowVariables, so only the parameters of
					// this run are set.
					transformer = templates.newTransformer();
					transformer.clearParameters(); // parameters should not be re-used next time
				}
				else
				{
					// The non-cached Saxon/EE path also compiles through Templates so
					// configuration properties and captured compile messages apply; only this path
					// gets FatalListenerSaxon.
					if(isSaxonEnterpriseProcessor(factory)){
						templates = compileStylesheetToSaxonTemplates(properties, source);
						transformer = templates.newTransformer();
						transformer.setErrorListener(new FatalListenerSaxon());
					}
					else
					{
						TransformerFactory transFactory = getOrCreateTransformerFactory(factory);
						setTransformerPropertiesOnFactory(properties, transFactory);
						
						// Compiles and creates the transformer in one step; attributes set on the
						// shared factory by earlier calls stay in place.
						transformer = transFactory.newTransformer(source);
					}
				}
			}
			else
			{
				// Cache hit: each call gets its own Transformer from the shared Templates, so
				// parameters of one run are not seen by another.
				transformer = templates.newTransformer();
			}
			
			// Parameters are set before the transform; how values are wrapped depends on whether
			// the factory is Saxon/EE.
			setWorkflowVariables(factory, transformer, properties, systemProperties);
			
			Result result = new StreamResult(out);
	
			if ( in != null )
			{
				// Input is parsed through the reader from getXmlReader, so its DTD and entity
				// handling applies to every input message.
				source = new SAXSource(getXmlReader(), new InputSource(in));
			}
			else
			{
				// Without input, Saxon/EE gets an empty dom4j document and other processors an
				// empty StreamSource.
				if(isSaxonEnterpriseProcessor(factory))
					source = new DocumentSource(DocumentHelper.createDocument());
				else
					source = new StreamSource();
			}
			
			// Filled only by the Saxon/EE output URI resolver; for other factories it stays empty
			// and no variables are written.
			HashMap<String, ByteArrayOutputStream> outputs = new HashMap<String, ByteArrayOutputStream>();
			setOutputUriResolverForWritingOutputWFVariables(transformer, factory, outputs);
			
			// give the result a base system id so that relative URIs can be resolved
			if (result.getSystemId() == null) {
				// The base system id is the URI of "temp" relative to the working directory, so
				// relative result-document hrefs resolve against it.
				String systemId = new File("temp").toURI().toURL().toExternalForm();
				((StreamResult)result).setSystemId(systemId);
			}	
			
			boolean propertiesWritten = false;
			try
			{
				transformer.transform(source, result);
			}
			catch ( Error e )
			{
				TRACER.error("transform:", e);
				throw new VelnonexException("XMLXMLError", e); //$NON-NLS-1$
			}
			source = null;
			result = null;

			// Each captured result document is stored as an XmlDocument variable when it parses as
			// XML; if parsing fails it is stored as a plain UTF-8 string.
			if ( outputs != null && !outputs.isEmpty() )
			{
				propertiesWritten = true;
				for ( Map.Entry<String, ByteArrayOutputStream> entry : outputs.entrySet() )
				{
					try {
						Document document = XmlUtil.getDocument(entry.getValue().toByteArray());
						systemProperties.setProperty(entry.getKey(), document.asXML(), "XmlDocument");
					} catch (VelnonexException e) {
						systemProperties.setProperty(entry.getKey(), entry.getValue().toString(StandardCharsets.UTF_8));
					}
				}
			}			
			
			return propertiesWritten;
		}
		catch ( Exception e )
		{
			TRACER.error("transform:", e);
			throw new VelnonexException("XMLXMLError", e); //$NON-NLS-1$
		}
		finally
		{
			// With closeStream the output stream is closed even when the transformation fails.
			if( closeStream )
			{
				IBISPluginStreamUtils.close( out );
			}
			
			transformer = null;			
		}
	}
	

	/**
	 * Collects the result documents written by the stylesheet into the given map; only applies to Saxon/EE
	 */
	private void setOutputUriResolverForWritingOutputWFVariables(Transformer transformer, String factory, final HashMap<String, ByteArrayOutputStream> outputs) {
		// The cast to the Saxon implementation class is only done for Saxon/EE factory names.
		// newInstance returns the same resolver, so every result document goes into one map; the
		// URL-decoded href becomes the variable name, e.g. "my%20var" gives "my var", and a
		// repeated href replaces the earlier buffer.
		if(isSaxonEnterpriseProcessor(factory))
			((TransformerImpl)transformer).getUnderlyingController().setOutputURIResolver(new OutputURIResolver() {
		        public OutputURIResolver newInstance() {return this;}

		        public Result resolve(String href, String base) throws TransformerException {
		        	ByteArrayOutputStream out = new ByteArrayOutputStream();
		        	String variableName = StringUtil.urlDecodeUTF8(href);
		        	outputs.put(variableName, out);
		            return new StreamResult(out);
		        }

		        // Nothing to release: the buffers are read from the map after transform returns.
		        public void close(Result result) throws TransformerException {
		        }
	    	});
	}

	// Saxon/EE is used for its factory name and for legacy processors
	private static boolean isSaxonEnterpriseProcessor(String factory)
	{
		// Legacy processor names also count as Saxon/EE, so they take the Saxon paths even when
		// passed straight to the seven-argument transform.
		return "com.saxonica.config.EnterpriseTransformerFactory".equals(factory)
				|| XsltTransformer.isLegacyProcessor(factory);
	}

	/**
	 * A class name that cannot be loaded or instantiated falls back to the XMLProcessorUtil
	 * default factory, which is then cached under the requested name and reused.
	 */
	private TransformerFactory getOrCreateTransformerFactory(String factory)
	{
		TransformerFactory transformerFactory = __factories.get(factory);
		if ( transformerFactory == null )
		{
			if(isSaxonEnterpriseProcessor(factory))
			{
				transformerFactory = XsltUtil.getEnterpriseTransformerFactory();
			}
			else
			{
				try {
					transformerFactory = (TransformerFactory)Class.forName( factory ).newInstance();
				} catch (Exception e){
					transformerFactory = XMLProcessorUtil.getTransformerFactory();
				}
			}
			__factories.put(factory, transformerFactory);
		}
		return transformerFactory;
	}
	
	/**
	 * Every property under the xslt.transformer. prefix is set as a factory attribute, with
	 * "true"/"false" turned into Boolean values.
	 */
	private void setTransformerPropertiesOnFactory(ISProperties properties, TransformerFactory factory)
	{
		for(String name : properties.getPropertyNames())
		{
			if(name.startsWith(PROPERTY_NAME_TRANSFORMER_PROPERTIES))
			{
				String attribute		= name.substring(PROPERTY_NAME_TRANSFORMER_PROPERTIES.length());
				String attributeValue	= properties.getProperty(name);
				factory.setAttribute(attribute, convertTransformerPropertyValueIfNeeded(attributeValue));
			}
		}
	}
	
	/**
	 * Same prefix loop as for factories, but writes Saxon configuration properties before the
	 * stylesheet is compiled.
	 */
	private void setTransformerPropertiesOnSaxonConfig(ISProperties properties, Configuration factory)
	{
		for(String name : properties.getPropertyNames())
		{
			if(name.startsWith(PROPERTY_NAME_TRANSFORMER_PROPERTIES))
			{
				String attribute		= name.substring(PROPERTY_NAME_TRANSFORMER_PROPERTIES.length());
				String attributeValue	= properties.getProperty(name);
				factory.setConfigurationProperty(attribute, convertTransformerPropertyValueIfNeeded(attributeValue));
			}
		}
	}
	
	/**
	 * Case-insensitive, e.g. "TRUE" gives Boolean.TRUE while "1" stays the string "1".
	 */
	private static Object convertTransformerPropertyValueIfNeeded(String attributeValue)
	{
		if("true".equalsIgnoreCase(attributeValue))
			return Boolean.TRUE;
		else if("false".equalsIgnoreCase(attributeValue))
			return Boolean.FALSE;
		return attributeValue;	
	}
	
	private void setWorkflowVariables(String factory, Transformer transformer, ISProperties moduleProperties, ISProperties systemProperties) throws IOException, SAXException, ParserConfigurationException {
		// xslt.params must be a ListProperty or absent; it lists the variable names passed as
		// parameters.
		ListProperty usedParams = (ListProperty)ISPropertiesHelper.getIBISProperty(moduleProperties, PROPERTY_PARAMS);
		boolean setAllVarsAsTransformerParams = Boolean.valueOf(moduleProperties.getProperty(PROPERTY_SET_ALL_VARIABLES_AS_TRANSFORMER_PARAMS, FALSE_LITERAL));
		// Without a parameter list, or with xslt.setAllVariablesAsTransformerParams "true", every
		// system property key is passed with no null check; in list mode, variables without a
		// value are skipped.
		if (usedParams == null || setAllVarsAsTransformerParams) {
			for (Enumeration e = systemProperties.toProperties().keys() ; e.hasMoreElements() ;) {
			     String key = (String)e.nextElement();
			     String type = systemProperties.getType(key);
			     String value = getVariableValueWithUnzipHandling(key, type, systemProperties, moduleProperties);
				 addWorkflowVariable(factory, transformer, key, value, type, moduleProperties);
			}
			return;
		}
		for (IBISProperty property : usedParams.getListValue()) {
			String key = property.getName();
		    String type = systemProperties.getType(key);
		    String value = getVariableValueWithUnzipHandling(key, type, systemProperties, moduleProperties);
			if (value != null)
				addWorkflowVariable(factory, transformer, key, value, type, moduleProperties);
		}
	}
	
	/**
	 * Three cases: zipped "true" with ISFastProperties base64-decodes and gunzips the stored value
	 * and re-encodes it; zipped "false" with IBISPropertyHandler re-encodes the document's zipped
	 * stream; anything else reads the plain value. An empty zipped value is returned as is.
	 */
	private String getVariableValueWithUnzipHandling(String variableName, String type, ISProperties systemProperties, ISProperties moduleProperties) throws IOException {
		String value;
		if ("InternalDocument".equals(type) && "true".equals(moduleProperties.getProperty(PROPERTY_NAME_BASE64_ZIPPED)) && (systemProperties instanceof ISFastProperties)) {
			value = ((ISFastProperties)systemProperties).getProperty(variableName);
			if (StringUtil.isSet(value)) {
				GZIPInputStream unzippingStream = new GZIPInputStream(new ByteArrayInputStream(Encoder.decodeXslt(value)));
				value = new String(Encoder.encodeXslt(unzippingStream));
			}
		} else if ("InternalDocument".equals(type) && "false".equals(moduleProperties.getProperty(PROPERTY_NAME_BASE64_ZIPPED)) && (systemProperties instanceof IBISPropertyHandler)) {
			InternalDocumentProperty property = (InternalDocumentProperty)((IBISPropertyHandler)systemProperties).get(variableName);
			value = new String(Encoder.encodeXslt(property.getZippedInputStream()));
		} else
			value = systemProperties.getProperty(variableName);
		return value;
	}
	
	/**
	 * XmlDocument values go to Saxon/EE as the root element of a parsed W3C document and to other
	 * processors as text; Password variables are left out when restricted password access is
	 * configured.
	 */
	private void addWorkflowVariable(String factory, Transformer transformer, String key, String value, String type, ISProperties properties) throws IOException, SAXException, ParserConfigurationException {
		if("XmlDocument".equals(type)) 
		{
			if(isSaxonEnterpriseProcessor(factory))
				transformer.setParameter(key, XmlW3CUtil.getDocument(value).getDocumentElement());
			else
				transformer.setParameter(key, value);
		}
		else if("Password".equals(type) && ServerConfiguration.isRestrictedPasswordPropertyAccess()) 
		{
			//Skip
		}
		else
		{
			// Saxon/EE receives untyped atomic values so the stylesheet can cast them to the types
			// it declares.
			if(isSaxonEnterpriseProcessor(factory))
				transformer.setParameter( key, new UntypedAtomicValue(value));
			else
				transformer.setParameter( key, value);
		}
	}
	
	/**
	 * Non-validating reader: every external entity resolves to empty content, loading of external
	 * DTDs is disabled where the parser supports that feature (failure is only logged), whitespace
	 * text is kept and DTD declarations are not copied.
	 */
	private XMLReader getXmlReader() throws SAXException {
		SAXReader reader = new SAXReader(false);
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String s, String s1) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			TRACER.debug("could not set feature load-external-dtd on sax reader!");
		}
		reader.setStripWhitespaceText(false);
		reader.setIncludeExternalDTDDeclarations(false);
		reader.setIncludeInternalDTDDeclarations(false);
		return reader.getXMLReader();
	}


	// to forward plugin execution data to all plugins (that implement this interface)
	PluginExecutionData pluginExecutionData;	

	/**
	 * Set before execute; decides where system properties come from and whether execute writes
	 * them to the output stream.
	 */
	public void setPluginData(PluginExecutionData data) {
		pluginExecutionData = data;
	}
	
	/**
	 * This method returns the internal transformer cache
	 */
	public static Map<String, Templates> getAllTemplates()
	{
		// Returns the cache map itself, so changes made through it act on the live cache.
		return __templates;
	}

	/**
	 * This method clears the internal transformer cache
	 */
	public static void resetCache()
	{
		__templates.clear();
	}
	
	/**
	 * Names are not lower-cased here, so they must already match the lower-cased cache keys; each
	 * base name also removes its .input and .output entries.
	 */
	public static void removeTemplateEntries(List<String> moduleNames)
	{
		for (String moduleName : moduleNames)
		{
			__templates.remove(moduleName);
			__templates.remove(moduleName+INPUT_CONSTANT);
			__templates.remove(moduleName+OUTPUT_CONSTANT);
		}
	}
	
	/**
	 * Callback: ModuleChangeListener.
	 * If a module changes, the transformer will be deleted from cache
	 */
	private static class MyModuleChangeListener implements ModuleChangeListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void notifyModuleChange( String moduleName, int type )
		{
			// The change type is not used; any change to a module evicts its base key and its
			// .input and .output keys.
			TRACER.log("IBISXMLXMLConverter - remove from cache: "+moduleName);
			// because we cached them lower case before, we have to remove them with lower case!
			String moduleNameLC = moduleName.toLowerCase();
			__templates.remove(moduleNameLC);
			__templates.remove(moduleNameLC+".input");
			__templates.remove(moduleNameLC+".output");
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isExecuteOnAllNodes()
		{
			// The listener asks to be called on all nodes, so each node's own static cache gets
			// evicted.
			return true;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String toString()
		{
			return "[ModuleChangeListener in IBISXMLXMLConverter]";
		}
		
	}
	
	@Override
	public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
		// Only path-based references are reported, so UUID filters get false.
		return filter.isUUIDFilter() ? false : true;	
	}

	@Override
	public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(
			IBISPropertyHandler moduleProperties,
			ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {
		List<RepositoryReferenceInModuleInfo> resultList = new ArrayList<RepositoryReferenceInModuleInfo>();
		
		// xslt.source counts only as a string property starting with the repository prefix; the
		// reference type is derived from the path.
		IBISProperty xsltSourceProperty = moduleProperties.get(XSLT_SOURCE_CONSTANT);
		if (xsltSourceProperty instanceof StringProperty) 
		{
			String xsltSource = xsltSourceProperty.getStringValue();
			if (StringUtil.isSet(xsltSource) && xsltSource.startsWith(INUBITREPOSITORY_CONSTANT)) 
			{
				RepositoryReferenceInfo.Type type = FinderUtil.deriveTypeFromPath(xsltSource);
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(type, moduleLocationInfo);
				result.setRepositoryObjectPath(RepositoryUtils.getRepositoryFilePath(xsltSource));
				resultList.add(result);
			}	
		}
		
		// xslt.target is checked the same way as xslt.source.
		IBISProperty xsltTargetProperty = moduleProperties.get(XSLT_TARGET_CONSTANT);
		if (xsltTargetProperty instanceof StringProperty) 
		{
			String xsltTarget = xsltTargetProperty.getStringValue();
			if (StringUtil.isSet(xsltTarget) && xsltTarget.startsWith(INUBITREPOSITORY_CONSTANT)) 
			{
				RepositoryReferenceInfo.Type type = FinderUtil.deriveTypeFromPath(xsltTarget);
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(type, moduleLocationInfo);
				result.setRepositoryObjectPath(RepositoryUtils.getRepositoryFilePath(xsltTarget));
				resultList.add(result);
			}	
		}
		
		// The inline stylesheet is scanned for repository URLs, and each path found is reported as
		// an XSL reference.
		String stylesheetContent = null;
		IBISProperty stylesheetProperty = moduleProperties.get(IBISXMLXMLConverter.PROPERTY_STYLESHEET);
		if (stylesheetProperty != null) 
			stylesheetContent = stylesheetProperty.getStringValue();
		if ( StringUtil.isSet(stylesheetContent) ) {
			Set<String> pathsInsideXSL = FinderUtil.getPathsFromRepositoryURLsInsideXSL(new StringReader(stylesheetContent), null);
			for (String containedRepositoryPath : pathsInsideXSL) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSL, moduleLocationInfo);
				result.setRepositoryObjectPath(containedRepositoryPath);
				resultList.add(result);
			}
		}

		return resultList;
	}	

	@Override
	public boolean migrateReferencesInModuleProperties(
			IBISPropertyHandler moduleProperties, Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
		
		// Only path changes are migrated; the UUID map is not consulted.
		if (changedPathsMap.isEmpty())
			return false;

		boolean changed = false;

		IBISProperty xsltSourceProperty = moduleProperties.get(XSLT_SOURCE_CONSTANT);
		if (xsltSourceProperty instanceof StringProperty) 
		{
			String xsltSource = xsltSourceProperty.getStringValue();
			if (StringUtil.isSet(xsltSource) && xsltSource.startsWith(INUBITREPOSITORY_CONSTANT)) 
			{
				// A null result means the path is not in the change map, and the property is left
				// as it is.
				String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(xsltSource, changedPathsMap);
				if (newLocationURI != null) 
				{
					xsltSourceProperty.setValue(newLocationURI);
					TRACER.debug("migrateReferencesInModuleProperties() migrated references inside 'xslt.source' property");
					changed = true;
				}
			}	
		}
		
		IBISProperty xsltTargetProperty = moduleProperties.get(XSLT_TARGET_CONSTANT);
		if (xsltTargetProperty instanceof StringProperty) 
		{
			String xsltTarget = xsltTargetProperty.getStringValue();
			if (StringUtil.isSet(xsltTarget) && xsltTarget.startsWith(INUBITREPOSITORY_CONSTANT)) 
			{
				String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(xsltTarget, changedPathsMap);
				if (newLocationURI != null) 
				{
					xsltTargetProperty.setValue(newLocationURI);
					TRACER.debug("migrateReferencesInModuleProperties() migrated references inside 'xslt.target' property");
					changed = true;
				}
			}	
		}		
		
		String stylesheetContent = null;
		IBISProperty stylesheetProperty = moduleProperties.get(IBISXMLXMLConverter.PROPERTY_STYLESHEET);
		if (stylesheetProperty != null) 
			stylesheetContent = stylesheetProperty.getStringValue();
		if ( StringUtil.isSet(stylesheetContent) ) {
			Document stylesheetDoc = null;
			try {
				// A stylesheet that does not parse is only logged and stays unchanged.
				stylesheetDoc = XmlUtil.getDocument(new StringReader(stylesheetContent));
			} catch (VelnonexException e) {
				TRACER.debug("migrateReferencesInModuleProperties() error parsing stylesheet content: " + e.getMessage());
			}
			// When any reference inside the stylesheet changed, the property is replaced by a new
			// XMLDocumentProperty holding the modified document.
			if (stylesheetDoc != null && FinderUtil.migrateReferencesInsideXSL(stylesheetDoc, changedPathsMap)) {
				// property content for xslt.stylesheet was changed
				XMLDocumentProperty newStylesheetProperty = new XMLDocumentProperty(IBISXMLXMLConverter.PROPERTY_STYLESHEET);
				newStylesheetProperty.setValue(stylesheetDoc);
				moduleProperties.setProperty(newStylesheetProperty);
				TRACER.debug("migrateReferencesInModuleProperties() migrated references inside 'xslt.stylesheet' property");
				changed = true;	
			}
		}

		return changed;
	}

	/**
	 * Compiles XSLT to Saxon/EE object model templates using given transformer properties
	 * @throws Exception 
	 */
	private Templates compileStylesheetToSaxonTemplates(ISProperties properties, Source scriptSource) throws Exception {
		// Each compile gets a fresh activated configuration with the transformer properties
		// applied, and Saxon's standard error output is captured in a buffer. On failure the
		// captured text is added to the message, e.g. "Errors were reported" plus a newline plus
		// the compiler messages; with nothing captured the original exception is rethrown. After
		// success the error output goes back to System.err.
		EnterpriseConfiguration config = new EnterpriseConfiguration();
		SaxonEnterpriseActivator.activate(config);
		setTransformerPropertiesOnSaxonConfig(properties, config);
		ByteArrayOutputStream standardErrorOutputBuffer = new ByteArrayOutputStream();
		config.setStandardErrorOutput(new PrintStream(standardErrorOutputBuffer));  
		EnterpriseTransformerFactory transFactory = XsltUtil.getEnterpriseTransformerFactory(config);
		Templates templates;
		try{
			templates = transFactory.newTemplates(scriptSource);
		} catch ( Exception ex ){
			// append the captured standard error output of Saxon/EE to the exception message
			String errorMsg = standardErrorOutputBuffer.toString().trim();
			throw (errorMsg.isEmpty() ? ex : new TransformerConfigurationException(ex.getMessage() + "\n" + errorMsg));
		}
		transFactory.getConfiguration().setStandardErrorOutput(System.err);  
		return templates;
	}
 
}
