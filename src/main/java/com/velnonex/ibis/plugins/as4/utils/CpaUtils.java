package com.velnonex.ibis.plugins.as4.utils;

import com.velnonex.ibis.configuration.repository.RepositoryAccess;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jentrata.ebms.EbmsException;
import org.jentrata.ebms.cpa.PartnerAgreement;
import org.jentrata.ebms.cpa.PartnerAgreements;
import org.jentrata.ebms.cpa.pmode.Encryption;
import org.jentrata.ebms.cpa.serialization.PartnerAgreementsMarshaller;
import org.jentrata.ebms.cpa.validation.CpaValidator;

/**
 * Reads CPA files from the repository, then filters, validates and marshals their partner
 * agreements.
 */
public class CpaUtils {

    private static final IBISTracer TRACER = IBISTracer.getTracer(CpaUtils.class);
    private RepositoryAccess repositoryAccess;

    public CpaUtils(RepositoryAccess repositoryAccess) {
        this.repositoryAccess = repositoryAccess;
    }

    /**
     * Returns a list of all CPAs contained in the CPA file.
     *
     * @param jcrPath
     * @return
     * @throws VelnonexException
     */
    public List<PartnerAgreement> getAllCPAs(String jcrPath) throws
        VelnonexException {
        // A blank or missing path fails with "FileDoesNotExist" before any read.
        if (!cpaFileExistsInRepository(jcrPath)) {
            throw new VelnonexException("FileDoesNotExist", jcrPath);
        }
        String cpaFileContent = getCpaRepositoryContent(jcrPath);
        PartnerAgreements agreements = xmlToAgreement(cpaFileContent);
        return agreements.getPartnerAgreements();
    }

    /**
     * A blank path gives false without querying the repository.
     */
    public boolean cpaFileExistsInRepository(String cpaFilePath) {
        if (StringUtils.isBlank(cpaFilePath)) {
            return false;
        }
        return repositoryAccess.exists(Path.valueOf(cpaFilePath));
    }

    /**
     * Validates the CPA file given as String: checks that it can be unmarshalled and that
     * the agreement reference of each CPA is valid.
     *
     * @param cpaFileAsString file as String to validate
     * @return a list containing validation messages, if any.
     */
    public List<String> validateCpa(String cpaFileAsString) {
        // Never throws on bad input and returns an empty list when the CPA is valid. A syntax
        // error returns a single message, and the agreement references are not checked.
        List<String> errors = new ArrayList<String>();
        PartnerAgreements agreements;

        try {
            agreements = xmlToAgreement(cpaFileAsString);
        } catch (VelnonexException e) {

            errors.add("syntax error in cpa: " + e.getShortMessage(true));
            return errors;
        }

        List<String> cpaIds = validateAgreementRef(agreements);

        if (!cpaIds.isEmpty()) {
            // All failing CPA ids go into one message, for example "cpa1, cpa2".
            String cpaList = StringUtils.join(cpaIds, ", ");
            errors.add(IBISUtilsHandler
                .getErrorLangString("AS4InvalidAgreementRefElement", cpaList));
        }
        return errors;
    }

    private List<String> validateAgreementRef(PartnerAgreements agreements) {
        List<String> cpaIds = new ArrayList<>();

        for (PartnerAgreement cpa : agreements.getPartnerAgreements()) {
            CpaValidator validator = new CpaValidator();
            String agreementValue = cpa.getAgreement();
            try {
                // Only an EbmsException marks a CPA as invalid. The id of each such CPA is
                // collected.
                validator.validateAgreementRef(agreementValue, "");
            } catch (EbmsException e) {
                cpaIds.add(cpa.getId());
            }
        }
        return cpaIds;
    }

