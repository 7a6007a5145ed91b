package com.velnonex.ibis.plugins.osci;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;
import de.osci.osci12.encryption.OSCICipherException;
import de.osci.osci12.messageparts.Attachment;
import de.osci.osci12.messageparts.Content;
import de.osci.osci12.messageparts.ContentContainer;
import de.osci.osci12.messageparts.EncryptedDataOSCI;
import de.osci.osci12.messagetypes.ExitDialog;
import de.osci.osci12.messagetypes.FetchDelivery;
import de.osci.osci12.messagetypes.FetchProcessCard;
import de.osci.osci12.messagetypes.GetMessageId;
import de.osci.osci12.messagetypes.InitDialog;
import de.osci.osci12.messagetypes.OSCIResponseTo;
import de.osci.osci12.messagetypes.ResponseToFetchDelivery;
import de.osci.osci12.messagetypes.ResponseToFetchProcessCard;
import de.osci.osci12.messagetypes.ResponseToGetMessageId;
import de.osci.osci12.messagetypes.ResponseToStoreDelivery;
import de.osci.osci12.messagetypes.StoreDelivery;
import de.osci.osci12.roles.Addressee;
import de.osci.osci12.roles.Intermed;
import de.osci.osci12.roles.Originator;
import de.osci.osci12.roles.Reader;
import de.osci.osci12.samples.impl.HttpTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections.keyvalue.DefaultMapEntry;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

/**
 * <p>
 * This class contains all necessary library calls to send and receive messages via
 * the OSCI 1.2 library.
 * </p>
 */
public class OSCIConnectorImpl {
 
    //create a tracer for this class
    private static final IBISTracer Tracer = IBISTracer.getTracer( OSCIConnectorImpl.class );
    /**
     * The English bundle is loaded once when the class is first used. If it is missing, class
     * initialisation fails and no instance can be created.
     */
    private static ResourceBundle osciErrorMessages = ResourceBundle.getBundle("de.osci.osci12.extinterfaces.language.Text_en");
    

    //the intermed object
    Intermed intermed;
    
    //the dialog handler used by storeDelivery
    DialogHandler clientDialog;
    
