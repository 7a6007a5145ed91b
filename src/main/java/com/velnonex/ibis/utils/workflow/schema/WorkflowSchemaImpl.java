package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * Schema entry of a workflow. The XSD is parsed lazily from either the remote location or the
 * local copy content, and the result is kept in the one xsdDocument instance.
 */
public class WorkflowSchemaImpl implements WorkflowSchema {

    private static final long serialVersionUID = 1L;

    /** {@link IBISTracer} instance to trace output */
    private static final IBISTracer Tracer = IBISTracer.getTracer( WorkflowSchemaImpl.class );

    public static final String LOCAL_SCHEMA_VIRTUALPATH_PREFIX = "inubitworkflowschema:///";

    private String location;

    private String namespace;

    /**
     * Never replaced: new content is copied in with setFrom, so any holder of this reference sees
     * reloads.
     */
    private final XsdDocument xsdDocument;
    private final WorkflowSchemaLocator xsdLocator;

    /** 
     * the xsd document has been parsed 
     * (not nesseceraly with success and not necessaraly in the current version) 
     */
    private boolean xsdParsed = false;
    /**
     * Gates getXsdDocument: while false it returns null, even after a parse attempt.
     */
    private boolean xsdParsedWithNoErrors = false;
    private String xsdParsingErrors;

    /**
     * only used if isLocalCopy is set to true or location is just a file name
     */
    private String localXsdCopyContent = null;

    /**
     * if this is set to true, then the localXsdCopyContent is used to load the xsd 
     */
    private boolean isLocalCopy = false;
    
    /**
     * the version stored in the local copy (only used when isLocalCopy set to true)
     */
    private String localCopyVersion = null;


    /**
     * setup a new WorkflowSchemaImpl without local xsd content;
     * it is treated as local copy if the location is a plain file name
     * 
     * @param location
     * @param namespace
     * @param xsdLocator
     */
    public WorkflowSchemaImpl( String location, String namespace, WorkflowSchemaLocator xsdLocator ) {
        this.location = location;
        this.namespace = namespace;
        this.xsdLocator = xsdLocator;
        // A plain file name has no remote source, so only local content can ever supply it.
        this.isLocalCopy = StringUtil.isPlainFileName( location );

        this.xsdDocument = XsdHelper.createDocument();
        initEmptyXsdDocument( this.xsdDocument, location, xsdLocator );
    }

    /**
     * set up a new WorkflowSchema possibly using the given 
     * <code>localXsdCopyContent</code> to load the schema
     * 
     * @param location
     * @param namespace
     * @param localXsdCopyContent - if not null or if location is a "pure" filename the given xsdData will be used to load the schema; otherwise the schema will be loaded from the location
     * @param localCopyVersion - the repository version of the local copy (only kept if this is a local copy and location starts with "inubitrepository:")
     * @param xsdLocator
     */
    public WorkflowSchemaImpl( String location, String namespace, String localXsdCopyContent, String localCopyVersion, WorkflowSchemaLocator xsdLocator ) {
        this( location, namespace, xsdLocator );
        this.localXsdCopyContent = localXsdCopyContent;
        // Recomputed after the chained constructor, because only here is it known whether content
        // was given.
        this.isLocalCopy = localXsdCopyContent != null || StringUtil.isPlainFileName( location );
        if ( isLocalCopy && isUsingRepositoryURL() ){
            // For non-repository locations or non-local copies the version stays null.
            this.localCopyVersion = localCopyVersion;
        }
    }

    private static void initEmptyXsdDocument( XsdDocument emptyXsd, String location, XsdLocator xsdLocator ) {
        setDocumentBaseURIOnDocument( emptyXsd, location, xsdLocator );
        emptyXsd.setXsdLocator( xsdLocator );
    }

