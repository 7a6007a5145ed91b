/*
 * Static helpers whose string, number and DOM arguments and results let a stylesheet call them for
 * string handling, XML conversion, encoding, random numbers, EDI ids, variable storage and error
 * raising. The main path turns a URL-encoded form request into a dom4j tree under
 * Form/Response/Panel, either flat (htmlRequest2XML) or split into numbered Group elements
 * (htmlRequest2groupedXML). add, add_grouped, addWithPath and addText place the elements, and
 * stringToBranch parses the serialised tree back into a W3C DocumentFragment. Most encoding
 * helpers come in pairs: the short form fixes UTF-8 and turns UnsupportedEncodingException into an
 * empty string, while the long form rejects a null encoding. The only shared mutable state is the
 * public static throwIOException flag.
 */
package com.velnonex.ibis.xsltext;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.edi.util.EDIUtilsIDFileHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.utils.IBISTaskAjaxHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;
import com.velnonex.ibis.utils.variablestorage.VariableStorageManager;
import com.velnonex.ibis.utils.variablestorage.VariableStorageManagerFactory;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.apache.xerces.parsers.DOMParser;
import org.dom4j.DocumentHelper;
import org.dom4j.QName;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * helper methods to be used within an XSLT
 *
 *
 */
public class Misc {
    /**
     * Class-wide logger used for debug traces of the request string and for errors swallowed by
     * the request and validation conversions.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(Misc.class);
    /**
     * Error key of the outer VelnonexException that the two-argument throwVelnonexException wraps
     * around the unlocalized inner exception.
     */
    public static final String ERROR_FROM_MISC_THROW_VELNONEX_EXCEPTION = "ErrorFromMiscThrowVelnonexException";
    /**
     * Public mutable flag shared by every caller; in this class it is only written by
     * decodeToString, which sets it to false and never sets it back.
     */
    public static boolean throwIOException = true;

    /**
     * create a uuid
     *
     */
    public static String guid() {
        // Delegates entirely to GUIDGenerator; a new identifier string is produced on every call.
        return GUIDGenerator.createGUID();
    }

    /**
     * get the position of a subString in a string without exceptions
     */
    public static int indexOf( String value, String searchValue ) {
        // Unset text or an unset search string yields -1, the same value String.indexOf gives for
        // "not found", so callers need only one check.
        try {
            if ( !StringUtil.isSet( value ) || !StringUtil.isSet( searchValue ) )
                return -1;
            return value.indexOf( searchValue );
        } catch ( Exception e ) {
            // Any runtime failure is reported as -1 as well, so this method never throws.
            return -1;
        }
    }

    /**
     * get the position of a subString in a string without exceptions
     */
    public static int indexOf( String value, int searchCharacter ) {
        // Same contract as the String overload, but searches for a single character code, e.g.
        // indexOf("a=b", 61) finds '=' at position 1.
        try {
            if ( !StringUtil.isSet( value ) )
                return -1;
            return value.indexOf( searchCharacter );
        } catch ( Exception e ) {
            return -1;
        }
    }

    /**
     * get the character at a specific position
     */
    public static char charAt( String value, int index ) {
        try {
            // Unset text gives the char 0; an index outside 0..length-1 makes charAt throw, which
            // the catch below also turns into 0, so a result of 0 cannot tell "missing" from "out
            // of range".
            if ( !StringUtil.isSet( value ) )
                return 0;
            return value.charAt( index );
        } catch ( Exception e ) {
            return 0;
        }
    }



    /**
     * replace a substring in a string
     */
    public static String replace(String source, String substringToBeReplaced, String substringReplacement) {
       // Both the search and the replacement text go through getValidString before
       // StringUtil.replace does the work; source is passed on unchanged.
       substringToBeReplaced = StringUtil.getValidString(substringToBeReplaced);
       substringReplacement = StringUtil.getValidString(substringReplacement);
       return StringUtil.replace(source, substringToBeReplaced, substringReplacement);
    }

    /**
     * convert an XML branch to string using Java Transform API
     */
    public static String branchToString( Node node ) throws TransformerException {
        // A null encoding leaves the choice of serialisation encoding to
        // ISFunctions.convertToString.
        return branchToString( node, null );
    }

    /**
     * convert an XML branch to string using Java Transform API.
     * Set encoding for serialisation.
     */
    public static String branchToString( Node node, String encoding ) throws TransformerException {
        return ISFunctions.convertToString(node, encoding);
    }

    /**
     * Returns the namespace aware XPath of the given node.
     */
    public static String getXpath(Node node, String unique) {
        // The unique argument is passed on unchanged to XmlW3CUtil.getXPathNS, which builds the
        // namespace-aware path.
        return XmlW3CUtil.getXPathNS(node, unique);
    }

    /**
     * convert xml string to branch
     */
    public static DocumentFragment stringToBranch( String xmlString ) throws IOException, SAXException {
        // Parses the text with Xerces and returns its first top-level node inside a
        // DocumentFragment owned by the parsed document; htmlRequest2XML, htmlRequest2groupedXML
        // and validateByPredicates all return their results through here.
        xmlString = StringUtil.getValidString(xmlString);
        final DOMParser parser = new DOMParser();
        // do not resolve external entities or load external DTDs
        parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        try {
            // A leading UTF-8 byte order mark is removed first, since text in front of the root
            // element would make the parse fail.
            xmlString = XmlUtil.removeUTF8BOM(xmlString);
            parser.parse( new InputSource( new StringReader( xmlString ) ) );
        } catch ( Exception e ) {
            //not well-formed exception
            parser.setFeature( "http://xml.org/sax/features/validation", false );
            // The retry turns off validation and namespace processing; if this second parse also
            // fails, its IOException or SAXException goes to the caller.
            parser.setFeature( "http://xml.org/sax/features/namespaces", false );
            parser.parse( new InputSource( new StringReader( xmlString ) ) );
        }
       final Document document = parser.getDocument();
       final DocumentFragment fragment = document.createDocumentFragment();
       // appendChild moves the node out of the document into the fragment. Only the first
       // top-level child is taken, so any later top-level siblings are left behind.
       fragment.appendChild( parser.getDocument().getFirstChild());
       return fragment;
    }

