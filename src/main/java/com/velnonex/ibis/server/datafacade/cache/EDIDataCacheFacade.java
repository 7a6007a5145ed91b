/*
 * Keeps EDI rule files, their qualifier documents, their XSD schemas and the lists of generated
 * IDs as byte arrays in four caches, serves them as input streams, and publishes "EDIRulesEvent"
 * events after rule, qualifier and schema changes. When the rule cache is empty at construction,
 * rules are loaded from XML files under the root directory's conf/edi folder, their qualifiers are
 * extracted, and each source file is renamed to a .bak backup. On update, delete and rename, the
 * rule, its qualifier and up to six schemas derived from the rule name are handled together. New
 * IDs are produced inside a per-entry lock by LockedEdiIdUpdater, which reads the ID document,
 * asks EDIUtilsIDHandler for an ID and writes the document back when it changed.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.EDIUtilsIDHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EDIDataCacheFacade extends AbstractDataCacheFacade implements EDIDataFacade {

	private static final IBISTracer Tracer = IBISTracer.getTracer(EDIDataCacheFacade.class);
	private static final String FILE_EXTENSION_BAK = ".bak";
	/**
	 * Rule and qualifier entries share the same key, the rule file name such as "ORDERS.xml";
	 * schema entries use derived names such as "ORDERS-longTags.xsd".
	 */
	private final Cache<byte[]> ediRuleCache;
	private final Cache<byte[]> ediRuleSchemaCache;
	private final Cache<byte[]> ediRuleQualifierCache;
	/**
	 * Keys are built from idDir plus "ListOfGeneratedEDIIds.xml"; values are serialized XML
	 * ID-list documents.
	 */
	private final Cache<byte[]> ediIdCache;

	public EDIDataCacheFacade(final CacheManager cacheManager) {
		super(cacheManager);
		ediRuleCache = this.getCacheAndAddToCachesList(CacheConfigurations.EDI_RULES);
		ediRuleQualifierCache = this.getCacheAndAddToCachesList(CacheConfigurations.EDI_RULE_QUALIFIER);
		ediRuleSchemaCache = this.getCacheAndAddToCachesList(CacheConfigurations.EDI_RULE_SCHEMAS);

		// Files are read only while the rule cache is empty, so a cache that already holds rules
		// at start-up skips the conf/edi folder entirely.
		if (ediRuleCache.size() <= 0) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("EDIRuleCache is empty");
			}
			initEDIRulesFromFile();
		}
		// Obtained after the file import, which touches only the rule, qualifier and schema
		// caches.
		ediIdCache = this.getCacheAndAddToCachesList(CacheConfigurations.EDI_IDS);
	}

	@Override
	public InputStream getRule(String name) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getRule() - name: " + name);
		}

		final byte[] data = ediRuleCache.get(CacheKey.cacheKey(name));
		// A missing rule yields null rather than an exception, unlike getRuleQualifier.
		if (data == null) {
			return null;
		}
		return new ByteArrayInputStream(data);
	}

	@Override
	public InputStream getSchema(String name) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getSchema() - name: " + name);
		}

		final byte[] data = ediRuleSchemaCache.get(CacheKey.cacheKey(name));
		if (data == null) {
			return null;
		}
		return new ByteArrayInputStream(data);
	}

	@Override
	public InputStream getRuleQualifier(String name) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getRuleQualifier() - name: " + name);
		}

		final byte[] data = ediRuleQualifierCache.get(CacheKey.cacheKey(name));
		if (data != null) {
			return new ByteArrayInputStream(data);
		} else {
			// Callers must handle this exception for rules that were stored without a qualifier.
			throw new IOException("Rule qualifier for " + name + " not found");
		}
	}

	@Override
	public void setRule(String name, InputStream ruleData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setRule() - name: " + name);
		}
		try {
			CacheFacadeUtil.writeInputStreamToByteArrayCache(name, ruleData, ediRuleCache);
		} catch (IOException e) {
			Tracer.error("setRule() error occurred", e);
			// Rethrowing here means the ObjectCreation event below is published only after a
			// successful write.
			throw e;
		}
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectCreation", name, "-1", "", "", ClientUID.undefinedClientUID()));
	}

	@Override
	public void updateEDIId(String key, InputStream ediIdData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("EDI IDS cache key " + key);
		}
		try {
			// No event is published for ID-list writes.
			CacheFacadeUtil.writeInputStreamToByteArrayCache(key, ediIdData, ediIdCache);
		} catch (IOException e) {
			Tracer.error("update EDI IDS error occurred", e);
			throw e;
		}
	}

	@Override
	public void setRuleQualifier(String name, InputStream qualifierData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setRuleQualifier() - name: " + name);
		}
		try {
			CacheFacadeUtil.writeInputStreamToByteArrayCache(name, qualifierData, ediRuleQualifierCache);
		} catch (IOException e) {
			Tracer.error("setRuleQualifier() error occurred", e);
			throw e;
		}
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectCreation", name, "-1", "", "", ClientUID.undefinedClientUID()));
	}

	@Override
	public void updateRule(String name, InputStream ruleData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateRule() - name: " + name);
		}

		// The old qualifier is removed because setRule stores only the rule; the File overload of
		// updateRule stores a fresh qualifier afterwards, while a stream-only update leaves the
		// rule with none.
		if (existsRule(name)) {
			ediRuleCache.remove(CacheKey.cacheKey(name));
		}

		if (existsQualifier(name)) {
			ediRuleQualifierCache.remove(CacheKey.cacheKey(name));
		}

		// setRule publishes its own ObjectCreation event, so one update produces both a creation
		// and a modification event.
		setRule(name, ruleData);

		// Assumes a four-character extension and a name of at least four characters; for example
		// "ORDERS.xml" gives "ORDERS" and schema names such as "ORDERS-shortTags-vb.xsd".
		final String ruleName = name.substring(0, name.length() - 4);
		final String[] schemaFileNames = {ruleName + "-longTags.xsd",
				ruleName + "-longTags-rd.xsd",
				ruleName + "-longTags-vb.xsd",
				ruleName + "-shortTags.xsd",
				ruleName + "-shortTags-rd.xsd",
				ruleName + "-shortTags-vb.xsd"};

		// Cached schemas are dropped rather than kept, so schemas built from the previous rule
		// version cannot be served after the update.
		for (String schemaName : schemaFileNames) {
			if (existsSchema(schemaName)) {
				ediRuleSchemaCache.remove(CacheKey.cacheKey(schemaName));
			}
		}

		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectModification", name, "-1", "", "", ClientUID.undefinedClientUID()));
	}

	@Override
	public void setSchema(String name, InputStream schemaData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setSchema() - name: " + name);
		}
		try {
			CacheFacadeUtil.writeInputStreamToByteArrayCache(name, schemaData, ediRuleSchemaCache);
		} catch (IOException e) {
			Tracer.error("setSchema() error occurred", e);
			throw e;
		}
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectCreation", name, "-1", "", "", ClientUID.undefinedClientUID()));
	}

	@Override
	public boolean existsRule(String name) {
		return ediRuleCache.containsKey(CacheKey.cacheKey(name));
	}

	@Override
	public boolean existsSchema(String name) {
		return ediRuleSchemaCache.containsKey(CacheKey.cacheKey(name));
	}

	@Override
	public boolean existsQualifier(String name) {
		return ediRuleQualifierCache.containsKey(CacheKey.cacheKey(name));
	}

	@Override
	public Set<String> getRuleNames() {
		return CacheFacadeUtil.getCacheKeyNames(ediRuleCache);
	}

	@Override
	public String getNewId(String idDir, String messageType, String partner, boolean saveNewId) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getNewId()... messageType:" + messageType
					+ ", partner=" + partner + ", saveNewId=" + saveNewId);
		}

		// The name is a plain concatenation, so idDir "partners/" gives
		// "partners/ListOfGeneratedEDIIds.xml".
		final CacheKey cacheKey = CacheKey.cacheKey(idDir + "ListOfGeneratedEDIIds.xml");
		final LockedEdiIdUpdater updater = new LockedEdiIdUpdater(
				cacheKey, messageType, partner, saveNewId);
		// perform() records a VelnonexException instead of letting it escape, and it is rethrown
		// here after lockAndPerform returns.
		updater.lockAndPerform();
		if (updater.exceptionOccurred()) {
			throw updater.getThrownException();
		}
		return updater.getNewId();
	}

	/**
	 * Runs only from LockedEdiIdUpdater.perform(), so reading, generating and writing the ID list
	 * happen under the lock on that cache entry.
	 */
	private String getNewIdForInsideLock(String messageType, String partner, boolean saveNewId,
			CacheKey cacheKey)
			throws VelnonexException {
		Document doc = readIDDocument(cacheKey);
		// A newly created document is written even when saveNewId is false, so later calls find an
		// initialized list instead of creating another one.
		final boolean docWasNull = doc == null;
		if (docWasNull) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Couldn't find instance id document in cache entry '"
						+ cacheKey.getName() + "' - creating new document");
			}
			doc = EDIUtilsIDHandler.createNewIdListDocument();
		}

		final EDIUtilsIDHandler utils = new EDIUtilsIDHandler(doc);
		final String newID;
		if (saveNewId) {
			newID = utils.getNewIdAndUpdateDocument(messageType, partner);
		} else {
			newID = utils.getNewId(messageType, partner);
		}

		// write id ONLY if the id or document changed
		if (saveNewId || docWasNull) {
			writeIDDocument(doc, cacheKey);
		}

		return newID;
	}

	/**
	 * returns null if there is no id list available or it can't be read
	 *
	 * @throws VelnonexException
	 */
	private Document readIDDocument(CacheKey cacheKey) throws VelnonexException {
		// A parse failure is logged and treated like a missing entry, so the caller starts a new
		// ID list and overwrites the unreadable one.
		if (ediIdCache.containsKey(cacheKey)) {
			try {
				return XmlUtil.getDocument(new ByteArrayInputStream(ediIdCache.get(cacheKey)));
			} catch (Exception ex) {
				Tracer.error("error reading IDDocument with key " + cacheKey.getName(), ex);
			}
		}
		return null;
	}

	private void writeIDDocument(final Document myDoc, CacheKey cacheKey) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeIDDocument; key " + cacheKey.getName());
		}
		try {
			final FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();
			// Stored pretty-printed; any serialization or cache failure is wrapped in a
			// VelnonexException naming the key.
			XmlUtil.documentToOutputStream(myDoc, byteArrayOutputStream, XmlUtil.createPrettyPrintFormat(myDoc, true));
			ediIdCache.put(cacheKey, byteArrayOutputStream.toByteArray());
		} catch (Exception ex) {
			throw new VelnonexException("Can't write id cache entry " + cacheKey.getName(), ex);
		}
	}

	@Override
	public Map<CacheKey, byte[]> getIdMap() {
		// Returns the cache object itself, so callers' changes to the map affect the cache
		// directly.
		return ediIdCache;
	}

	@Override
	public void setIdMap(Map<CacheKey, byte[]> idMap) {
		// Merges entries: keys absent from idMap keep their current values, and keys present are
		// replaced.
		ediIdCache.putAll(idMap);
	}

	private void initEDIRulesFromFile() {
		Tracer.debug("initEDIRulesFromFile()");
		final File ediConfDir = new File(IBISController.getIBISRootDirectory()
				+ File.separator + "conf"
				+ File.separator + "edi");

		final File[] ediDirFiles = ediConfDir.listFiles(new EDIRuleFileNameFilter());
		// listFiles returns null when the folder is missing or cannot be read; in that case no
		// rules are imported.
		if (ediDirFiles == null) {
			return;
		}

		// Because the filter also accepts ".xml.bak" files, backups made on an earlier start are
		// imported again whenever the rule cache starts empty.
		for (File ediDirFile : ediDirFiles) {
			initEDIRuleFromFile(ediDirFile);
		}
	}

	/**
	 * Reads a edi rule file and stores it into the rule cache
	 * and creates a backup file (.bak).
	 *
	 * @param ediDirFile edi rule file to read
	 */
	private void initEDIRuleFromFile(File ediDirFile) {
		if (!ediDirFile.isFile()) {
			return;
		}

		// The five enveloper and message-list files are left on disk untouched, neither cached nor
		// renamed.
		if (isEdiRuleKeptInRepository(ediDirFile.getName())) {
			return;
		}

		String ruleName = ediDirFile.getName();
		// A backup "ORDERS.xml.bak" is cached under "ORDERS.xml", the same key as its unrenamed
		// source.
		if (ediDirFile.getName().endsWith(FILE_EXTENSION_BAK)) {
			ruleName = ruleName.substring(0, ruleName.length() - FILE_EXTENSION_BAK.length());
		}

		// if rule already exists, don't update it! but still rename the file to a backup file!
		if (!existsRule(ruleName)) {
			try {
				// Import failures are only logged, so one bad file does not stop the remaining
				// files from loading.
				updateRule(ruleName, ediDirFile);
			} catch (Exception e) {
				Tracer.error("error reading edi rule file:" + ediDirFile.getName(), e);
			}
		}

		// Runs even when the rule already existed or failed to load, so every accepted .xml file
		// ends up renamed.
		createBakFile(ediDirFile);

	}

	protected void updateRule(String ruleName, File ediDirFile) throws Exception {
		// The file is read twice: once here as the raw rule bytes and again in updateQualifier as
		// a parsed document.
		updateRule(ruleName, new FileInputStream(ediDirFile));

		updateQualifier(ediDirFile, ruleName);

		// A third event with an empty name follows the creation and modification events published
		// by the stream overload.
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectModification", "", "-1", "", "", ClientUID.undefinedClientUID()));
	}

	private void updateQualifier(File ediDirFile, String ruleName) throws VelnonexException, IOException {
		final Document ediRule = XmlUtil.getDocumentThrowing(ediDirFile);
		Document qualifierDocument = EDIUtils.getQualifierDocumentFromRule(ediRule);
		// A rule without a qualifier stores nothing, so after updateRule removed the old
		// qualifier, getRuleQualifier throws for this rule.
		if (qualifierDocument != null) {
			Element qualifierRoot = qualifierDocument.getRootElement();
			// Compact qualifiers are converted to the list form first, so the cache holds the list
			// form only.
			if (EDIUtils.isCompactQualifier(qualifierRoot)) {
				qualifierDocument = DocumentHelper.createDocument(EDIUtils.convertCompact2QualifierList(qualifierRoot));
			}
			setRuleQualifier(ruleName, XmlUtil.documentToInputStream(qualifierDocument));
		}
	}

	private void createBakFile(File ediDirFile) {
		// Skipping names already ending in ".bak" avoids producing "ORDERS.xml.bak.bak" when a
		// backup is imported again.
		if (!ediDirFile.getName().endsWith(FILE_EXTENSION_BAK)) {
			File backupFile = new File(ediDirFile.getAbsolutePath() + FILE_EXTENSION_BAK);
			IOFileUtils.rename(ediDirFile, backupFile);
		}
	}

	private boolean isEdiRuleKeptInRepository(String fileName) {
		String[] ediMetaDataFiles = {"X12-ENVELOPER.xml",
				"EDIFACT-ENVELOPER.xml",
				"DATANORM-ENVELOPER.xml",
				"EDIGAS-MESSAGES.xml",
				"EDIGAS-SUBSETS.xml",
		};

		// The match goes through StringUtil.equalsIgnoreCase against the five metadata names
		// listed above.
		return StringUtil.equalsIgnoreCase(fileName, ediMetaDataFiles);
	}

	private static class EDIRuleFileNameFilter implements FilenameFilter {

		@Override
		public boolean accept(final File dir, final String name) {
			return isEDIRuleFile(name);
		}

		private boolean isEDIRuleFile(String name) {
			String xml = ".xml";
			// The second check is needed because "ORDERS.xml.bak" does not end with ".xml"; both
			// checks are case-sensitive, so "ORDERS.XML" is not accepted.
			String bak = xml + ".bak";
			return name.endsWith(xml)
					|| name.endsWith(bak);
		}

	}

	/**
	 * Carries inputs into the locked perform() call and carries the ID or the exception back out,
	 * since perform() declares no checked exception.
	 */
	private class LockedEdiIdUpdater extends LockedCacheEntryAction<byte[]> {

		final private CacheKey cacheKey;
		final private String messageType;
		final private String partner;
		final private boolean saveNewId;
		/**
		 * Stays null when generation failed; callers check exceptionOccurred() first.
		 */
		private String newId;
		private VelnonexException thrownException;

		public LockedEdiIdUpdater(CacheKey cacheKey, String messageType, String partner,
				boolean saveNewId) {
			super("ediIdUpdater", ediIdCache, cacheKey);

			this.cacheKey = cacheKey;
			this.messageType = messageType;
			this.partner = partner;
			this.saveNewId = saveNewId;
		}

		@Override
		protected void perform() {
			try {
				newId = getNewIdForInsideLock(messageType, partner, saveNewId, cacheKey);
			} catch (VelnonexException e) {
				thrownException = e;
			}
		}

		public String getNewId() {
			return newId;
		}

		public VelnonexException getThrownException() {
			return thrownException;
		}

		public boolean exceptionOccurred() {
			return thrownException != null;
		}
	}

	@Override
	public void deleteEDIRule(String name) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteEDIRule() - name: " + name);
		}

		// Only an existing rule triggers cleanup; a qualifier or schemas left without their rule
		// are not removed by this call.
		if (existsRule(name)) {
			ediRuleCache.remove(CacheKey.cacheKey(name));

			if (existsQualifier(name)) {
				ediRuleQualifierCache.remove(CacheKey.cacheKey(name));
			}

			// Uses the same four-character stripping and six schema names as updateRule, so both
			// methods must be changed together.
			final String ruleName = name.substring(0, name.length() - 4);
			final String[] schemaFileNames = {ruleName + "-longTags.xsd",
					ruleName + "-longTags-rd.xsd",
					ruleName + "-longTags-vb.xsd",
					ruleName + "-shortTags.xsd",
					ruleName + "-shortTags-rd.xsd",
					ruleName + "-shortTags-vb.xsd"};

			for (String schemaName : schemaFileNames) {
				if (existsSchema(schemaName)) {
					ediRuleSchemaCache.remove(CacheKey.cacheKey(schemaName));
				}
			}

			ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
					new EventData("EDIRulesEvent", "ObjectDeletion", name, "-1", "", "", ClientUID.undefinedClientUID()));
		} else {
			throw new VelnonexException("File not found :" + name);
		}
	}

	@Override
	public void renameRule(String currentRuleName, String newRuleName)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameRule() - name: " + currentRuleName);
		}

		// The rule is moved first and throws when missing, so a failed rename leaves the qualifier
		// and schemas untouched.
		updateEDIRuleCache(currentRuleName, newRuleName);
		updateEDIRuleQualifierCache(currentRuleName, newRuleName);
		updateEDIRuleSchemaCache(currentRuleName, newRuleName);

		ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(),
				new EventData("EDIRulesEvent", "ObjectRenamed", newRuleName, "-1", "", "", ClientUID.undefinedClientUID()));

	}

	private void updateEDIRuleCache(String currentRuleName, String newRuleName) throws VelnonexException {
		if (!existsRule(currentRuleName)) {
			throw new VelnonexException("EDI rule not found: " + currentRuleName);
		}
		byte[] rule = ediRuleCache.get(CacheKey.cacheKey(currentRuleName));

		ediRuleCache.remove(CacheKey.cacheKey(currentRuleName));
		// There is no check for newRuleName, so an existing rule under that name is replaced by
		// put.
		ediRuleCache.put(CacheKey.cacheKey(newRuleName), rule);
	}

	private void updateEDIRuleQualifierCache(String currentRuleName, String newRuleName) {
		// A missing qualifier is not an error, since rules may be stored without one.
		if (!existsQualifier(currentRuleName)) {
			return;
		}
		byte[] qualifier = ediRuleQualifierCache.get(CacheKey.cacheKey(currentRuleName));

		ediRuleQualifierCache.remove(CacheKey.cacheKey(currentRuleName));
		ediRuleQualifierCache.put(CacheKey.cacheKey(newRuleName), qualifier);
	}

	private void updateEDIRuleSchemaCache(String currentRuleName, String newRuleName) {
		// Unlike updateRule and deleteEDIRule, only a ".xml" suffix is stripped; other names are
		// used unchanged as the schema prefix.
		String ruleName = getRuleNameWithoutFileExtension(currentRuleName);
		String newRule = getRuleNameWithoutFileExtension(newRuleName);

		List<String> schemaFileNameExtensions = List.of("longTags.xsd", "longTags-rd.xsd", "longTags-vb.xsd",
				"shortTags.xsd", "shortTags-rd.xsd", "shortTags-vb.xsd");

		// Only schemas that exist are moved; for example "ORDERS.xml" renamed to "INVOIC.xml"
		// moves "ORDERS-longTags.xsd" to "INVOIC-longTags.xsd".
		schemaFileNameExtensions.stream()
				.filter(extension -> existsSchema(ruleName + "-" + extension))
				.forEach(extension -> updateEDIRuleSchema(extension, ruleName, newRule));
	}

	private void updateEDIRuleSchema(String extension, String ruleName, String newRule) {
		String currentSchemaName = ruleName + "-" + extension;
		String newSchemaName = newRule + "-" + extension;
		// Read before removal so the bytes can be stored again under the new name; an existing
		// schema with that name is replaced.
		byte[] schema = ediRuleSchemaCache.get(CacheKey.cacheKey(currentSchemaName));

		ediRuleSchemaCache.remove(CacheKey.cacheKey(currentSchemaName));
		ediRuleSchemaCache.put(CacheKey.cacheKey(newSchemaName), schema);
	}

	private String getRuleNameWithoutFileExtension(String currentRuleName) {
		String fileExtension = ".xml";

		// For example "ORDERS.xml" gives "ORDERS", while "ORDERS.XML" is returned unchanged
		// because the check is case-sensitive.
		if (currentRuleName.endsWith(fileExtension)) {
			return currentRuleName.substring(0, currentRuleName.length() - fileExtension.length());
		}

		return currentRuleName;
	}
}
