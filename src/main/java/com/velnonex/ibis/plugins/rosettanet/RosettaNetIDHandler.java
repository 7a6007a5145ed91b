package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.SimpleVariableContext;

/**
 * Takes care of rosettanet message tracking ids. Keeps the generated ids
 * together with their retry counter, acknowledge and error state in an
 * xml file in the working directory.
 * 
 */
public class RosettaNetIDHandler {


    static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetIDHandler.class);

    /**
     * File name of the list of generated ids
     */
    private static final String FILE_NAME = "ListOfGeneratedIds.xml";

    /**
     * Work directory
     */
    private String _workingDirectory = "";

    /**
     * name of the element at root level in the id file
     */
    private static final String ROOT_TAG = "IDs";

    /**
     * element that contains the pips element
     */
    private static final String LIST_OF_CREATED_IDS = "ListOfCreatedIDs";

    /**
     * tag name containing of all pips in the list
     */
    private static final String PIPS_TAG = "PIPS";

    /**
     * name of a pip tag in the list
     */
    private static final String PIP_TAG = "PIP_";

    /**
     * name of a tag for an instance id
     */
    private static final String ID_TAG = "ID";

    /**
     * name of the attribute for the retry counter
     */
    private static final String RETRY_ATTRIBUTE = "retry";

    /**
     * name of the attribute if ack was received
     */
    private static final String ACK_RECEIVED_ATRIBUTE = "AcknowledgeReceived";

    /**
     * name of the attribute that contains the information if an error
     * was received for a RosettaNet transaction
     */
    private static final String ERROR_RECEIVED_ATTRIBUTE = "ErrorMessageReceived";

    /**
     * default value for a retry counter in the id file
     */
    private static final String INIT_RETRY_COUNTER = "0";

    /**
     * Lock for synchronization.
     */
    static final Object lock = new Object();

    /**
     * Creates a instance of the IDHandler class.
     * 
     * @param workingDir
     *            work directory of the business process
     */
    public RosettaNetIDHandler(String workingDir) {
        // The id file path is built by plain concatenation, so workingDir must end with a
        // separator. For example "work/" gives "work/ListOfGeneratedIds.xml", while "work" gives
        // "workListOfGeneratedIds.xml".
        _workingDirectory = workingDir;
    }

    /**
     * Read once when the instance is created; later changes to the tracer's debug level are not
     * seen by this instance.
     */
    private final boolean _isDebugEnabled = Tracer.isDebugEnabled();
    /**
     * Reads the list of ids from the work directory of the business process
     * instance or writes the given document to it. Is used by other methods
     * to modify the list.
     * 
     * @param read true if document should be read from disk, otherwise myDoc is written
     * @param write not evaluated
     * @param myDoc dom4j document to write into the id file
     * @return the read document or null if the file can't be read; an empty document after writing
     */
    private Document idFileHandler(boolean read, boolean write, Document myDoc) throws VelnonexException {

        Document document = null;

        if (read) {
            // check working directory for the instance id file:
            File myFile = new File(_workingDirectory + FILE_NAME);
            if (myFile.exists() && myFile.canRead())
                try {
                    // Any parse or I/O failure is swallowed and yields null, the same result as a
                    // missing file.
                    document = XmlUtil.getDocumentThrowing(_workingDirectory + FILE_NAME);
                } catch (Exception e) {
                }

            return document;

        }
        else {
            // using close to guarantee to flush and actually write the file
            try (final FileOutputStream fileOutputStream = new FileOutputStream(_workingDirectory + FILE_NAME)) {
                XmlUtil.documentToOutputStream(myDoc, fileOutputStream, XmlUtil.createPrettyPrintFormat(myDoc, true));
            }
            catch (Exception ex) {
                throw new VelnonexException("Can't write id file." + ex.getMessage());
            }
            // Callers ignore this value.
            return DocumentHelper.createDocument();

        }
    }

    /**
     * Selects a node with an xpath expression that refers to the message
     * tracking id as the variable $messageTrackingID.
     */
    private Node selectNodeForId(Document document, String xpathExpression, String messageTrackingID) {
        // Binding the id as an XPath variable instead of splicing it into the expression means
        // quotes or other characters in the id are compared literally.
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("messageTrackingID", messageTrackingID);
        return DocumentHelper.createXPath(xpathExpression, variables).selectSingleNode(document);
    }

    /**
     * Creates a new instanceID and its entry in the list of the id file.
     * This entry contains a retry counter and the attributes if an
     * acknowledgement or an error was received.
     * 
     * @param pipStr
     *            pip name
     * @param save
     *            true: saves the id file
     * @return a new instance id
     */
    public String getNewMessageID(String pipStr, boolean save) throws VelnonexException {
        Tracer.debug("getNewMessageID " + pipStr);
        Element pipElement = null;
        String newID = "";

        // xpath expressions to retrieve certain nodes in the id file
        String xpathCurrentPip = ROOT_TAG + "/" + LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pipStr;
        String xpathPips = "/" + ROOT_TAG + "/" + LIST_OF_CREATED_IDS + "/" + PIPS_TAG;

        // The lock is static, so every handler in the JVM waits on it, even for different working
        // directories. Each method reads, changes and writes the id file inside it so that
        // concurrent updates within the JVM don't overwrite each other.
        synchronized (lock) {
            // check for an already existing id file:
            Document document = idFileHandler(true, false, null);

            if (document == null) {
                if (save && new File(_workingDirectory + FILE_NAME).exists()) {
                    throw new VelnonexException("Can't read id file " + _workingDirectory + FILE_NAME);
                }
                // crete a new list of instance ids
                if (_isDebugEnabled) {
                    Tracer.debug("Coudln't find instance id file in:" + _workingDirectory + FILE_NAME + " Create new one.");
                }
                document = createNewIdListFile();
            }

            // Each pip element is created on first use, so the lookup of xpathCurrentPip below
            // finds a node.
            if (document.selectSingleNode(xpathCurrentPip) == null) {
                if (_isDebugEnabled) {
                    Tracer.debug("Found instance id file, but pip wasn't used yet. Created new entries");
                }
                // no entry for this pip, create it!
                Element pip = createElement(PIP_TAG + pipStr);
                Element tmp = (Element) document.selectSingleNode(xpathPips);
                tmp.add(pip);
            }
            // get a new id out of Misc.guid()
            newID = Misc.guid();
            Node pipNode = document.selectSingleNode(xpathCurrentPip);
            if (pipNode.getNodeType() == Node.ELEMENT_NODE)
                pipElement = (Element) pipNode;

            if (pipElement == null) {
                throw new VelnonexException("PIP Node not found, can't put new id to id list. Processing stopped");
            }
            // create new xml layout in the id file with needed attributes ans
            // a retry counter
            Element newInstanceId = createElement(ID_TAG, newID);
            // Every id starts with retry 0 and both flags false. The other methods reach an entry
            // only through these attributes, so an entry lacking one of them is treated as
            // unknown.
            newInstanceId.addAttribute(RETRY_ATTRIBUTE, INIT_RETRY_COUNTER);
            newInstanceId.addAttribute(ACK_RECEIVED_ATRIBUTE, "false");
            // Attribute for closeMessage error behavior is set to false
            // for the default case.
            newInstanceId.addAttribute(ERROR_RECEIVED_ATTRIBUTE, "false");
            pipElement.add(newInstanceId);
            if (_isDebugEnabled) {
                Tracer.debug("Generated new tracking id:" + newID);
            }
            // With save false the new entry exists only in this in-memory document, which is
            // dropped on return. The id is handed out without being recorded in the file.
            if (save) {
                idFileHandler(false, true, document);
            }

        }

        return newID;

    }

    
    /**
     * checks if a message for a specific messageTrackingID and pip was already
     * processed. To do so it checks if there is a file with the corresponding message tracking id
     * in the input directory.
     * @param pipCode
     * @param messageTrackingID 
     * @param senderDuns only logged
     * @return true if message with corresponding id exists else false
     */
    public boolean checkMessageAllreadyProcessed(String pipCode, String messageTrackingID, String senderDuns) {
        Tracer.debug("checkMessageAllreadyProcessed()... pipCode:"+ pipCode + " messageTrackingID:" + messageTrackingID + " senderDuns:" + senderDuns);
        
        // check at the corresponding input folder if message is already there.
        // first thing to do is get the folder name by using the pip code.
        File messageDir = new File(_workingDirectory, pipCode+"/input");
        if(_isDebugEnabled)
            Tracer.debug("check directory content: " + messageDir.getAbsolutePath());
        if(!messageDir.exists() ){
            Tracer.debug("PIP directory does not exist wasnt used yet.");
            return false;
        }
        
        String[] fileNames = messageDir.list();
        for(String fileName : fileNames){
            // This is a plain suffix match: id "abc" matches both "in_abc.msg" and "xabc.msg". The
            // cleanup in closeMessage requires the underscore.
            if(fileName.endsWith(messageTrackingID + ".msg")){
                return true;
            }
        }
        
        Tracer.debug("Message has not been processed");
        return false;
    }
    
    /**
     * checks if an acknowledge was received for the given instance id
     * @return true if yes
     */
    protected boolean ackReceived(String pip, String messageTrackingID) throws VelnonexException {
        

        if(_isDebugEnabled){
            Tracer.debug("ackReceived()... messageTrackingID:" + messageTrackingID);
        }
        boolean ackReceived = false;
        // xpath to the acknowledge flag :
        String xpathAckRecAttr = ROOT_TAG + "/" + 
                LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pip + "/" + ID_TAG + "[.=$messageTrackingID]/@" + ACK_RECEIVED_ATRIBUTE;

        if(_isDebugEnabled){
            Tracer.debug("ackReceived() waits for synchronization...");
        }
        synchronized (lock) {
            // reading is same for acknowledge and retries. set boolean to read!
            Document document = idFileHandler(true, false, null);
            
            if(document == null){
                // not found. Nothing to update
                if (_isDebugEnabled){
                    Tracer.debug("Can't find messageTrackingID in:" + _workingDirectory + FILE_NAME + " Setting acknowledge received to false.");
                }
                return ackReceived;
            }

            Attribute retryAttr = (Attribute) selectNodeForId(document, xpathAckRecAttr, messageTrackingID);

            if(retryAttr != null){
                String attrValue = retryAttr.getText();
                // Only "true", in any letter case, counts; a missing file, id or attribute leaves
                // the result false.
                if("true".equalsIgnoreCase(attrValue)){
                    ackReceived = true;
                }
            }else{
                if(_isDebugEnabled){
                    Tracer.debug("Can't find acknowledge received attribute");
                }
            }
        }
        if(_isDebugEnabled){
            Tracer.debug("ackReceived() finished waiting for synchronization...");
        }
        return ackReceived;
    }

    /**
     * Checks if the number of retries for a given instance id has already reached
     * the maximum number of retries per pip. If not the retry counter will be incresed by 1.
     * @param pip pip name
     * @param messageTrackingID rosettanet message tracking id
     * @param numberOfRetry maximum number of retries per pip
     * @return boolean if retry possible
     */
    protected boolean retryPossible(String pip, String messageTrackingID, String numberOfRetry) throws VelnonexException {
        Tracer.debug("retryPossible()... pip:"+ pip+ "messageTrackingID:" + messageTrackingID + " numberOfRetry:" + numberOfRetry);
        boolean retryPossible = false;
        // xpath to the retry attribute for a specific pip instance
        String xpathAttribute = ROOT_TAG + "/" + 
                LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pip + "/" + ID_TAG + "[.=$messageTrackingID]/@" + RETRY_ATTRIBUTE;
        
        if(_isDebugEnabled){
            Tracer.debug("ackReceived() waits for synchronization...");
        }
        
        synchronized (lock) {

            // reading is same for acknowledge and retries. set boolean to read!
            Document document = idFileHandler(true, false, null);
            
            if (document == null) {
                Tracer.debug("Can't find file with the pip instance id list. Set retry to false");
                return retryPossible;
            }
            
            Attribute attr = (Attribute) selectNodeForId(document, xpathAttribute, messageTrackingID);
            if (attr == null) {
                if(_isDebugEnabled){
                    Tracer.debug("Attribute retry not found for pip:" + pip + " instanceID:" + messageTrackingID + ". Retry false.");
                }
                return retryPossible;
            } else {
                String oldRetryStr = attr.getValue();
                try {
                    int oldRetryInt = Integer.parseInt(oldRetryStr);
                    int maxRetryInt = Integer.parseInt(numberOfRetry);
    
                    // The counter is raised only while it is below the maximum. With numberOfRetry
                    // "3", calls seeing 0, 1 and 2 return true and store 1, 2 and 3; the next call
                    // returns false and leaves 3.
                    if (oldRetryInt < maxRetryInt) {
                        retryPossible = true;
                        String newRetry = String.valueOf(oldRetryInt + 1);
                        if(_isDebugEnabled){
                            Tracer.debug("Setting new retry to:" + newRetry);
                        }
                        attr.setValue(newRetry);
                    }
    
                } catch (NumberFormatException nfe) {
                    // A non-numeric counter or maximum returns false without writing the file.
                    if(_isDebugEnabled){
                        Tracer.debug("Exception casting retry value. Retries read from model:" + numberOfRetry + " Retry false.");
                    }
                    return retryPossible;
                }
            }
    
            if(_isDebugEnabled){
                Tracer.debug("Retry possible:" + retryPossible);
            }
            // The file is rewritten even when no retry was granted; in that case its content is
            // unchanged.
            idFileHandler(false, true, document);
        }

        if(_isDebugEnabled){
            Tracer.debug("retryPossible() finished waiting for synchronization...");
        }
        return retryPossible;
    }
    
    /**
     * closes a message with his corresponding RosettaNet ID by setting its acknowledge
     * received attribute to true. If the entry doesn't exists nothing will be done.
     * Acknowledged ids of the pip without a message file in the output directory
     * are removed from the list.
     * 
     * @param pipStr pip name
     * @param messageTrackingID message tracking id of the corresponding pip
     */
    protected void closeMessage(String pipStr,String messageTrackingID) throws VelnonexException {
        if(_isDebugEnabled){
            Tracer.debug("closeMessage()... pip:"+ pipStr + " messageTrackingID:" + messageTrackingID);
        }
        // xpath to the acknowledge attribute for a specific messageTrackingID
        String xpathAttribute = ROOT_TAG + "/" + 
                LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pipStr + "/" + ID_TAG + "[.=$messageTrackingID]/@" +ACK_RECEIVED_ATRIBUTE;
        if(_isDebugEnabled){
            Tracer.debug("closeMessage() waits for synchronization...");
        }
        synchronized (lock) {
            // read
            Document document = idFileHandler(true, false, null);
            if(document == null){
                // not found. Nothing to close
                if(_isDebugEnabled){
                    Tracer.debug("Couldn't find messageTrackingID file in:" + _workingDirectory + FILE_NAME + " Can't close messageTrackingID.");
                }
                return;
            }
            
            // An unknown id returns here before anything is written, so the file stays untouched.
            if(selectNodeForId(document, xpathAttribute, messageTrackingID) == null){
                if(_isDebugEnabled){
                    Tracer.debug("Can't find messageTrackingID to close it. Retry won't work properly");
                }
                return;
            }
            
            // The flag is set before the cleanup, so the id just closed is removed as well unless
            // an output file ends in "_" + id + ".msg". For example, id "abc" stays while
            // "P3_abc.msg" exists.
            Attribute ackReceived = (Attribute) selectNodeForId(document, xpathAttribute, messageTrackingID);
            ackReceived.setValue("true");
            // Built by concatenation like the id file path, so the working directory needs its
            // trailing separator here as well.
            String outputMessageDir = _workingDirectory + pipStr + File.separator + "output" + File.separator;
            Tracer.debug("Cleanup Archive: "+outputMessageDir);
            // Cleanup the archive.directory
            File msgDir = new File(outputMessageDir);
            if (msgDir.exists())
            {
                String[] messageNames = msgDir.list();
                
                // Remove all acknowledged messageTrackingIds that have no output message left
              xpathAttribute = ROOT_TAG + "/" +   LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pipStr + "/" + ID_TAG + "[@" +ACK_RECEIVED_ATRIBUTE + "='true']";
              // Entries removed here vanish from the list, after which ackReceived and
              // retryPossible report false for them.
              List nodes = document.selectNodes(xpathAttribute);
              for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                  Node idNode = (Node) it.next();
                  String id = idNode.getText();
                  boolean found = false;
                  for (String fileName : messageNames)
                  {
                      if (fileName.endsWith("_" + id + ".msg"))
                      {
                          found = true;
                          break;
                      }
                  }
                  if (! found)
                  {
                      Tracer.debug("Remove ID " + id);
                      idNode.detach();
                  }
              }                  
            }
            else
            {
                // Without an output directory no entries are removed, but the acknowledge flag set
                // above is still saved.
                Tracer.debug("Message output dir does not exist: " + outputMessageDir);
            }
            // write out the document.
            idFileHandler(false, true, document);
        }
        
        if(_isDebugEnabled){
            Tracer.debug("closeMessage() finished waiting for synchronization...");
            Tracer.debug("messageTrackingID closed. pip:"+ pipStr+ " messageTrackingID:"+ messageTrackingID);
        }
    }
    
    /**
     * sets the error received attribute of a message tracking id to true.
     * @param pipCode pip code of the pip where the message belongs to.
     * @param messageTrackingID message tracking id whose error attribute is set.
     * @throws VelnonexException if the id file can't be written
     */
    protected void setMessageTrackingIDError(String pipCode, String messageTrackingID)throws VelnonexException{
        if(_isDebugEnabled){
            Tracer.debug("setMessageTrackingIDError()... pip:"+ pipCode + " messageTrackingID:" + messageTrackingID);
        }
        
        // xpath to the error attribute for a specific messageTrackingID
        String xpathAttribute = ROOT_TAG + "/" + LIST_OF_CREATED_IDS + "/" + PIPS_TAG + "/" + PIP_TAG + pipCode + "/" + ID_TAG + "[.=$messageTrackingID]/@" + ERROR_RECEIVED_ATTRIBUTE;
        if(_isDebugEnabled){
            Tracer.debug("setMessageTrackingIDError() waits for synchronization...");
        }
        synchronized (lock) {
            // read
            Document document = idFileHandler(true, false, null);
            if(document == null){
                // not found. Nothing to close
                if(_isDebugEnabled){
                    Tracer.debug("Couldn't find message tracking id file in:" + _workingDirectory + FILE_NAME + " Can't set error attribute to true.");
                }
                return;
            }

            if(selectNodeForId(document, xpathAttribute, messageTrackingID) == null) {
                if(_isDebugEnabled){
                    Tracer.debug("Can't find message tracking id to set the error attribute to true");
                }
                return;
            }

            // Only the error flag changes. Unlike closeMessage, no entries are removed and the
            // acknowledge flag stays as it was.
            Attribute errorAttribute = (Attribute) selectNodeForId(document, xpathAttribute, messageTrackingID);
            errorAttribute.setValue("true");

            // write out the document.
            idFileHandler(false, true, document);
        }
        if(_isDebugEnabled){
            Tracer.debug("setMessageTrackingIDError() finished waiting for synchronization...");
            Tracer.debug("message tracking id closed. pip:" + pipCode +" messageTrackingID:" + messageTrackingID);
        }
    }

    /**
     * Creates the initial empty xml document for the list of generated instance ids
     * @return the new created list 
     */
    private Document createNewIdListFile() {
        Tracer.debug("Creating new ID file.");
        Document document = DocumentHelper.createDocument();
        // The xpaths in this class assume this nesting: IDs/ListOfCreatedIDs/PIPS, with one
        // PIP_<name> element per pip holding the ID elements.
        Element root = document.addElement(ROOT_TAG);
        Element pipsCreated = createElement(PIPS_TAG);
        Element createdIds = createElement(LIST_OF_CREATED_IDS);
        createdIds.add(pipsCreated);
        root.add(createdIds);
        return document;

    }

    /**
     * creates a new dom4j element with the given name and text and returns it
     * @param elementName name of element
     * @param elementValue text of element, can be empty
     * @return the new created element
     */
    private Element createElement(String elementName, String elementValue) {

        Element tmp = DocumentHelper.createElement(elementName);
        tmp.setText(elementValue);
        return tmp;

    }

    /**
     * creates a new dom4j element with the given name and returns it
     * @param elementName name of element
     * @return the new created element
     */
    private Element createElement(String elementName) {

        return DocumentHelper.createElement(elementName);

    }

}