    /**
     * constructor
     * @param intermed
     */
    public OSCIConnectorImpl( Intermed intermed ){
        // The intermed is only dereferenced in the debug line, so a null intermed fails here only
        // when debug is enabled.
        this.intermed =  intermed;
        
        //DEBUG:        
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "OSCIConnectorImpl: - intermed=" + intermed.getUri() );
    }
    

    
    /**
     * the {@link SortableContainer} is a {@link ContentContainer}
     * which implements a comparator via the contained refid string.
     */
    public class SortableContainer extends ContentContainer implements Comparable{

        /**
         * The wrapper's own ContentContainer state is never filled in. Callers must go through
         * this field.
         */
        public ContentContainer container;
        public SortableContainer( ContentContainer container ){
            this.container = container;
        }
        /**
         * {@inheritDoc}
         */
        public int compareTo(Object o) {
            //if we have an  comparator param...
            //compare the refids
            if ( o instanceof SortableContainer ){
                // The TreeSet in fetchDelivery relies on this ordering alone, so two containers
                // with the same refID count as equal and only the first one added is kept. A null
                // refID on either side makes String.compareTo throw a NullPointerException.
                return this.container.getRefID().compareTo(((SortableContainer)o).container.getRefID());
            }
            // Anything that is not a SortableContainer compares as equal, which a TreeSet would
            // treat as a duplicate.
            return 0;
        }
    
    }
    
    /**
     * this method takes an OSCI message doc as input and tries to transfer the 
     * OSCI message via the intermed to the addressee specified. Containers which
     * are marked for encryption are encrypted for the given reader. The method
     * first tries to extract a subject of the message. The method accepts more
     * than one content container (object in order of declaration...)
     * <OSCIMessage>
     *    <Subject>SUBJECT</Subject>
     *    <Container encrypt="Boolean"> ... </Container>
     *    <Container encrypt="Boolean"> ... </Container>   
     *    ...
     * </OSCIMessage>
     * @param author the originator of the message
     * @param receiver the receiver of the message
     * @param reader the reader the encrypted containers are encrypted for
     * @param inputMessage the document to send
     * @return the response of the intermed to the store delivery
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws OSCIException
     * @throws VelnonexException 
     * 
     */
    public ResponseToStoreDelivery storeDelivery( Originator author, Addressee receiver, Reader reader, Document inputMessage) 
        throws GeneralSecurityException, IOException, OSCIException, VelnonexException{
        
        //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "sendStoreDelivery:" );
        
        //get the subject.
        Node subjectNode =  inputMessage.selectSingleNode("/OSCIMessage/Subject");
        
        // A missing or blank subject is rejected before any container is parsed or any dialog is
        // opened.
        if ( subjectNode ==null ||subjectNode.getText().trim().isEmpty()){
            throw new VelnonexException("No OSCI message subject found.");
        }
        
        // The untrimmed text is sent. Trimming is used only for the check above.
        String subject =  subjectNode.getText();
        
        //now handle all container nodes to store them in the intermed.
        //the List stores each container object and a boolean which indicates
        //whether this container is encrypted or not.
        List<Map.Entry<ContentContainer,Boolean> > containerObjectList = new ArrayList<Map.Entry<ContentContainer,Boolean>>() ;
        List<Node> containerList =  inputMessage.selectNodes("/OSCIMessage/Container" );
        for ( Node containerNode :  containerList ){
            
            //DEBUG:
            if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle container:" + containerNode.getUniquePath() );
            
            //we need to get, base64 decode and store the attachment data.
            // so, we iterate through each <Attachment> in the container node
            // add create es entry accordingly. First, we create a new container object...
            ContentContainer container = new ContentContainer();
            
            // The name is optional. Without it the container keeps whatever refID ContentContainer
            // assigns.
            String containerName = ( ( Element ) containerNode ).attributeValue( "name" );
            if ( StringUtil.isSet( containerName )){
                
                //DEBUG:
                if ( Tracer.isDebugEnabled() ) Tracer.debug( "set container name to:"+  containerName );
                
                container.setRefID( containerName );
            }
            
            // A missing encrypt attribute means true. Boolean.valueOf turns any value other than
            // "true" (in any letter case) into false, so a typo sends the container unencrypted.
            boolean encrypt =  Boolean.valueOf( ( (Element)containerNode ).attributeValue( "encrypt", "true" ) );
            
            //if we have contentData node... add this as a container.
            List<Node> contentNodeList = containerNode.selectNodes( "Content" );
            for ( Node contentNode : contentNodeList ){
                
                //DEBUG:
                if ( Tracer.isDebugEnabled() ) Tracer.debug( "add contentData of node:" + contentNode.getUniquePath() );
               
                // Content holds the element text as it is, with no base64 decoding, unlike
                // attachments.
                Content content = new Content( contentNode.getText() );
                String contendName = ( ( Element ) contentNode ).attributeValue( "name" );
                if ( StringUtil.isSet( contendName )){
                    
                    //DEBUG:    
                    if ( Tracer.isDebugEnabled() ) Tracer.debug( "set contend name to:"+  contendName );
                    
                    content.setRefID( contendName );
                 }
                // A Content with empty text is built and named but not added, so it is silently
                // dropped.
                if ( StringUtil.isSet(  contentNode.getText() ) ) {
                    container.addContent( content );
                }
            }
            
            //now, handle attachments...in the specified order.
            List<Node> attachmentList = containerNode.selectNodes( "Attachment" );
            for ( Node attachment : attachmentList ){
                
                if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle attachment:" + attachment.getUniquePath() );
                
                String attachmentName = ( ( Element ) attachment ).attributeValue( "name" );
                // An attachment without a name or without data throws before anything is sent, so
                // one bad attachment stops the whole message.
                if ( StringUtil.isNotSet(  attachmentName ) ){
                    throw new VelnonexException( "Attachment of path " + attachment.getUniquePath() +" has no name attribute.");
                }
                
                if ( StringUtil.isNotSet(  attachment.getText() ) ){
                    throw new VelnonexException( "Attachment of path " + attachment.getUniquePath() +" has no base64 data" );
                }

                // The element text is base64; only the decoded bytes go into the OSCI attachment.
                byte[] attachmentData = Encoder.decode( attachment.getText() );
              
                if ( encrypt ){
                    // Encrypted attachments are given the Triple-DES CBC algorithm URI. The
                    // container that holds them is encrypted separately with AES-128 CBC when the
                    // message is built.
                    Attachment  osciAttachment =  new Attachment( new ByteArrayInputStream(attachmentData), attachmentName, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
                    container.addContent( new Content ( osciAttachment ) );
                }
                else{
                    Attachment  osciAttachment =  new Attachment( new ByteArrayInputStream(attachmentData), attachmentName );
                    container.addContent( new Content ( osciAttachment ) );
                    // The container is signed again after each unencrypted attachment is added, so
                    // the last signature covers all of its attachments. An unencrypted container
                    // without attachments never reaches this call and is not signed.
                    container.sign( author );
                }
            }
            
            // Each container is paired with its encrypt flag so the second loop can choose
            // encryption per container, in document order.
            containerObjectList.add( new DefaultMapEntry( container,encrypt ));
        }
        
        //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "init dialog:" );
        
        // The handler is kept in the field and overwritten on every call. Unlike the fetch
        // methods, no InitDialog or ExitDialog message is sent around it.
        clientDialog = new DialogHandler( author, intermed, new HttpTransport() );
         
        //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "get new MessageID from intermed:" );
         
        //request an msgID from the intermediate.
        ResponseToGetMessageId rsp2GetMsgID;
        // The message ID has to be fetched before the StoreDelivery is built, because its
        // constructor takes the ID. A failing response throws here, before any content is sent.
        debugAndCheckResponse( rsp2GetMsgID = new GetMessageId( clientDialog ).send(), "getMessageId");
        
         //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "Build OSCI message with messageId:" + rsp2GetMsgID.getMessageId() + " and " + containerObjectList.size() + " container(s).");
       
        //this is the OSCI message we send via the intermediate to the receiver
        //we set the subject and the generated msg ID
        StoreDelivery storeDel = new StoreDelivery(clientDialog, receiver, rsp2GetMsgID.getMessageId());
        storeDel.setSubject( subject );
        // Neither creation nor reception time stamps are requested with this delivery.
        storeDel.setQualityOfTimeStampCreation (false);
        storeDel.setQualityOfTimeStampReception (false);
       
        for ( Map.Entry<ContentContainer,Boolean>  parsedContainer : containerObjectList ){
            
            boolean encrypt = parsedContainer.getValue();
            ContentContainer container =  parsedContainer.getKey();
            
            //DEBUG:
            if ( Tracer.isDebugEnabled() ) Tracer.debug( "add container to Message:" + container.getRefID() );
            
            if ( encrypt ){
               // The whole container is encrypted with AES-128 CBC so that only the given reader
               // can decrypt it.
               EncryptedDataOSCI encryptedData = new EncryptedDataOSCI( "http://www.w3.org/2001/04/xmlenc#aes128-cbc", container );
               encryptedData.encrypt( reader );
               storeDel.addEncryptedData( encryptedData );
            }
            else{
               storeDel.addContentContainer( container );
            }
        }
        
        //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "sendStoreDelivery - transmit to imtermed:" );
        
        ResponseToStoreDelivery rsp2StoreDel;
        // storeDel.send() runs inside the argument, so rsp2StoreDel is already assigned when the
        // check runs. When the feedback is not a success, VelnonexException is thrown and no
        // response is returned.
        debugAndCheckResponse( rsp2StoreDel = storeDel.send(), "sendStoreDelivery");
       
        rsp2StoreDel.getInspections ();
        rsp2StoreDel.getTimestampCreation ();
        rsp2StoreDel.getRecentModification ();
        
        //DEBUG:
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "sendStoreDelivery DONE." );
        return rsp2StoreDel;

    }
    
    /**
     * this method calls the OSCI fetchDelivery method for the given message id
     * @param msgId
     * @param recipient
     * @param reader the reader used to decrypt the encrypted containers
     * @return Document customized OSCIMessage document
     * @throws java.security.GeneralSecurityException
     * @throws java.io.IOException
     * @throws de.osci.osci12.OSCIException
     * @throws com.velnonex.ibis.utils.VelnonexException
     * @throws org.xml.sax.SAXException
     */
    public Document fetchDelivery( String msgId, Originator recipient, Reader reader) throws GeneralSecurityException, IOException, OSCIException, VelnonexException, SAXException{
       // This starts as null so the finally block can run even if the DialogHandler constructor
       // throws. If initDialog fails after that, the handler is already set and an ExitDialog is
       // still sent. An exception thrown by exitDialog in finally replaces any exception from the
       // try block.
       DialogHandler clientDialog =null;
       try{
            
           if ( Tracer.isDebugEnabled() ) Tracer.debug( "fetchDelivery - msgId:" + msgId + " intermed:" + intermed.getUri() );
           
            // initialize the dialog ...
            initDialog( clientDialog =new DialogHandler( recipient, intermed, new HttpTransport() ) );

            //DEBUG:
            if ( Tracer.isDebugEnabled() ) Tracer.debug( "send FetchDelivery:" );
            FetchDelivery fetchDel = new FetchDelivery( clientDialog );
            //select by message id
            fetchDel.setSelectionMode( 0 );
            fetchDel.setSelectionRule( msgId );

            ResponseToFetchDelivery rsp2FetchDel;
            debugAndCheckResponse( rsp2FetchDel = fetchDel.send(), "FetchDelivery" );
            

            //build the OSCI message...
            Element root =  DocumentHelper.createElement( "OSCIMessage" );
            // The message ID comes from the response, not from the msgId parameter.
            root.addAttribute( "msgId",rsp2FetchDel.getMessageId() );
            Element subject =   DocumentHelper.createElement( "Subject" );
            // A null subject is written as an empty Subject element, so the element is always
            // present.
            subject.setText( rsp2FetchDel.getSubject() == null? "" :rsp2FetchDel.getSubject() );
            root.add( subject);//set the OSCI message subject...

            Document osciMessage =  DocumentHelper.createDocument( root );
          
            //use a treeset to iterate trough a sorted list of content containers
            //because the containers have to be output in a defined order 
            //we use the contentcontainer wrapper class (SortableContainer) which defines the comparable interface
            //to sort these contentContainers in a treeset..
            TreeSet<SortableContainer> sortedContainers =  new  TreeSet<SortableContainer>();
            
            //DEBUG:
            if ( Tracer.isDebugEnabled()) Tracer.debug( "get non encrypted containers:" );
            
            for( ContentContainer contentContainer:rsp2FetchDel.getContentContainer( ) ){
                sortedContainers.add( new SortableContainer( contentContainer));
            }
            
            //DEBUG:
            if ( Tracer.isDebugEnabled()) Tracer.debug( "get encrypted OSCI data:" );
            
            for(EncryptedDataOSCI encryptedData:rsp2FetchDel.getEncryptedData( )){
                // Decrypted and plain containers go into one set, so the output follows the
                // lexical order of their refIDs rather than the order they were sent in or their
                // encryption. For example, "c10" sorts before "c2".
                sortedContainers.add( new SortableContainer(encryptedData.decrypt(reader)));
            }
            
            //iterate through the sorted content containers.
            if ( Tracer.isDebugEnabled()) Tracer.debug( "add sorted containers to output message:" );
            for ( SortableContainer sortableContainer :  sortedContainers  ){
                addContainerDataToOSCIMessgae( sortableContainer.container, root );
            }
            
            //DEBUG:
            if ( Tracer.isDebugEnabled() ) Tracer.debug( "fetchDelivery DONE. msg:"+ osciMessage.asXML() );
            return osciMessage;
            
        }finally{
           
           //in any case, we exit the dialog...
           exitDialog(clientDialog);
        }
    }

    /**
     * this method calls the OSCI fetchProcessCard method to get the process cards
     * of the messages not yet received by the recipient
     * @param recipient
     * @return the response to the fetch process card request
     * @throws java.security.GeneralSecurityException
     * @throws java.io.IOException
     * @throws de.osci.osci12.OSCIException
     * @throws com.velnonex.ibis.utils.VelnonexException
     */
    public ResponseToFetchProcessCard getAllMyMessageIds( Originator recipient) throws GeneralSecurityException, IOException, OSCIException, VelnonexException {
       DialogHandler clientDialog =null ;
       try{
            
           if ( Tracer.isDebugEnabled() ) Tracer.debug( "getMessages - intermed:" + intermed.getUri() );
           
            // initialize the dialog ...
            initDialog( clientDialog =new DialogHandler( recipient, intermed, new HttpTransport() ) );

            if ( Tracer.isDebugEnabled() ) Tracer.debug( "FetchProcessCard:" );

            //select the process cards by date...
            FetchProcessCard fetchPC = new FetchProcessCard(clientDialog);
            // With selection mode 1, the selection rule is read as a date.
            fetchPC.setSelectionMode(1);
            //the selection date is 32 days ago...
            GregorianCalendar selectionDate = new GregorianCalendar();
            // This is the current time minus 32 calendar days, with the time of day kept.
            selectionDate.add(Calendar.DATE, -32);
            XMLGregorianCalendar selDate = createXMLDate(selectionDate);
            
            // The date is passed in XML Schema lexical form, including the zone offset. If
            // createXMLDate returned null, toString throws a NullPointerException here.
            String selectionDateStr = selDate.toString();
            fetchPC.setSelectionRule( selectionDateStr );
            fetchPC.setRoleForSelection(0);
            // Only process cards without a recorded reception are returned.
            fetchPC.setSelectNoReceptionOnly( true );
                 
            ResponseToFetchProcessCard rsp2FetchProcCard;
            debugAndCheckResponse( rsp2FetchProcCard = fetchPC.send(), "FetchProcessCard" );
             
            return rsp2FetchProcCard;
            
        }finally{
           
           //in any case, we exit the dialog... 
           exitDialog(clientDialog);
        }
    }
    
    /**
     * this method handles each container node to construct an OSCIMessage 
     * which will be returned with the client.
     * @param contentContainer the contentcontainer where we add
     * @param osciMessageRoot the root element where we add the <Conatainer> element / base64 encoded contend data ...
     * @throws java.io.IOException
     * @throws de.osci.osci12.encryption.OSCICipherException
     */
    private void addContainerDataToOSCIMessgae(ContentContainer contentContainer, Element osciMessageRoot) throws IOException, OSCICipherException{
        
        //DEBUG
        if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle container of refID:" + contentContainer.getRefID() + "\n" );
        
        //NOTE: we can only add attachments or content
        Element container =  DocumentHelper.createElement("Conatainer");
        osciMessageRoot.add( container );
        // A container without a refID gets no name attribute.
        if ( StringUtil.isSet( contentContainer.getRefID() )) container.addAttribute( "name", contentContainer.getRefID() );
        
        //handle content nodes:
        if ( contentContainer.getContents() != null ){
            for (Content content: contentContainer.getContents()){  
                Element contentNode =  DocumentHelper.createElement( "Content" );
                if ( StringUtil.isSet( content.getRefID() )){
                    //DEBUG
                    if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle contend of refID:" + content.getRefID() );
                    contentNode.addAttribute( "name", content.getRefID() );
                } 
                //DEBUG
                if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle contend" );
                // Content elements with empty data are left out entirely. Attachment elements are
                // always added, even when they are empty.
                if ( StringUtil.isSet( content.getContentData() )){
                    contentNode.setText( content.getContentData() );
                    container.add( contentNode );
                }
            }
        }
        
        
        if ( contentContainer.getAttachments() != null ){
            for(Attachment attachment: contentContainer.getAttachments()){
                Element attachmentNode =  DocumentHelper.createElement( "Attachment" );
                byte[] attachmentData = readStreamBytes(  attachment.getStream() ) ;
                if ( StringUtil.isSet( attachment.getRefID() )){
                   //DEBUG
                   if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle attachment of refID:" + attachment.getRefID() );
                   attachmentNode.addAttribute( "name",attachment.getRefID() );
                }
                //DEBUG
                if ( Tracer.isDebugEnabled() ) Tracer.debug( "handle attachment" );
                  if ( attachmentData.length > 0 ){
                    attachmentNode.setText( new String( Encoder.encode( attachmentData ) )  );
                  }
                  container.add( attachmentNode );
            }
        }
    }
  
    /**
     * reads all bytes of the given stream.
     */
    private static byte[] readStreamBytes( InputStream in ) throws IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ( ( read = in.read( buffer ) ) != -1 ) out.write( buffer, 0, read );
        return out.toByteArray();
    }

    /**
     * this method terminates the dialog which was initialised
     * with the intermed. We log all dialog feedbacks.
     * @param clientDialog the dialog to terminate
     * @throws java.security.NoSuchAlgorithmException
     * @throws com.velnonex.ibis.utils.VelnonexException
     * @throws java.io.IOException
     * @throws de.osci.osci12.OSCIException
     */
    public void exitDialog( DialogHandler clientDialog ) throws NoSuchAlgorithmException, VelnonexException, IOException, OSCIException{

        if ( Tracer.isDebugEnabled() ) Tracer.debug( "exit dialog:" );
    
        // A null dialog is only logged, so the finally blocks of the fetch methods do not fail
        // when the handler was never created.
        if ( clientDialog !=null){
            ExitDialog exitDialog     = new ExitDialog( clientDialog );
            debugAndCheckResponse( exitDialog.send(), "Exit Dialog" );
        }
        else{
             if ( Tracer.isDebugEnabled() ) Tracer.debug( "exit dialog - dialog was null" );
        }   
    }
    
    /**
     * this method initializes the dialog with the intermed. We log all dialog feedbacks.
     * @param clientDialog
     * @throws java.security.NoSuchAlgorithmException
     * @throws com.velnonex.ibis.utils.VelnonexException
     * @throws java.io.IOException
     * @throws de.osci.osci12.OSCIException
     */
    public void initDialog(DialogHandler clientDialog ) throws NoSuchAlgorithmException, VelnonexException, IOException, OSCIException{

        if ( Tracer.isDebugEnabled() ) Tracer.debug( "init Dialog:" );
    
        if ( clientDialog !=null){
            InitDialog initDialog = new InitDialog( clientDialog );  
            debugAndCheckResponse( initDialog.send(), "init Dialog" );
        }
        else{
            // The fetch methods always pass a new handler, so this only catches direct callers
            // that pass null.
            throw new VelnonexException( "init Dialog failed - dialog is null." );
        }   
    }
   
    /**
     * logs the feedback of the response and throws an exception if the
     * first feedback code is neither a success code nor 9803 / 9804.
     */
    public void debugAndCheckResponse( OSCIResponseTo response,String debugPrefix) throws VelnonexException{
        
        String[][] feedbackArray = response.getFeedback();
    
        //DEBUG:
        if ( Tracer.isDebugEnabled() ){
            for ( String[] feedback:feedbackArray ){
                for ( String line: feedback )Tracer.debug( "response:" + line );
            }
        }
        // Only the first feedback entry decides the outcome, and its second field is the code. Any
        // code starting with "0" passes, as do 9803 and 9804. An empty feedback array throws
        // ArrayIndexOutOfBoundsException instead of VelnonexException.
        if (feedbackArray[0][1].startsWith("0")
            || feedbackArray[0][1].equals("9803")
            || feedbackArray[0][1].equals("9804")){
            //DEBUG
            if ( Tracer.isDebugEnabled() ) Tracer.debug( debugPrefix + " OK:" + feedbackArray[0][1]);
        }
        else{
            StringBuilder errorMessage =  new StringBuilder("Error in " + debugPrefix + "\n" +"osci error code: " + feedbackArray[0][1]);
            String osciErrorCode = feedbackArray[0][1];
            if ( StringUtil.isSet(osciErrorCode)){
                // ResourceBundle.getString throws MissingResourceException for a code with no
                // entry in the bundle, and that exception replaces the VelnonexException built
                // above.
                String osciErrorMessage =  osciErrorMessages.getString( osciErrorCode.trim()  );
                if ( StringUtil.isSet( osciErrorMessage ) )      errorMessage.append( "\nosci error message: ") .append( osciErrorMessage);
            }
            throw new VelnonexException(errorMessage.toString());
        }   
    
    }
    
    /**
     * Converts a GregorianCalendar to an XMLGregorianCalendar with a new DatatypeFactory. Returns
     * null when no factory can be created.
     */
    private static XMLGregorianCalendar createXMLDate(GregorianCalendar date)
    {
        XMLGregorianCalendar xmlDate = null;
        try {
            DatatypeFactory dataFactory = DatatypeFactory.newInstance();
            xmlDate = dataFactory.newXMLGregorianCalendar(date);
        } catch (DatatypeConfigurationException e) {
            // On failure this only prints the stack trace and returns null; callers must cope with
            // the null.
            e.printStackTrace();
        }
        return xmlDate;
    }
    
    
   
}
