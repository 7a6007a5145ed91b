/*
 * Exposes EDI conversion settings as typed accessors over a single IBISPropertyHandler. Each
 * setter, getter, is-check and remove method maps to a fixed string key and delegates to that
 * handler, so the handler holds every value and this class keeps no copies. Getters pass their own
 * fallback, mostly "" or false, to the handler's getProperty or getBoolProperty. The rule
 * document, the qualifier document and the four schema documents are stored as strings returned by
 * XmlUtil.compressDocument; the rule and qualifier are read back through XmlUtil.decompressXML.
 * Map-valued settings go through MapProperty, and auto-detection mappings through
 * AutoDetectionMappings in a read, change, write cycle.
 */
package com.velnonex.ibis.plugins.edi.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * Two instances built over the same handler see each other's changes at once, because every read
 * and write goes straight to that shared handler.
 */
public class EDIModel {
	
	/**
	 * These integer style codes are stored under "data.validate.generateSchema.style". NOTSET (-1)
	 * is the fallback handed to getIntProperty, so it lies outside the real styles 0 and 1 and
	 * lets callers tell "no style" from an actual choice.
	 */
	public static final int SCHEMA_STYLE_RUSSIANDOLLDESIGN = 0;
	public static final int SCHEMA_STYLE_VENETIANBLINDDESIGN = 1;
	public static final int SCHEMA_STYLE_NOTSET = -1;
	
	/**
	 * These strings are the exact keys used in the handler. Changing one makes any setting already
	 * stored under the old string unreachable through this class.
	 */
	private static final String PROPERTY_KEY_EDI_FORMAT = "data.standard";
	private static final String PROPERTY_KEY_LAYOUT = "data.layout";
	private static final String PROPERTY_KEY_FORMAT_DELIMITER = "data.format.delimiter";
	private static final String PROPERTY_KEY_FORMAT_NUMERIC = "data.format.numeric"; 
	private static final String PROPERTY_KEY_FORMAT_NUMERIC_DECIMAL_SIGN = "data.format.numeric.decimal.sign";
	/**
	 * Public string that callers can compare against. getUniqueDecimalSeparator falls back to "."
	 * and not to this value.
	 */
	public static final String UNIQUE_DECIMAL_SEPARATOR_UNADEFINED = "UNADefined";
	private static final String PROPERTY_KEY_FORMAT_INTERVAL = "data.format.interval";
	private static final String PROPERTY_KEY_LAST_MODIFIED = "data.lastModified";
	private static final String PROPERTY_KEY_MESSAGE_IDENTIFIER = "data.messageIdentifer";
	public static final String PROPERTY_KEY_RULEFILE = "data.ruleFile";
	/**
	 * Derived keys join a base key and a suffix. For example PROPERTY_KEY_RULEFILE + ".cache"
	 * gives "data.ruleFile.cache", which is a separate entry from "data.ruleFile" itself.
	 */
	private static final String PROPERTY_KEY_RULEFILE_CACHE = PROPERTY_KEY_RULEFILE + ".cache";
	private static final String PROPERTY_KEY_RULEFILE_NAME = PROPERTY_KEY_RULEFILE + ".name";
	public static final String PROPERTY_KEY_RULEFILE_QUALIFIER = PROPERTY_KEY_RULEFILE + ".qualifier";
	private static final String PROPERTY_KEY_RULE_MODIFIED_MAP = "data.rule.modified.map";
	public static final String PROPERTY_KEY_RULE_REPOSITORY_PATH = "data.rule.repository.path";
	private static final String PROPERTY_KEY_RULE_REPOSITORY_PATH_RECURSIVE = PROPERTY_KEY_RULE_REPOSITORY_PATH + ".recursive";
	public static final String PROPERTY_KEY_DELIMITER_SEGMENT = "data.delimiter.segment";
	private static final String PROPERTY_KEY_DELIMITER_AUTODETECT = "data.delimiter.autoDetect";
	private static final String PROPERTY_KEY_DELIMITER_ELEMENT = "data.delimiter.element";
	private static final String PROPERTY_KEY_DELIMITER_COMPOSITE_ELEMENT = "data.delimiter.composite.element";
	private static final String PROPERTY_KEY_DELIMITER_DECIMAL = "data.delimiter.decimal";
	private static final String PROPERTY_KEY_DELIMITER_DECIMAL_OUT = "data.delimiter.decimal.out";
	public static final String PROPERTY_KEY_DELIMITER_ESCAPE = "data.delimiter.escape";
	private static final String PROPERTY_KEY_DELIMITER_REPETITION = "data.delimiter.repetition";
	private static final String PROPERTY_KEY_USE_DECIMAL_SEPARATOR_IN_NUMERIC = "data.useDecimalSeperatorInNumeric";
	private static final String PROPERTY_KEY_ADD_GROUP_DATA = "data.addGroupData";
	private static final String PROPERTY_KEY_PARSER = "data.parser";
	private static final String PROPERTY_KEY_WRITER = "data.writer";
	private static final String PROPERTY_KEY_CONTINUE_ON_ERROR = "continueParsingOnError";
	private static final String PROPERTY_KEY_SHORT_OUTPUT_TAGS = "shortXMLOutputTags";
	private static final String PROPERTY_KEY_APPEND_ERROR_INFO = "appendErrorInfo";
	private static final String PROPERTY_KEY_APPEND_ERROR_MESSAGE_DATA = "appendErrorMessageData";
	private static final String PROPERTY_KEY_VALIDATE = "data.validate";
	/**
	 * Validation keys nest under "data.validate": the qualifier flag becomes
	 * "data.validate.qualifier" and the style key sits two levels down as
	 * "data.validate.generateSchema.style".
	 */
	private static final String PROPERTY_KEY_VALIDATE_QUALIFIER = PROPERTY_KEY_VALIDATE + ".qualifier";
	private static final String PROPERTY_KEY_ERROR2ERROR_BRANCH = PROPERTY_KEY_VALIDATE + ".error2errorBranch";
	private static final String PROPERTY_KEY_GENERATE_SCHEMA = PROPERTY_KEY_VALIDATE + ".generateSchema";
	private static final String PROPERTY_KEY_GENERATE_SCHEMA_STYLE = PROPERTY_KEY_GENERATE_SCHEMA + ".style";
	/**
	 * "omittElements" is the key that insertOptionalElements writes and isInsertOptionalElements
	 * reads.
	 */
	public static final String PROPERTY_KEY_OMITT_ELEMENTS = "omittElements";
	private static final String PROPERTY_KEY_SKIP_EMPTY_TAGS = "skipEmptyXmlTags";
	private static final String PROPERTY_KEY_COMPACT_OUTPUT_FORMAT = "compactOutputFormat";
	private static final String PROPERTY_KEY_CHARACTER_ENCODING = "characterEncoding";
	private static final String PROPERTY_KEY_WRITE_UNA = "write.EDIFACT.UNA";
	private static final String PROPERTY_KEY_CONVERT_TO_FLAT = "convert.to.flat";
	private static final String PROPERTY_KEY_EXTENDED_AUTODETECT = "extended_autodetect";
	private static final String PROPERTY_KEY_INTERCHANGE_ID = "data.interchangeId";
	private static final String PROPERTY_KEY_GENERATE_CONTRL = "data.generate.contrl";
	private static final String PROPERTY_KEY_BREAK_ON_XPATH = "breakOnXPathCondition";
	public static final String PROPERTY_KEY_SHORT_RUSSIANDOLL_SCHEMA = "data.schema.rd.short";
	public static final String PROPERTY_KEY_SHORT_VENETIANBLIND_SCHEMA = "data.schema.vb.short";
	public static final String PROPERTY_KEY_LONG_RUSSIANDOLL_SCHEMA = "data.schema.rd.long";
	public static final String PROPERTY_KEY_LONG_VENETIANBLIND_SCHEMA = "data.schema.vb.long";
	public static final String PROPERTY_KEY_AUTO_DETECTION_MAPPING = "autoDetectionMapping";
	private static final String PROPERTY_KEY_RULE_FILE_MAP = "data.rule.map";
	private static final String PROPERTY_KEY_RULE_SCHEMA_MAP = "data.schema.map";
	/**
	 * "trimming" holds the flag written by setNoTrimming and read by both isNoTrimming overloads.
	 * Leading and trailing whitespace trimming uses the separate key on the next line.
	 */
	private static final String PROPERTY_KEY_NO_TRIMMING = "trimming";
	private static final String PROPERTY_KEY_TRIM_LEADING_AND_TRAILING_WHITESPACES = "trimLeadingAndTrailingWhitespaces";
	
		
	/**
	 * This is the only instance state. The constructor stores whatever it receives without a null
	 * check, so a null handler makes the first accessor call throw NullPointerException.
	 */
	private IBISPropertyHandler propertyHandler = null;
	