    /**
     * create a NodeList with a specified number of entries with the name of the element provided
     * as second argument
     * Without using a datastructure like an array or hashmap you would have to enter each element
     * seperately, however you might not know the actual number of elements making this difficult
     * <p>Example:
     * <xmp>
     * getElementList( "Root","Element", 5 )
     * </xmp>
     * would return a NodeList like the following:
     * <xmp>
     * <Root>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     *
     * </Root>
     * </xmp>
     * that can be passed e.g. to XSl <xsl:c="copy-of" select="v[1]"/>
     * </p>
     *
     * @deprecated use {@link #createElementList} instead.
     * @param rootName the name of the root element
     * @param elementName the name of the elements inside the root
     * @param counter the number of elements to be added
     * @return the created NodeList containing the specified number of elements each with the specified
     * name
     */
    @Deprecated
    public static NodeList getElementList( String rootName, String elementName, int counter ) {
        try {
            // Builds a fresh document holding one root element and counter empty children. The
            // returned list is the root's live child list, so it is empty when counter is 0 or
            // negative.
            final DocumentBuilder domparser = XMLProcessorUtil.getDocumentBuilder(true);
            final Document document = domparser.newDocument();
            Element element = document.createElement( rootName );
            document.appendChild( element );
            int i = 0;
            for ( ; i < counter; i++ )
                element.appendChild( document.createElement( elementName ) );
            return element.getChildNodes();
        } catch ( Exception e ) {
            throw new RuntimeException( e );
        }
    }


    /**
     * create a NodeList with a specified number of entries with the name of the element provided
     * as first argument
     * Without using a datastructure like an array or hashmap you would have to enter each element
     * seperately, however you might not know the actual number of elements making this difficult
     * <p>Example:
     * <xmp>
     * createElementList( "Element", 5 )
     * </xmp>
     * would return a NodeList like the following:
     * <xmp>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     *     <Element/>
     * </xmp>
     * that can be passed e.g. to XSl <xsl:c="copy-of" select="v[1]"/>
     * </p>
     *
     * @param elementName the name of the elements
     * @param counter the number of elements, negative values count as 0
     * @return the created NodeList containing the specified number of elements each with the specified
     * name
     */
    public static NodeList createElementList(final String elementName, final double counter) {
    	// XPath numbers arrive as doubles. Negative counts become 0 here, and getLength truncates,
    	// so 2.7 gives a length of 2.
    	final double c = counter < 0 ? 0.0 : counter;
		try {
            final DocumentBuilder domparser = XMLProcessorUtil.getDocumentBuilder(true);
            final Document document = domparser.newDocument();
			// The list holds no stored nodes: every item call creates a new element named
			// elementName in the shared document, whatever the index. Two calls for the same index
			// return different nodes, and out-of-range indexes are not rejected.
			return new NodeList(){
                @Override
                public Node item(int index) {
                    return document.createElement(elementName);
                }
                @Override
                public int getLength() {
                    return (int) c;
                }
			};
		} catch ( Exception t ) {
	           // A failure to obtain the DocumentBuilder is rethrown unchecked, because an
	           // extension function cannot declare it.
	           throw new RuntimeException( t );
	    }
    }

    /**
     *
     * @see #htmlRequest2XML(String, String)
     */
    public static DocumentFragment htmlRequest2XML(String htmlRequest) {
        String htmlRequestString = StringUtil.getValidString(htmlRequest);
        // No cursor position, so the Path element never receives the currentCursorPosition
        // attributes.
        return htmlRequest2XML( htmlRequestString, null);
    }