    /**
     * A read failure is only logged at debug level and gives an empty agreement list, not an
     * exception. Requested ids missing from the file are simply absent.
     */
    public PartnerAgreements getCPAs(List<String> cpaIds, String cpaFileRepoPath) {
        List<PartnerAgreement> allCPAs ;
        try {
            allCPAs = getAllCPAs(cpaFileRepoPath);
        } catch (VelnonexException e) {
            TRACER.debugf("Failed to read CPAs from repository file %s", cpaFileRepoPath);
            return new PartnerAgreements(new ArrayList<PartnerAgreement>());
        }
        PartnerAgreements inputCPAs = new PartnerAgreements(allCPAs);

        // The result keeps file order, not the order of cpaIds. Duplicate requested ids do not
        // duplicate agreements.
        return filterAgreements(inputCPAs, new HashSet<String>(cpaIds));
    }

    public PartnerAgreements getCPAsFromFileContent(List<String> cpaIds, String cpaFileContent) {
        List<PartnerAgreement> allCPAs ;
        try {
            allCPAs = xmlToAgreement(cpaFileContent).getPartnerAgreements();
        } catch (VelnonexException e) {
            // Logs the whole content at debug level.
            TRACER.debugf("Failed to read CPAs from  content %s", cpaFileContent);
            return new PartnerAgreements(new ArrayList<PartnerAgreement>());
        }
        PartnerAgreements inputCPAs = new PartnerAgreements(allCPAs);

        return filterAgreements(inputCPAs, new HashSet<String>(cpaIds));
    }

    /**
     * Gets all encryption certificate aliases referenced from a list of cpas
     *
     * @param cpas List of cpas
     * @return list of certificate aliases
     */
    public List<String> getReferencedCertificateAliases(List<PartnerAgreement> cpas) {
        List<String> certificateAliases = new ArrayList<String>();
        for (PartnerAgreement cpa : cpas) {

            // Every CPA must have security and X509 settings. Only encryption certificates are
            // collected, and duplicate aliases are kept.
            Encryption encryption = cpa.getSecurity().getX509().getEncryption();
            if (encryption != null) {
                String encryptionCertificate = encryption.getCertificate();
                if (StringUtil.isSet(encryptionCertificate)) {
                    certificateAliases.add(encryptionCertificate);
                }
            }
        }

        return certificateAliases;
    }

    /**
     * Keeps every agreement whose id is selected, in file order, including several agreements with
     * the same id.
     */
    PartnerAgreements filterAgreements(PartnerAgreements agreements, Set<String> selectedCpaIDs) {
        List<PartnerAgreement> result = new ArrayList<PartnerAgreement>();
        for (PartnerAgreement agreement : agreements.getPartnerAgreements()) {
            String id = agreement.getId();
            if (selectedCpaIDs.contains(id)) {
                result.add(agreement);
            }
        }
        return new PartnerAgreements(result);
    }

    public String agreementToXml(PartnerAgreements agreements) throws VelnonexException {
        try {
            return marshallCpa(agreements);
        } catch (Exception e) {
            throw new VelnonexException("Could not marshall partner agreements!", e);
        }
    }

    private String marshallCpa(PartnerAgreements agreements) throws Exception {
        PartnerAgreementsMarshaller marshaller = new PartnerAgreementsMarshaller();
        return marshaller.marshall(agreements);
    }

    public PartnerAgreements xmlToAgreement(String xml) throws VelnonexException {
        PartnerAgreementsMarshaller unmarshaller = new PartnerAgreementsMarshaller();
        try {
            return unmarshaller.unmarshall(xml);
        } catch (Exception e) {
            // Reports the underlying cause rather than the marshaller's wrapper exception.
            throw new VelnonexException("AS4InvalidCpaFileFormat", e.getCause(),
                e.getCause().getMessage());
        }
    }

    /**
     * Reads the the repository file specified with the path. Assumes an XML file and unmarshalls it into
     * a list of partner agreements. The list of cpaIds is used to filter agreements in the file and finally
     * marshals the partner agreements again into a String.
     *
     * @param cpaIds
     * @param filePath
     * @return
     * @throws VelnonexException
     */
    public String getCPAsAsXml(Set<String> cpaIds, String filePath) throws VelnonexException {
        // An unreadable file does not throw here; it yields the XML of an empty agreement list.
        PartnerAgreements agreements = getCPAs(new ArrayList<String>(cpaIds), filePath);
        return agreementToXml(agreements);
    }

