/*
 * Base class for EDI handlers. It keeps the rule, enveloper and XML Schema input streams that
 * callers supply, and builds Rule and RuleHandler objects from the named rule streams. Those
 * objects go through a static cache shared by all instances, which holds up to five entries and
 * checks each entry against the model's last-modified ID. It also copies delimiter settings from
 * the EDIModel into a Delimiters object and validates dom4j documents against a compiled schema,
 * writing any errors to an output stream. Call setPropertiesHandler before any method that uses
 * getModel(), because the model stays null until then.
 */
package com.velnonex.ibis.plugins.edi;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.rule.RuleHandler;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandler;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandlerFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.ValidationResult;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Basic EDI handler.
 * 
 */
public abstract class EDIHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(EDIHandler.class);
	private static final String CANNOT_COMPILE_SCHEMA = "CannotCompileSchema";
	private static final String CANNOT_VALIDATE_AGAINST_SCHEMA = "validateAgainstXMLSchema(): Cannot validate against schema!";
	/**
	 * Keys of the small map stored per rule name in docCache: the access time used to choose which
	 * entry to evict, the cached Rule, the last-modified ID the entry was built with, and the
	 * cached RuleHandler.
	 */
	private static final String LAST_ACCESS_TIME = "lastAccessTime";
	private static final String RULE_DOC = "ruleDoc";
	private static final String MODIFIED = "modified";
	private static final String RULE_HANDLER = "ruleHandler";
	private static final String RULE_FILE_DOES_NOT_EXISTS = "RuleFileDoesNotExists";
	/**
	 * Output stream
	 */
	protected OutputStream[] out = null;

	/**
	 * Input stream with enveloper rule
	 */
	private InputStream envRuleStream = null;

	/**
	 * Input stream with XML Schema
	 */
	private InputStream schemaStream = null;
	
	/**
	 * Map contains name of schema file and InputStream
	 */
	private Map<String, InputStream> schemaMap = null;

	/**
	 * Map contains name of rule file and InputStream
	 */
	private Map<String, InputStream> ruleStreams = null;

	/**
	 * Buffer for output
	 */
	protected StringBuffer outBuffer = null;

	/**
	 * Path to the rules file
	 */
	protected String rulePath = null;

	/**
	 * Actual rule object.
	 */
	protected Rule rule = null;

	/**
	 * XML Tag name for ID attribute
	 */
	private String xmlTagAttribute = "xmlTag";

	/**
	 * Contains fragment number.
	 */
	protected String fragment = "";
	/**
	 * Matches a whole text holding one comma between two digit runs, with an optional sign and
	 * surrounding whitespace. " -12,50 " matches; "12," and "1,000,00" do not.
	 */
	private static final String PATTERN_DECIMAL = "\\s*[+-]?\\d*[0-9],\\d*[0-9]\\s*";
	private static final String PATTERN_DECIMAL_SEPARATOR = ",";
	private EDIModel fEDIModel = null;
	private EDIContext context;
	/**
	 * Static, so every handler instance shares it, keyed by rule name. A name holds either a Rule
	 * or a RuleHandler entry, so asking for the other kind rebuilds and replaces it.
	 */
	private static final Map<String,Map<String, Object>> docCache = Collections.synchronizedMap(new HashMap<String,Map<String, Object>>());
	/**
	 * Once the cache has this many entries, cacheRuleDocument evicts the least recently accessed
	 * one before adding a new one.
	 */
	private static final int CACHE_LIMIT = 5;
	
	public void setContext(EDIContext ctx) {
		this.context = ctx;
	}
	public EDIContext getContext() {
		return this.context;
	}
	
	/**
	 * @param cache 
	 * @return EDI rule document
	 * @throws VelnonexException
	 */
	public Rule getRule(String name, String standard, boolean cache) throws VelnonexException {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getRule(): current standard - " + standard);
		}
		// A null name and an empty name fail with different message keys. The standard argument
		// only feeds the debug trace.
		if(name == null)
			throw new VelnonexException("RuleFileNameNotDefined");
		if (name.isEmpty())
			throw new VelnonexException(
					"CannotHandleDataRuleFilePropertyNotDefined");
		Rule ediRule;
		// With cache off, the rule stream is parsed again on every call.
		if (cache) {
			Map<String, Object> hm = docCache.get(name);
			if (hm != null) {
				String lastModifiedID = getLastModifiedID(name);
				// A hit needs a cached Rule whose stored last-modified ID equals the current one.
				// A RuleHandler-only entry, or a changed ID, falls through to a rebuild.
				if (hm.get(RULE_DOC) != null && lastModifiedID.equals(hm.get(MODIFIED))) {						
					// Callers get a clone rather than the cached instance. Touching the access
					// time keeps this entry from being the next eviction victim.
					ediRule = (Rule) ((Rule)hm.get(RULE_DOC)).clone();
					hm.put(LAST_ACCESS_TIME, System.currentTimeMillis());
				} else {
					// The stale entry is removed before caching, so the size check in
					// cacheRuleDocument counts one fewer entry.
					docCache.remove(name);
					ediRule = getRule(name);
					cacheRuleDocument(name, ediRule);			
					Tracer.debug("UPDATE RULE IN CACHE " + name);
				}
			} else {
				ediRule = getRule(name);
				cacheRuleDocument(name, ediRule);
				Tracer.debug("ADD RULE IN CACHE " + name);
			}
		} else {
			ediRule = getRule(name);
		}
		return ediRule;
	}

	/**
	 * Mirrors getRule but caches RuleHandler objects and hands out makeCopy() results. The
	 * standard argument is only traced.
	 */
	public RuleHandler getRuleHandler(String name, String standard, boolean cache) throws VelnonexException {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getRuleHandler(): current standard - " + standard);
		}
		if(name == null)
			throw new VelnonexException("RuleFileNameNotDefined");
		if (name.isEmpty())
			throw new VelnonexException(
					"CannotHandleDataRuleFilePropertyNotDefined");
		RuleHandler ruleHandler;
		if (cache) {
			Map<String, Object> hm = docCache.get(name);
			if (hm != null) {
				String lastModifiedID = getLastModifiedID(name);
				// Only the last-modified ID is compared here. If the entry holds a Rule instead of
				// a handler, the null check below rebuilds it.
				if (lastModifiedID.equals(hm.get(MODIFIED))) {
					ruleHandler = (RuleHandler) hm.get(RULE_HANDLER);
					
					if (ruleHandler == null) {
						docCache.remove(name);
						ruleHandler = getRuleHandler(name);
						cacheRuleDocument(name, ruleHandler);						
					} else {
						ruleHandler = ruleHandler.makeCopy();
						hm.put(LAST_ACCESS_TIME, System.currentTimeMillis());
					}
				} else {
					docCache.remove(name);
					ruleHandler = getRuleHandler(name);
					cacheRuleDocument(name, ruleHandler);											
				}		
			} else {
				ruleHandler = getRuleHandler(name);
				cacheRuleDocument(name, ruleHandler);						
			}
		} else {
			ruleHandler = getRuleHandler(name);
		}
		return ruleHandler;
	}

	/**
	 * Builds a new RuleHandler from the enveloper stream on each call. Without that stream,
	 * EDIFACT and X12 (compared ignoring case) fail, and any other standard gets null.
	 */
	public RuleHandler getEnvRuleHandler(String standard) throws VelnonexException {
		RuleHandler ruleHandler = null;
		if (getRuleEnveloperStream() != null) {
			ruleHandler = new RuleHandler(getRuleEnveloperStream(), getXmlTagAttribute());
		} else if(standard.equalsIgnoreCase("EDIFACT") || standard.equalsIgnoreCase("X12")) {
			throw new VelnonexException(RULE_FILE_DOES_NOT_EXISTS, standard + " Enveloper");
		}
		return ruleHandler;
	}

	/**
	 * Fails when no stream map is set or the name is missing from it. Otherwise it parses a copy
	 * of the bytes, so the map keeps a readable stream for the next call.
	 */
	private RuleHandler getRuleHandler(String name) throws VelnonexException {
		if(getRuleStreamMap() == null || !getRuleStreamMap().containsKey(name)) 
			throw new VelnonexException(RULE_FILE_DOES_NOT_EXISTS, name);
			InputStream inputStreamCloned = cloneInputStreamValueInMap(name);
			return new RuleHandler(inputStreamCloned, getXmlTagAttribute());
		}
	
	/**
	 * Reads the named stream fully into memory, puts a fresh stream with the same bytes back into
	 * the map and returns a second one. Reading consumes the stream, so without the put-back the
	 * next lookup of this name would parse an empty stream. Any failure becomes an
	 * VelnonexException.
	 */
	private InputStream cloneInputStreamValueInMap(String name)
			throws VelnonexException {
		InputStream inputStreamCloned;
		ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
		try {
			IOUtils.copy(getRuleStreamMap().get(name), targetStream);
			InputStream retainOriginalStream = new ByteArrayInputStream(
					targetStream.toByteArray());
			getRuleStreamMap().put(name, retainOriginalStream);
			inputStreamCloned = new ByteArrayInputStream(
					targetStream.toByteArray());
		} catch (Exception ex) {
			Tracer.error("Exception while reading the rule file ");
			throw new VelnonexException("Exception while reading the rule file", ex);
		}
		return inputStreamCloned;
	}

	/**
	 * Reads the named stream fully, parses a Rule from one copy of the bytes and puts a fresh
	 * stream with the same bytes back into the map. An IOException is reported as a missing rule
	 * file.
	 */
	private Rule getRule(String name) throws VelnonexException {
		if(getRuleStreamMap() == null || !getRuleStreamMap().containsKey(name))
			throw new VelnonexException(RULE_FILE_DOES_NOT_EXISTS, name);
			try {
				InputStream is = getRuleStreamMap().get(name);
				byte[] isCopy = IBISUtilsHandler.readStream(is).toByteArray();			
				Rule ruleName = new Rule(new ByteArrayInputStream(isCopy));
				// getSchemaInputStream compares this file name against schema map keys when this
				// Rule is the handler's current rule.
				ruleName.setFileName(name);
				getRuleStreamMap().put(name, new ByteArrayInputStream(isCopy));
				return ruleName;
			} catch (IOException e) {
				Tracer.error("getRule()", e);
				throw new VelnonexException(RULE_FILE_DOES_NOT_EXISTS, name);
			}
	}
	
	/**
	 * Uses the model's global last-modified value. Only when that is empty does it look up the
	 * per-rule modified map, and a name missing from that map yields an empty string.
	 */
	private String getLastModifiedID(String name) {
		String mod = getModel().getLastModified();
		if ("".equals(mod)) {
			MapProperty mProp = getModel().getRuleModifiedMap();
			if (mProp != null) {
				Map<String, String> modified = mProp.toMap();
				mod = modified.get(name);
				if (mod == null) {
					mod = "";
				}
			}
		}
		return mod;
	}
	
	/**
	 * Stores a Rule or RuleHandler under the name together with the current time and last-modified
	 * ID. When the cache is full it first evicts the entry with the oldest access time. The
	 * eviction happens even when the name is already present, since the put would replace that
	 * entry anyway.
	 */
	protected synchronized void cacheRuleDocument(String name, Object rule) {				
		String saveKey = null;
		if (docCache.size() < CACHE_LIMIT) {
			Map<String, Object> hm = new HashMap<String,Object>(3);		
			if (rule instanceof Rule) {
				hm.put(RULE_DOC, rule);
			} else if (rule instanceof RuleHandler){
				hm.put(RULE_HANDLER, rule);
			}
			hm.put(LAST_ACCESS_TIME, System.currentTimeMillis());
			hm.put(MODIFIED, getLastModifiedID(name));
			docCache.put(name, hm);
		} else {
			long time2 = 0;
			// docCache is a synchronized map, so iterating its entry set has to hold its monitor.
			synchronized (docCache) {
			for (Map.Entry<String, Map<String, Object>> entry : docCache
					.entrySet()) {
				Map<String, Object> hm = entry.getValue();
				long time1 = (Long) hm.get(LAST_ACCESS_TIME);
				// Takes the first entry, then any entry with a strictly smaller time, so ties keep
				// the first one seen. For access times 100, 40, 70, 40, 90, the first 40 is
				// evicted.
				if (!(time1 >= time2) || time2 == 0) {
					time2 = time1;
					saveKey = entry.getKey();
				}
			}
			docCache.remove(saveKey);
			}
			Map<String, Object> hm = new HashMap<String,Object>(3);		
			if (rule instanceof Rule){
				hm.put(RULE_DOC, rule);
			}
			if (rule instanceof RuleHandler){
				hm.put(RULE_HANDLER, rule);
			}
			hm.put(LAST_ACCESS_TIME, System.currentTimeMillis());
			hm.put(MODIFIED, getLastModifiedID(name));
			docCache.put(name, hm);
		}
	}

	/**
	 * Sets output before incoming stream is processed.
	 * 
	 * @param os
	 *            OuputStream
	 */
	public void setOutput(OutputStream[] os) {
		this.out = os;
	}

	/**
	 * @return Input Stream with all rules file
	 */
	public Map<String, InputStream> getRuleStreamMap() {
		return ruleStreams;
	}

	/**
	 * Sets input stream for rule document
	 * 
	 * @param streams
	 *            Input Streams with rule files
	 */
	public void setRuleStream(Map<String, InputStream> streams) {
		this.ruleStreams = streams;
	}

	/**
	 * @return Input Stream with enveloper rule file
	 */
	public InputStream getRuleEnveloperStream() {
		return envRuleStream;
	}

	/**
	 * Sets input stream for enveloper rule document
	 * 
	 * @param is
	 *            Input Stream with enveloper rule file
	 */
	public void setRuleEnveloperStream(InputStream is) {
		this.envRuleStream = is;
	}

	/**
	 * Returns input stream with XML Schema.
	 * 
	 * @return Input stream
	 */
	public InputStream getXMLSchemaStream() {
		return schemaStream;
	}

	/**
	 * Sets input stream with XML Schema.
	 * 
	 * @param is
	 *            XML schema
	 */
	public void setXMLSchemaStream(InputStream is) {
		this.schemaStream = is;
	}

	/**
	 * Returns input stream map with XML Schema.
	 * 
	 * @return Input stream Map
	 */
	public Map<String, InputStream> getXMLSchemaStreamMap() {
		return schemaMap;
	}

	/**
	 * Sets input stream Map with XML Schema.
	 * 
	 * @param schemaMap
	 *            XML schemas
	 */
	public void setXMLSchemaStreamMap(Map<String, InputStream> schemaMap) {
		this.schemaMap = schemaMap;
	}

	/**
	 * Sets path to the rules directory
	 * 
	 * @param path
	 *            rules directory
	 */
	public void setRulePath(String path) {
		this.rulePath = path;
	}

	/**
	 * Sets the XML tag name for ID attribute
	 * 
	 * @param tag
	 *            XML tag name
	 */
	public void setXmlTagAttribute(String tag) {
		this.xmlTagAttribute = tag;
	}

	/**
	 * Gets XML tag name
	 * 
	 * @return XML tag name
	 */
	public String getXmlTagAttribute() {
		return this.xmlTagAttribute;
	}

	/**
	 * Sets property handler.
	 * 
	 * @param handler
	 */
	public void setPropertiesHandler(IBISPropertyHandler handler) {
		// Replaces the model each time it is called. Until the first call, getModel() returns
		// null.
		this.fEDIModel = new EDIModel(handler);
	}

	public EDIModel getModel() {
		return fEDIModel;
	}

	/**
	 * Handles the input data. This will parse the document and creates the
	 * output.
	 * 
	 * @throws VelnonexException
	 */
	public abstract void handle() throws VelnonexException;

	public abstract String formatData(String data) throws VelnonexException;

	/**
	 * Sets the delimiters based on the property data.
	 * 
	 * @param delim
	 */
	public void setCustomDelimiters(Delimiters delim) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(
					"setCustomDelimiters() setting custom delimiters");
		}

		// When autodetect is on, delimiters that are not configured keep their current value. When
		// it is off, they are cleared to an empty string.
		final boolean autodetect = getModel().isAutodetectDelimiter(); 

		if (getModel().isSetSegmentDelimiter()) {
			String segmentDelim = getModel().getSegmentDelimiter();
			if (segmentDelim.isEmpty() && Tracer.isDebugEnabled()) {
				Tracer.debug(
						"setCustomDelimiters() segment delimiter is not set");
			}
			// Segment, element and composite delimiters pass through createEscapedChars. The
			// escape and repetition delimiters are stored as configured.
			String escapedSegmentDelim = IBISUtilsHandler
					.createEscapedChars(segmentDelim);
			delim.setDelimeter(0,
					escapedSegmentDelim);
		} else if (!autodetect) {
			delim.setDelimeter(0, "");
		}

		if (getModel().isSetElementDelimiter()) {
			String elementDelim = getModel().getElementDelimiter();
			if (elementDelim.isEmpty() && Tracer.isDebugEnabled()) {
				Tracer.debug(
						"setCustomDelimiters() element delimiter is not set");
			}
			String escapedElementDelim = IBISUtilsHandler
					.createEscapedChars(elementDelim);
			delim.setDelimeter(1,
					escapedElementDelim);
		} else if (!autodetect) {
			delim.setDelimeter(1, "");
		}

		if (getModel().isSetCompositeElementDelimiter()) {
			String compositeDelim = getModel().getCompositeElementDelimiter();
			if (compositeDelim.isEmpty() && Tracer.isDebugEnabled()) {
				Tracer.debug(
						"setCustomDelimiters() c_element delimiter is not set");
			}
			String escapedCompositeDelim = IBISUtilsHandler
					.createEscapedChars(compositeDelim);
			delim.setDelimeter(2,
					escapedCompositeDelim);
		} else if (!autodetect) {
			delim.setDelimeter(2, "");
		}

		if (getModel().isSetEscapeDelimiter()) {
			String escapeDelim = getModel().getEscapeDelimiter();
			if (escapeDelim.isEmpty() && Tracer.isDebugEnabled()) {
				Tracer.debug(
						"setCustomDelimiters() escape delimiter is not set");
			}
			delim.setDelimeter(3, escapeDelim);
		} else if (!autodetect) {
			delim.setDelimeter(3, "");
		}

		if (getModel().isSetRepetitionDelimiter()) {
			String repDelim = getModel().getRepetitionDelimiter();
			if (repDelim.isEmpty() && Tracer.isDebugEnabled()) {
				Tracer.debug(
						"setCustomDelimiters() repetition delimiter is not set");
			}
			// Slot 6 holds the repetition delimiter; slot 5 is never touched here.
			delim.setDelimeter(6, repDelim);
		} else if (!autodetect) {
			delim.setDelimeter(6, "");
		}
		
		// Slots 4 and 7 take the input and output decimal delimiters and are overwritten on every
		// call, whatever the autodetect setting.
		delim.setDelimeter(4, getModel()
				.getDecimalDelimiter());
		delim.setDelimeter(7, getModel()
				.getOutputDecimalDelimiter());

	}

	/**
	 * Returns true without checking anything when validation is off, and false without writing
	 * errors when no schema stream is found. Otherwise it compiles the schema and validates. When
	 * the document is invalid, it writes a ValidationResult to the error stream and returns false.
	 * Checked failures become a VelnonexException with a matching message key.
	 */
	public boolean validateAgainstXMLSchema(Document document,
			OutputStream[] errorsStream) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("validateAgainstXMLSchema()");
		}

		if (!getModel().isValidation()) {
			return true;
		}
		
		InputStream schema = getSchemaInputStream();
		if(schema == null) {
			return false;
		}

		Document updatedDocument = null;
		// The root element's format attribute selects whether validation runs on a comma-to-dot
		// converted copy of the document or on the original.
		String std = document.getRootElement().attributeValue("format");
		EDIFormat ediFormat = new EDIFormat(std);
		
		updatedDocument = getDocument(document, updatedDocument, ediFormat);
		
		try {
			// Create schema from XSD file
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(
						"validateAgainstXMLSchema(): calling schema validator");
			}
			
			List<InputStream> is = new ArrayList<InputStream>();
	        is.add(schema);
			// Schema compilation goes through the shared lock handler obtained from the factory,
			// not through a local SchemaFactory.
			ReadWriteFileLockHandler instance = ReadWriteFileLockHandlerFactory.getInstance();
			Schema xsd = instance.compileSchema(is);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			boolean valid = isValid(document, updatedDocument, ediFormat, xsd,
					outStream);

			if (valid == true) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(
							"validateAgainstXMLSchema(): document is valid.");
				}
				// everything is fine
				return true;
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(
							"validateAgainstXMLSchema(): document is not valid !!!");
				}
				// write validation errors to the error output
				ValidationResult result = new ValidationResult(document,
						outStream.toString());
				OutputFormat format = new OutputFormat(" ", true);
				// Errors go to stream index 1 when the model routes errors to the error branch and
				// that stream exists, otherwise to index 0. The array therefore needs two entries
				// when that flag is on.
				XMLWriter writer = getXmlWriter(errorsStream, format);
				writer.write(result);
				return false;
			}
		} catch (VelnonexException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("CannotRunXMLSchemaValidation", e);
		} catch (UnsupportedEncodingException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("EncodingNotSupported", e);
		} catch (IOException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("CannotWriteErrors", e);
		} catch (SAXException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException(CANNOT_COMPILE_SCHEMA, e);
		}
	}

	/**
	 * Same flow as validateAgainstXMLSchema, but compiles one schema from every stream in the
	 * schema map. There is no null-schema early return here.
	 */
	public boolean validateX12MessageAgainstXMLSchema(Document document,
			OutputStream[] errorsStream) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("validateAgainstXMLSchema()");
		}

		if (!getModel().isValidation()) {
			return true;
		}
		
		// The list is empty unless this handler is an EDIXMLHandler. Its order follows the schema
		// map's key iteration.
		List<InputStream> schema = getX12SchemaInputStream();
		Document updatedDocument = null;
		String std = document.getRootElement().attributeValue("format");
		EDIFormat ediFormat = new EDIFormat(std);
		
		updatedDocument = getDocument(document, updatedDocument, ediFormat);
		
		try {
			// Create schema from XSD file
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(
						"validateAgainstXMLSchema(): calling schema validator");
			}
			
			ReadWriteFileLockHandler instance = ReadWriteFileLockHandlerFactory.getInstance();
			Schema xsd = instance.compileSchema(schema);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			boolean valid = isValid(document, updatedDocument, ediFormat, xsd, outStream);
			

			if (valid == true) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(
							"validateAgainstXMLSchema(): document is valid.");
				}
				// everything is fine
				return true;
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(
							"validateAgainstXMLSchema(): document is not valid !!!");
				}
				// write validation errors to the error output
				ValidationResult result = new ValidationResult(document,
						outStream.toString());
				OutputFormat format = new OutputFormat(" ", true);
				XMLWriter writer = getXmlWriter(errorsStream, format);
				writer.write(result);
				return false;
			}
		} catch (VelnonexException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("CannotRunXMLSchemaValidation", e);
		} catch (UnsupportedEncodingException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("EncodingNotSupported", e);
		} catch (IOException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException("CannotWriteErrors", e);
		} catch (SAXException e) {
			Tracer.error(
					CANNOT_VALIDATE_AGAINST_SCHEMA,
					e);
			throw new VelnonexException(CANNOT_COMPILE_SCHEMA, e);
		}
	}

	/**
	 * For EDIFACT, EDIGAS and ODETTE it builds a separate document by serializing and reparsing
	 * the original, then rewrites decimal commas in that copy only. For any other format it
	 * returns the updatedDocument argument unchanged.
	 */
	private Document getDocument(Document document, Document updatedDocument,
			EDIFormat ediFormat) throws VelnonexException {
		if (ediFormat.isEDIFACT() || ediFormat.isEDIGAS() || ediFormat.isODETTE()){
			try {
				updatedDocument = XmlUtil.getDocument(
						new StringReader(XmlUtil.serializePretty(document)));
			} catch (VelnonexException exception) {
				Tracer.error(
						CANNOT_VALIDATE_AGAINST_SCHEMA,
						exception);
				throw new VelnonexException(CANNOT_COMPILE_SCHEMA, exception);
			}
			// The copy is rewritten so decimal values such as "12,5" become "12.5" before schema
			// validation, while the caller's document keeps its commas.
			replaceWithDotDelimiter(updatedDocument.getRootElement());
		}
		return updatedDocument;
	}

	private List<InputStream> getX12SchemaInputStream() {
		List<InputStream> schemaInputStream = new ArrayList<InputStream>();
		InputStream schema = null;
		if (this instanceof EDIXMLHandler) {
			for (String ruleFile : getXMLSchemaStreamMap().keySet()) {
				schema = getXMLSchemaStreamMap().get(ruleFile);
				schemaInputStream.add(schema);
			}
		}
		return schemaInputStream;
	}

	/**
	 * An EDIXMLHandler with a current rule and more than one schema in the map uses the schema
	 * whose key equals the rule file name, ignoring case. If no key matches, it returns null. In
	 * every other case the single schema stream is used.
	 */
	private InputStream getSchemaInputStream() {
		InputStream schema = null;
		if (this.rule != null && this instanceof EDIXMLHandler) { 
			String ruleName = this.rule.getFileName();
			if (getXMLSchemaStreamMap() != null && getXMLSchemaStreamMap().size()>1) {
				for (String ruleFile : getXMLSchemaStreamMap().keySet()) {
					if (ruleName.equalsIgnoreCase(ruleFile)) {
						schema = getXMLSchemaStreamMap().get(ruleFile);
						break;
					}
				}	
			} else {
				schema = getXMLSchemaStream();
			}
		} else {
			schema = getXMLSchemaStream();
		}
		return schema;
	}

	private XMLWriter getXmlWriter(OutputStream[] errorsStream,
			OutputFormat format) throws UnsupportedEncodingException {
		XMLWriter writer;
		if (getModel().isError2ErrorBranch() && errorsStream[1] != null) {
			writer = new XMLWriter(errorsStream[1], format);
		} else {
			writer = new XMLWriter(errorsStream[0], format);
		}
		return writer;
	}

	/**
	 * The converted copy is validated for EDIFACT, EDIGAS and ODETTE, and the original document
	 * for every other format. The validator's messages are collected in outStream.
	 */
	private boolean isValid(Document document, Document updatedDocument,
			EDIFormat ediFormat, Schema xsd, ByteArrayOutputStream outStream) throws VelnonexException {
		boolean valid;
		if (ediFormat.isEDIFACT() || ediFormat.isEDIGAS() || ediFormat.isODETTE()){
			valid = Validator.validate(updatedDocument, outStream,
					xsd);
		} else {
			valid = Validator.validate(document, outStream, xsd);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(
					"validateAgainstXMLSchema(): validator result=" + valid);
		}
		return valid;
	}


	/**
	 * Walks all descendants depth-first. A text that matches fully has its first comma replaced,
	 * so " -12,50 " becomes " -12.50 ". Non-matching texts and element structure stay as they are.
	 */
	private void replaceWithDotDelimiter(Element element) {
		Pattern pattern = Pattern.compile(PATTERN_DECIMAL);
		Matcher matcher;
		List<Element> elements = element.elements();
		for (Iterator<Element> iterator = elements.iterator(); iterator
				.hasNext();) {
			Element childElement = iterator.next();
			matcher = pattern.matcher(childElement.getText());
			if (matcher.matches()) {
				childElement.setText(matcher.group()
						.replaceFirst(PATTERN_DECIMAL_SEPARATOR, "."));
			}
			replaceWithDotDelimiter(childElement);
		}
	}

	/**
	 * Upper-cases the format and, if it is in the protected list, requires the feature "<FORMAT>
	 * Format Support". For example, "edifact" needs "EDIFACT Format Support" when EDIFACT is
	 * listed. Formats not in the list pass without a check.
	 */
	protected void validateFormatLicense(String format) throws VelnonexException {
		if (Arrays.asList(LicenseUtil.PROTECTED_EDI_FORMATS).contains(format.toUpperCase())) {
			String feature = format.toUpperCase() + " Format Support";
			if (!IBISController.checkIfFeatureAvailable(feature)) {
				throw new VelnonexException("WrongLicensePlugin", feature);
			}
		}
	}
	
}
