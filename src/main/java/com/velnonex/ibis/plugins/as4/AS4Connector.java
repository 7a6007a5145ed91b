/*
 * Serves as the runtime plugin for the AS4 connector: execute checks the supplied streams and then
 * hands the first input and output stream to a new AS4ConnectorImpl. The class also reports to the
 * framework which keystore entries the configuration uses (getActiveKeys), which module variables
 * it reads or writes, and which repository objects (the CPA file and the key and trust stores) the
 * module properties point to. migrateReferencesInModuleProperties rewrites those repository paths
 * after objects move. The field as4ConnectorImpl is replaced by a new instance on each call to
 * execute or testConnection.
 */
package com.velnonex.ibis.plugins.as4;

import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AS4 Connector ibis plugin.
 */
public class AS4Connector implements I_IBIS_SC_PluginInterface,
	I_IBIS_KeymanagerInterface, I_IBIS_ModuleVariablesInfoProvider,
	I_IBIS_RepositoryReferenceInModuleFinder {

  private static final IBISTracer Tracer = IBISTracer.getTracer(AS4Connector.class);

  /* MIME types */
  public static final String APPLICATION_XML = "application/xml";
  public static final String APPLICATION_EDI_X12 = "application/edi-x12";
  public static final String APPLICATION_EDIFACT = "application/edifact";
  public static final String APPLICATION_EDI_CONSENT = "application/edi-consent";
  public static final String APPLICATION_GZIP = "application/gzip";
  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  /* Encoding types */
  public static final String CHARSET_UTF_8 = "UTF-8";
  public static final String CHARSET_UTF_16 = "UTF-16";
  public static final String CHARSET_ISO_8859_1 = "ISO_8859_1";

  /* Compression types */
  public static final String COMPRESSION_TYPE_NONE = "none";
  /**
   * Holds the same string as APPLICATION_GZIP.
   */
  public static final String COMPRESSION_TYPE_GZIP = "application/gzip";

  /* Message and Part Properties */
  public static final String PROPERTY_NAME = ".[propertyName]";

  private AS4ConnectorImpl as4ConnectorImpl;

  public AS4Connector() throws VelnonexException {

  }

  /**
   * Checks the given streams and hands the first input and output message to the implementation.
   */
  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {

    // A new implementation object is created on every call, so nothing carries over from one
    // execute to the next.
    as4ConnectorImpl = new AS4ConnectorImpl();

    // Both checks throw before anything is delegated, so the implementation only ever sees a
    // non-null first input and first output stream.
    assertInputMessagePresent(inputMessages);
    assertOutputStreamPresent(propertyMessages, outputMessages, propertyOutputMessages);

    // Only index 0 of the input and output arrays is passed on, while both property arrays are
    // passed whole.
    as4ConnectorImpl.execute(inputMessages[0], propertyMessages, outputMessages[0],
	propertyOutputMessages);
  }

  /**
   * Checks whether the output stream and the second property output stream are present in the given call.
   * 
   * @param propertyMessages
   * @param outputMessages
   * @param propertyOutputMessages
   * 
   * @throws VelnonexException
   *           on: output stream isn't present.
   */
  private void assertOutputStreamPresent(InputStream[] propertyMessages,
      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
      throws VelnonexException {
    // check if outputMessage and property output are given
    if (outputMessages == null || outputMessages.length == 0
	|| outputMessages[0] == null
	|| propertyOutputMessages == null || propertyOutputMessages.length < 2
	|| propertyOutputMessages[1] == null) {
      // for some reason no output stream was given
      Tracer.warn("execute: output stream problem.");
      // Thrown when there is no first output stream or when propertyOutputMessages has fewer than
      // two entries or a null at index 1; for example, an array of length 1 fails here.
      throw new VelnonexException("MissingOutputMessage");
    }
  }

  /**
   * Checks whether the input message is present in the given call.
   * 
   * @param inputMessages
   * 
   * @throws VelnonexException
   *           on: INPUT message isn't present.
   */
  private void assertInputMessagePresent(InputStream[] inputMessages)
      throws VelnonexException {
    // check if inputMessage is given
    if (inputMessages == null || inputMessages.length == 0
	|| inputMessages[0] == null) {
      // no input, should not run
      Tracer.warn("execute: input stream problem.");
      throw new VelnonexException("MissingInputMessage");
    }
  }

  /**
   * Used to return the keys that are used by this plugin so the keystore can manage and provide them.
   * 
   * @param modulePropertyHandler
   *          the IBISPluginPropertyHandler of the connector component
   * @return List of Keys.
   */
  @Override
  public List<Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {

    Tracer.debug("getActiveKeysForAS4:");

    List<Key> keys = new ArrayList<Key>();

    // SSL keys are only reported for an output connector; the CPA key and trust store checks below
    // run for both directions.
    if (modulePropertyHandler.isOutputConnector()) {
      Tracer.debug("getActiveKeysForAS4: isOutputConnector");
      if (StringUtil.isSet(modulePropertyHandler.getProperty("SSLTrustStore"))) {
        String serverAuthOption = modulePropertyHandler.getProperty(
    	"SSLServerAuthOption", "");
        // The option is compared case-insensitively: "AliasText" skips the key, while a missing
        // option defaults to "" and the trust store key is added with the SSLServerUrl value.
        if (!"aliasText".equalsIgnoreCase(serverAuthOption)) {
          keys.add(new Key("SSLTrustStore", null, modulePropertyHandler
    	  .getProperty("SSLServerUrl")));
        }
      }
      if (StringUtil.isSet(modulePropertyHandler
	  .getProperty("SSLKeyStoreClientAuth"))) {
        String clientAuthOption = modulePropertyHandler.getProperty(
    	"SSLClientAuthOption", "");
        if (!"aliasText".equalsIgnoreCase(clientAuthOption)) {
          // Added with the name of the client-auth password property and the SSLServerUrl value,
          // unless the client auth option equals "aliasText".
          keys.add(new Key("SSLKeyStoreClientAuth",
    	  "SSLKeyStoreClientAuthPassword", modulePropertyHandler
    		  .getProperty("SSLServerUrl")));
        }
      }
    }

    // The CPA keystore key is added only when both its content and its password property are set;
    // either one alone adds nothing.
    if (StringUtil.isSet(modulePropertyHandler
	.getProperty("AS4CPAKeyStoreContent"))
	&& StringUtil.isSet(modulePropertyHandler.getProperty("AS4CPAKeyStorePasswd"))) {
      Key keyStoreKey = new Key("AS4CPAKeyStoreContent", "AS4CPAKeyStorePasswd", null);
      keys.add(keyStoreKey);
    }

    if (StringUtil.isSet(modulePropertyHandler
	.getProperty("AS4CPATrustStoreContent"))
	&& StringUtil.isSet(modulePropertyHandler
		.getProperty("AS4CPATrustStorePassword"))) {
      // The trust store password must be set for this key to be added, yet the key itself is
      // created without a password property name.
      keys.add(new Key("AS4CPATrustStoreContent", null, null));
    }

    Tracer.debug("getActiveKeysForAS4: return keys.size = " + keys.size());
    return keys;
  }

  /**
   * Returns the module variables: read by an output connector, written by an input connector.
   */
  @Override
  public List<IBISModuleVariableInfo> getModuleVariables(
      IBISPropertyHandler moduleProperties) {

    List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
    // The direction decides the usage: an output connector reads the message and part properties,
    // an input connector writes them.
    if (moduleProperties.getBoolProperty("OutputConnector")) {
      varDefs.add(new IBISModuleVariableInfo(
	  "as4.output.messageproperty.[propertyName]",
	  IBISModuleVariableInfo.UsageMode.READ));
      varDefs.add(new IBISModuleVariableInfo(
	  "as4.output.partproperty.[propertyName]",
	  IBISModuleVariableInfo.UsageMode.READ));
    } else {
      varDefs.add(new IBISModuleVariableInfo(
	  "as4.input.messageproperty.[propertyName]",
	  IBISModuleVariableInfo.UsageMode.WRITE));
      varDefs.add(new IBISModuleVariableInfo(
	  "as4.input.partproperty.[propertyName]",
	  IBISModuleVariableInfo.UsageMode.WRITE));
    }

    return varDefs;
  }

  /**
   * Returns a set of names of all module variables of this connector.
   *
   * @return Set of Strings
   */
  @Override
  public Set<String> getModuleVariableNames() {
    // Returns all five names whatever the configuration, using wildcard patterns for both
    // directions plus the receive timestamp.
    Set<String> varNames = new HashSet<String>();
    varNames.add("as4.output.messageproperty.*");
    varNames.add("as4.input.messageproperty.*");
    varNames.add("as4.output.partproperty.*");
    varNames.add("as4.input.partproperty.*");
    varNames.add("as4.message.receive.timestamp");
    return varNames;
  }

  /**
   * Tests the connection with the given connection params.
   * 
   * @param propertyHandler
   *          the IBISPluginPropertyHandler of the connector component
   * @throws VelnonexException
   *           when the connection test fails
   */
  @Override
  public void testConnection(IBISPluginPropertyHandler propertyHandler)
      throws VelnonexException {
    as4ConnectorImpl = new AS4ConnectorImpl();
    as4ConnectorImpl.testConnection(propertyHandler);
  }

  @Override
  public String getSystemConnectionIdentifier(String moduleId, String moduleName,
      IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    return null;
  }

  @Override
  public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
    // XML covers the CPA file and JKS covers the key and trust stores referenced in
    // getReferencesInModuleProperties.
    return filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XML)
           || filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.JKS);
  }

  @Override
  public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(
      IBISPropertyHandler moduleProperties,
      ModuleLocationInfo moduleLocationInfo,
      RepositoryReferenceFinder.Filter filter) {

    String cpaFileRepositoryPath = moduleProperties.getProperty("AS4CPAFilePath");
    String keyStoreRepositoryPath = moduleProperties.getProperty("AS4CPAKeyStore");
    String trustStoreRepositoryPath = moduleProperties.getProperty("AS4CPATrustStore");

    // Only when all three paths are unset is the empty list returned.
    if (StringUtil.isNotSet(cpaFileRepositoryPath) && StringUtil.isNotSet(keyStoreRepositoryPath)
        && StringUtil.isNotSet(trustStoreRepositoryPath)) {
      return Collections.<RepositoryReferenceInModuleInfo>emptyList();
    }

    // Once any path is set, three entries are always returned in the order CPA file, trust store,
    // keystore, each carrying its property value as it stands.
    List<RepositoryReferenceInModuleInfo> foundedRepositoryReferences =
        new ArrayList<RepositoryReferenceInModuleInfo>();

    RepositoryReferenceInModuleInfo cpaFileRepositoryModuleInfo =
        new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XML, moduleLocationInfo);
    cpaFileRepositoryModuleInfo.setRepositoryObjectPath(cpaFileRepositoryPath);
    foundedRepositoryReferences.add(cpaFileRepositoryModuleInfo);

    RepositoryReferenceInModuleInfo trustStoreFileRepositoryModuleInfo =
        new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.JKS, moduleLocationInfo);
    trustStoreFileRepositoryModuleInfo.setRepositoryObjectPath(trustStoreRepositoryPath);
    foundedRepositoryReferences.add(trustStoreFileRepositoryModuleInfo);

    RepositoryReferenceInModuleInfo keyStoreFileRepositoryModuleInfo =
        new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.JKS, moduleLocationInfo);
    keyStoreFileRepositoryModuleInfo.setRepositoryObjectPath(keyStoreRepositoryPath);
    foundedRepositoryReferences.add(keyStoreFileRepositoryModuleInfo);

    return foundedRepositoryReferences;
  }

  @Override
  public boolean migrateReferencesInModuleProperties(IBISPropertyHandler moduleProperties,
      Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

    // An empty map returns false right away without reading or touching any property.
    if (changedPathsMap.isEmpty()) {
      return false;
    }

    String cpaFileRepositoryPath = moduleProperties.getProperty("AS4CPAFilePath");
    String keyStoreFileRepositoryPath = moduleProperties.getProperty("AS4CPAKeyStore");
    String trustStoreFileRepositoryPath = moduleProperties.getProperty("AS4CPATrustStore");

    // Each result is stored before being combined, so isChanged runs for all three properties and
    // every matching path is rewritten; combining the calls with || directly would stop after the
    // first match.
    boolean cpaChanged = isChanged(moduleProperties, changedPathsMap, cpaFileRepositoryPath, "AS4CPAFilePath");
    boolean keystoreChanged = isChanged(moduleProperties, changedPathsMap, keyStoreFileRepositoryPath, "AS4CPAKeyStore");
    boolean truststoreChanged = isChanged(moduleProperties, changedPathsMap, trustStoreFileRepositoryPath, "AS4CPATrustStore");

    return cpaChanged || keystoreChanged || truststoreChanged;
  }

  /**
   * For example, with AS4CPAKeyStore "old/ks.jks" and a map entry "old/ks.jks" to "new/ks.jks",
   * the property becomes "new/ks.jks" and true is returned; an unset path never matches.
   */
  protected boolean isChanged(IBISPropertyHandler moduleProperties,
                          Map<String, String> changedPathsMap,
                          String filePath, String propertyName) {
    if (StringUtil.isSet(filePath) && changedPathsMap.containsKey(filePath)) {
      String newPath = changedPathsMap.get(filePath);

      moduleProperties.setProperty(propertyName, newPath);

      Tracer.debug("migrateReferencesInModuleProperties() migrated reference in 'schemaLocation' property");

      return true;
    }
    return false;
  }
}
