/*
 * Implements an AS2 connector that the workflow server drives through execute. Module properties
 * pick one of four paths. As an output connector it either builds and sends an AS2 message or
 * builds an MDN receipt. As an input connector it either unwraps a received AS2 message or
 * validates an incoming asynchronous MDN. Module settings come from the first property stream and
 * workflow properties from the second; both are kept in fields for the length of a call, and the
 * workflow properties are written back to the second property output stream. HTTP sends go through
 * an HTTPConnector run by a PluginExecutor, and MIME building, signing, unwrapping and MDN
 * validation go through ASUtils.
 */
package com.velnonex.ibis.plugins.as;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.http.HTTPConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISMimeHeader;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.mail.internet.MimeBodyPart;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.output.NullOutputStream;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Apart from the ASUtils helper, its only state is the two property handlers, which every execute
 * call replaces at its start before anything reads them.
 */
public class AS2Connector_impl {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AS2Connector_impl.class );
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Error key for every VelnonexException thrown by the input message path when
     * InputListenerThrow is set.
     */
    public static final String AS_CONNECTOR_INPUT_ERROR = "ASConnectorInputError";
    /**
     * Used both as the root element name and as its first child in the XML document written for
     * decryption or authentication errors.
     */
    public static final String ERROR = "Error";

    private final ASUtils asUtils = new ASUtils();
    
    /**
     * Module configuration read from propertyMessages[0]; the output message path also sets
     * MIMEFormat on it and hands it to the HTTP connector as that connector's configuration.
     */
    ModulePropertyHandler myPH;
    /**
     * Workflow properties read from propertyMessages[1]; execute reads and updates them and saves
     * them to propertyOutputMessages[1] on the paths that call save.
     */
    IBISPropertyHandler myWFSP;

    public AS2Connector_impl() {
        Tracer.debug("AS2Connector_impl create");
    }
    
    /**
      * This is the 'main' of the plugin. The work flow server calls this method to
      * give control to the plugin.
      *
      * @param inputMessages An array of input streams containing the input messages of the
      *                      connector. Typically, only one message is passed in.
      * @param propertyMessages The property messages of the plugin.
      * @param outputMessages An array of output streams to send messages to the work flow. Typically only
      *                       one stream is used.
      * @param propertyOutputMessages If you want to modify the property message, write to this stream using the
      *                               method <code>save</code> of the property handler.
     */
    public void execute( InputStream[] inputMessages,
                         InputStream[] propertyMessages,
                         OutputStream[] outputMessages,
                         OutputStream[] propertyOutputMessages )
                throws VelnonexException {
        // The caller's context class loader is kept here and restored in the finally block, so the
        // swap below does not outlast execute whether it returns or throws.
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader ccl = getClass().getClassLoader();
            // Only swaps when the plugin's loader differs; JavaMail and JAF look up their handlers
            // through the context class loader, so without this MIME parsing and writing can fail
            // to find their classes.
            if (ccl != tccl) {
                Tracer.warn("Setting current thread's context class loader to fix JavaMail/JAF issue");
                Thread.currentThread().setContextClassLoader(ccl);
            }

            myPH = new ModulePropertyHandler( propertyMessages[ 0 ] );
            myWFSP = new IBISPropertyHandler( propertyMessages[ 1 ] );

            // Output mode is tested before input mode, so a configuration flagged as both always
            // takes the output path.
            if ( myPH.isOutputConnector() ) {
                Tracer.debug( "AS Output Connector" );
                // ASSubtype picks between sending a business message and sending a receipt; any
                // other value ends in AS2ConnectorUnknownPropertySubtype carrying the value, or
                // the text null when it is absent.
                if ( myPH.isProperty( "ASSubtype", "Message" ) ) {
                    Tracer.debug( "Message subtype" );
                    //prepare work flow properties for as2 message creation
                    ASMessageData.removeASProperties( myWFSP );

                    // Builds the AS2 MIME message from the primary input using module and workflow
                    // properties; the message ID it carries is reused below for the archive key,
                    // the MDN element and the ASMessageID property.
                    IBISMimeMessage asMessage = asUtils.createASMime( inputMessages[ 0 ],
                                                                       myPH,
                                                                       myWFSP );
                    asMessage.setHeader( "x-IS-Version", IBISVersion.getActualVersion().toString() );
                    // A new formatter per call with Locale.US keeps day and month names in English
                    // whatever the server's default locale is.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss Z", Locale.US );
                    asMessage.setHeader( "Date", dateFormatter.format( new Date() ) );
                    // The message is serialised into memory once so the same bytes can feed the
                    // HTTP request and, when logging is on, the ASMessageRequest property.
                    FastByteArrayOutputStream sendMessage = new FastByteArrayOutputStream();
                    asMessage.writeTo( sendMessage, false );                    
                    
                    // when using asynchron receipt store relevant infos
                    if ( myPH.getBoolProperty( "MDN" ) && myPH.getBoolProperty( "MDNAsynchron" ) ) {
                        String path = myPH.getProperty( "ASArchivePath", "" );
                        Tracer.debug( "Original archive path:" + path );
                        // Trims and drops the first and last character, which strips the angle
                        // brackets: "<abc@host>" becomes "abc@host". An ID shorter than two
                        // characters after trimming makes substring throw, and the outer handler
                        // wraps that as AS2ConnectorError.
                        String messageId = asMessage.getMessageID().trim().substring( 1, asMessage.getMessageID().trim().length() - 1 );
                        ASMessageData messageData = new ASMessageData();
                        messageData.storeMessageProperties( myWFSP, path, messageId );
                    }


                    // MIMEFormat is set on this module's own handler, so the HTTP connector runs
                    // with all of this module's properties plus that flag.
                    myPH.setProperty( "MIMEFormat", true );
                    PluginExecutor exec = new PluginExecutor( new HTTPConnector() );
                    exec.setModulePropertyHandler( myPH );
                    exec.setPrimaryInputStream( sendMessage.getInputStream() );
                    // The send runs synchronously; if it throws, nothing below runs, the workflow
                    // properties are not saved, and a non-Velnonex exception is wrapped as
                    // AS2ConnectorError.
                    exec.execute();

                    // write log message if required
                    if (myPH.getBoolProperty( "ASMessageLog" ) ) {
                        InternalDocumentProperty asMessageOut = new InternalDocumentProperty( "ASMessageRequest", sendMessage.getInputStream() );
                        myWFSP.setProperty( asMessageOut );
                    }

                    // synchron receipt: validate the MDN returned in the response
                    if ( myPH.getBoolProperty( "MDN" ) && ! myPH.getBoolProperty( "MDNAsynchron" ) ) {
                        Tracer.debug( "Validate returning MDN" );
                        Document doc = asUtils.validateMDN( new IBISMimeMessage( null,  exec.getPrimaryOutput() ), myPH, myWFSP );
                        // Unlike the archive key, this value keeps the angle brackets and is only
                        // trimmed of whitespace.
                        doc.getRootElement().addElement( "Original-Message-ID" ).setText( asMessage.getMessageID().trim() );
                        XmlUtil.documentToOutputStream( doc, outputMessages[ 0 ] );
                        if ( myPH.getBoolProperty( "ASMessageLog" ) ) {
                            InternalDocumentProperty mdnMessageRaw = new InternalDocumentProperty( "ASMessageMDNResponse", exec.getPrimaryOutput() );
                            myWFSP.setProperty( mdnMessageRaw );
                        }
                    }
                    // Stored with brackets and untrimmed; the workflow properties are written out
                    // only after the send and any MDN check have succeeded.
                    myWFSP.setProperty( "ASMessageID", asMessage.getMessageID() );
                    myWFSP.save( propertyOutputMessages[ 1 ] );
                } else if ( myPH.isProperty( "ASSubtype", "MDN" ) ) {
                    Tracer.debug( "MDN subtype" );

                    // The receipt is built from the workflow properties alone; the primary input
                    // stream is never read on this path.
                    IBISMimeMessage msg = new ASMDN( myWFSP );

                    // Fails before any work when the MDN options contain both pkcs7-signature and
                    // required but signing is off here; options naming pkcs7-signature without
                    // required still get an unsigned MDN.
                    if ( ( myWFSP.getProperty( "ASMessageMDNOptions", "" ).indexOf( "pkcs7-signature" ) != -1 &&
                         myWFSP.getProperty( "ASMessageMDNOptions", "" ).indexOf( "required" ) != -1 ) && !myPH.getBoolProperty( "Mime.Sign" ) ) {
                        throw new VelnonexException( "ASMDNSignatureNotConfigured" );
                    }

                    if ( myPH.getBoolProperty( "Mime.Sign" ) ) {
                        msg = asUtils.signMessage( msg, myPH );
						// indicate that the mime type has to be different corresponding to the signing algorithm
						if (myPH.containsProperty("Mime.Hashing.Algorithm") && myWFSP.containsProperty("HashingAlgorithm") 
								&& myWFSP.containsProperty("ASMessageMICALG") && !myWFSP.getProperty("HashingAlgorithm").toLowerCase().equals(myWFSP.getProperty("ASMessageMICALG").toLowerCase())) {
							// Reached only when all three properties exist and HashingAlgorithm
							// differs from ASMessageMICALG ignoring case. The content type then
							// names the partner's micalg instead of the signing algorithm: with
							// Mime.Hashing.Algorithm sha-256 and ASMessageMICALG sha1,
							// micalg=sha-256 becomes micalg=sha1.
							String mdnSignAlgo = myPH.getProperty( "Mime.Hashing.Algorithm" ).toLowerCase();
							String mdnMicAlg = myWFSP.getProperty( "ASMessageMICALG" ).toLowerCase();
							// The match is on the lower-cased name, so a content type spelling it
							// in other case is left alone; String.replace swaps every occurrence,
							// not just the micalg parameter.
							if (msg.getContentType().contains(mdnSignAlgo) && (!mdnSignAlgo.equals(mdnMicAlg))) { 		
									String content = msg.getContentType();
									content = content.replace(mdnSignAlgo, mdnMicAlg);
									msg.setHeader( CONTENT_TYPE, content );
							}
						}
                    }

                    // write the signaling properties into the request
                    msg.setHeader( "AS2-Version", "1.1" );
                    // The receipt goes back to the original sender, so AS2-From comes from the
                    // received ASMessageTo and AS2-To from ASMessageFrom; a missing property still
                    // passes an empty ID to quoteASID.
                    IBISProperty prop = myWFSP.get( "ASMessageTo" );
                    String from = "";
                    if ( prop != null ) {
                        from = prop.getStringValue();
                    }
                    msg.setHeader( "AS2-From", ASUtils.quoteASID( from ) );
                    prop = myWFSP.get( "ASMessageFrom" );
                    String to = "";
                    if ( prop != null ) {
                        to = prop.getStringValue();
                    }
                    msg.setHeader( "AS2-To", ASUtils.quoteASID( to ) );

                    /*
                     * Add the option to configure the content type folding by work flow property.
                     * If the work flow mapping defines a value for ISPartnerProtocol.EnableContentTypeFolding
                     * this takes precedence over the property on a connector level.
                     * If it has not been set on work flow level the connector level property will still be used.
                     */
                    boolean isContentTypeFoldingSetInVariableMapping = myWFSP.containsProperty( "ISPartnerProtocol.EnableContentTypeFolding" )
                                                                        && StringUtil.isSet( myWFSP.getProperty( "ISPartnerProtocol.EnableContentTypeFolding" ) );
                    // The workflow value wins only when present and non-empty; when it is false
                    // nothing is unfolded, even if the connector-level EnableContentTypeFolding is
                    // true.
                    if( isContentTypeFoldingSetInVariableMapping ) {
                    	// configuration in variable mapping has preference !
                    		if( myWFSP.getBoolProperty( "ISPartnerProtocol.EnableContentTypeFolding" ) ) {
                    			// Removing CR and LF joins a folded Content-Type header onto one
                    			// line; the whitespace that began each continuation line stays in
                    			// place.
                    			String content = msg.getContentType();
                                    content = content.replace( "\r", "" ).replace( "\n", "" );
                                    msg.setHeader( CONTENT_TYPE, content );
                    		}
                    }
                    else {
                        if ( myPH.getBoolProperty( "EnableContentTypeFolding" ) ) {
                            String content = msg.getContentType();
                            content = content.replace( "\r", "" ).replace( "\n", "" );
                            msg.setHeader( CONTENT_TYPE, content );
                        }
                    }

                    // The finished MDN is held in memory because it may be sent to the partner and
                    // is always copied to outputMessages[0] afterwards.
                    FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
                    msg.writeTo( bos );

                    IBISProperty receiptOption = myWFSP.get( "ASMessageMDNTo" );
                    // A null URL means no asynchronous receipt was requested, so the MDN is only
                    // written to the output stream.
                    URL url = ASMessageData.getReceiptUrl( receiptOption );
                    if ( url != null ) {
                        Tracer.debug( "Asynchron MDN requested." );
                        // mailto receipts are only logged, and protocols not starting with http
                        // match no branch at all; in both cases execution still reaches the output
                        // copy below.
                        if ( url.getProtocol() == null ) {
                            Tracer.error( "Unknown protocol for asynchron MDN: " + url.getProtocol() );
                        } else if ( "mailto".equalsIgnoreCase( url.getProtocol() ) ) {
                            Tracer.error( "Asynchron MDN via Mail not implemented.");
                        } else if ( url.getProtocol().toLowerCase().startsWith( "http" ) ) {
                            try {
                                // A fresh handler holds only output mode, MIME format and the
                                // receipt address as ServerName, so none of this module's own
                                // properties apply to this send.
                                IBISPropertyHandler ph = new IBISPropertyHandler();
                                ph.setProperty( "InputConnector", false );
                                ph.setProperty( "OutputConnector", true );
                                ph.setProperty( "ServerName", receiptOption.getStringValue() );
                                ph.setProperty( "MIMEFormat", true );
                                PluginExecutor exec = new PluginExecutor( new HTTPConnector() );
                                exec.setModulePropertyHandler( ph );
                                exec.setPrimaryInputStream( bos.getInputStream() );
                                exec.execute();
                            } catch ( Exception ex ) {
                                Tracer.warn( "Unable to send asynchron MDN" );
                                throw new VelnonexException( "AS2ConnectorError", ex );
                            }
                         }
                     }

                     // Copies the MDN bytes to the workflow output; the workflow properties are
                     // not saved anywhere on the MDN output path.
                     IBISPluginStreamUtils.readStream( bos.getInputStream(), outputMessages[ 0 ], true );

                } else {
                    throw new VelnonexException( "AS2ConnectorUnknownPropertySubtype", myPH.getProperty( "ASSubtype", "null" ) );
                }

            } else if ( myPH.isInputConnector() ) {
                Tracer.debug( "AS2 Input Listener" ); 
                // Rejects the call when ISPartnerId exists but is empty, reporting the as2-from
                // property; a missing ISPartnerId passes this check.
                if( myWFSP.containsProperty( "ISPartnerId" ) 
                    && ""
                        .equals( myWFSP.getProperty( "ISPartnerId", "" ) ) ) {
                    throw new VelnonexException( "ASMessageErrorMissingPartner", myWFSP.getProperty( "as2-from" ) );
                }
                if ( myPH.isProperty( "ASSubtype", "Message" ) ) {
                    Tracer.debug( "Message subtype" );

                    // Parses the whole input as one MIME body part, headers included, so the AS2
                    // headers can be copied into the workflow properties before unwrapping.
                    MimeBodyPart post = new MimeBodyPart( inputMessages[ 0 ] );
                    
                    //read as message data
                    ASUtils.getASMessageData( post, myWFSP );

                    // The checks below look for ASMessageFailure and ASMessageError in the
                    // workflow properties after this call, so any problem recorded there is
                    // handled here.
                    post = asUtils.unwrapBodyPart( post, myPH, myWFSP ); 
                    // Saved before the checks, so the properties are written out even when one of
                    // the branches below throws.
                    myWFSP.save( propertyOutputMessages[ 1 ] );
                    // ASMessageFailure is checked first and ASMessageError only when no failure is
                    // recorded; InputListenerThrow chooses between throwing and writing a small
                    // XML document instead of the payload.
                    if ( myWFSP.containsProperty( "ASMessageFailure" ) ) {
                        if ( myPH.getBoolProperty( "InputListenerThrow" ) ) {
                            throw new VelnonexException(
                                AS_CONNECTOR_INPUT_ERROR,
                                myWFSP.getProperty( "ASMessageFailure" ),
                                myWFSP.getProperty( "ASMessageFailureMessage", "" ) );
                        } else {
                            // Here the output is a Failure root holding Failure and FailureMessage
                            // children, and the payload is dropped.
                            Document doc = DocumentHelper.createDocument( DocumentHelper.createElement( "Failure" ) );
                            doc.getRootElement().addElement( "Failure" ).setText( myWFSP.getProperty( "ASMessageFailure" ) );
                            doc.getRootElement().addElement( "FailureMessage" ).setText( myWFSP.getProperty( "ASMessageFailureMessage" ) );
                            XmlUtil.documentToOutputStream( doc, outputMessages[ 0 ] );
                        }
                    } else {
                        // Only decryption-failed and authentication-failed, matched ignoring case,
                        // stop the payload; any other or missing ASMessageError lets the unwrapped
                        // content through.
                        if ( myWFSP.getProperty( "ASMessageError", "" ).equalsIgnoreCase( "decryption-failed" ) ) {
                            if ( myPH.getBoolProperty( "InputListenerThrow" ) ) {
                                throw new VelnonexException(
                                    AS_CONNECTOR_INPUT_ERROR,
                                    myWFSP.getProperty( "ASMessageError" ),
                                    myWFSP.getProperty( "ASMessageErrorMessage", "" ) );
                            } else {
                                Document doc = DocumentHelper.createDocument( DocumentHelper.createElement( ERROR ) );
                                doc.getRootElement().addElement( ERROR ).setText( myWFSP.getProperty( "ASMessageError" ) );
                                doc.getRootElement().addElement( "ErrorMessage" ).setText( myWFSP.getProperty( "ASMessageError" ) );
                                XmlUtil.documentToOutputStream( doc, outputMessages[ 0 ] );
                            }
                        } else if ( myWFSP.getProperty( "ASMessageError", "" ).equalsIgnoreCase( "authentication-failed" ) ) {
                            if ( myPH.getBoolProperty( "InputListenerThrow" ) ) {
                                throw new VelnonexException(
                                    AS_CONNECTOR_INPUT_ERROR,
                                    myWFSP.getProperty( "ASMessageError" ),
                                    myWFSP.getProperty( "ASMessageErrorMessage", "" ) );
                            } else {
                                Document doc = DocumentHelper.createDocument( DocumentHelper.createElement( ERROR ) );
                                doc.getRootElement().addElement( ERROR ).setText( myWFSP.getProperty( "ASMessageError" ) );
                                doc.getRootElement().addElement( "ErrorMessage" ).setText( myWFSP.getProperty( "ASMessageError" ) );
                                XmlUtil.documentToOutputStream( doc, outputMessages[ 0 ] );
                            }
                        } else {
                            // Copies the content of the unwrapped payload part to the workflow
                            // output.
                            IBISPluginStreamUtils.readStream( post.getInputStream(), outputMessages[ 0 ] );
                        }
                    }
                } else if ( myPH.isProperty( "ASSubtype", "MDN" ) ) {
                    Tracer.debug( "MDN subtype" );

                    // The whole MDN is buffered because it is first scanned as text and then
                    // parsed again as MIME from the same bytes.
                    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                    IBISPluginStreamUtils.readStream( inputMessages[ 0 ], baos );

                    BufferedReader reader = new BufferedReader( new StringReader( baos.toString() ) );
                    String line;

                    String messageID = null;
                    String dateStr = null;
                    //read mdn infos from transport header
                    while ( ( line = reader.readLine() ) != null ) {
                        // Matching ignores case and looks anywhere in a line, so the last matching
                        // line before both values are found wins; once both are set the loop
                        // stops, otherwise it reads to the end.
                        if ( line.toLowerCase().contains( "original-message-id" ) ) {
                            line = line.trim();
                            IBISMimeHeader headerLine = IBISMimeHeader.parse( line );
                            messageID = headerLine.getValue();
                        } else if ( line.toLowerCase().contains( "received on" ) ) {
                            line = line.trim();
                            IBISMimeHeader headerLine = IBISMimeHeader.parse( line );
                            dateStr = headerLine.getValue();
                        }
                        //abort if both have been found
                        if ( messageID != null && dateStr != null ) {
                            break;
                        }
                    }

                    // Without an ID the stored properties cannot be located, so the call fails; a
                    // missing date is allowed.
                    if ( ( messageID == null ) || ( messageID.trim().length() == 0 ) ) {
                        throw new VelnonexException( "ASMDNErrorMissingMessageID" );
                    }
                    String path = myPH.getProperty( "ASArchivePath", "" ).trim();
                    Tracer.debug( "Original archive path:" + path );
                    // Same bracket stripping as on the sending side, "<abc@host>" to "abc@host",
                    // so the key matches the one used by storeMessageProperties.
                    String messageId = messageID.trim().substring( 1, messageID.trim().length() - 1 );
                    ASMessageData asMsgData = new ASMessageData();
                    // Loads the properties stored when the original message was sent, using the
                    // archive path and stripped message ID as the key.
                    asMsgData.readAndRemoveMessageProperties( path, messageId );
                    // The MDN is validated against those stored properties rather than this call's
                    // workflow properties, since only they describe the message the receipt
                    // answers.
                    Document doc = asUtils.validateMDN( new IBISMimeMessage( null, baos.getInputStream() ), myPH, asMsgData.getProperties() );
                    if ( StringUtil.isSet( dateStr ) ) {
                        doc.getRootElement().addElement( "MDN-Message-Date" ).setText( dateStr );
                    }
                    doc.getRootElement().addElement( "Original-Message-ID" ).setText( messageID );
                    // Copies the MDN results from the stored set into the workflow properties,
                    // which are saved before the XML result is written.
                    myWFSP.setProperty( "MDNHashingAlgorithm", asMsgData.getProperties().getProperty( "MDNHashingAlgorithm" ) );
                    myWFSP.setProperty( "MDNSignatureAlgorithm", asMsgData.getProperties().getProperty( "MDNSignatureAlgorithm" ) );
                    myWFSP.setProperty( "MDNMICALG", asMsgData.getProperties().getProperty( "MDNMICALG" ) );
                    myWFSP.setProperty( "MDNSignature", asMsgData.getProperties().getProperty( "MDNSignature" ) );
                    myWFSP.setProperty( "MDNIsSigned", asMsgData.getProperties().getProperty( "MDNIsSigned" ) );
                    myWFSP.save( propertyOutputMessages[ 1 ] );
                    XmlUtil.documentToOutputStream( doc, outputMessages[ 0 ] );
                } else {
                    throw new VelnonexException(
                        "AS2ConnectorUnknownPropertySubtype",
                        myPH.getProperty( "ASSubtype", "null" ) );
                }
             } else {
                 // A connector that is neither input nor output only logs; no output is written
                 // and no exception is raised.
                 Tracer.error( "Unsupported connector mode." );
             }

        } catch ( VelnonexException ex ) {
            throw ex;
        } catch ( Throwable ex ) {
            Tracer.error( ex );
            throw new VelnonexException( "AS2ConnectorError", ex );
        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    /**
     * Opens an HTTP or HTTPS connection using one timeout for both connect and read, and rejects
     * any other protocol. For HTTPS it installs a socket factory built from the given key and
     * trust managers and, when enabled, the relaxed host name verifier. The connection is
     * configured but not yet connected, and the Connection: close header ends it after one
     * exchange.
     */
    private static HttpURLConnection getConnection( String urlString,
                                                    int timeout,
                                                    TrustManager[] trustManagers,
                                                    KeyManager[] keyManagers ) throws MalformedURLException,
                                                                                      IOException,
                                                                                      NoSuchAlgorithmException,
                                                                                      KeyManagementException {
        if ( Tracer.isDebugEnabled() ) {
            Tracer.debug( "Url: " + urlString );
        }

        URL url = new URL( urlString );
        URLConnection urlConnection = url.openConnection();
        if( !( urlConnection instanceof HttpURLConnection ) ) {
            throw new IllegalArgumentException( "Unsupported protocol, only http(s) allowed." );

        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout( timeout );
        connection.setReadTimeout( timeout );
        if ( connection instanceof HttpsURLConnection ) {
            if ( RelaxedHostNameVerifier.isEnabled() ) {
                ( (HttpsURLConnection)connection ).setHostnameVerifier( new RelaxedHostNameVerifier() );
            }
            SSLContext sslContext = SSLContext.getInstance( "SSL" );
            sslContext.init( keyManagers, trustManagers, new SecureRandom() );
            SSLSocketFactory sslSF = sslContext.getSocketFactory();
            ( (HttpsURLConnection)connection ).setSSLSocketFactory( sslSF );
        }

        connection.setDoInput( true );
        connection.setUseCaches( false );
        connection.setAllowUserInteraction( false );
        connection.setRequestProperty( "Connection", "close" );
        return connection;
    }

    /**
     * Checks reachability by requesting ServerName and discarding the body. The timeout is
     * TimeoutInterval seconds times 1000 when Timeout is set, 600000 ms with the default of 600,
     * and 60000 ms otherwise.
     */
    public static void testConnection( IBISPluginPropertyHandler propertyHandler )
            throws VelnonexException {
        if ( Tracer.isDebugEnabled() ) {
            Tracer.debug( "testConnection(...)" );
        }

        try {
            TrustManager[] trustManager = SSLConfigUtil.getServerAuthTrustManagers( propertyHandler );
            KeyManager[] keyManager = SSLConfigUtil.getClientAuthKeyManagers( propertyHandler );
            HttpURLConnection connection = getConnection( propertyHandler.getProperty( "ServerName" ),
                                                          propertyHandler.getBoolProperty( "Timeout" )?propertyHandler.getIntProperty( "TimeoutInterval", 600 ) * 1000:60000,
                                                          trustManager,
                                                          keyManager );
            IBISPluginStreamUtils.readStream( connection.getInputStream(), new NullOutputStream() );
            Tracer.debug( "Test finished." );
        } catch ( Exception ex ) {

             // a 4xx answer means the server is reachable
             Pattern pattern = Pattern.compile( ".*\\s4[0-9][0-9]\\s.*" );
             // A 4xx status still proves the server answered, so only messages holding a 4xx code
             // between whitespace are tolerated, such as "... response code: 404 for URL ...";
             // anything else, including a null message, becomes HttpConnectorGeneralException.
             Matcher matcher = pattern.matcher( ex.getMessage() != null ? ex.getMessage() : "" );

             if ( !matcher.matches() ) {
                 Tracer.error( ex );
                 throw new VelnonexException( "HttpConnectorGeneralException", ex );
             }
             Tracer.debug( "Answer for test connection is 4xx error" );
             Tracer.debug( ex );
        }
    }

    public String getSystemConnectionIdentifier( String moduleId,
                                                 String moduleName,
                                                 IBISPluginPropertyHandler propertyHandler ) {
        // Output MDN connectors get null; their only outgoing target is the per-message
        // ASMessageMDNTo address, not ServerName.
        if ( propertyHandler.isOutputConnector() &&  propertyHandler.isProperty( "ASSubtype", "MDN" ) ) {
                return null;
        }

        // Prefix plus trimmed ServerName, or the module ID when ServerName is blank: ServerName "
        // srv1 " gives AS2_srv1, and an empty one with module ID M7 gives AS2_M7.
        String scIdentifier = "AS2_";

        String serverName = propertyHandler.getProperty( "ServerName", "" ).trim();
        if ( serverName.length() > 0 ) {
            scIdentifier += serverName;
        } else {
            scIdentifier += moduleId;
        }

        if ( Tracer.isDebugEnabled() ) {
            Tracer.debug( "getSystemConnectionIdentifierk: return scIdentifier=" + scIdentifier );
        }
        return scIdentifier;
    }

}
