/*
 * Converts a MIME email message into XML through a DOMWriter whose root element is EmailMessage.
 * The constructors set up a JavaMail Session and get the MimeMessage from a file, a path, a stream
 * or a ready object. parse must then run before getFormatedXML: it walks every header and the
 * plain-text body and writes each one as a fragment to the writer. main chains these steps for
 * command-line use and writes the result next to the input or to a given name.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.plugins.edi.DOMWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.dom4j.Element;

public class Email2XML {
   /**
    * One tracer is shared by all instances and by the static main.
    */
   static IBISTracer Tracer = IBISTracer.getTracer(Email2XML.class);;

	public static final String BODY = "Body";
	public static final String HEADER = "Header";
	public static final String NAME = "Name";
	public static final String VALUE = "Value";
	public static final String ATTRIBUTE = "Attribute";
	public static final String ROOT = "EmailMessage";

	private MimeMessage msg = null;

	private Session ses = null;
	
	private String outFile = null;

	private DOMWriter writer = new DOMWriter();

	/** Constructor
	 */
	public Email2XML() {
		Properties props;
		// Setup failures are logged rather than thrown, so the object is always constructed, even
		// without a usable Session.
		try {
			props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.debug","false");
			this.ses = Session.getInstance(props,null);
			this.ses.setDebug(false);
			// Only the writer created at field initialisation gets the EmailMessage root here. A
			// writer passed later through setWriter is used as it is.
			getWriter().setRootElement(ROOT);
		} catch (Exception e) {
			Tracer.error(e);
		}
	}
	
	/**
	 * @param file EML file
	 * @throws Exception
	 */
	public Email2XML(File file) throws Exception{
		this(new FileInputStream(file));
	}
	
	public Email2XML(InputStream is) {
		this();
		try {
			// If reading the stream fails, msg stays null and parse later throws
			// MessageIsNotSetForThisConverterEmail2XML.
			this.msg = new MimeMessage(ses,is);
		} catch (Exception e) {
			Tracer.error(e);
		}
	}

	/** Constructor
	 * @param path name of EML - File
	 * @exception Exception
	 */
	public Email2XML(String path) throws Exception {
		this(new File(path));
	}
    
	public Email2XML(MimeMessage msg) {
		this();
		setMessage(msg);
	}

	/** Set the MimeMessage
	 * @param msg
	 */
	public void setMessage(MimeMessage msg) {
		this.msg = msg;
	}
	
	/** Get the MimeMessage
	 * @return MimeMessage
	 */
	public MimeMessage getMessage() {
		return this.msg;
	}
	
	public DOMWriter getWriter() {
		return writer;
	}

	public void setWriter(DOMWriter writer) {
		this.writer = writer;
	}

	/** Parse the message
	 * @exception VelnonexException
	 */
	public void parse() throws VelnonexException  {
		Element root = null;
		Element attrRoot = null;
		Element temp = null;
		Header header = null;
		StringTokenizer st = null;
		String str = "";
		int position = 0;

		if (getMessage() == null){
			throw new VelnonexException("MessageIsNotSetForThisConverterEmail2XML");
		}
		
		try {
			Enumeration e = this.msg.getAllHeaders();
			while (e.hasMoreElements()) {
				header = (Header) (e.nextElement());
				root = getWriter().createElement(HEADER);
				temp = getWriter().createElement(NAME);
				temp.setText(header.getName());
				root.add(temp);
				// The header value is split on ';'. The first token becomes the main Value and the
				// rest become Attribute elements. For example, "text/plain; charset=UTF-8" gives
				// Value "text/plain" and one Attribute with Name "charset" and Value "UTF-8".
				st = new StringTokenizer(header.getValue(), ";");
				temp = getWriter().createElement(VALUE);
				// StringTokenizer skips a leading ';', so without this branch ";a=b" would put
				// "a=b" in Value. Here Value is empty and a=b is still emitted as an attribute by
				// the loop below.
				if (header.getValue().startsWith(";")) {
					temp.setText("");
					root.add(temp);
				}
				else {
					str = "";
					if (st.hasMoreTokens()) {
							str = st.nextToken();
					}
					temp.setText(str.trim());
					root.add(temp);
				}
				while (st.hasMoreTokens()) {
					str = st.nextToken();
					attrRoot = getWriter().createElement(ATTRIBUTE);
					// The token is split at the first '=' only, so "x=a=b" yields Name "x" and
					// Value "a=b".
					position = str.indexOf("=");
					if (position > -1) {
						temp = getWriter().createElement(NAME);
						temp.setText(str.substring(0, position).trim());
						attrRoot.add(temp);
						temp = getWriter().createElement(VALUE);
						temp.setText(str.substring(position + 1).trim());
						attrRoot.add(temp);
					}
					else {
						// A token without '=' gets only a Value element, and its text is kept
						// untrimmed.
						temp = getWriter().createElement(VALUE);
						temp.setText(str);
						attrRoot.add(temp);
					}
					root.add(attrRoot);
				}
				getWriter().writeFragment(root);
			} //while
			// Only String content is emitted. Multipart or stream content produces no Body
			// element, and neither does whitespace-only text.
			if (msg.getContent() instanceof String) {
                String content = ((String)msg.getContent()).trim();
                if(content.length()>0){
					temp = getWriter().createElement(BODY);
					temp.setText(content);
					getWriter().writeFragment(temp);
                }
			}	
		}
		catch (Exception e) {
			// Any failure, including JavaMail errors while reading headers or content, surfaces as
			// one VelnonexException carrying the cause.
			throw new VelnonexException("CannotParseEmail2XML", e);
		}
	}
	
	/** Get a XML representation of input
	 * @return xml value
	 */
	public String getFormatedXML(){
		return getWriter().getFormatedData();
	}

	public static void main(String[] args) {
		// With no arguments, usage is logged and the JVM exits with status 0.
		if (args.length < 1) {
            Tracer.debug("First  argument - \"Serialized email message\" is not specifed");
            Tracer.debug("-----------------------------");
            Tracer.debug("Usage exmaple: java Email2XML notes3.txt");
            System.exit(0);
		}
		try {
			Email2XML converter = new Email2XML(args[0]);
			converter.parse();
			// The output goes to the second argument plus ".xml", or else to the input path plus
			// ".xml" (mail.eml becomes mail.eml.xml). It is encoded in the server encoding.
			if(args.length>1){
				try(FileOutputStream fs = new FileOutputStream(new File(args[1]).getAbsolutePath()+".xml");){
					fs.write(converter.getFormatedXML().getBytes(ServerConfiguration.getServerEncoding()));
				}
			}
			else{
				try(FileOutputStream fs = new FileOutputStream(new File(args[0]).getAbsolutePath()+".xml")){
					fs.write(converter.getWriter().getFormatedData().getBytes(ServerConfiguration.getServerEncoding()));
				}
			}
		}catch(Exception ex){
			Tracer.error(ex);
		}
	}
}