    /**
     * Same as <code>{@link CpaUtils#getCPAsAsXml(Set, String)}</code> but takes the CPA file
     * content, unmarshall it into a list of partner agreements, and marshal the selected cpaIds to a string.
     * @param cpaIds the CPA Ids to select
     * @param cpaFileContent The XML string containing the CPAs
     * @return
     * @throws VelnonexException
     */
    public String getCPAsAsXmlFromFileContent(Set<String> cpaIds, String cpaFileContent) throws VelnonexException {
        PartnerAgreements agreements = getCPAsFromFileContent(new ArrayList<String>(cpaIds), cpaFileContent);
        return agreementToXml(agreements);
    }

    /**
     * Delegates to {@link #getCPAsAsXml(java.util.Set, String)} for a single cpa
     * @param cpaId a single CPA Id
     * @param filePath full JCR path to the file where the CPA is stored
     * @return the CPA corresponding to the cpaId specified as an xml string
     * @throws VelnonexException
     *
     * @see #getCPAsAsXml(java.util.Set, String)
     */
    public String getCPAasXml(String cpaId, String filePath) throws VelnonexException {
        // A one-element set, so the result holds at most the agreements with this id.
        HashSet<String> singleCpaInSet = new HashSet<String>(Arrays.asList(cpaId));
        return getCPAsAsXml(singleCpaInSet, filePath);
    }

    /**
     * Reads the CPA from the specified path into memory as byte array.
     * The InputStream is closed.
     *
     * @param repositoryFilePath
     * @return
     * @throws VelnonexException
     */
    public byte[] getByteContentFromRepositoryFile(String repositoryFilePath)
        throws VelnonexException {
        try {
            return readRepoFileAsByteArray(repositoryFilePath);
        } catch (IOException e) {
            throw new VelnonexException("Unable to read file from repository: " + repositoryFilePath, e);
        }
    }

    /**
     * Reads the CPA specified from the specified path into memory as String
     * The InputStream is closed.
     * @param repositoryFilePath
     * @return The content as String
     * @throws VelnonexException
     */
    public String getCpaRepositoryContent(String repositoryFilePath) throws VelnonexException {
        try {
            return readRepoFileAsString(repositoryFilePath);
        } catch (IOException e) {
            throw new VelnonexException("Unable to read file from repository: " + repositoryFilePath, e);
        }
    }

    /**
     * Reads the CPA specified from the specified path into memory as String
     * @param cpaFilePath The path to the file in the local file system
     * @return The content as String
     * @throws VelnonexException
     */
    public String getCpaFileSystemContent(String cpaFilePath) throws VelnonexException {
        try {
            return IBISFileHandler.readFileAsStringUTF8(cpaFilePath);
        } catch (IOException e) {
            throw new VelnonexException("Unable to read file from system : " + cpaFilePath, e);
        }
    }

    /**
     * Returns the UUID of the repository object denoted by filePath
     * @param filePath the JCR path to the repository file
     * @return The UUID
     * @throws VelnonexException In case the file cannot be found
     */
    public String getRepoFileUUID(String filePath) throws VelnonexException {
        // A null result becomes an VelnonexException.
        RepositoryObject fileObject = repositoryAccess.getRepositoryObjectByPath(filePath, null);
        if (fileObject != null) {
            return fileObject.getUUID();
        } else {
            throw new VelnonexException("Could not find repository file with path " + filePath);
        }
    }

    private String readRepoFileAsString(String filePath) throws IOException {
        byte[] bytes = readRepoFileAsByteArray(filePath);
        // Decoded with the platform default charset, while getCpaFileSystemContent reads UTF-8.
        return new String(bytes);
    }

    private byte[] readRepoFileAsByteArray(String filePath) throws IOException {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream repositoryObjectInputStream = repositoryAccess.getInputStream(filePath, null)) {
            return IOUtils.toByteArray(repositoryObjectInputStream);
        }
    }

}
