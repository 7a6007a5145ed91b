/*
 * Builds the header properties that tell the AS4 gateway which CPAs, keystore and truststore to
 * install or drop when a module is activated, deleted or deactivated. createUpdateProperties picks
 * the CPA XML through updateCpaPropertiesInAS4Gateway, adds the key material either as Base64
 * content taken from the module properties or read from repository files, and lists the CPA ids to
 * remove. createDeleteProperties builds the smaller set needed for removal. All repository and
 * file access goes through the CpaUtils instance, which can be supplied through the second
 * constructor.
 */
package com.velnonex.ibis.plugins.as4.mediator;

import com.velnonex.ibis.plugins.as4.mediator.api.AS4GatewayUpdateProperties;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.repository.ServerSideRepositoryAccess;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class CpaDataFactory {


    /**
     * The field initializer runs for both constructors, so the repository lookup under root
     * happens even when a CpaUtils is passed in and then replaces it.
     */
    private CpaUtils cpaUtils = new CpaUtils(ServerSideRepositoryAccess.getInstance("root"));

    public CpaDataFactory() {
    }

    public CpaDataFactory(CpaUtils cpaUtils) {
        this.cpaUtils = cpaUtils;
    }

    /**
     * Creates and fill the required properties to update the CPAs on Jentrata if a module is created and
     * it's status changes to activated. JMS properties are used.
     */
    public AS4GatewayUpdateProperties createUpdateProperties(IBISPluginPropertyHandler properties, Set<String> cpaIds,
                                                             final Set<String> cpaIdsToRemove, String qName)
            throws VelnonexException {
        AS4GatewayUpdateProperties updateProperties = new AS4GatewayUpdateProperties();
        //CPA
        String cpaFileRepo = properties.getProperty("AS4CPAFilePath");
        // Adds JentratacpasToAdd from one of several sources, chosen by the module's CPA flags.
        updateCpaPropertiesInAS4Gateway(properties, cpaIds, updateProperties, cpaFileRepo);

        //ensure that both keystore content are written into the intended property, not the selections like
        // "/EPData/Truststores/FILETESTTRUSTSTORE.jks"
        String keyStoreFileName = properties.getProperty("AS4CPAKeyStore");
        String trustStoreFileName = properties.getProperty("AS4CPATrustStore");
        final String privateKeyPassword = properties.get("AS4CPAPrivateKeyPassword").getStringValue();
        final String keystorePassword = properties.get("AS4CPAKeyStorePasswd").getStringValue();
        // Inline content is used only when both AS4CPAKeyStoreContent and AS4CPATrustStoreContent
        // are set and is forwarded as given; if either is missing, both stores are read from the
        // repository files named above and Base64-encoded. In both cases each UUID is prefixed
        // with qName, e.g. qName Q1 and file UUID abc give Q1-abc.
        final String truststorePassword = properties.get("AS4CPATrustStorePassword").getStringValue();

        //in case that we do/don't use a Repository file path or directly the content here
        if (null != properties.getProperty("AS4CPAKeyStoreContent") && null != properties.getProperty("AS4CPATrustStoreContent")) {
            //Default (Base64) - TLS
            //overwriting keystore (here a client key/trust store is initially written)
            updateProperties.add("JentrataKeystore", properties.getProperty("AS4CPAKeyStoreContent"));
            // keystore uuid provided --> needed to detect old keystores from the AS4Gateway
            updateProperties.add("JentrataKeystoreUUID", qName + "-" + cpaUtils.getRepoFileUUID(keyStoreFileName));
            // truststore uuid provided --> needed to detect old truststores from the AS4Gateway
            updateProperties.add("JentrataTruststoreUUID", qName + "-" + cpaUtils.getRepoFileUUID(trustStoreFileName));
            //overwriting truststore
            updateProperties.add("JentrataTruststore", properties.getProperty("AS4CPATrustStoreContent"));

        } else {
            // repository JKS files are used
            // encoding of JKS file to byte[] and than to base64 String
            //overwriting keystore jks
            updateProperties.add("JentrataKeystore", new String(Base64.encodeBase64(cpaUtils.getByteContentFromRepositoryFile(keyStoreFileName))));
            // keystore uuid provided --> needed to detect old keystores from the AS4Gateway
            updateProperties.add("JentrataKeystoreUUID", qName + "-" + cpaUtils.getRepoFileUUID(keyStoreFileName));
            // truststore uuid provided --> needed to detect old truststores from the AS4Gateway
            updateProperties.add("JentrataTruststoreUUID", qName + "-" + cpaUtils.getRepoFileUUID(trustStoreFileName));
            //overwriting truststore jks
            updateProperties.add("JentrataTruststore", new String(Base64.encodeBase64(cpaUtils.getByteContentFromRepositoryFile(trustStoreFileName))));
        }
        // Added after either branch, so the jks type and all three passwords are sent whether the
        // stores came inline or from the repository.
        updateProperties.add("JentrataKeystoreType", "jks");
        updateProperties.add("JentrataKeystorePassword", keystorePassword);
        updateProperties.add("JentrataTruststorePassword", truststorePassword);
        updateProperties.add("JentrataPrivateKeyPassword", privateKeyPassword);

        //'tell' jentrata on which keystore/truststore to work
        updateProperties.add("JentrataIsOutputConnector", Boolean.FALSE.toString());

        //remove old CPAs and keystore
        updateProperties.add("JentratacpaIdsToRemove", XStreamUtil.getSerializedObject(new ArrayList<String>(cpaIdsToRemove)));
        // The CPA ids to remove are sent as an XStream-serialized ArrayList copy of
        // cpaIdsToRemove, so the gateway receives a list whatever Set implementation was passed
        // in.
        return updateProperties;
    }

    /**
     * Fills cpa as xml property. The CPA source have to be chosen from repository, from file system or regarding
     * the settings for backwards compatibility.
     *
     * @param properties is needed in order to find ID, repository path and details in case of if backwards compatibility
     * @param cpaIds is needed to filter only those entries of CPA xml, which are needed
     * @param updateProperties is filled with information
     * @param cpaFileRepo to the destination in repository
     */
    private void updateCpaPropertiesInAS4Gateway(IBISPluginPropertyHandler properties, Set<String> cpaIds, AS4GatewayUpdateProperties updateProperties, String cpaFileRepo) throws VelnonexException {
        // Missing flags default to false for isCpaFileFromFileSystem and true for
        // IsCPALookupDynamic, so a module without IsCPALookupDynamic takes the dynamic repository
        // lookup unless the legacy branch matches.
        final boolean isCpaFileFromFileSystem = properties.getBoolProperty(
                "isCpaFileFromFileSystem", false);
        final boolean isCpaDynamicLookup = properties.getBoolProperty(
                "IsCPALookupDynamic", true);

        //as not every AS4Module will have an property "IsCPALookupDynamic" for Backwards Compatibility
        if (!properties.containsProperty("IsCPALookupDynamic") &&
                properties.containsProperty("isCpaFileFromFileSystem") &&
                properties.containsProperty("AS4CPAFileContent") &&
                isCpaFileFromFileSystem && StringUtil.isSet(cpaFileRepo)) { //still uses an static CPA file from FS
            // Legacy modules: no IsCPALookupDynamic, isCpaFileFromFileSystem present and true,
            // AS4CPAFileContent present and a CPA path set; the inline content is used and the
            // path only has to be non-empty. Example: isCpaFileFromFileSystem=true,
            // AS4CPAFileContent set, AS4CPAFilePath=/x and no IsCPALookupDynamic ends here.
            updateProperties.add("JentratacpasToAdd", cpaUtils.getCPAsAsXmlFromFileContent(cpaIds, properties.getProperty("AS4CPAFileContent")));

        } else if (isCpaDynamicLookup) { //Default version: Dynamic lookup for changing CPA file
            // The CPA file is reread from the repository at cpaFileRepo on every update and then
            // filtered down to cpaIds.
            updateProperties.add("JentratacpasToAdd", cpaUtils.getCPAsAsXmlFromFileContent(cpaIds, cpaUtils.getCpaRepositoryContent(cpaFileRepo)));

        } else {
            // With dynamic lookup switched off, inline content wins, then a file system file at
            // cpaFileRepo, and last the repository path handed straight to getCPAsAsXml.
            if (null != properties.getProperty("AS4CPAFileContent")) {
                updateProperties.add("JentratacpasToAdd", cpaUtils.getCPAsAsXmlFromFileContent(cpaIds, properties.getProperty("AS4CPAFileContent")));

            } else if (properties.containsProperty("isCpaFileFromFileSystem") && isCpaFileFromFileSystem) { //old CPAs which will fill GUI automatically
                updateProperties.add("JentratacpasToAdd", cpaUtils.getCPAsAsXmlFromFileContent(cpaIds, cpaUtils.getCpaFileSystemContent(cpaFileRepo)));
            } else {
                updateProperties.add("JentratacpasToAdd", cpaUtils.getCPAsAsXml(cpaIds, cpaFileRepo));
            }
        }
    }

    /**
     * Creates and fill the required properties to update the CPAs on Jentrata if a module is deleted or sate changes
     * to deactivated.
     *
     * JMS properties are used.
     */
    public AS4GatewayUpdateProperties createDeleteProperties(GlobalModuleData moduleData, IBISPropertyHandler properties, final Set<String> cpaIds) throws VelnonexException {
        // Only used for output connectors, where its UUID is sent without the qName prefix that
        // createUpdateProperties adds.
        final String keystoreFileName = properties.getProperty("AS4CPAKeyStore");
        AS4GatewayUpdateProperties updateProperties = new AS4GatewayUpdateProperties();

        // Both branches send the stored AS4CPAFileContent as the CPAs to add; an output connector
        // identifies its key material by UUID, while any other module lists the CPA ids to remove
        // instead.
        if (moduleData.getIsOutputConnector()) {
            updateProperties.add("JentrataIsOutputConnector", Boolean.TRUE.toString());
            updateProperties.add("JentrataKeystoreUUID", cpaUtils.getRepoFileUUID(keystoreFileName));
            updateProperties.add("JentratacpasToAdd", properties.getProperty("AS4CPAFileContent"));
        } else {
            updateProperties.add("JentrataIsOutputConnector", Boolean.FALSE.toString());
            updateProperties.add("JentratacpaIdsToRemove", XStreamUtil.getSerializedObject(new ArrayList<String>(cpaIds)));
            updateProperties.add("JentratacpasToAdd", properties.getProperty("AS4CPAFileContent"));
        }
        return updateProperties;
    }
}