    /**
     * set base URI on xsdDocument <strong>if</strong> schema location is set
     * 
     * @param xsdDocument
     * @param location
     * @param xsdLocator
     */
    private static void setDocumentBaseURIOnDocument( XsdDocument xsdDocument, String location, XsdLocator xsdLocator ){
        // With an unset location the document keeps whatever URI it already had.
        if ( StringUtil.isSet( location )){
            URI schemaURI = getSchemaURI( location, xsdLocator );
            if ( schemaURI != null ){
                xsdDocument.setURI( schemaURI );
            }
        }
    }
    
    private static String getFileNameFromLocation( String location ){
        if ( location == null ){
            return null;
        }
        else {
            // lastIndexOf gives -1 without a slash, so the whole location is returned.
            // "inubitrepository:/a/b.xsd" gives "b.xsd", "b.xsd" gives "b.xsd".
            return location.substring( location.lastIndexOf( '/' ) + 1 );
        }
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getXsdParsingErrors()
     */
    public String getXsdParsingErrors() {
        // Never null, so callers can concatenate it directly.
        return ( xsdParsingErrors != null ) ? xsdParsingErrors : "";
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getFileName()
     */
    public String getFileName() {
        return getFileNameFromLocation( getLocation() );
    }
    
    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#setLocation(java.lang.String)
     */
    public void setLocation( String location ) {
        this.location = location;
        // Keeps the base URI in step with the location so relative imports resolve against the new
        // place.
        setDocumentBaseURIOnDocument();
    }

    public String getLocation() {
        return location;
    }

    /**
     * note, this will return targetNamespace of the xsd document after the xsd document 
     * has been successfully parsed. 
     * 
     * otherwise the userdefined namespace will be returned (or the empty string if it is not set)
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getNamespace()
     */
    public String getNamespace() {
        // see if namespace has changed after xsd has been read
        if ( xsdParsedWithNoErrors && namespace != null && !namespace.equals( xsdDocument.getTargetNamespaceURI() ) ){
            // Getter with a side effect: after a clean parse the document's target namespace
            // overwrites the user-defined one.
            Tracer.debug( "getNamespace() #"+hashCode()+": namespace changed; from " + namespace + " to " + xsdDocument.getTargetNamespaceURI() );
            // after reading we get the real namespace
            namespace = xsdDocument.getTargetNamespaceURI();
        }
        
        if ( namespace == null ){
            Tracer.debug( "getNamespace() #"+hashCode()+": namespace was null; setting it to the empty string" );
            namespace = "";
        }
        return namespace;
    }
    
    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#isReadOnly()
     */
    public boolean isReadOnly() {
        // Only local copies are editable; committing or discarding makes the schema read-only
        // again.
        return !isLocalCopy;
    }

    /**
     * true if location starts with "inubitrepository:"
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#isUsingRepositoryURL()
     */
    public final boolean isUsingRepositoryURL() {
        // Requires a non-null location, otherwise this throws NullPointerException.
        return location.startsWith( "inubitrepository:" );
    }

    /**
     * returns the tag name if location is an inubitrepository: URL and - if no tag is given - the tag name of the default-locator
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getTagName()
     */
    public String getTagName(){
        if ( !isUsingRepositoryURL() ){
            return null;
        } else {
            // A tag in the URL takes precedence over the locator's tag.
            String tagName = UrlUtil.getURLParam( location, "tag" );
            if ( StringUtil.isNotSet( tagName ) ){
                tagName = this.xsdLocator.getTagName();
            }
            return tagName;
        }
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getRepositoryObject()
     *
     */
    public RepositoryObject getRepositoryObject() {
        if ( !isUsingRepositoryURL() ){
            return null;
        }

        String repositoryFilePath = RepositoryUtils.getRepositoryFilePath( location );
        String tagName = getTagName();
        
        try {
            return GenericRepositoryAccess.getInstance().getRepositoryObjectByPath( repositoryFilePath, tagName );
        }
        catch ( VelnonexException e ){
            // Lookup failures are only logged; callers get null as for non-repository locations.
            Tracer.error( "Error getting repository file "+repositoryFilePath+" (ClientMode)", e );
        }
        return null;
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getLocalCopyVersion()
     */
    public String getLocalCopyVersion() {
        return this.localCopyVersion;
    }
    
    /**
     * saves this local as a new version
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#commitLocalCopy(java.lang.String)
     */
    public void commitLocalCopy( String commitComment ) throws VelnonexException {
        // Silently does nothing unless this is a repository-based local copy.
        if ( !isUsingRepositoryURL() ){
            return;
        }
        if ( !isLocalCopy ){
            return;
        }
        String repositoryFilePath = RepositoryUtils.getRepositoryFilePath( this.location );
        String tagName = getTagName();
        try {
            RepositoryObject repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObjectByPath( repositoryFilePath, tagName );
            // Saves whatever getXsdDocumentInputStream yields: the parsed document if parsing
            // succeeded, otherwise the raw local content.
            GenericRepositoryAccess.getInstance().saveRepositoryObject( repositoryObject, getXsdDocumentInputStream(), commitComment );
        }
        catch ( VelnonexException e ){
            // isLocalCopy stays true on failure, because the reset below is never reached.
            throw new VelnonexException( "Exception while creating new version", e );
        }
        
        // set isLocalCopy to false
        this.isLocalCopy = false;
    }

    /**
     * reads the current repository version, sets the in-use flag and marks this schema as local copy
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#createLocalCopy()
     */
    public void createLocalCopy(){
        Tracer.debug( "createLocalCopy()" );
        if ( this.isLocalCopy ){
            return;
        }

        String repositoryFilePath = RepositoryUtils.getRepositoryFilePath( this.location );
        String tagName = getTagName();
        try {
            // The version is read before the in-use flag is set, and the local fields change only
            // if both calls succeed. A failure leaves this object unchanged.
            String version = GenericRepositoryAccess.getInstance().getVersion( repositoryFilePath, tagName );
            GenericRepositoryAccess.getInstance().setInUse( repositoryFilePath, true );
            this.localCopyVersion = version;
            // The document is loaded from the location first and xsdParsed is not reset, so the
            // parsed document becomes the local copy's content.
            getXsdDocument();
            this.isLocalCopy = true;
        }
        catch ( VelnonexException e ) {
            Tracer.warn( "createLocalCopy() error creating local copy", e );
        }
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#discardLocalCopy(boolean)
     */
    public void discardLocalCopy( boolean unsetInUseFlag ) {
        if ( !isUsingRepositoryURL() ){
            return;
        }
        if ( !isLocalCopy ){
            return;
        }
        if ( unsetInUseFlag ){
            try {
                String repositoryFilePath = RepositoryUtils.getRepositoryFilePath( this.location );
                GenericRepositoryAccess.getInstance().setInUse( repositoryFilePath, false );
            }
            catch ( Exception e ){
                Tracer.warn( "Error unsetting in-use flag", e );
            }
        }
        // the schema will be reloaded on next access
        this.isLocalCopy = false;
        this.localXsdCopyContent = null;
        // With isLocalCopy now false, the next getXsdDocument reloads from the location, dropping
        // unsaved edits.
        this.xsdParsed=false;
        this.xsdParsedWithNoErrors=false;
        this.xsdParsingErrors=null;
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#isLocalCopy()
     */
    public boolean isLocalCopy() {
        return this.isLocalCopy;
    }

    /**
     * Creates a copy of the schema that uses the given locator.
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#copy(WorkflowSchemaLocator)
     */
    public WorkflowSchema copy( WorkflowSchemaLocator xsdLocatorCopy ) {
        // Serializes the parsed document so edits made since loading carry over into the copy.
        if ( this.isLocalCopy && this.xsdParsedWithNoErrors ){
            return new WorkflowSchemaImpl( this.getLocation(), this.getNamespace(), XmlUtil.serialize( xsdDocument.getXmlDefinition() ), this.localCopyVersion, xsdLocatorCopy );
        }
        else {
            // Raw content may be null here; the copy is then a local copy only if the location is
            // a plain file name.
            return new WorkflowSchemaImpl( this.getLocation(), this.getNamespace(), this.localXsdCopyContent, this.localCopyVersion, xsdLocatorCopy );
        }
    }

    /**
     * gets a list containing the {@link #xsdDocument} of this schema, or an empty list if it could not be parsed
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getXsdDocuments()
     */
    public List<XsdDocument> getXsdDocuments() {
        List<XsdDocument> xsdDocs = new ArrayList<XsdDocument>();

        if ( getXsdDocument() != null ){
            xsdDocs.add( getXsdDocument() );
        }

        return xsdDocs;
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getXsdDocument()
     */
    public XsdDocument getXsdDocument() {
        // Only one load attempt is made; a failure is cached until unloadReferencedSchema or
        // discardLocalCopy resets xsdParsed.
        if ( !this.xsdParsed ){
            if ( isLocalCopy ){
                loadLocalCopyXsdDocument();
            }
            else {
                loadExternalXsdDocument();
            }
            this.xsdParsed = true;
        }
        return ( this.xsdParsedWithNoErrors ) ? this.xsdDocument : null;
    }

    private void loadLocalCopyXsdDocument(){
        // Empty content records an error and leaves the current xsdDocument untouched.
        if ( StringUtil.isNotSet( this.localXsdCopyContent ) ){
            Tracer.warn( "loadLocalCopyXsdDocument() no local xsd data given" );
            this.xsdParsingErrors = "schema is empty";
            return;
        }
        try {
            Document schema = XmlUtil.getDocument( new StringReader( this.localXsdCopyContent ) );
            
            // Parsed into a separate document first, so a parse exception leaves xsdDocument as it
            // was.
            XsdDocument newXsdDoc = XsdHelper.createDocument( schema );
            
            // set locator, baseURI
            newXsdDoc.setXsdLocator( this.xsdLocator );
            newXsdDoc.setURI( getSchemaURI() );
            
            // setFrom keeps the existing instance; see the field comment.
            this.xsdDocument.setFrom( newXsdDoc );
            setReadSuccessful();
        }
        catch ( VelnonexException e ) {
            this.xsdParsingErrors = e.getFormattedMessageForLog();
        } 
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getSchemaURI()
     */
    public URI getSchemaURI() {
        return getSchemaURI( this.location, this.xsdLocator );
    }

    private static URI getSchemaURI(String location, XsdLocator xsdLocator) {
        String locationToUse = location;
        // Must match the URI built for scheme-less imports in
        // WorkflowSchemaLocator.getMatchingWorkflowSchema, or imports of local schemas are not
        // found.
        if ( StringUtil.isPlainFileName( location ) ){
            locationToUse = LOCAL_SCHEMA_VIRTUALPATH_PREFIX + location;
        }
        return xsdLocator.resolveImportURI( null, locationToUse, null );
    }
    
    private void loadExternalXsdDocument(){
        // No remote source exists for a plain file name, so this is recorded as a parse error.
        if ( StringUtil.isPlainFileName( this.location ) ){
            Tracer.warn( "loadExternalXsdDocument() can not load "+this.location );
            this.xsdParsingErrors = "can not load "+this.location;
            return;
        }
        
        try {
            URI schemaURI = getSchemaURI();
            // toURL throws MalformedURLException for schemes without a URL handler; that is stored
            // as the parse error.
            Document schema = XmlUtil.getDocument( schemaURI.toURL().openStream() );

            // create new instance to see if we have errors
            XsdDocument newXsdDoc = XsdHelper.createDocument( schema );
            
            // set locator, baseURI
            newXsdDoc.setXsdLocator( this.xsdLocator );
            newXsdDoc.setURI( schemaURI );

            this.xsdDocument.setFrom( newXsdDoc );
            setReadSuccessful();
        }
        catch ( MalformedURLException e ){
            this.xsdParsingErrors = e.getMessage();
        } 
        catch ( VelnonexException e ) {
            this.xsdParsingErrors = e.getFormattedMessageForLog();
        } 
        catch ( IOException e ) {
            this.xsdParsingErrors = e.getMessage();
        }
    }
    
    /**
     * returns inputstream of the current document
     * not necessaraly the local copy!
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getXsdDocumentInputStream()
     */
    public InputStream getXsdDocumentInputStream() {
        // Order of preference: parsed document, then raw local content, then the remote location.
        // Null when none applies or opening fails.
        if ( this.xsdParsedWithNoErrors ){
            return XmlUtil.documentToInputStream( this.xsdDocument.getSchemaXmlDefinition() );
        }
        else if ( this.localXsdCopyContent != null ){
            // Encoded with the platform default charset.
            return new ByteArrayInputStream( this.localXsdCopyContent.getBytes() );
        }
        else if ( !StringUtil.isPlainFileName( this.location ) ) {
            try {
                // use the XsdLocator to resolve import and form a proper URIs (important for repositoryUrl)
                URI locationURI = this.xsdLocator.resolveImportURI( null, this.location, this.namespace );
                URL locationURL = locationURI.toURL();
                return locationURL.openStream();
            } catch ( MalformedURLException e ) {
                Tracer.warn( "getXsdDocumentInputStream()", e );
            } catch ( IOException e ) {
                Tracer.warn( "getXsdDocumentInputStream()", e );
            }
        }
        return null;
    }

    /**
     * this will set the given schema object as the new tree model for this XSD
     * 
     * the given schemaDocument should be rooted at the w3c.xml-schema element!
     * 
     * @param schemaDocument
     * @throws XsdException 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#setSchemaDocument(org.dom4j.Document)
     */
    public void setSchemaDocument( Document schemaDocument ) throws XsdException {
        // Built separately so an XsdException leaves the current document untouched.
        XsdDocument newXsdDocument = XsdHelper.createDocument( schemaDocument );
        if ( newXsdDocument != null ){

            // set locator before setting the document!
            // so resolveImport and getImportedDocument calls will later be done by the 
            // proper locator
            newXsdDocument.setXsdLocator( this.xsdLocator );
            
            // After setFrom the document has no matching base URI, so it is set right below.
            this.xsdDocument.setFrom( newXsdDocument );
            
            // set baseURI
            setDocumentBaseURIOnDocument();
            
            // Must run before checkIfNamespaceChanged, which only acts when xsdParsedWithNoErrors
            // is true.
            setReadSuccessful();
            
            // see if namespace has changed
            checkIfNamespaceChanged();
        }
        else {
            Tracer.warn( "setSchemaDocument() newXsdDocument is null" );
        }
    }
    
    private void checkIfNamespaceChanged(){
        if ( this.xsdParsedWithNoErrors && this.namespace != null && !this.namespace.equals( this.xsdDocument.getTargetNamespaceURI() ) ){
            Tracer.debug( "checkIfNamespaceChanged() "+this+": namespace changed; from " + this.namespace + " to " + this.xsdDocument.getTargetNamespaceURI() );
            // after reading we get the real namespace
            this.namespace = this.xsdDocument.getTargetNamespaceURI();
        }
    }

    /**
     * Clears the raw content so the parsed document is the single source for serialization and
     * commit.
     */
    private void setReadSuccessful(){
        // from now on this should be the same as this.xsdDocument
        this.localXsdCopyContent = null;
        
        this.xsdParsed = true;
        this.xsdParsedWithNoErrors = true;
        this.xsdParsingErrors = null;
    }
    
    /**
     * set base URI on {@link #xsdDocument} <strong>if</strong> schema location is set
     */
    private void setDocumentBaseURIOnDocument(){
        setDocumentBaseURIOnDocument( this.xsdDocument, this.getLocation(), this.xsdLocator );
    }

    /**
     * reset the parse state so later calls to getXsdDocument() will reload and reparse the schema
     * 
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#unloadReferencedSchema()
     */
    public void unloadReferencedSchema() {
        // Local copies are kept, because their raw content was cleared after parsing and a reload
        // would lose the edits.
        if ( this.isLocalCopy ){
            return;
        }
        
        this.xsdParsed = false;
        this.xsdParsedWithNoErrors = false;
        this.xsdParsingErrors = null;

        // no need to clear this.xsdDocument -> after reading a new one will be set in there
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#asDom4JElement()
     */
    public Element asDom4JElement() {
        Element schemaElement = DocumentHelper.createElement( "Schema" );
        schemaElement.addAttribute( "location", getLocation() );
        schemaElement.addAttribute( "namespace", getNamespace() );
        if ( this.isLocalCopy ){
            Tracer.debug("asDom4JElement() isLocalCopy");
            // Raw content is preferred, so an unparsed local copy is persisted without parsing it.
            if ( this.localXsdCopyContent != null ){
                schemaElement.setText( this.localXsdCopyContent );
            }
            else if ( this.xsdParsedWithNoErrors ){
                schemaElement.setText( XmlUtil.serialize( this.xsdDocument.getSchemaXmlDefinition() ) );
            }
            else {
                Tracer.warn( "isLocalCopy set to true but local Xsd is empty" );
            }
            if ( isUsingRepositoryURL() ){
                // The value is null unless the version was kept by the constructor or
                // createLocalCopy.
                schemaElement.addAttribute( "localVersion", getLocalCopyVersion() );
            }
        }
        return schemaElement;
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#asW3cDomElement(org.w3c.dom.Document)
     */
    public org.w3c.dom.Element asW3cDomElement(org.w3c.dom.Document document) {
        org.w3c.dom.Element schemaElement = document.createElement( "Schema" );
        schemaElement.setAttribute( "location", getLocation() );
        schemaElement.setAttribute( "namespace", getNamespace() );
        if ( this.isLocalCopy ){
            if ( this.localXsdCopyContent != null ){
                schemaElement.appendChild( document.createTextNode( this.localXsdCopyContent ) );
            }
            else if ( this.xsdParsedWithNoErrors ){
                schemaElement.appendChild( document.createTextNode( XmlUtil.serialize( this.xsdDocument.getSchemaXmlDefinition() ) ) );
            }
            else {
                Tracer.warn( "isLocalCopy set to true but local Xsd is empty" );
            }
            if ( isUsingRepositoryURL() ){
                schemaElement.setAttribute( "localVersion", getLocalCopyVersion() );
            }
        }
        return schemaElement;
    }
    
    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getComplexTypeArray()
     */
    public Map<String, XsdComplexTypeTopLevel> getComplexTypeArray() {
        // Reads xsdDocument directly without loading; call getXsdDocument first to get the parsed
        // definitions.
        return this.xsdDocument.getDefinedBits().getComplexTypes();
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getElementArray()
     */
    public Map<String, XsdElementTopLevel> getElementArray() {
        return this.xsdDocument.getDefinedBits().getElements();
    }

    /**
     * @see com.velnonex.ibis.utils.workflow.schema.WorkflowSchema#getSimpleTypeArray()
     */
    public Map<String, XsdSimpleTypeTopLevel> getSimpleTypeArray() {
        return this.xsdDocument.getDefinedBits().getSimpleTypes();
    }
    
    /**
     * converts the root element of the xsd document into a W3C DOM node
     */
    @SuppressWarnings("deprecation")
    public Node getDomNode(){
        // Does not trigger loading either; it reflects the current document state.
        return XmlW3CUtil.convertFrom( this.xsdDocument.getXmlDefinition().getRootElement(), true );
    }

    @Override
    public String toString() {
        // Reads the fields directly so logging does not trigger getNamespace's side effect.
        return "[WorkflowSchemaImpl #"+hashCode()+"; location: "+this.location+"; namespace: "+this.namespace+"; xsdParsed:"+this.xsdParsed+"; xsdParsedWithNoErrors:"+this.xsdParsedWithNoErrors+"]";
    }

}