	public EDIModel(IBISPropertyHandler handler) {
		// Keeps the caller's handler object itself. getProperties returns this same object, so
		// edits made directly on the handler are visible through this model, and the reverse also
		// holds.
		propertyHandler = handler;
	}
	
	/**
	 * @param add
	 *            the addGroupData to set
	 */
	public void addGroupData(boolean add) {
		// Uses the boolean setProperty overload. isAddGroupData reads the key back with a false
		// fallback.
		this.propertyHandler.setProperty(PROPERTY_KEY_ADD_GROUP_DATA, add);
	}
	
	
	/**
	 * @param append
	 *            the append to set
	 */
	public void appendErrorInfo(boolean append) {
		this.propertyHandler.setProperty(PROPERTY_KEY_APPEND_ERROR_INFO, append);
	}
	
	/**
	 * @param autodetect
	 *            the autodetect to set
	 */
	public void autodetectDelimiter(boolean autodetect) {
		// Paired with isAutodetectDelimiter, which reads this key with a false fallback.
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_AUTODETECT, autodetect);
	}
	
	/**
	 * @param shouldCache
	 *            the ruleFileCached to set
	 */
	public void cacheRuleFile(boolean shouldCache) {
		// Writes "data.ruleFile.cache", next to the rule content key. removeRuleFileCache clears
		// this key, and removeRuleFile clears the content key.
		this.propertyHandler.setProperty(PROPERTY_KEY_RULEFILE_CACHE, shouldCache);
	}
	
	/**
	 * @param compact the compactOutputFormat to set
	 */
	public void compactOutputFormat(boolean compact) {
		this.propertyHandler.setProperty(PROPERTY_KEY_COMPACT_OUTPUT_FORMAT, compact);
	}
	
	/**
	 * @param noTrimming
	 */
	public void setNoTrimming(boolean noTrimming){
		// Writes "trimming". setTrimWhitespaces writes "trimLeadingAndTrailingWhitespaces", so the
		// two flags are stored and read independently.
		this.propertyHandler.setProperty(PROPERTY_KEY_NO_TRIMMING, noTrimming);
	}
	
	public void setTrimWhitespaces(boolean trimLeadingAndTrailingWhiteSpaces){
		this.propertyHandler.setProperty(PROPERTY_KEY_TRIM_LEADING_AND_TRAILING_WHITESPACES, trimLeadingAndTrailingWhiteSpaces);
	}
	
	/**
	 * @param continueParsing the continueParsing to set
	 */
	public void continueParsingOnError(boolean continueParsing) {
		this.propertyHandler.setProperty(PROPERTY_KEY_CONTINUE_ON_ERROR, continueParsing);
	}
	/**
	 * @param useErrorBranch the useErrorBranch to set
	 */
	public void doError2ErrorBranch(boolean useErrorBranch) {
		// Writes "data.validate.error2errorBranch". doValidation writes "data.validate" and never
		// touches this key.
		this.propertyHandler.setProperty(PROPERTY_KEY_ERROR2ERROR_BRANCH, useErrorBranch);
	}
	
	/**
	 * @param extendedAutodetect the extendedAutodetect to set
	 */
	public void doExtendedAutodetect(boolean extendedAutodetect) {
		this.propertyHandler.setProperty(PROPERTY_KEY_EXTENDED_AUTODETECT, extendedAutodetect);
	}
	
	/**
	 * @param validate	the validate to set
	 */
	public void doValidation(boolean validate) {
		this.propertyHandler.setProperty(PROPERTY_KEY_VALIDATE, validate);
	}
	
	/**
	 * @param write
	 */
	public void doWriteUNA(boolean write){
		this.propertyHandler.setProperty(PROPERTY_KEY_WRITE_UNA, write);
	}
	
	
	/**
	 * @param numeric  the formatNumeric to set
	 */
	public void formatNumeric(boolean numeric) {
		this.propertyHandler.setProperty(PROPERTY_KEY_FORMAT_NUMERIC, numeric);
	}
	
	/**
	 * @return the characterEncoding
	 */
	public String getCharacterEncoding(String defaultEncoding) {
		// The caller supplies the fallback, so each call site decides which encoding applies when
		// the handler yields none.
		return this.propertyHandler.getProperty(PROPERTY_KEY_CHARACTER_ENCODING, defaultEncoding);
	}
	
	/**
	 * @return the compositeElementDelimiter
	 */
	public String getCompositeElementDelimiter() {
		// The fallback is "". To tell a missing delimiter from a stored one, call
		// isSetCompositeElementDelimiter, which checks only whether the key is present.
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_COMPOSITE_ELEMENT, "");
	}
	
	
	/**
	 * @return the decimalDelimiter
	 */
	public String getDecimalDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_DECIMAL, "");
	}
	
	/**
	 * @return the elementDelimiter
	 */
	public String getElementDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_ELEMENT, "");
	}	

	/**
	 * @return the escapeDelimiter
	 */
	public String getEscapeDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_ESCAPE, "");
	}
	
	/**
	 * @return the Format
	 */
	public EDIFormat getFormat() {
		// Wraps the stored string in a new EDIFormat on every call, passing "" when no standard is
		// stored. Each call returns a new object, so compare results with equals, as
		// isAutoDetectionType does.
		return new EDIFormat(this.propertyHandler.getProperty(PROPERTY_KEY_EDI_FORMAT, ""));
	}
	
	/**
	 * @return the formatDelimiter
	 */
	public String getFormatDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_FORMAT_DELIMITER, "");
	}
	
	/**
	 * @param delimiterNumber
	 * @return the formatDelimiter with the given delimiterNumber
	 */
	public String getFormatDelimiter(int delimiterNumber) {
		// Builds a numbered key, e.g. delimiterNumber 2 gives "data.format.delimiter.2". This is
		// distinct from the unnumbered key read by getFormatDelimiter(). setFormatDelimiter and
		// removeFormatDelimiter build the same string.
		return this.propertyHandler.getProperty(PROPERTY_KEY_FORMAT_DELIMITER + "." + delimiterNumber, "");
	}
	
	/**
	 * @return the formatInterval
	 */
	public String getFormatInterval() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_FORMAT_INTERVAL, "");
	}
	
	/**
	 * @param intervalNumber
	 * @return the formatInterval with the given intervalNumber
	 */
	public String getFormatInterval(int intervalNumber) {
		// Numbered key, e.g. intervalNumber 3 gives "data.format.interval.3". It is separate from
		// the base "data.format.interval" read by the no-argument overload.
		return this.propertyHandler.getProperty(PROPERTY_KEY_FORMAT_INTERVAL + "." + intervalNumber, "");
	}
	
	public String getUniqueDecimalSeparator(){
		// Falls back to "." rather than "". setUniqueDecimalSeparator writes this key and
		// removeNumericDecimalSign removes it.
		return this.propertyHandler.getProperty(PROPERTY_KEY_FORMAT_NUMERIC_DECIMAL_SIGN, ".");
	}
	
	
	/**
	 * @return the generateSchemaStyle
	 */
	public int getGenerateSchemaStyle() {
		// Uses the integer read with SCHEMA_STYLE_NOTSET (-1) as fallback. Any int passed to
		// setGenerateSchemaStyle is returned as stored, not only 0 or 1.
		return this.propertyHandler.getIntProperty(PROPERTY_KEY_GENERATE_SCHEMA_STYLE, SCHEMA_STYLE_NOTSET);
	}	

	/**
	 * @return the interchangeId
	 */
	public String getInterchangeId() {
		// The fallback is "1", not the "" most string getters here use.
		return this.propertyHandler.getProperty(PROPERTY_KEY_INTERCHANGE_ID, "1");
	}

	
	/**
	 * @return the lastModified
	 */
	public String getLastModified() {
		return this.propertyHandler.getProperty( PROPERTY_KEY_LAST_MODIFIED, "");
	}
	
	/**
	 * @return the layout
	 */
	public EDILayout getLayout() {
		// Works like getFormat: each call wraps the stored layout string, or "", in a new
		// EDILayout.
		return new EDILayout(this.propertyHandler.getProperty(PROPERTY_KEY_LAYOUT, ""));
	}

	/**
	 * @return the messageIdentifier
	 */
	public String getMessageIdentifier() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_MESSAGE_IDENTIFIER, "");
	}	

	/**
	 * @return the outputDecimalDelimiter
	 */
	public String getOutputDecimalDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_DECIMAL_OUT, "");
	}
	
	
	/**
	 * @return the parser
	 */
	public String getParser() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_PARSER, "");
	}
	
	
	/**
	 * @return the properties
	 */
	public IBISPropertyHandler getProperties() {
		// Returns the live handler, not a copy, so callers can reach keys that have no accessor in
		// this class.
		return this.propertyHandler;
	}
	
	/**
	 * @return the repetitionDelimiter
	 */
	public String getRepetitionDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_REPETITION, "");
	}
	
	
	/**
	 * @return the ruleFile
	 */
	public String getRuleFile() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_RULEFILE, "");
	}
	
	
	/**
	 * @return the ruleDocument
	 */
	public Document getRuleDocument() {
		// Passes the stored rule string to decompressXML even when no rule is stored; in that case
		// it passes the "" fallback. Check isSetRuleFile first to know whether a rule written by
		// setRuleDocument is present.
		return XmlUtil.decompressXML(getRuleFile());
	}
	
	/**
	 * @return the ruleFileName
	 */
	public String getRuleFileName() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_RULEFILE_NAME, "");
	}
	
	/**
	 * @return the ruleQualifier document, or null if none is set
	 */
	public Document getRuleQualifierDocument() {
		// Reads the compressed qualifier stored by setRuleQualifierDocument, with "" as fallback.
		String qualifier = getRuleQualifierDocumentCompressed(); 
		// Decompresses only when StringUtil.isSet accepts the string. Otherwise it returns null,
		// so callers must handle null.
		if (StringUtil.isSet(qualifier)){
			return XmlUtil.decompressXML(qualifier);
		} else{
			return null;
		}	
	}
	/**
	 * @return the compressed ruleQualifier
	 */
	private String getRuleQualifierDocumentCompressed() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_RULEFILE_QUALIFIER, "");
	}
	
	
	/**
	 * @return the ruleModifiedMap
	 */
	public MapProperty getRuleModifiedMap() {
		// Takes the raw IBISProperty stored under the key, with no string conversion.
		IBISProperty map = this.propertyHandler.get(PROPERTY_KEY_RULE_MODIFIED_MAP);
		// instanceof is false for null and for any other property type, so a missing or non-map
		// entry gives null. A match returns the stored MapProperty itself, unlike getRuleFileMap,
		// which returns toMap().
		if(map instanceof MapProperty){
			return (MapProperty) map;
		}
		return null;
	}
	
	/**
	 * @param rulesModifiedMap
	 *            the ruleModifiedMap to set
	 */
	public void setRuleModifiedMap(Map<String, String> rulesModifiedMap) {
		// MapProperty.valueOf builds a property that already carries its key, so the
		// single-argument setProperty overload is used here.
		this.propertyHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_RULE_MODIFIED_MAP, rulesModifiedMap));
	}
	
	/**
	 * @return the segmentDelimiter
	 */
	public String getSegmentDelimiter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_DELIMITER_SEGMENT, "");
	}

	/**
	 * @return the writer
	 */
	public String getWriter() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_WRITER, "");
	}
	
	

	/**
	 * @param insertOptionalElements
	 *            the insertOptionalElements to set
	 */
	public void insertOptionalElements(boolean insertOptionalElements) {
		// The value is stored under "omittElements" as given, and isInsertOptionalElements returns
		// it from that same key.
		this.propertyHandler.setProperty(PROPERTY_KEY_OMITT_ELEMENTS, insertOptionalElements);
	}

	
	/**
	 * @return addGroupData
	 */
	public boolean isAddGroupData() {
		// Fixed false fallback, as with most flags here. isShortXMLOutputTags is the only getter
		// with a fixed true fallback.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_ADD_GROUP_DATA, false);
	}
	
	/**
	 * @return the appendErrorInfo
	 */
	public boolean isAppendErrorInfo() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_APPEND_ERROR_INFO, false);
	}
	
	/**
	 * @return autodetectDelimiter
	 */
	public boolean isAutodetectDelimiter() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_DELIMITER_AUTODETECT, false);
	}
	
	/**
	 * @return the compactOutputFormat
	 */
	public boolean isCompactOutputFormat() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_COMPACT_OUTPUT_FORMAT, false);
	}
	
	/**
	 * @return the compactOutputFormat
	 */
	public boolean isCompactOutputFormat(boolean defaultValue) {
		// This overload lets the caller replace the false fallback of the no-argument version.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_COMPACT_OUTPUT_FORMAT, defaultValue);
	}
	
	/**
	 * @return the noTrimming
	 */
	public boolean isNoTrimming(){
		// One-argument overload with no fallback chosen here, so the result for a missing key is
		// whatever the handler's getBoolProperty gives.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_NO_TRIMMING);		
	}
	
	/**
	 * @param defaultValue 
	 * @return the noTrimming
	 */
	public boolean isNoTrimming(boolean defaultValue){
		// The caller's default is passed as the fallback for the "trimming" key.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_NO_TRIMMING, defaultValue);
	}
	
	/**
	 * @param defaultValue
	 * @return trimStartAndEndWhiteSpaces
	 */
	public boolean isTrimStartAndEndWhiteSpaces(boolean defaultValue){
		// Reads "trimLeadingAndTrailingWhitespaces" with the caller's fallback. The no-argument
		// overload below leaves the fallback to the handler.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_TRIM_LEADING_AND_TRAILING_WHITESPACES, defaultValue);
	}
	
	public boolean isTrimStartAndEndWhiteSpaces(){
		// No fallback chosen here; a missing key yields whatever the handler's one-argument
		// getBoolProperty returns.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_TRIM_LEADING_AND_TRAILING_WHITESPACES);
	}
	
	/**
	 * @return the continueParsing
	 */
	public boolean isContinueParsingOnError() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_CONTINUE_ON_ERROR, false);
	}
	
	/**
	 * @return the convertToFlat
	 */
	public boolean isConvertToFlat() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_CONVERT_TO_FLAT, false);
	}
	
	/**
	 * @return the decimalSeparatorInNumeric
	 */
	public boolean isDecimalSeparatorInNumeric() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_USE_DECIMAL_SEPARATOR_IN_NUMERIC, false);
	}
	
	/**
	 * @return the error2ErrorBranch
	 */
	public boolean isError2ErrorBranch() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_ERROR2ERROR_BRANCH, false);
	}
	
	/**
	 * @return the extendedAutodetect
	 */
	public boolean isExtendedAutodetect() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_EXTENDED_AUTODETECT, false);
	}
	
	/**
	 * @return formatNumeric
	 */
	public boolean isFormatNumeric() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_FORMAT_NUMERIC, false);
	}
	
	/**
	 * @return the generateCONTRL
	 */
	public boolean isGenerateCONTRL() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_GENERATE_CONTRL, false);
	}
	
	/**
	 * @return the insertOptionalElements
	 */
	public boolean isInsertOptionalElements() {
		// Reads "omittElements", the same key insertOptionalElements writes.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_OMITT_ELEMENTS, false);
	}
	
	/**
	 * @return the ruleFileCached
	 */
	public boolean isRuleFileCached() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_RULEFILE_CACHE, false);
	}
	
	public boolean isSetCompositeElementDelimiter() {
		// containsProperty tests only whether the key is present and ignores its value. The isSet
		// methods below follow this pattern for their own keys.
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_COMPOSITE_ELEMENT);
	}
	
	/**
	 * @return isDecimalDelimiterSet
	 */
	public boolean isSetDecimalDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_DECIMAL);
	}
	
	public boolean isSetElementDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_ELEMENT);
	}
	
	public boolean isSetEscapeDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_ESCAPE);
	}
	
	public boolean isSetFormatInterval() {
		// Checks only the base "data.format.interval". setFormatInterval(int, String) writes
		// numbered keys such as "data.format.interval.1", so it does not change this result.
		return propertyHandler.containsProperty(PROPERTY_KEY_FORMAT_INTERVAL);
	}
	
	public boolean isSetGenerateSchemaStyle(){
		// Lets callers tell a stored style from the -1 fallback that getGenerateSchemaStyle
		// returns.
		return propertyHandler.containsProperty(PROPERTY_KEY_GENERATE_SCHEMA_STYLE);
	}
	
	/**
	 * @return the outputDecimalDelimiterSet
	 */
	public boolean isSetOutputDecimalDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_DECIMAL_OUT);
	}
	
	/**
	 * @return isRepetitionDelimiterSet
	 */
	public boolean isSetRepetitionDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_REPETITION);
	}
	
	public boolean isSetRuleFile() {
		// Checks only the content key "data.ruleFile". The name, cache flag and qualifier are
		// tracked under their own keys.
		return propertyHandler.containsProperty(PROPERTY_KEY_RULEFILE);
	}

	public boolean isSetRuleFileName() {
		return propertyHandler.containsProperty(PROPERTY_KEY_RULEFILE_NAME);
	}
	
	public boolean isSetSegmentDelimiter() {
		return propertyHandler.containsProperty(PROPERTY_KEY_DELIMITER_SEGMENT);
	}
	
	/**
	 * @return shortOutputTags
	 */
	public boolean isShortXMLOutputTags() {
		// Passes true as fallback, unlike the false used by the other flags with a fixed fallback.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_SHORT_OUTPUT_TAGS, true);
	}
	
	/**
	 * @return the skipEmptyXMLTags
	 */
	public boolean isSkipEmptyXMLTags() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_SKIP_EMPTY_TAGS, false);
	}
	
	
	/**
	 * @return the validateAgainstQualifierList
	 */
	public boolean isValidateAgainstQualifierList() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_VALIDATE_QUALIFIER, false);
	}
	
	/**
	 * @return the validation
	 */
	public boolean isValidation() {
		return propertyHandler.getBoolProperty(PROPERTY_KEY_VALIDATE, false);
	}
	
	
	public boolean isWriteUNA(){
		// One-argument overload: a missing "write.EDIFACT.UNA" gives whatever the handler's
		// getBoolProperty returns.
		return propertyHandler.getBoolProperty(PROPERTY_KEY_WRITE_UNA);
	}
	
	/**
	 * deletes the 'Append Error Info To Error File' Property
	 */
	public void removeAppendErrorInfo() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_APPEND_ERROR_INFO);
	}
	
	/**
	 * deletes the 'Append Error Message Data To Error File' Property
	 */
	public void removeAppendErrorMessageData() {
		// Removes "appendErrorMessageData", a key separate from the "appendErrorInfo" key cleared
		// by removeAppendErrorInfo.
		this.propertyHandler.removeProperty(PROPERTY_KEY_APPEND_ERROR_MESSAGE_DATA);
	}

	public void removeCharacterEncoding() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_CHARACTER_ENCODING);
	}
	
	/**
	 * deletes the compositeElementDelimiter
	 */
	public void removeCompositeElementDelimiter() {
		this.propertyHandler.removeProperty( PROPERTY_KEY_DELIMITER_COMPOSITE_ELEMENT);
	}
	
	/**
	 * deletes the 'Continue Parsing On Error' Property
	 */
	public void removeContinueOnParsingError() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_CONTINUE_ON_ERROR);
	}
	
	/**
	 * deletes the decimalDelimiter
	 */
	public void removeDecimalDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_DECIMAL);
	}	
	
	/**
	 * deletes the outputDecimalDelimiter
	 */
	public void removeDecimalOutputDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_DECIMAL_OUT);
	}
	
	public void removeEDIFormat(){
		this.propertyHandler.removeProperty(PROPERTY_KEY_EDI_FORMAT);
	}
	
	/**
	 * deletes the elementDelimiter
	 */
	public void removeElementDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_ELEMENT);
	}
	
	/**
	 * deletes the escapeDelimiter
	 */
	public void removeEscapeDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_ESCAPE);
	}	
	
	/**
	 * deletes the 'Extended Autodetect' Property
	 */
	public void removeExtendedAutodetect() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_EXTENDED_AUTODETECT);
	}

	/**
	 * deletes the formatDelimiter with the given delimiterNumber
	 * @param delimiterNumber
	 */
	public void removeFormatDelimiter(int delimiterNumber) {
		// Removes only the numbered key, e.g. "data.format.delimiter.4" for delimiterNumber 4,
		// built the same way as in the getter and setter.
		this.propertyHandler.removeProperty(PROPERTY_KEY_FORMAT_DELIMITER + "." + delimiterNumber);
	}
	
	/**
	 * deletes the formatInterval with the given intervalNumber
	 * @param intervalNumber
	 */
	public void removeFormatInterval(int intervalNumber) {
		this.propertyHandler.removeProperty(PROPERTY_KEY_FORMAT_INTERVAL + "." + intervalNumber);
	}
	
	/**
	 * deletes the generateSchema Property
	 */
	public void removeGenerateSchema() {
		// Removes "data.validate.generateSchema". The style key
		// "data.validate.generateSchema.style" has its own remover, removeGenerateSchemaStyle.
		this.propertyHandler.removeProperty(PROPERTY_KEY_GENERATE_SCHEMA);
	}
	
	public void removeGenerateSchemaStyle(){
		this.propertyHandler.removeProperty(PROPERTY_KEY_GENERATE_SCHEMA_STYLE);
	}	
	
	/**
	 * deletes the Layout
	 */
	public void removeLayout() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_LAYOUT);
	}
	
	/**
	 * deletes the messageIdentifer
	 */
	public void removeMessageIdentifier() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_MESSAGE_IDENTIFIER);
	}
	
	public void removeNumericDecimalSign(){
		this.propertyHandler.removeProperty(PROPERTY_KEY_FORMAT_NUMERIC_DECIMAL_SIGN);
	}
	
	/**
	 * deletes the Parser property
	 */
	public void removeParser() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_PARSER);
	}	
	
	/**
	 * deletes the repetitionDelimiter
	 */
	public void removeRepetitionDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_REPETITION);
	}
	
	public void removeRuleFile() {
		// Only the content key is removed here. The rule name, cache flag and qualifier each have
		// their own key and their own remove method.
		this.propertyHandler.removeProperty( PROPERTY_KEY_RULEFILE );
	}
	
	public void removeRuleFileCache() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_RULEFILE_CACHE);
	}
	
	public void removeRuleFileName() {
		this.propertyHandler.removeProperty( PROPERTY_KEY_RULEFILE_NAME );
	}
	
	public void removeRuleFileQualifier() {
		this.propertyHandler.removeProperty( PROPERTY_KEY_RULEFILE_QUALIFIER );
	}
	
	/**
	 * deletes the segmentDelimiter
	 */
	public void removeSegmentDelimiter() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_DELIMITER_SEGMENT);
	}
	
	/**
	 * deletes the 'Short Output Tags' Property
	 */
	public void removeShortOutputTags() {
		this.propertyHandler.removeProperty(PROPERTY_KEY_SHORT_OUTPUT_TAGS);
	}
	
	public void removeValidate() {
		propertyHandler.removeProperty(PROPERTY_KEY_VALIDATE);		
	}
	
	public void removeWriteUNA(){
		propertyHandler.removeProperty(PROPERTY_KEY_WRITE_UNA);
	}
	
	/**
	 * @param characterEncoding
	 *            the characterEncoding to set
	 */
	public void setCharacterEncoding(String characterEncoding) {
		this.propertyHandler.setProperty(PROPERTY_KEY_CHARACTER_ENCODING, characterEncoding);
	}
	
	/**
	 * @param compositeElementDelimiter
	 */
	public void setCompositeElementDelimiter(String compositeElementDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_COMPOSITE_ELEMENT, compositeElementDelimiter);
	}
	
	/**
	 * @param decimalDelimiter
	 *            the decimalDelimiter to set
	 */
	public void setDecimalDelimiter(String decimalDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_DECIMAL, decimalDelimiter);
	}
	
	
	public void setEDIFormat(EDIFormat ediFormat){
		// Stores the string from ediFormat.getFormat(), which getFormat later rewraps. A null
		// argument throws NullPointerException.
		this.propertyHandler.setProperty(PROPERTY_KEY_EDI_FORMAT, ediFormat.getFormat());
	}
	
	/**
	 * @param elementDelimiter
	 *            the elementDelimiter to set
	 */
	public void setElementDelimiter(String elementDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_ELEMENT, elementDelimiter);
	}

	/**
	 * @param escapeDelimiter
	 *            the escapeDelimiter to set
	 */
	public void setEscapeDelimiter(String escapeDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_ESCAPE, escapeDelimiter);
	}	
		
	/**
	 * @param delimiterNumber
	 * @param formatDelimiter
	 *            the formatDelimiter to set
	 */
	public void setFormatDelimiter(int delimiterNumber, String formatDelimiter) {
		// Writes the numbered key "data.format.delimiter." + delimiterNumber, e.g.
		// "data.format.delimiter.1" for 1.
		this.propertyHandler.setProperty(PROPERTY_KEY_FORMAT_DELIMITER + "." + delimiterNumber, formatDelimiter);
	}
	
	/**
	 * @param intervalNumber
	 * @param formatInterval
	 *            the formatInterval to set
	 */
	public void setFormatInterval(int intervalNumber, String formatInterval) {
		this.propertyHandler.setProperty(PROPERTY_KEY_FORMAT_INTERVAL + "." + intervalNumber, formatInterval);
	}
	
	/**
	 * @param uniqueDecimalSeparator
	 */
	public void setUniqueDecimalSeparator(String uniqueDecimalSeparator){
		this.propertyHandler.setProperty(PROPERTY_KEY_FORMAT_NUMERIC_DECIMAL_SIGN, uniqueDecimalSeparator);
	}
	
	/**
	 * @param generateCONTRL
	 *            the generateCONTRL to set
	 */
	public void setGenerateCONTRL(boolean generateCONTRL) {
		this.propertyHandler.setProperty(PROPERTY_KEY_GENERATE_CONTRL, generateCONTRL);
	}
	
	/**
	 * @param schemaStyle
	 */
	public void setGenerateSchemaStyle(int schemaStyle) {
		// Stores the int unchecked. Only 0 and 1 have named constants, and -1 matches the getter's
		// fallback.
		this.propertyHandler.setProperty(PROPERTY_KEY_GENERATE_SCHEMA_STYLE, schemaStyle);
	}

	/**
	 * @param timeInMilliSeconds
	 *            the lastModified to set
	 */
	public void setLastModified(long timeInMilliSeconds) {
		// Converts the long to its decimal string, e.g. 1700 becomes "1700", and delegates to the
		// String overload. getLastModified therefore returns a String that callers must parse.
		setLastModified(String.valueOf(timeInMilliSeconds));
	}
	

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(String lastModified) {
		this.propertyHandler.setProperty( PROPERTY_KEY_LAST_MODIFIED, lastModified);
	}
	
	/**
	 * @param layout
	 *            the layout to set
	 */
	public void setLayout(EDILayout layout) {
		// Stores layout.getLayout(). A null layout throws NullPointerException.
		this.propertyHandler.setProperty(PROPERTY_KEY_LAYOUT, layout.getLayout());
	}
	

	/**
	 * @param messageIdentifier
	 *            the messageIdentifier to set
	 */
	public void setMessageIdentifier(String messageIdentifier) {
		this.propertyHandler.setProperty(PROPERTY_KEY_MESSAGE_IDENTIFIER, messageIdentifier);
	}	

	/**
	 * @param outputDecimalDelimiter
	 *            the outputDecimalDelimiter to set
	 */
	public void setOutputDecimalDelimiter(String outputDecimalDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_DECIMAL_OUT, outputDecimalDelimiter);
	}
	
	/**
	 * @param parser
	 *            the parser to set
	 */
	public void setParser(String parser) {
		this.propertyHandler.setProperty(PROPERTY_KEY_PARSER, parser);
	}
	
	/**
	 * @param repetitionDelimiter
	 *            the repetitionDelimiter to set
	 */
	public void setRepetitionDelimiter(String repetitionDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_REPETITION, repetitionDelimiter);
	}
	/**
	 * @param ruleDocument
	 *            the ruleDocument to set
	 */
	public void setRuleDocument(Document ruleDocument, String ruleName) {
		// ruleName is passed only into compressDocument; it is not written to
		// "data.ruleFile.name". setRuleFileName writes that key separately.
		String compressedRule = XmlUtil.compressDocument(ruleDocument, ruleName);
		this.propertyHandler.setProperty(PROPERTY_KEY_RULEFILE, compressedRule);
	}	
	/**
	 * @param ruleFileName
	 *            the ruleFileName to set
	 */
	public void setRuleFileName(String ruleFileName) {
		this.propertyHandler.setProperty(PROPERTY_KEY_RULEFILE_NAME, ruleFileName);
	}
	
	/**
	 * @param qualifierDocument the ruleQualifier to set
	 */
	public void setRuleQualifierDocument(Document qualifierDocument, String qualifierDocumentName) {
		// The stored string is what getRuleQualifierDocument later checks with StringUtil.isSet
		// and decompresses.
		String compressedRuleQualifier = XmlUtil.compressDocument(qualifierDocument,qualifierDocumentName );
		this.propertyHandler.setProperty(PROPERTY_KEY_RULEFILE_QUALIFIER, compressedRuleQualifier);
	}
	
	/**
	 * @param schemaDocument
	 */
	public void setShortRussianDollSchema(Document schemaDocument, String schemaDocumentName){
		String compressedSchema = XmlUtil.compressDocument(schemaDocument, schemaDocumentName);
		// Each of the four schema setters compresses its document and writes its own key. The
		// matching getters return the compressed string without decompressing it.
		this.propertyHandler.setProperty(PROPERTY_KEY_SHORT_RUSSIANDOLL_SCHEMA, compressedSchema);		
	}
	
	private boolean existsShortRussianDollSchema(){
		// These four private presence checks are called only by isSchemaFileSet.
		return this.propertyHandler.containsProperty(PROPERTY_KEY_SHORT_RUSSIANDOLL_SCHEMA);
	}
	
	public String getShortRussianDollSchemaCompressed(){
		// Returns the compressed string, or "" when none is stored. Decompressing is left to the
		// caller.
		return this.propertyHandler.getProperty(PROPERTY_KEY_SHORT_RUSSIANDOLL_SCHEMA, "");
	}
	
	/**
	 * @param schemaDocument
	 */
	public void setShortVenetianBlindSchema(Document schemaDocument, String schemaDocumentName){
		String compressedSchema = XmlUtil.compressDocument(schemaDocument, schemaDocumentName);
		this.propertyHandler.setProperty(PROPERTY_KEY_SHORT_VENETIANBLIND_SCHEMA, compressedSchema);		
	}
	
	private boolean existsShortVenetianBlindSchema(){
		return this.propertyHandler.containsProperty(PROPERTY_KEY_SHORT_VENETIANBLIND_SCHEMA);
	}
	
	public String getShortVenetianBlindSchemaCompressed(){
		return this.propertyHandler.getProperty(PROPERTY_KEY_SHORT_VENETIANBLIND_SCHEMA, "");
	}
	
	/**
	 * @param schemaDocument
	 */
	public void setLongRussianDollSchema(Document schemaDocument, String schemaDocumentName){
		String compressedSchema = XmlUtil.compressDocument(schemaDocument, schemaDocumentName);
		this.propertyHandler.setProperty(PROPERTY_KEY_LONG_RUSSIANDOLL_SCHEMA, compressedSchema);		
	}
	
	private boolean existsLongRussianDollSchema(){
		return this.propertyHandler.containsProperty(PROPERTY_KEY_LONG_RUSSIANDOLL_SCHEMA);
	}
	
	public String getLongRussianDollSchemaCompressed(){
		return this.propertyHandler.getProperty(PROPERTY_KEY_LONG_RUSSIANDOLL_SCHEMA, "");
	}
	
	/**
	 * @param schemaDocument
	 */
	public void setLongVenetianBlindSchema(Document schemaDocument, String schemaDocumentName){
		String compressedSchema = XmlUtil.compressDocument(schemaDocument, schemaDocumentName);
		this.propertyHandler.setProperty(PROPERTY_KEY_LONG_VENETIANBLIND_SCHEMA, compressedSchema);		
	}
	
	private boolean existsLongVenetianBlindSchema(){
		return this.propertyHandler.containsProperty(PROPERTY_KEY_LONG_VENETIANBLIND_SCHEMA);
	}
	
	public String getLongVenetianBlindSchemaCompressed(){
		return this.propertyHandler.getProperty(PROPERTY_KEY_LONG_VENETIANBLIND_SCHEMA, "");
	}
	
	public boolean isSchemaFileSet(){
		// True only when all four keys are present. For example, with both Russian-doll schemas
		// and only the short Venetian-blind schema stored, the long Venetian-blind check fails and
		// the result is false.
		if (existsShortRussianDollSchema() &&
			existsShortVenetianBlindSchema() &&
			existsLongRussianDollSchema() &&
			existsLongVenetianBlindSchema()){
			return true;
		} else {
			return false;
		}
		
	}
	
	public void removeSchemaFiles(){
		// Removes all four schema keys, so isSchemaFileSet is false afterwards.
		propertyHandler.removeProperty(PROPERTY_KEY_SHORT_VENETIANBLIND_SCHEMA);
		propertyHandler.removeProperty(PROPERTY_KEY_LONG_VENETIANBLIND_SCHEMA);
		propertyHandler.removeProperty(PROPERTY_KEY_SHORT_RUSSIANDOLL_SCHEMA);
		propertyHandler.removeProperty(PROPERTY_KEY_LONG_RUSSIANDOLL_SCHEMA);
	}
	
	/**
	 * @param segmentDelimiter
	 *            the segmentDelimiter to set
	 */
	public void setSegmentDelimiter(String segmentDelimiter) {
		this.propertyHandler.setProperty(PROPERTY_KEY_DELIMITER_SEGMENT, segmentDelimiter);
	}
	
	/**
	 * @param validate the validateAgainstQualifierList to set
	 */
	public void setValidateAgainstQualifierList(boolean validate) {
		this.propertyHandler.setProperty(PROPERTY_KEY_VALIDATE_QUALIFIER, validate);
	}
	
	/**
	 * @param writer
	 *            the writer to set
	 */
	public void setWriter(String writer) {
		this.propertyHandler.setProperty(PROPERTY_KEY_WRITER, writer);
	}
	
	/**
	 * @param skipEmptyXMLTags
	 */
	public void skipEmptyXMLTags(boolean skipEmptyXMLTags){
		this.propertyHandler.setProperty(PROPERTY_KEY_SKIP_EMPTY_TAGS, skipEmptyXMLTags);
	}
	
	/**
	 * @param use
	 */
	public void useDecimalSeparatorInNumeric(boolean use){
		this.propertyHandler.setProperty(PROPERTY_KEY_USE_DECIMAL_SEPARATOR_IN_NUMERIC, use);
	}
	
	/**
	 * @param shortOutputTags
	 */
	public void useShortOutputTags(boolean shortOutputTags){
		this.propertyHandler.setProperty(PROPERTY_KEY_SHORT_OUTPUT_TAGS, shortOutputTags);
	}

	/**
	 * Properties for Break Condition using XPath
	 */
	
	public void setBreakOnXPathCondition(String breakCondition){
		// Stored as a plain string. getBreakOnXPathCondition falls back to "".
		propertyHandler.setProperty(PROPERTY_KEY_BREAK_ON_XPATH, breakCondition);
	}
	
	public String getBreakOnXPathCondition(){
		return propertyHandler.getProperty(PROPERTY_KEY_BREAK_ON_XPATH, "");
	}
	
	public void setAutoDetectionMappings(AutoDetectionMappings mappings){
		// Serializes with toCompressedXML before storing. A null argument throws
		// NullPointerException.
		propertyHandler.setProperty(PROPERTY_KEY_AUTO_DETECTION_MAPPING, mappings.toCompressedXML());
	}
	
	public AutoDetectionMappings getAutoDetectionMappings(){
		// Builds from the stored string, or from "" when nothing is stored, so the result comes
		// from whatever AutoDetectionMappings.build makes of that input.
		return AutoDetectionMappings.build(propertyHandler.getProperty(PROPERTY_KEY_AUTO_DETECTION_MAPPING, ""));
	}
	
	public void removeAutoDetectMappings(){
		propertyHandler.removeProperty(PROPERTY_KEY_AUTO_DETECTION_MAPPING);
	}
	
	public void setAutoDetectionMappings(List<AutoDetectionMapping> mappingList, EDIFormat ediFormat){
		// Loads the stored mappings first so setMappings changes them rather than a fresh object.
		// Then it writes the result back through the single-argument overload.
		AutoDetectionMappings mappings = getAutoDetectionMappings();
		mappings.setMappings(mappingList, ediFormat);
		setAutoDetectionMappings(mappings);
	}
	
	public static boolean isAutoDetectionType(EDIFormat type){
		// Compares with equals against each of the four format constants in turn. Any other format
		// returns false, and a null type throws NullPointerException on the first comparison.
		if (type.equals( EDIFormat.getFORMAT_EDIFACT())){	return true;}
		if (type.equals( EDIFormat.getFORMAT_EDIGAS())){	return true;}
		if (type.equals( EDIFormat.getFORMAT_HL7())){		return true;}
		if (type.equals( EDIFormat.getFORMAT_X12())){		return true;}
		return false;
	}
	
	/**
	 * @return the EDI rule repository path
	 */
	public String getEDIRuleRepositoryPath() {
		return this.propertyHandler.getProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH, "");
	}
	
	/**
	 * @param repositoryFolderPath
	 */
	public void setEDIRuleRepositoryPath(String repositoryFolderPath) {
		// Writes "data.rule.repository.path". The recursive flag is stored under
		// "data.rule.repository.path.recursive" by its own setter.
		this.propertyHandler.setProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH, repositoryFolderPath);
	}
	
	public void removeEDIRuleRepositoryPath(){
		this.propertyHandler.removeProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH);
	}
	
	/**
	 * @param searchRecursive
	 */
	public void setEDIRuleRepositoryPathRecursive(boolean searchRecursive){
		this.propertyHandler.setProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH_RECURSIVE, searchRecursive);
	}
	
	/**
	 * @return whether the EDI rule repository path is searched recursively
	 */
	public boolean isEDIRuleRepositoryPathRecursive(){
		// One-argument read: a missing key gives whatever the handler's getBoolProperty returns.
		return this.propertyHandler.getBoolProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH_RECURSIVE);
	}
	
	public void removeEDIRuleRepositoryPathRecursive(){
		this.propertyHandler.removeProperty(PROPERTY_KEY_RULE_REPOSITORY_PATH_RECURSIVE);
	}
	
	public void setRuleFileMap(Map<String, String> ruleFiles){	
		// Same MapProperty pattern as setRuleModifiedMap, but under "data.rule.map".
		this.propertyHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_RULE_FILE_MAP, ruleFiles));
	}
	
	public Map<String,String> getRuleFileMap(){
		// Checks that the key is present before fetching it. A missing key skips straight to the
		// null return.
		if (this.propertyHandler.containsProperty(PROPERTY_KEY_RULE_FILE_MAP)){
			IBISProperty property = this.propertyHandler.get(PROPERTY_KEY_RULE_FILE_MAP);
			// An entry of another property type also ends in null.
			if (property instanceof MapProperty){
				MapProperty ruleFileMap = (MapProperty) property;
				// Returns toMap() as a plain Map, unlike getRuleModifiedMap, which returns the
				// MapProperty itself.
				return ruleFileMap.toMap();
			}
		}	
		return null;			
	}
	
	/**
	 * @param streamMap
	 */
	public void setRuleSchemaMap(Map<String, String> streamMap){	
		this.propertyHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_RULE_SCHEMA_MAP, streamMap));
	}
	
	/**
	 * @return the rule schema map, or null if none is set
	 */
	public Map<String,String> getRuleSchemaMap(){
		// Mirrors getRuleFileMap for "data.schema.map". It returns null when the key is absent or
		// is not a MapProperty, and otherwise returns the toMap() result.
		if (this.propertyHandler.containsProperty(PROPERTY_KEY_RULE_SCHEMA_MAP)){
			IBISProperty property = this.propertyHandler.get(PROPERTY_KEY_RULE_SCHEMA_MAP);
			if (property instanceof MapProperty){
				MapProperty ruleSchemaMap = (MapProperty) property;
				return ruleSchemaMap.toMap();
			}
		}	
		return null;			
	}
}
