/*
 * Reads the transaction data of 6.x suspends from shared XML files, where each entry is a child
 * element of the root. Callers first set the file path and element name with
 * updatePathToTransactionDataFile and updateDelimiterMarker. The first lookup then parses the
 * current file once and fills the map that file belongs to, either run suspends or wait suspends.
 * Entries are keyed by the base name of their current module input file, so lookups use the
 * suspend message file's name.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_TRANSACTION_RUN_PROCESS_DELIMITER_MARKER;
import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_WAIT_TRANSACTIONDATA_FILE;

public class SuspendTransactionDataReaderImpl6 implements SuspendTransactionDataReader
{
    /**
     * Run-suspend entries from is_suspend.xml; null until first built, then never rebuilt.
     */
    Map<String, TransactionData> transactionDataMap;
    
    /**
     * Wait-suspend entries from is_suspend_wait.xml, built the same way.
     */
    Map<String, TransactionData> transactionWaitSuspendDataMap;

    private String pathToTransactionDataFile;

    /**
     * Expected to end with a separator, since the file name is appended directly.
     */
    private String pathToBackupDirectory;

    private String delimiterMarker;

    public SuspendTransactionDataReaderImpl6(String pathToBackupDirectory)
    {
        this.pathToBackupDirectory = pathToBackupDirectory;
    }

    public Map<String, TransactionData> getTransactionData() throws VelnonexException
    {
        if (transactionDataMap == null)
        {
            initFactory();
        }
        return transactionDataMap;
    }

    @Override
    public TransactionData getTransactionDataForFileName(String suspendFileName) throws VelnonexException
    {
        if (transactionDataMap == null)
        {
            initFactory();
        }
        return transactionDataMap.get(suspendFileName);
    }

    public TransactionData getWaitSuspendTransactionDataForFileName(String suspendFileName) throws VelnonexException
    {
        if (transactionWaitSuspendDataMap == null)
        {
            initFactory();
        }
        return transactionWaitSuspendDataMap.get(suspendFileName);    
    }
    
    public void updatePathToTransactionDataFile(String pathToTransactionDataFileSuffix)
    {
        // Example: backup directory "/tmp/b/log/" and suffix "is_suspend.xml" give
        // "/tmp/b/log/is_suspend.xml".
        this.pathToTransactionDataFile = this.pathToBackupDirectory + pathToTransactionDataFileSuffix;
    }
    
    public void updateDelimiterMarker(String delimiterMarker)
    {
        this.delimiterMarker = delimiterMarker;
    }
        
    private void initFactory() throws VelnonexException
    {
        File transactionDataFile = new File(pathToTransactionDataFile);
        // An absent or unreadable file makes the lookup throw rather than yield an empty map.
        if (!transactionDataFile.canRead())
        {
            throw VelnonexException.newInstanceWithUnlocalizedMsg("Could not init SuspendTransactionDataFactory, transactionDataFile does not exist or is not readable");
        }

        try
        {
            Document document = getDocument(transactionDataFile);
            List<Element> delimiters = document.getRootElement().elements(delimiterMarker);
            
            // When the file has no element with the chosen marker, entries marked RUNNING_PROCESS
            // are used instead.
            if (null != delimiters && delimiters.isEmpty())
            {
                delimiters = document.getRootElement().elements(SUSPEND_TRANSACTION_RUN_PROCESS_DELIMITER_MARKER);
            }
            
            // The file name, not the marker, decides which map is filled.
            if (pathToTransactionDataFile.endsWith(SUSPEND_WAIT_TRANSACTIONDATA_FILE))
            {
                transactionWaitSuspendDataMap = createTransactionDataMap(delimiters);
            }
            else {
                transactionDataMap = createTransactionDataMap(delimiters);
            }
        }
        catch (VelnonexException | IOException e)
        {
            throw VelnonexException.newInstanceWithUnlocalizedMsg("Could not init SuspendTransactionDataFactory", null, e);
        }
    }

    private Map<String, TransactionData> createTransactionDataMap(List<Element> runs) throws IOException
    {
        Map<String, TransactionData> transactionDataMap = new HashMap<>();
        for (Element run : runs)
        {
            // Detaching moves the element out of the source document into a document of its own,
            // so each entry is parsed alone as TransactionData.
            Document doc = DocumentHelper.createDocument((Element) run.detach());
            TransactionData tdata = new TransactionData(XmlUtil.documentToInputStream(doc));
            // Example: input file "/x/suspend/s1" is stored under "s1"; a later entry with the
            // same base name replaces the earlier one.
            transactionDataMap.put(new File(tdata.getCurrentModuleInputFileName()).getName(), tdata);
        }
        return transactionDataMap;
    }
    
    private Document getDocument(File suspendTransactionDataFile) throws VelnonexException, FileNotFoundException
    {

        InputStream is = new FileInputStream(suspendTransactionDataFile);
        return XmlUtil.getDocument(is);
    }

}