    /**
     * Converts an html request to an XML document fragment.
     * @param currentCursorPosition
     *         The position of the cursor (caret) if available.
     *         May be null.
     *         If not null, then it is the Id of the Dom node representing the base model object
     *         in which the cursor is situated. The Id of the base model object corresponds
     *         with the "htmlId" attribute of elements in the UI model.
     *         The attributes "currentCursorPositionUniqueXPath" and "currentCursorPositionXPath"
     *         are added to the element "/Form/Response/Path" by this method, which contain the
     *         unique and the standard xPath of the Dom node in which the cursor is situated.
     */
    public static DocumentFragment htmlRequest2XML(String htmlRequest, String currentCursorPosition) {
        String htmlRequestData = StringUtil.getValidString(htmlRequest);
        try {
            // Collects the placeholder "dummy" elements that addWithPath inserts to reach a
            // requested child position; any still in the set at the end are detached.
            HashSet<org.dom4j.Element> dummySet = new HashSet<org.dom4j.Element>();
            // Raw map from parameter name to value; a parameter that appears more than once keeps
            // only its last value.
            Map resultMap = new HashMap();
            org.dom4j.Document result = DocumentHelper.createDocument();
            org.dom4j.Element form = DocumentHelper.createElement( "Form" );

            result.setRootElement( form );
            org.dom4j.Element response = result.getRootElement().addElement( "Response" );
            org.dom4j.Element panel = response.addElement( "Panel" );

            org.dom4j.Element path = null;

            String key;
            String value;
            int index = 0;
            String[] elements;
            try {
                 // The request is split on '&' before decoding, so an encoded %26 inside a value
                 // stays part of that value.
                 elements = htmlRequestData.split( "&" );
                 for ( String element : elements ) {
                    // The whole "name=value" pair is decoded before the first '=' is searched, so
                    // an encoded '=' in the name also splits: "a%3Db=c" gives name "a" and value
                    // "b=c".
                    element = URLDecoder.decode( element, ServerConfiguration.getServerEncoding() );
                    index = element.indexOf( '=' );

                    // A pair without '=' is dropped.
                    if ( index != -1 ) {
                        resultMap.put( element.substring( 0, index ), element.substring( index + 1, element.length() ) );
                    }

                }
            } catch ( UnsupportedEncodingException e ) {
                // An unknown server encoding makes the whole conversion return null.
                return null;
            }
            // keySet and values of one unmodified HashMap iterate in the same order, so keys[ii]
            // and values[ii] always belong together.
            Object[] keys = resultMap.keySet().toArray();
            Object[] values = resultMap.values().toArray();

            String[] valuesStringArray = new String[keys.length];
            //First iteration fills the String[] values and registers the namespaces
            for ( int ii = 0; ii < keys.length; ii++ ) {
                if ( values[ii] instanceof String ) {
                    valuesStringArray[ii] = ( String ) values[ii];
                } else {
                    valuesStringArray[ii] = ( ( String[] ) values[ii] )[0];
                }
                key = ( String ) keys[ii];
                if ( key.startsWith( "#ns_" ) ) {
                    String uri;
                    String prefix;
                    StringTokenizer tokenizer = new StringTokenizer( valuesStringArray[ii], "|" );

                    while ( tokenizer.hasMoreTokens() ) {
                        prefix = tokenizer.nextToken();

                        if ( tokenizer.hasMoreTokens() ) {
                            uri = tokenizer.nextToken();
                            form.addNamespace( prefix, uri );
                        }
                    }
                }
            }

            // The second pass turns each parameter into markup. A "#p_" prefix is removed first
            // and then a "#fd_{...}" prefix, so "#p_#fd_{x}name" uses both, while "#fd_{x}#p_name"
            // is not treated as a path.
            for( int i = 0; i < keys.length; i++) {
                key = ( String ) keys[i];
                String formatDate = null;

                if ( values[i] instanceof String ) {
                    value = ( String ) values[i];
                } else {
                    value = ( ( String[] ) values[i] )[0];
                }

                boolean isPath;
                if ( key.startsWith( "#p_" ) ) {
                    key = key.substring( 3 );
                    isPath = true;
                    // All path parameters share one Path element under Response, created on the
                    // first "#p_" key.
                    path = response.element( "Path" );
                    if ( path == null ) {
                        path = response.addElement( "Path" );
                    }
                } else {
                    isPath = false;
                }

                // "#fd_{dd.MM.yyyy}born" gives formatDate "dd.MM.yyyy" and key "born"; the pattern
                // is later passed to Formatter.changeDateFormat when the text is added.
                if ( key.startsWith( "#fd_{" ) ) {
                    int idx = key.indexOf( '}' );
                    formatDate = key.substring( 5, idx );
                    key = key.substring( idx + 1 );

                }

                // Table cell key: "#t_Orders|qty|2|3" gives tokens Orders, qty, 2, 3 and writes
                // the value into Row id 2, Column id 3 of the Orders table under Panel. Fewer than
                // four tokens throws an index exception, which ends in the outer catch and a null
                // result.
                if ( key.startsWith( "#t_" ) ) {
                    key = key.substring( 3 );

                    String[] tokens = StringUtil.tokenize( key, "|" );

                    String tableName = tokens[0];
                    String name = tokens[1];

                    org.dom4j.Element table = panel.element( tableName );
                    if ( table == null ) {
                        // The table grid is built once from the value of the "#Orders" parameter,
                        // e.g. "5|4" gives rows 0..4, each with columns 0..3. Without that
                        // parameter the table stays null, the lookup below throws, and the outer
                        // catch returns null.
                        String rowCounterAsString = ( String ) resultMap.get( "#" + tableName );
                        if ( rowCounterAsString != null && tableName.length() > 0 ) {
                            String[] counts = StringUtil.tokenize( rowCounterAsString, "|" );
                            int rowCounter = Integer.parseInt( counts[0] );
                            int columnCounter = Integer.parseInt( counts[1] );
                            table = panel.addElement( tableName );
                            for ( int k = 0; k < rowCounter; k++ ) {
                                org.dom4j.Element rowElement = table.addElement( "Row" );
                                rowElement.addAttribute( "id", Integer.toString( k ) );
                                for ( int j = 0; j < columnCounter; j++ ) {
                                    org.dom4j.Element columnElement = rowElement.addElement( "Column" );
                                    columnElement.addAttribute( "id", Integer.toString( j ) );
                                }
                            }
                        }
                    }

                    // A row or column id outside the grid selects nothing and the value is
                    // silently dropped.
                    org.dom4j.Element columnElement = ( org.dom4j.Element ) table.selectSingleNode( "Row[@id='" + tokens[2] + "']/Column[@id='" + tokens[3] + "']" );
                    if ( columnElement != null ) {
                        // The name attribute is written only when the second token is non-empty;
                        // with two values for the same cell, the texts are appended one after the
                        // other.
                        if ( name.length() > 0 ) {

                            columnElement.addAttribute( "name", name );
                        }
                        columnElement.addText( value );
                    }
                } else if ( key.startsWith( "#ns_" ) ) {
                } else if ( key.startsWith( "#rbh_" ) ) {
                    // Radio button: the hidden field's value is the element name, or the path, and
                    // its text is true only if some request value equals "#rbv_" plus the rest of
                    // the key. The search looks at values, not names.
                    String rbValue = Boolean.toString( StringUtil.search( "#rbv_" + key.substring( 5 ), valuesStringArray ) >= 0 );
                    if ( isPath ) {
                        addWithPath( dummySet, path, value, rbValue, formatDate, currentCursorPosition );
                    } else {
                        add( panel, value, rbValue, formatDate );
                    }
                } else if ( key.startsWith( "#cbh_" ) ) {
                    // Checkbox: unchecked boxes are not sent by browsers, so presence of the
                    // matching "#cb_" or "#p_#cb_" parameter name decides between true and false.
                    // For paths the name comes from the key suffix; otherwise it comes from the
                    // hidden field's value.
                    if ( isPath ) {
                        value = key.substring( 5 );
                        String cbValue = Boolean.toString( resultMap.containsKey( "#p_#cb_" + value ) );
                        addWithPath( dummySet, path, value, cbValue, formatDate, currentCursorPosition );
                    } else {
                        String cbValue = Boolean.toString( resultMap.containsKey( "#cb_" + value ) );
                        add( panel, value, cbValue, formatDate );
                    }
                } else if ( key.startsWith( "#tr_" ) ) {
                    value = value.toString();
                } else if ( key.startsWith( "#" ) || key.equals( "result" ) ) {
                } else {
                    // Namespace declarations, other keys starting with '#', and the key "result"
                    // are not turned into elements; only plain names get here.
                    if ( isPath ) {
                        addWithPath( dummySet, path, key, value, formatDate, currentCursorPosition );
                    } else {
                        add( panel, key, value, formatDate );
                    }
                }
            }

            // Runs after every parameter is placed, because a later path can still claim a
            // placeholder created by an earlier one.
            for ( org.dom4j.Element e : dummySet ) {
                e.detach();
            }

            // The first element whose htmlId equals the cursor id is located. Its paths are
            // recorded only when a Path element exists, so a request without any "#p_" parameter
            // never gets cursor attributes.
            org.dom4j.Node currentCursorPositionNode = result.selectSingleNode("//*[@htmlId='" + currentCursorPosition + "'][1]");
            org.dom4j.Node currentCursorInfoNode = result.selectSingleNode("/Form/Response/Path");
            if (null !=  currentCursorInfoNode && null != currentCursorPositionNode) {
                ((org.dom4j.Element)currentCursorInfoNode).addAttribute("currentCursorPositionUniqueXPath", currentCursorPositionNode.getUniquePath());
                ((org.dom4j.Element)currentCursorInfoNode).addAttribute("currentCursorPositionXPath", currentCursorPositionNode.getPath());
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            XmlUtil.documentToOutputStream(result, outputStream);
            // The dom4j tree is turned into a W3C fragment by serialising it and parsing the text
            // again; the fragment holds the Form element.
            Tracer.debug("Data:" + result.asXML());
            return Misc.stringToBranch( result.asXML() );
        }
        catch ( Exception e ) {
            IBISTracer Tracer = IBISTracer.getTracer(Misc.class);
            Tracer.error("transform_AJAXvalidationResult", e);
            // Any failure, including malformed table or path keys, is logged and reported as null
            // rather than thrown to the stylesheet.
            return null;
        }
    }

    /**
     * Plain parameter: a child named after the parameter, whose htmlId is the same name.
     */
    private static void add( org.dom4j.Element parent, String name, String value, String formatDate ) throws VelnonexException {
        org.dom4j.Element element = parent.addElement( name );
        addText(element, value, formatDate, name);
    }

    /**
     * Applies the optional date reformatting before the text is added; a failure in
     * Formatter.changeDateFormat propagates as VelnonexException. Every element written through
     * here gets an htmlId attribute, which the cursor lookup depends on.
     */
    private static void addText(org.dom4j.Element element, String text, String formatDate, String html_id) throws VelnonexException {
        if ( formatDate != null )  {
            text = Formatter.changeDateFormat( text, formatDate );
        }
        element.addText( text );
        element.addAttribute("htmlId", html_id);
    }

    private static void addWithPath( HashSet<org.dom4j.Element> dummySet, org.dom4j.Element toAdd, String path, String value, String formatDate, String currentCursorPosition  ) throws VelnonexException {
        org.dom4j.Element e = toAdd;
        StringTokenizer tokenizer = new StringTokenizer( path, "/" );
        while ( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            if ( token.startsWith( "@" ) ) {
                // An attribute step ends the walk: any later tokens are ignored, and no htmlId or
                // date formatting is applied.
                e.addAttribute( token.substring( 1 ), value );
                return;
            }
            int position = 0;
            int idx = token.indexOf( '|' );
            if ( idx >= 0 ) {
                // "Address|1" selects position 1; without '|' the position is 0. A non-numeric
                // suffix throws NumberFormatException, which makes the whole request conversion
                // return null.
                position = Integer.parseInt( token.substring( idx + 1 ) );
                token = token.substring( 0, idx );
            }
            List elements = e.elements();
            // fill up with dummy elements until the requested position exists
            while ( elements.size() <= position ) {
                org.dom4j.Element dummy = DocumentHelper.createElement( "dummy" );
                elements.add( dummy );
                dummySet.add( dummy );
            }
            e = ( org.dom4j.Element ) elements.get( position );
            // A placeholder that gets used is no longer removed at the end. An existing child at
            // that position is renamed, so two paths with different names at the same position end
            // up sharing one element.
            dummySet.remove( e );
            e.setQName( new QName( token ) );
        }
        // The htmlId is the full path string, not the last step's name.
        addText(e, value, formatDate, path);
    }


    /**
     *
     * @param htmlRequest the complete request string containing the request parameter information
     * @return DocumentFragment containing the XML structure
     *
     * @see #htmlRequest2groupedXML(String, String)
     */
    public static DocumentFragment htmlRequest2groupedXML(String htmlRequest) {
        htmlRequest = StringUtil.getValidString(htmlRequest);
        // No cursor position, so no cursor attributes are added to Response.
        return htmlRequest2groupedXML(htmlRequest, null);
    }

    /**
     * Converts an html request to a grouped XML document fragment.
     *
     * <p>
     * The group of a request parameter is the number following the first '.'
     * in the parameter (e.g. "name.2=value"); parameters without a valid group
     * number belong to group 0. The parameters are sorted by group and the
     * elements of a group are added to a "Group" element below
     * "/Form/Response/Panel".
     * </p>
     *
     * @param htmlRequest the complete request string containing the request parameter information
     * @param currentCursorPosition
     *         The position of the cursor (caret) if available.
     *         May be null.
     *         If not null, then it is the Id of the Dom node representing the base model object
     *         in which the cursor is situated. The Id of the base model object corresponds
     *         with the "htmlId" attribute of elements in the UI model.
     *         The attributes "currentCursorPositionUniqueXPath" and "currentCursorPositionXPath"
     *         are added to the element "/Form/Response" by this method, which contain the
     *         unique and the standard xPath of the Dom node in which the cursor is situated.
     * @return DocumentFragment containing the grouped XML structure
     */
   public static DocumentFragment htmlRequest2groupedXML(String htmlRequest, String currentCursorPosition) {
        String htmlRequestString = StringUtil.getValidString(htmlRequest);

        try {
            HashSet<org.dom4j.Element> dummySet = new HashSet<org.dom4j.Element>();

            // A list instead of a map: repeated parameter names are all kept, in request order
            // within each group.
            List resultSet = new ArrayList();
            org.dom4j.Document result = DocumentHelper.createDocument();
            org.dom4j.Element form = DocumentHelper.createElement( "Form" );

            result.setRootElement( form );
            org.dom4j.Element response = result.getRootElement().addElement( "Response" );
            org.dom4j.Element panel = response.addElement( "Panel" );

            org.dom4j.Element path = null;

            int index = 0;
            int grp_index = 0;
            String html_id_grouped = "";
            String html_id_original = "";
            String html_value = "";

            // Request entry holding its group number, its original name, its name with the group
            // suffix removed, and its value; entries are ordered by group only.
            class HtmlElement implements Comparable
            {
                int group;
                String html_id_original;
                String html_id_grouped;
                String nodeValue;

                HtmlElement( Integer group, String html_id_original, String html_id_grouped, String nodeValue )
                {
                    this.group = group;
                    this.html_id_original = html_id_original;
                    this.html_id_grouped = html_id_grouped;
                    this.nodeValue = nodeValue;
                }

                /**
                 * Compares group numbers alone, so entries of one group count as equal and keep
                 * their relative order during sorting.
                 */
                public int compareTo(Object o){
                    if(group < ((HtmlElement)o).group) return -1;
                    else if(group > ((HtmlElement)o).group) return 1;
                    else if(group == ((HtmlElement)o).group) return 0;
                    return 0;
                }

            }

            Tracer.debug("handle htmlRequest:" + htmlRequestString);
            try {
                for ( String element : htmlRequestString.split( "&" ) ) {
                    element = URLDecoder.decode( element, ServerConfiguration.getServerEncoding() );
                    index = element.indexOf( '=' );

                    if ( index != -1 )
                    {
                        html_id_original = element.substring( 0, index );
                        html_value =  element.substring( index + 1, element.length() );
                        // "name.2=value" gives group 2 and grouped name "name". "a.b=1" fails to
                        // parse, so it stays in group 0 under its full name. For "n=x.y" the dot
                        // lies after '=', the substring call throws, and the entry also stays in
                        // group 0 under "n".
                        grp_index = element.indexOf( '.' );
                        int grp = 0;
                        if ( grp_index != -1 ) {
                            try {
                                grp = Integer.valueOf(  element.substring( element.indexOf( '.' ) +1,
                                            element.indexOf( '=' ))).intValue();
                                // split off the group number
                                html_id_grouped = element.substring(0, grp_index);
                            } catch ( Exception e ) {
                                html_id_grouped = html_id_original;
                            }
                        } else {
                            // a missing group number counts as group 0
                            html_id_grouped = html_id_original;
                        }
                        // Note that grp is 0 whenever the parse failed, even though a dot was
                        // present.
                        resultSet.add(new HtmlElement(grp, html_id_original, html_id_grouped, html_value) );
                        }

                    }
                // Collections.sort is stable, so sorting by group keeps request order inside each
                // group; add_grouped relies on groups arriving in ascending order.
                Collections.sort(resultSet);

            } catch ( UnsupportedEncodingException e ) {
                return null;
            }

            // The sorted entries are copied into parallel arrays; index i refers to the same entry
            // in groups, keys, keys_grouped and values.
            Object[] htmlElements = resultSet.toArray();
            int[] groups = new int[htmlElements.length];

            ArrayList keys = new ArrayList();
            String[] keys_grouped = new String[htmlElements.length];
            Object[] values = new Object[htmlElements.length];
            int c = 0;
            for(Object e:htmlElements) {
                groups[c] = ((HtmlElement)e).group;
                keys.add(c, ((HtmlElement)e).html_id_original);
                keys_grouped[c] = ((HtmlElement)e).html_id_grouped;
                values[c] = ((HtmlElement)e).nodeValue;
                c++;
            }

            // Same namespace pass as in htmlRequest2XML, now over the sorted entries.
            String[] valuesStringArray = new String[keys.size()];
            //First iteration fills the String[] values and registers the namespaces
            for ( int ii = 0; ii < keys.size(); ii++ )
            {
                if ( values[ii] instanceof String ) {
                    valuesStringArray[ii] = ( String ) values[ii];
                } else {
                    valuesStringArray[ii] = ( ( String[] ) values[ii] )[0];
                }
                String key = ( String ) keys.get(ii);
                if ( key.startsWith( "#ns_" ) )
                {
                    String uri;
                    String prefix;
                    StringTokenizer tokenizer = new StringTokenizer( valuesStringArray[ii], "|" );

                    while ( tokenizer.hasMoreTokens() )
                    {
                        prefix = tokenizer.nextToken();

                        if ( tokenizer.hasMoreTokens() ) {
                            uri = tokenizer.nextToken();
                            form.addNamespace( prefix, uri );
                        }
                    }
                }
            }

            // Same prefix handling as the flat variant, but non-path elements go into Group
            // elements, and name lookups use the first matching original name in keys.
            for( int i = 0; i < keys.size(); i++) {
                String key = ( String ) keys.get(i);
                String formatDate = null;

                String value;
                if ( values[i] instanceof String ) {
                    value = ( String ) values[i];
                } else {
                    value = ( ( String[] ) values[i] )[0];
                }

                boolean isPath;
                if ( key.startsWith( "#p_" ) ) {
                    key = key.substring( 3 );
                    isPath = true;
                    path = response.element( "Path" );
                    if ( path == null ) {
                        path = response.addElement( "Path" );
                    }
                } else {
                    isPath = false;
                }

                if ( key.startsWith( "#fd_{" ) ) {
                    int idx = key.indexOf( '}' );
                    formatDate = key.substring( 5, idx );
                    key = key.substring( idx + 1 );
                }

                if ( key.startsWith( "#t_" ) ) {
                    key = key.substring( 3 );

                    String[] tokens = StringUtil.tokenize( key, "|" );

                    String tableName = tokens[0];
                    String name = tokens[1];

                    org.dom4j.Element table = panel.element( tableName );
                    if ( table == null ) {
                        // the value of the "#" + tableName parameter holds the number of rows and columns
                        int tbl_index = keys.indexOf( "#" + tableName);
                        String rowCounterAsString = tbl_index >= 0 ? ( String ) values[tbl_index] : null;
                        if ( rowCounterAsString != null && tableName.length() > 0 ) {
                            // getting number of rows and columns
                            String[] counts = StringUtil.tokenize( rowCounterAsString, "|" );
                            int rowCounter = Integer.parseInt( counts[0] );
                            int columnCounter = Integer.parseInt( counts[1] );
                            table = panel.addElement( tableName );
                            for ( int k = 0; k < rowCounter; k++ ) {
                                org.dom4j.Element rowElement = table.addElement( "Row" );
                                rowElement.addAttribute( "id", Integer.toString( k ) );
                                for ( int j = 0; j < columnCounter; j++ ) {
                                    org.dom4j.Element columnElement = rowElement.addElement( "Column" );
                                    columnElement.addAttribute( "id", Integer.toString( j ) );
                                }
                            }
                        }
                    }

                    // selecting single node of xml without grouping
                    org.dom4j.Element columnElement = ( org.dom4j.Element ) table.selectSingleNode( "Row[@id='" + tokens[2] + "']/Column[@id='" + tokens[3] + "']" );
                    if ( columnElement != null ) {
                        if ( name.length() > 0 ) {

                            columnElement.addAttribute( "name", name );
                        }
                        columnElement.addText( value );
                    }
                } else if ( key.startsWith( "#ns_" ) ) {
                }
                else if ( key.startsWith( "#rbh_" ) ) {
                    String rbValue = Boolean.toString( StringUtil.search( "#rbv_" + key.substring( 5 ), valuesStringArray ) >= 0 );
                    if ( isPath ) {
                        addWithPath( dummySet, path, value, rbValue, formatDate, currentCursorPosition );
                    } else {
                        // The element name is the grouped name without "#rbh_", the htmlId is the
                        // hidden field's value, and the text is the computed true or false.
                        add_grouped( groups[i], keys_grouped[i].substring(5), panel, value, rbValue, formatDate );
                    }
                } else if ( key.startsWith( "#cbh_" ) ) {
                    if ( isPath ) {
                        value = key.substring( 5 );
                        // Checkbox presence is an exact match on the original name, so a checked
                        // box must send the same name, including any group suffix.
                        String cbValue = Boolean.toString( -1 != keys.indexOf( "#p_#cb_" + value ) );
                        addWithPath( dummySet, path, value, cbValue, formatDate, currentCursorPosition );
                    } else {
                        String cbValue = Boolean.toString( -1 != keys.indexOf( "#cb_" + value ) );
                        add_grouped( groups[i], keys_grouped[i].substring(5), panel, value, cbValue, formatDate );
                    }
                }  else if ( key.startsWith( "#u_" ) ) {
                    // "#u_" entries: for "#u_x.2=v" the element is named x inside the Group chosen
                    // for group 2, carries htmlId "x.2", and has text v.
                    if ( isPath ) {
                        addWithPath( dummySet, path, key.substring(3), value, formatDate, currentCursorPosition );
                    } else {
                        add_grouped( groups[i], keys_grouped[i].substring(3), panel, key.substring(3), value, formatDate );
                    }
                }else if ( key.startsWith( "#tr_" ) ) {
                    value = value.toString();
                } else if ( key.startsWith( "#" ) || key.equals( "result" ) ) {
                } else {
                    if ( isPath ) {
                        addWithPath( dummySet, path, key, value, formatDate, currentCursorPosition );
                    } else {
                        // Plain entry: for "name.2=value" the element is named "name" inside the
                        // Group chosen for group 2, and its htmlId is "name.2".
                        add_grouped( groups[i], keys_grouped[i], panel, key, value, formatDate );
                    }
                }
            }



            // Same placeholder cleanup as in the flat variant.
            for ( org.dom4j.Element e : dummySet ) {
                e.detach();
            }

            org.dom4j.Node currentCursorPositionNode = result.selectSingleNode("//*[@htmlId='" + currentCursorPosition + "'][1]");
            // Unlike the flat variant, the cursor attributes go on Response, which always exists,
            // so they are set whenever an element with a matching htmlId is found.
            org.dom4j.Node currentCursorInfoNode = result.selectSingleNode("/Form/Response");

            if (null !=  currentCursorInfoNode && null != currentCursorPositionNode) {
                ((org.dom4j.Element)currentCursorInfoNode).addAttribute("currentCursorPositionUniqueXPath", currentCursorPositionNode.getUniquePath());
                ((org.dom4j.Element)currentCursorInfoNode).addAttribute("currentCursorPositionXPath", currentCursorPositionNode.getPath());
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            XmlUtil.documentToOutputStream(result, outputStream);
            return Misc.stringToBranch( result.asXML() );
        } catch ( Exception e ) {
            Tracer.error("htmlRequest2groupedXML", e);
            // Any failure is logged and reported as null.
            return null;
        }
    }


   /**
    * Chooses or creates the Group for an entry and adds one element to it. Groups are created in
    * arrival order, not by number: with sorted groups 0,0,3,3 the first 0 creates Group one, the
    * second 0 reuses it, and each 3 finds fewer than four Groups and therefore creates a new
    * Group.
    */
   private static void add_grouped( int group, String name_grouped, org.dom4j.Element parent, String name, String value, String formatDate ) throws VelnonexException {
       // Negative group numbers, as parsed from "x.-1=v", add nothing.
       if(group > -1) {

           List parentsChildsList = parent.elements("Group");

           // if Group is not available, create it
           org.dom4j.Element currentGroup;

           // The group number is treated as an index into the existing Group elements; the
           // size-zero test is already covered by the second condition.
           if(parentsChildsList.size() == 0 || parentsChildsList.size() < group+1) {

               currentGroup = parent.addElement( "Group" );

           }// if Group is available, use it
           else {

               currentGroup = (org.dom4j.Element) parentsChildsList.get(group);

           }


           org.dom4j.Element element = currentGroup.addElement( name_grouped );
           addText(element, value, formatDate, name);
       }
    }
   /**
    * Validates an XML document by validation predicates.
    *
    * @param taskModuleName
    *       The name of the quadruple.
    * @param xmlForValidation
    *        The Xml to be validated.
    * @param language
    *        The language as ISO code (e.g. "en" for English).
    * @return
    *        An XML fragment containing the results of the validation
    *        or null, if something fails.
    */
public static DocumentFragment validateByPredicates(String taskModuleName, Node xmlForValidation, String language) {
   try {
      IBISTaskAjaxHandler taskHandler = new IBISTaskAjaxHandler();
      // The node is serialised first and passed by task name and language to IBISTaskAjaxHandler;
      // its returned XML text is parsed back into a fragment.
      String validationResult = taskHandler.getValidationForXML(taskModuleName, branchToString(xmlForValidation), language);
      return Misc.stringToBranch(validationResult);
   } catch (Exception t) {
      Tracer.error(t);
      // Any failure, including unparseable validation output, is logged and reported as null.
      return null;
   }
}

    public static String decode(String data) {
      try {
         // Only an unsupported encoding is turned into an empty string; the RuntimeException for
         // an illegal decoded character still reaches the caller.
         return decode(data,"UTF-8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
    }

    /**
     * Converts an encoded string back to its original state.
     *
     * <p>
     * The binary encoded data will be converted to a string instances
     * with a given character set encoding (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The encoded string.
     * @param encoding The character set encoding.
     * @return The decoded string.
     */
    public static String decode(String data, String encoding) throws UnsupportedEncodingException {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }

       // Encoder.decodeXslt produces bytes, which are then read in the given charset; the result
       // is checked because it is meant to be used in XML output.
       String decodedData = new String( Encoder.decodeXslt( data ), encoding );
       String invalidCharHexString =
              XmlUtil.getFirstInvalidXMLCharacterAsHexString(decodedData);
       // The first character not allowed in XML, given in hex, aborts the call with an unchecked
       // exception instead of returning text.
       if (invalidCharHexString != null) {
          throw new RuntimeException("Illegal character found in decoded string: #"
                                     + invalidCharHexString);
       }
       return decodedData;
    }

    /**
     * Converts an encoded string back to its original state. Throws exception when unsuported encoding
     *
     * <p>
     * The binary encoded data will be converted to a string instances
     * with a given character set encoding (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The encoded string.
     * @param encoding The character set encoding.
     * @return The decoded string.
     */
    public static String decodeToString(String data, String encoding) throws UnsupportedEncodingException {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }

       // Same decoding as decode but without the XML character check.
       String decodedData = new String( Encoder.decodeXslt( data ), encoding );
       // Sets the shared static flag for every later caller as well.
       throwIOException=false;
       return decodedData;
    }

    /**
     * Decodes a string that was URL encoded, i.e. to be used in an URL.
     *
     * @param data
     *             The data as String.
     *
     * @return The decoded string.
     */
    public static String decodeURL(String data) {
      try {
         // An unsupported encoding yields an empty string instead of an exception.
         return decodeURL(data, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
    }

    public static String decodeURL(String data, String encoding) throws UnsupportedEncodingException {
      data = StringUtil.getValidString(data);
      if (encoding == null) {
         throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
      }
      // URLDecoder turns '+' into a space and %XX into bytes in the given charset: "a%20b+c"
      // becomes "a b c".
      return URLDecoder.decode(data, encoding);
    }

    public static String encode (String data) {
      try {
         // Only an unsupported encoding becomes an empty string.
         return encode(data,"UTF-8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
    }

    /**
     * Encodes a string.
     *
     * <p>
     * The string will be encoded with a given character set encoding
     * (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The string that should be encoded.
     * @param encoding The character set encoding.
     * @return The encoded string.
     */
    public static String encode (String data, String encoding) throws UnsupportedEncodingException {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }
       // The text is converted to bytes in the requested charset before Encoder.encodeXslt. The
       // resulting bytes become a String through the platform default charset, because no charset
       // is given here.
       return new String( Encoder.encodeXslt( data.getBytes(encoding) ) );
    }

    /**
     * Encodes a string using MD5 checksum.
     *
     * <p>
     * The string will be encoded using UTF-8 character set encoding.
     * </p>
     *
     * @param data The string that should be encoded.
     * @return The encoded string.
     */
    public static String encodeMD5 (String data) {
       data = StringUtil.getValidString(data);
       try {
          // Any failure, including one inside Encoder.encode, yields an empty string.
          return new String(Encoder.encode(data.getBytes("UTF-8"), 7));
       } catch (Exception ex) {
          return "";
       }
    }

    /**
     * Encodes a string using MD5 checksum.
     *
     * <p>
     * The string will be encoded be converted to a string with a given character set encoding
     * (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The string that should be encoded.
     * @param encoding The character set encoding.
     * @return The encoded string.
     */
    public static String encodeMD5 (String data, String encoding) throws Exception {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }
       // Unlike the one-argument form, failures here propagate to the caller.
       return new String(Encoder.encode(data.getBytes(encoding), 7));
    }

    /**
     * Encodes a string using SHA1 checksum.
     *
     * <p>
     * The string will be encoded be converted to a string with a given character set encoding
     * (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The string that should be encoded.
     * @param encoding The character set encoding.
     * @return The encoded string.
     */
    public static String encodeSHA1 (String data, String encoding) throws Exception {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }
       // Same path as encodeMD5 with an encoding, but with 8 passed to Encoder.encode instead of
       // 7.
       return new String(Encoder.encode(data.getBytes(encoding), 8));
    }

    /**
     * Encodes a string that it can be used safely in an URL.
     *
     * @throws UnsupportedEncodingException if the UTF-8 encoding is not supported.
     */
    public static String encodeURL (String data) throws UnsupportedEncodingException {
      // Unlike encode and decodeURL, this short form does not swallow an unsupported encoding; it
      // declares the exception.
      return encodeURL(data, "UTF-8");
    }

    /**
     * Encodes a string that it can be used safely in an URL.
     *
     * @param data
     *             The string that should be encoded.
     * @param encoding
     *                The character set encoding.
     * @throws UnsupportedEncodingException
     *                if the character set encoding is not supported.
     */
    public static String encodeURL (String data, String encoding) throws UnsupportedEncodingException {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }
       // URLEncoder turns a space into '+' and reserved characters into %XX escapes: "a b&c"
       // becomes "a+b%26c".
       return URLEncoder.encode(data, encoding);
    }

    /**
     * Encodes a string using compression.
     *
     * <p>
     * The string will be encoded using UTF-8 character set encoding.
     * </p>
     *
     * @param data The string that should be encoded.
     * @return The encoded string.
     */
    public static String encodeWithCompression (String data) throws Exception {
       data = StringUtil.getValidString(data);
       try {
          // The compressed output is turned into text as US-ASCII, matching the US-ASCII
          // conversion in decodeWithDecompression; only an unsupported encoding is caught here,
          // and other exceptions propagate.
          return new String( IBISFileCompressor.encodeWithCompressions(
             new FastByteArrayInputStream(data.getBytes("UTF-8"))), StandardCharsets.US_ASCII);
       } catch (UnsupportedEncodingException ex) {
          return "";
       }
    }

    /**
     * Encodes a string using compression.
     *
     * <p>
     * The string will be encoded with a given character set encoding
     * (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The string that should be encoded.
     * @param encoding The character set encoding.
     * @return The encoded string.
     */
    public static String encodeWithCompression (String data, String encoding) throws Exception {
       data = StringUtil.getValidString(data);
       if (encoding == null) {
          throw new UnsupportedEncodingException();
       }
       // Use decodeWithDecompression with the same encoding to read the text back.
       return new String( IBISFileCompressor.encodeWithCompressions(
          new FastByteArrayInputStream(data.getBytes(encoding))), StandardCharsets.US_ASCII);
    }

    /**
     * Decodes a string of encoded data and decompresses the data.
     *
     * <p>
     * The data will be decoded and decompressed and then converted to
     * to a string instances with UTF-8 character set encoding.
     * </p>
     *
     * @param data The string which should be decoded and decompressed.
     * @return The decoded string.
     */
    public static String decodeWithDecompression( String data ) {
       try {
          FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
          // The data is not passed through getValidString, so a null argument fails inside the try
          // and, like every other failure, yields an empty string.
          IBISFileCompressor.decodeWithDecompression( data.getBytes("US-ASCII"), baos );
          return baos.toString( "UTF-8" );
       } catch (Exception ex) {
          return "";
       }
    }

    /**
     * Decodes a string of encoded data and decompresses the data.
     *
     * <p>
     * The data will be decoded and decompressed and then converted to
     * to a string instances with a given character set encoding
     * (e.g. UTF-8, ISO-8859-1, etc.).
     * </p>
     *
     * @param data The string which should be decoded and decompressed.
     * @param encoding The character set encoding.
     * @return The decoded string.
     */
    public static String decodeWithDecompression( String data, String encoding ) throws Exception {
        data = StringUtil.getValidString(data);
       // A null encoding is replaced rather than rejected, unlike the other two-argument helpers;
       // failures propagate to the caller.
       if (encoding == null) {
          encoding = "";
       }
       FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
       IBISFileCompressor.decodeWithDecompression( data.getBytes("US-ASCII"), baos );
       return baos.toString( encoding );
    }


      /**
       * The id from which the caller can concatenate a new id
       * @param directoryPath the path to be used, may be null so that the ids are stored
       *                 in the tmp space
       * @param msgType the message type e.g. CUSTOMER
       * @param partner the partner id part
       * @return the generated id to be used as prefix (may be followed by a counter))
       */
      public static String getNextIdForEDIMsgWithoutSave(String directoryPath, String msgType, String partner) throws VelnonexException{
         directoryPath = StringUtil.getValidString(directoryPath);
         // When a server controller exists, the id comes from the EDI data facade with a separator
         // appended to the directory. Otherwise a file-based handler works in a directory under
         // the user's temporary space, created on demand.
         if(IBISController.isControllerCreated()){
            //On server system
            directoryPath = directoryPath + File.separator;
            return ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getNewId(directoryPath, msgType, partner, false);
         } else{
            //on client system, there are no servercomponents
            String workingDirectory = createNewEDIIdsDirectory(directoryPath);
            //Create replacement for EDIUtilsDataFacade. In case of client system,
            //could be the EDI messages position is outside the TMP directory.
            EDIUtilsIDFileHandler idHandler = new EDIUtilsIDFileHandler(workingDirectory);
            // Passes false where getNextIdForEDIMsg passes true; that flag is the only difference
            // between the two methods.
            return idHandler.getNewId(msgType, partner, false);
         }
      }

       /**
       * The id from which the caller can concatenate a new id
       * @param directoryPath the path to be used, may be null so that the ids are stored
       *                 in the tmp space
       * @param msgType the message type e.g. CUSTOMER
       * @param partner the partner id part
       * @return the generated id to be used as prefix (may be followed by a counter))
       */
      public static String getNextIdForEDIMsg(String directoryPath, String msgType, String partner) throws VelnonexException{
         directoryPath = StringUtil.getValidString(directoryPath);
         if(IBISController.isControllerCreated()){
            //On server system
            directoryPath = directoryPath + File.separator;
            // Same branching as getNextIdForEDIMsgWithoutSave, with true passed to getNewId.
            return ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getNewId(directoryPath, msgType,partner, true);
         }else{
            //on client system, there are no servercomponents
            String workingDirectory = createNewEDIIdsDirectory(directoryPath);
            //Create replacement for EDIUtilsDataFacade. In case of client system,
            //could be the EDI messages position is outside the TMP directory.
            EDIUtilsIDFileHandler idHandler = new EDIUtilsIDFileHandler(workingDirectory);
            return idHandler.getNewId(msgType, partner, true);
         }
      }

      private static String createNewEDIIdsDirectory(String directoryPath){
         // The given path is mapped by StringUtil.getDirectoryForEDIId to a subdirectory of
         // EDI_IDS in the user's temporary space; the returned path always ends with a separator.
         String newDirectory = StringUtil.getDirectoryForEDIId(directoryPath);
         String workingDirectory = WorkSpace.getDirectoryUserTmp() + "EDI_IDS" + File.separator + newDirectory + File.separator;
         File workingDirFile = new File(workingDirectory);
         if(!workingDirFile.exists()){
            // The result of mkdirs is not checked; if creation fails, the id handler receives a
            // directory that does not exist.
            workingDirFile.mkdirs();
         }
         return workingDirectory;
      }

      /**
       * Creates a storage with the name specified.
       *
       * @param name the name of the storage to create
       * @return the key for the variable storage
       */
      public static String setVariableStorage(String name){
         // All variable-storage helpers go through the same manager obtained from
         // VariableStorageManagerFactory, so storages and variables created here are visible to
         // the other storage calls.
         return getVariableStorageManager().setVariableStorage(name);
      }

      /**
       * Creates a random number within the given range
       *
       * @param startRange the start of the range  (inclusive)
       * @param endRange the end of the range (inclusive)
       * @return the random int value
       */
      public static int random(int startRange, int endRange) throws VelnonexException{
         // Equal bounds are rejected as well, so a range of a single value is not possible.
         if(startRange >= endRange){
            throw new VelnonexException("Parameter 1 must be less than parameter 2.");
         }
         // Incrementing the end makes it inclusive: random(1, 3) computes floor(Math.random() * 3
         // + 1), which is 1, 2 or 3. When endRange is Integer.MAX_VALUE the increment wraps to
         // Integer.MIN_VALUE.
         endRange += 1;
         return (int)Math.floor(Math.random() * (endRange - startRange)+startRange);
      }

      /**
       * Creates a random number within the given range
       *
       * @param startRange the start of the range (inclusive)
       * @param endRange the end of the range (exclusive)
       * @return the random double value
       */
      public static double random(double startRange, double endRange) throws VelnonexException{
         if(startRange >= endRange){
            throw new VelnonexException("Parameter 1 must be less than parameter 2.");
         }
         // Math.random is in [0, 1), so the result lies in [startRange, endRange): random(2.0,
         // 4.0) gives a value from 2.0 up to but not including 4.0.
         return ((Math.random() * (endRange - startRange))+startRange);
      }

      /**
       * Removes the storage with the given name.
       *
       * @param name the name of the storage
       */
      public static void removeVariableStorage(String name){
         // Removes the storage through the shared manager; later setVariable or getVariable calls
         // with that name go through the same manager.
         getVariableStorageManager().removeVariableStorage(name);
      }

      /**
       * Sets the variable with the given name to the given value
       * @param storageName the name of the storage that contains the variable
       * @param varName the name of the variable
       * @param varValue the value of the variable
       */
      public static String setVariable(String storageName, String varName, String varValue) {
         return getVariableStorageManager().setVariable(storageName, varName, varValue);
      }

      /**
       * Gets the variable with the given name
       * @param storageName the name of the storage that contains the variable
       * @param varName the name of the variable
       * @return the value of the variable as a String
       */
      public static String getVariable(String storageName, String varName) {
         return getVariableStorageManager().getVariable(storageName, varName);
      }

      public static void throwVelnonexException(String message) throws Exception{
    	  Tracer.debug("throwVelnonexException() - " + message);
    	  // Always throws; the message is attached under the fixed key "IErrorIncludingMessage",
    	  // so a stylesheet can abort a transformation with its own text.
    	  throw new VelnonexException("IErrorIncludingMessage", message);
      }

      /**
       * Throws an VelnonexException wrapping an unlocalized exception with custom error name and custom error text.
       *
       * @param errorName the name of the error
       * @param errorText text for the error
       * @throws Exception the created exception including the custom error name and custom error message
       */
      public static void throwVelnonexException(String errorName, String errorText) throws Exception{
         // The guard avoids building the debug string when debug tracing is off.
         if(Tracer.isDebugEnabled()){
            Tracer.debug("throwVelnonexException() - " + errorName + ": " + errorText);
         }
         VelnonexException velnonexException = VelnonexException.newInstanceWithUnlocalizedMsg(errorName, errorText);
         // The inner exception carries the caller's name and text; the outer one is identified by
         // ERROR_FROM_MISC_THROW_VELNONEX_EXCEPTION, so handlers can tell errors raised from a
         // stylesheet apart from others.
         throw new VelnonexException(ERROR_FROM_MISC_THROW_VELNONEX_EXCEPTION, velnonexException);
      }

      /**
       * Shows the given text as warning if no controller is created; always returns an empty string.
       */
      public static String messageBox(String debugInfo){
          // The warning is shown only when no server controller exists; on a server the call does
          // nothing.
          if(IBISController.isControllerCreated()==false){
              IBISMessage.getInstance().showWarning(debugInfo);
          }
          return "";
      }

      /**
       * Returns the variable storage manager.
       */
      private static VariableStorageManager getVariableStorageManager(){
         // Returns the factory's shared instance on every call, which is why separate storage
         // calls operate on the same data.
         return VariableStorageManagerFactory.getInstance();
      }


}
