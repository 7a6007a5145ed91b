package com.velnonex.ibis.server.backup.processing;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds restore data for every "is_transaction.xml" found under a user temp directory, pairing
 * each with the input data file and its ".wfsp" variable file.
 */
public class ProcessingReader {


    /**
     * Yields one entry per transaction file, or an empty set if the directory is unreadable. A
     * single unreadable referenced file aborts the whole read with VelnonexException.
     */
    public Set<ProcessingDataRestoreData> readAll(File userTmpDir, String userName, String nodeName) throws VelnonexException {
        Set<ProcessingDataRestoreData> returnSet = new HashSet<>();
        for (File txFile : getAllTransactionFiles(userTmpDir)) {
            String inputDataFilePath = getStringFromTransactionXmlFile(txFile);
            String inputVarFilePath = getInputVariableFilePath(inputDataFilePath);
            String transactionFilePath = txFile.getAbsolutePath();

            ProcessingDataRestoreData processingData = new ProcessingDataRestoreData(inputDataFilePath, inputVarFilePath, transactionFilePath, userName, nodeName);
            returnSet.add(processingData);
        }
        return returnSet;
    }

    /**
     * get the variable file (.wfsp) path from assumed input data file path
     * throws error if file or path does not exist
     *
     * @param inputDataFilePath
     * @return path to input variable data file
     */
    private String getInputVariableFilePath(String inputDataFilePath) throws VelnonexException {
        // The suffix is appended to the full resolved path, e.g. /tmp/u/3709 becomes
        // /tmp/u/3709.wfsp.
        String varFilePath = inputDataFilePath + ".wfsp";
        File varFile = new File(varFilePath);
        if (!varFile.canRead()) {
            throw new VelnonexException("Cannot read input data file referenced by transaction file!");
        }
        return varFilePath;
    }

    /**
     * reads the transaction xml file from disk and transforms it into a document object
     *
     * @param transactionFile - transaction xml file
     * @return the absolute path to the input data xml file
     * @throws VelnonexException - file cannot be read or parsed, or the referenced input data file cannot be read
     */
    protected String getStringFromTransactionXmlFile(File transactionFile) throws VelnonexException {

        Document doc = getTransactionFileAsDocument(transactionFile);
        String relativeFilePath = this.getValueFromDocument(doc);
        // The path stored in the transaction file is not used as is. Only its last segment is kept
        // and looked up next to the transaction file.
        return this.transformRelativeToAbsoluteFilePath(transactionFile.getParentFile(), relativeFilePath);
    }

    /**
     * method to retrieve the absolute path to a file,
     * based on the file name from the transaction xml file,
     * and the parent directory where it is assumed to be
     *
     * @param parentDir
     * @param relativeFilePath
     * @return path to file
     * @throws VelnonexException - if the file cannot be read
     */
    private String transformRelativeToAbsoluteFilePath(File parentDir, String relativeFilePath) throws VelnonexException {
        // extract the file name / "last section" from relative file path 
        // e.g. from /p/3709 -> 3709 or /something/else/1701 -> 1701

        String fileName = new File(relativeFilePath).getName();
        // e.g. transaction file in /tmp/u/run1 with cf "/p/3709" resolves to /tmp/u/run1/3709.
        String newFilePath = parentDir + File.separator + fileName;
        File newFile = new File(newFilePath);
        if (!newFile.canRead()) {
            throw new VelnonexException("Cannot read input data file referenced by transaction file!");
        }
        return newFile.getAbsolutePath();
    }

    /**
     * get the textcontent of the node at "/is_trx/run/cf"
     * in transaction xml file
     *
     * @param doc - the document from a transaction xml file
     * @return the input data xml file name / path
     * @throws VelnonexException - error while selecting single node
     */
    private String getValueFromDocument(Document doc) throws VelnonexException {
        Node actualProcessDataNodes;
        try {
            String xpath = "/is_trx/run/cf";
            actualProcessDataNodes = XPathAPI.selectSingleNode(doc, xpath);
        } catch (TransformerException e) {
            throw new VelnonexException("Error while getting single node from transaction xml file!", e);
        }

        // Surrounding whitespace in the element text is dropped before it is used as a path.
        return actualProcessDataNodes.getTextContent().trim();
    }

    /**
     * reads the transaction xml file in as a WC3 compatible Document
     *
     * @param transactionFile - path to transaction xml file
     * @return Document object representing transaction xml file
     * @throws VelnonexException - if the file cannot be read or errors while parsing occur
     */
    private Document getTransactionFileAsDocument(File transactionFile) throws VelnonexException {
        if (!transactionFile.canRead()) {
            throw new VelnonexException("Cannot read transaction file at " + transactionFile.getAbsolutePath() + "!");
        }

        Document doc;

        try {
            DocumentBuilder dBuilder = XMLProcessorUtil.getDocumentBuilder(false);
            doc = dBuilder.parse(transactionFile);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new VelnonexException("Error while parsing transaction xml file!", e);
        }

        return doc;

    }

    /**
     * Finds all xml files in the user temp directory OR underneath (recursively)
     * that have the name "is_transaction.xml"
     *
     * @param userTmpDir - tmp directory with user data (the user directory underneath the tmp dir)
     * @return set containing all transaction files, empty set if user dir cannot be found/read
     */
    protected Set<File> getAllTransactionFiles(File userTmpDir) {
        // A missing or unreadable directory is not an error here. The caller just gets no
        // transaction files.
        if (!userTmpDir.canRead()) { // FAIL FAST
            return Collections.emptySet();
        }

        boolean recursive = true;
        String allowedFileExtension[] = {"xml"};
        // Matches names ending in ".xml" in this directory and all subdirectories.
        Collection<File> recursivelyFoundXmlFiles = FileUtils.listFiles(userTmpDir, allowedFileExtension, recursive);

        return filterTransactionFiles(recursivelyFoundXmlFiles);
    }

    /**
     * filters the collection of files, so that
     * only the transaction files are left over from the
     * collection of xml files given
     *
     * @param recursivelyFoundXmlFiles
     * @return set with all transaction files from the given collection of xml files
     */
    private Set<File> filterTransactionFiles(Collection<File> recursivelyFoundXmlFiles) {
        Set<File> files = new HashSet<>();
        for (File file : recursivelyFoundXmlFiles) {
            String fileName = file.getName();
            // Exact, case-sensitive name match; other xml files are ignored.
            if (fileName.equals("is_transaction.xml")) {
                files.add(file);
            }
        }
        return files;
    }

}
