/*
 * Unpacks an incoming RosettaNet business multipart into one MIME message of four parts and stores
 * any further parts as attachments in workflow variables. The stream-based process reads the raw
 * body line by line, keeps the first two parts in memory and writes each later part to a temp
 * file. It then decrypts an enveloped payload container or payload with the configured private key
 * and stores the remaining temp files as attachments. The MimeBodyPart overload first verifies or
 * strips a multipart/signed wrapper, then does the same decrypt-and-split on the already parsed
 * multipart. Both overloads read settings from ph, use the keystore loaded by the constructor, and
 * write the attachment count and per-attachment details into wfv.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.LineInputStream;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.mime.IBISSMIME;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.bouncycastle.mail.smime.SMIMESigned;

public class RosettaNetMultipartSplitter
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetMultipartSplitter.class);
	public static final String WRONG_ROSETTA_NET_MESSAGE_STRUCTURE = "Wrong RosettaNet message structure.";
	public static final String PRIVATE_KEY_NOT_FOUND = "Private key not found.";

    /**
     * Receives the results: attachment count, attachment content or file paths, Content-IDs and
     * content types; ph only supplies configuration.
     */
    private final IBISPropertyHandler wfv;
    private final IBISPropertyHandler ph;
    private final File attachmentDirectory;
    private final File tmpDir;
    /**
     * Loaded only when RN.smime.verify or RN.smime.decrypt is set; otherwise it stays null.
     */
    private KeyStore keyStore;

	public RosettaNetMultipartSplitter(File tmpDir, File attachmentDirectory, IBISPropertyHandler ph, IBISPropertyHandler wfv)
	throws VelnonexException
	{
        this.tmpDir = tmpDir;
        this.attachmentDirectory = attachmentDirectory;
        this.wfv = wfv;
        this.ph = ph;
        // The keystore is kept as Encoder-encoded text in the RN.smime.keystore property and
        // loaded with a null password, so KeyStore skips its integrity check.
        if (ph.getBoolProperty("RN.smime.verify") || ph.getBoolProperty("RN.smime.decrypt"))
        {
        	try
            {
            	this.keyStore = KeyStore.getInstance("JKS");
            	FastByteArrayInputStream bais = new FastByteArrayInputStream(Encoder.decode(
            			ph.getProperty("RN.smime.keystore").getBytes()));
            	this.keyStore.load(bais, null);
            }
        	catch (Exception t)
            {
        		Tracer.log(t);
        		// Any failure while decoding or loading ends construction with a VelnonexException
        		// that wraps the cause.
        		throw new VelnonexException("Unable to restore keystore.", t);
            }
        }
	}
	
	/**
	 * Null-safe byte comparison with the same result as Arrays.equals: two nulls are equal, one
	 * null is not, otherwise lengths and then every byte must match.
	 */
	public boolean arrayEquals(byte[] a, byte[] b)
	{
		if (a == null && b == null)
		{
			return true;
		}
		else if (a == null || b == null)
		{
			return false;
		}
		if (a.length != b.length)
		{
			return false;			
		}
		int size = a.length;
		for (int i = 0; i < size; i++)
		{
			if (a[i] != b[i])
			{
				return false;					
			}			
		}
		return true;				
	}
	
	/**
	 * outerBoundary belongs to the enclosing multipart, so its closing line also ends reading; is
	 * must be positioned at the headers of the inner business multipart.
	 */
	public InputStream process(String outerBoundary, InputStream is, String remoteHost)
	throws RosettaNetFailureException, MessagingException, IOException
	{
		Tracer.debug("Unwrap the business multipart");
		// Consumes the header lines up to the blank line, leaving is at the first body line.
		InternetHeaders headers = new InternetHeaders(is);
        ContentType contentType = getContentType(headers);
        String boundary = contentType.getParameter("boundary");
        if (boundary == null)
        {
        	throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
        			WRONG_ROSETTA_NET_MESSAGE_STRUCTURE + " Boundary missing.", remoteHost);        	
        }
        // Boundaries are matched against whole lines byte for byte, so a boundary line with
        // trailing whitespace does not count as a boundary.
        byte[] outerBoundaryEndLine = ("--" + outerBoundary + "--").getBytes();
        byte[] startBoundaryLine = ("--" + boundary).getBytes();
        byte[] endBoundaryLine = ("--" + boundary + "--").getBytes();
        if (!this.tmpDir.exists())
        {
        	this.tmpDir.mkdirs();
        }
		if (!this.attachmentDirectory.exists())
		{
			this.attachmentDirectory.mkdirs();
		}
		LineInputStream lis = new LineInputStream(is);
		byte[] line;
		//skip first boundary and possible comment
		do
		{	
			line = lis.readLine();			
		}
		while (line != null && !arrayEquals(startBoundaryLine, line));		
		if (line == null)
		{
			throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
		        	WRONG_ROSETTA_NET_MESSAGE_STRUCTURE, remoteHost);			
		}
		MimeMultipart rnMP = new MimeMultipart("related");	
		// partCnt counts finished parts: parts 1 and 2 go to memory buffers, and each later part
		// goes to its own temp file, so the third part lands in "<guid>-2.part" and the fourth in
		// "<guid>-3.part".
		int partCnt = 0;
		OutputStream os = new FastByteArrayOutputStream();
		List<File> files = new ArrayList<File>();
		Tracer.debug("Start splitting part.");
        // Reading stops at the inner closing boundary, the outer closing boundary or end of input,
        // whichever comes first.
        while ((line = lis.readLine()) != null && !arrayEquals(endBoundaryLine, line) && !arrayEquals(outerBoundaryEndLine, line))
		{			
			if (!arrayEquals(startBoundaryLine, line))
			{
				// Lines are rewritten with CRLF, so the line ending before the next boundary stays
				// inside the part's bytes.
				os.write(line);
				os.write(13); //CR
				os.write(10); //LF
			}
			else
			{
				Tracer.debug("End splitting part. Start splitting part.");
	        	os.flush();
				os.close();
				// Only the two in-memory parts become body parts here; a finished temp file is
				// just closed and parsed later.
				if (os instanceof FastByteArrayOutputStream)
				{
					rnMP.addBodyPart(new MimeBodyPart(((FastByteArrayOutputStream)os).getInputStream()));					
				}
				partCnt++;
				if (partCnt < 2)
				{
					os = new FastByteArrayOutputStream();
				}
				else
				{
					File tmpFile = new File(this.tmpDir, Misc.guid() + "-" + partCnt + ".part");
        			os = new FileOutputStream(tmpFile);
        			files.add(tmpFile);
				}
			}
		}
        Tracer.debug("Input finished.");
        // Closes the stream of the last part, which is a temp file whenever three or more parts
        // were seen.
        os.flush();
	    os.close();
	    lis.close();	    
	    Tracer.debug("Number of extracted parts in MMP: " + rnMP.getCount());
	    Tracer.debug("Number of extracted parts in tmp: " + files.size());
	    // No temp file means the stream held at most two parts.
	    if (files.isEmpty())
	    {
	    	throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
	    			WRONG_ROSETTA_NET_MESSAGE_STRUCTURE + " Less than 3 body parts.", remoteHost);	    	
	    }
	    try
	    {
	    	// Exactly three parts: the third is taken as an enveloped payload container and is
	    	// replaced by its decrypted children, so two children give the required four parts.
	    	if (files.size() == 1)
	    	{
	    		Tracer.debug("Payload container is enveloped. Extracting...");
	    		File file = files.get(0);
	    		FileInputStream fis = new FileInputStream(file);
	    		MimeBodyPart part = new MimeBodyPart(fis);
	    		fis.close();
	    		// Alias and password fall back to empty strings when not configured.
	    		PrivateKey pk = (PrivateKey)this.keyStore.getKey(ph.getProperty("RN.smime.decrypt.alias", ""),
		    			ph.getProperty("RN.smime.decrypt.password", "").toCharArray());			    	
		    	if (pk == null)
		    	{
		    		throw new RosettaNetFailureException("UNP.MESG.DCRYPTERR", 
		    				PRIVATE_KEY_NOT_FOUND, remoteHost);
		    	}
		    	part = IBISSMIME.exposePart(part, pk); 	  
		    	// The exposed part must hold a multipart; any other content ends in the generic
		    	// catch below.
		    	MimeMultipart mmp = (MimeMultipart)part.getContent();
		    	for (int i = 0; i < mmp.getCount(); i++)
		    	{
		    		rnMP.addBodyPart(mmp.getBodyPart(i));    		
		    	}
		    	// Each temp file is deleted and removed from the list once parsed, so the list
		    	// ends up holding only attachment files.
		    	Files.delete(file.toPath());
		    	files.remove(0);
	    	}
	    	else
		    {
	    		// Four or more parts: the third part is added as it is and the fourth is the
	    		// payload; with six parts, parts 5 and 6 remain in the list as attachments 1 and
	    		// 2.
	    		File file = files.get(0);
	    		FileInputStream fis = new FileInputStream(file);
		    	MimeBodyPart part = new MimeBodyPart(fis);
		    	fis.close();
		    	rnMP.addBodyPart(part);
		    	Files.delete(file.toPath());
		    	files.remove(0);
		    	file = files.get(0);
		    	fis = new FileInputStream(file);
		    	part = new MimeBodyPart(fis);
		    	fis.close();
		    	ContentType cType = new ContentType(part.getContentType());
		    	// An application/pkcs7-mime payload is replaced by its decrypted children; any
		    	// other payload is added unchanged.
		    	if (cType.match("application/pkcs7-mime"))
		    	{
		    		Tracer.debug("Payload is enveloped. Extracting...");
		    		PrivateKey pk = (PrivateKey)this.keyStore.getKey(ph.getProperty("RN.smime.decrypt.alias", ""),
			    			ph.getProperty("RN.smime.decrypt.password", "").toCharArray());			    	
			    	if (pk == null)
			    	{
			    		throw new RosettaNetFailureException("UNP.MESG.DCRYPTERR", 
			    				PRIVATE_KEY_NOT_FOUND, remoteHost);
			    	}
			    	part = IBISSMIME.exposePart(part, pk); 	  
			    	MimeMultipart mmp = (MimeMultipart)part.getContent();
			    	for (int i = 0; i < mmp.getCount(); i++)
			    	{
			    		rnMP.addBodyPart(mmp.getBodyPart(i));    		
			    	}
		    	}
		    	else
		    	{
		    		rnMP.addBodyPart(part);
		    	}
		    	Files.delete(file.toPath());
	    		files.remove(0);
		    }
	    }
	    catch (RosettaNetFailureException ex)
	    {
	    	throw ex;
	    }
	    catch (Exception t)
	    {
	    	Tracer.log(t);
	    	throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
    				"Failed decrypting message parts.", remoteHost); 
	    }
		// Exactly four parts must remain after unwrapping; for example, a decrypted container with
		// three children gives five and is rejected.
		if (rnMP.getCount() != 4)
		{
			throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
					WRONG_ROSETTA_NET_MESSAGE_STRUCTURE, remoteHost);
		}
		if (!files.isEmpty())
		{
			Tracer.debug("Message contains attachments");
			int size = files.size();
			// Attachments are numbered from 1 in the order their parts appeared.
			for (int i=0; i<size; i++)
			{
				File file = files.get(i);
				FileInputStream fis = new FileInputStream(file);
				// Reading the headers leaves fis at the body, which is then decoded according to
				// its Content-Transfer-Encoding before it is stored.
				headers = new InternetHeaders(fis);
		        ContentType cType = getContentType(headers);
		        String contentID = headers.getHeader("Content-Id", null);
		        Tracer.debug("Store attachment Content-ID:" + contentID);
				String transferEncoding = headers.getHeader("Content-Transfer-Encoding", null);
				InputStream inputStream = MimeUtility.decode(fis, transferEncoding);
				this.storeAttachment(i + 1, contentID, cType, inputStream);				
			}
		}
		// Written even when there are no attachments, so the count is 0 then.
		this.wfv.setProperty("RNAttachmentNumber", files.size());
		// The message is built without a mail session and serialized into memory, so the caller
		// gets the four parts as one MIME stream.
		IBISMimeMessage msg = new IBISMimeMessage((Session)null);
		msg.setContent(rnMP);
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		msg.writeTo(bos);
		return bos.getInputStream();
	}
	
	/**
	 * Works on an already parsed part, so no temp files are used; the result has the same
	 * four-part form as the stream overload.
	 */
	public InputStream process(MimeBodyPart msg, String remoteHost)
	throws RosettaNetFailureException, MessagingException, IOException
	{		
		ContentType cType = new ContentType(msg.getContentType());
		// A signed message is handled in one of three ways: with RN.smime.verify.ignore it is
		// unwrapped unchecked, without RN.smime.verify it is rejected, and otherwise its signature
		// is verified.
		if (cType.match("multipart/signed"))
		{
			Tracer.debug("Incoming message is signed.");
			if (this.ph.getBoolProperty("RN.smime.verify.ignore"))
			{
				Tracer.debug("Ignore signature.");
				try
				{
					SMIMESigned signedPart = new SMIMESigned((MimeMultipart)msg.getContent());
					msg = (MimeBodyPart)signedPart.getSignedContent().getContent();
				}
				catch (Exception t)
				{
					Tracer.debug(t);
					throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
		    				"Failed extracting signed message.", remoteHost);
				}
			}
			else if (!this.ph.getBoolProperty("RN.smime.verify"))
			{
				throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
	    				"Signature verification is disabled.", remoteHost);				
			}
			else
			{
				X509Certificate cert = null;
				try
				{
					// The keystore is read again from the property here instead of using the
					// field, so verification does not depend on what the constructor loaded.
					KeyStore ks = KeyStore.getInstance("JKS");
					ByteArrayInputStream bais = new ByteArrayInputStream(Encoder.decode(
							this.ph.getProperty("RN.smime.keystore").getBytes()));
					ks.load(bais, null);
					cert = (X509Certificate)ks.getCertificate(this.ph.getProperty("RN.smime.verify.alias"));						
				}
				catch (Exception t)
				{
					Tracer.debug(t);
					throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
		    				"Unable to determine certificates.", remoteHost);
				}
		        // The alias in RN.smime.verify.alias must name a certificate in that keystore.
		        if (cert == null)
		        {
		        	throw new RosettaNetFailureException("UNP.MESG.SIGNERR",  
		    				"Missing X509 certifcate.", remoteHost);
		        }
		    	try
		    	{
		    		SMIMESigned signedPart = new SMIMESigned((MimeMultipart)msg.getContent());
		    		if (!IBISSMIME.verifySignature(signedPart, cert))
		    		{
		    			throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
		        				"Signer seems to be unknown or message integrity failed.", 
		        				remoteHost);
		    		}
		    		else
		    		{
		    			Tracer.debug("Signed part content: " + signedPart.getSignedContent().getContent().getClass().getName());
		    			msg = (MimeBodyPart)signedPart.getSignedContent().getContent();
		    		}
		    	}
		    	catch (RosettaNetFailureException ex)
		        {
		        	throw ex;
		        }
		    	catch (Exception t)
		    	{
		    		Tracer.debug(t);
		    		throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
		    				"Failed checking signed message.", remoteHost);
		    	}
			}
		}
		MimeMultipart rnMP = (MimeMultipart)msg.getContent();
		// A business message needs at least three parts: preamble, header and either a payload
		// container or separate service content and payload.
		if (rnMP.getCount() < 3)
		{
			throw new RosettaNetFailureException("UNP.MESG.SIGNERR", 
					WRONG_ROSETTA_NET_MESSAGE_STRUCTURE, remoteHost);
		}
		try
		{
			// Three parts: the enveloped container at index 2 is removed and its decrypted
			// children, at least two, are appended; two children give four parts.
			if (rnMP.getCount() == 3)
		    {
				Tracer.debug("Payload container is enveloped. Extracting...");
		    	MimeBodyPart bp = (MimeBodyPart)rnMP.getBodyPart(2);
		    	rnMP.removeBodyPart(bp);
		    	PrivateKey pk = (PrivateKey)this.keyStore.getKey(ph.getProperty("RN.smime.decrypt.alias", ""),
		    			ph.getProperty("RN.smime.decrypt.password", "").toCharArray());			    	
		    	if (pk == null)
		    	{
		    		throw new RosettaNetFailureException("UNP.MESG.DCRYPTERR", 
		    				PRIVATE_KEY_NOT_FOUND, remoteHost);
		    	}
		    	bp = IBISSMIME.exposePart(bp, pk); 	  
		    	MimeMultipart mmp = (MimeMultipart)bp.getContent();
		    	if (mmp.getCount() < 2)
		    	{
		    		throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
							WRONG_ROSETTA_NET_MESSAGE_STRUCTURE, remoteHost);
		    	}
		    	for (int i = 0; i < mmp.getCount(); i++)
		    	{
		    		rnMP.addBodyPart(mmp.getBodyPart(i));    		
		    	}		    	
		    }
			else if (rnMP.getCount() == 4)
		    {
		    	MimeBodyPart bp = (MimeBodyPart)rnMP.getBodyPart(3);
		    	cType = new ContentType(bp.getContentType());
		    	if (cType.match("application/pkcs7-mime"))
		    	{
		    		Tracer.debug("Payload is enveloped. Extracting...");
		    		rnMP.removeBodyPart(bp);
		    		PrivateKey pk = (PrivateKey)this.keyStore.getKey(ph.getProperty("RN.smime.decrypt.alias", ""),
			    			ph.getProperty("RN.smime.decrypt.password", "").toCharArray());			    	
			    	if (pk == null)
			    	{
			    		throw new RosettaNetFailureException("UNP.MESG.DCRYPTERR", 
			    				PRIVATE_KEY_NOT_FOUND, remoteHost);
			    	}
			    	bp = IBISSMIME.exposePart(bp, pk); 	  
			    	MimeMultipart mmp = (MimeMultipart)bp.getContent();
			    	if (mmp.getCount() < 1)
			    	{
			    		throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
 								WRONG_ROSETTA_NET_MESSAGE_STRUCTURE, remoteHost);
			    	}
			    	for (int i = 0; i < mmp.getCount(); i++)
			    	{
			    		rnMP.addBodyPart(mmp.getBodyPart(i));    		
			    	}
		    	}  	
		    }
		}
		catch (RosettaNetFailureException ex)
		{
			throw ex;
		}
		catch (Exception t)
		{
			Tracer.log(t);
			throw new RosettaNetFailureException("UNP.MESG.SEQERR", 
					"Failed decrypting message parts.", remoteHost);			
		}		
		// count attachments before they are removed from the multipart
		int attachmentCount = rnMP.getCount() - 4;
		// Walks backwards so removing a part does not shift parts not yet visited; index 4 becomes
		// attachment 1 and index 5 attachment 2.
		for (int i = rnMP.getCount() - 1; i > 3; i--)
		{
			BodyPart bp = rnMP.getBodyPart(i);
			rnMP.removeBodyPart(bp);	
			storeAttachment(i - 3, bp.getHeader("Content-ID")[0], new ContentType(bp.getContentType()), bp.getInputStream());
		}
		this.wfv.setProperty("RNAttachmentNumber", attachmentCount);
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		IBISMimeMessage resultMsg = new IBISMimeMessage((Session)null);
		resultMsg.setContent(rnMP);
		resultMsg.writeTo(bos);
		return bos.getInputStream();
	}
	
	/**
	 * RN.fileAttachments decides whether the content goes to a GUID-named file in the attachment
	 * directory, with its path recorded, or into a document workflow property; both modes record
	 * Content-ID and content type under the same number.
	 */
	private void storeAttachment(int attCnt, String contentID, ContentType contentType, InputStream is)
	throws IOException
	{					
		if (this.ph.getBoolProperty("RN.fileAttachments"))
	    {
	    	File attFile = new File(this.attachmentDirectory, Misc.guid());
	    	Tracer.debug("Store attachment into file " + attFile.getAbsolutePath());
	    	FileOutputStream fos = new FileOutputStream(attFile);
	        IBISPluginStreamUtils.readStream(is, fos);
	        fos.close();
	    	this.wfv.setProperty("RNAttachmentFileName." + attCnt, attFile.getAbsolutePath());
	    }
	    else
	    {
	        Tracer.debug("Store attachment as WF-Var RNAttachment." + attCnt);
	    	InternalDocumentProperty prop = new InternalDocumentProperty("RNAttachment." + attCnt, is);
	    	this.wfv.setProperty(prop);
	    }
	    this.wfv.setProperty("RNAttachmentContent-ID." + attCnt, contentID);
	    // Only primary and sub type are kept, so "text/xml; charset=UTF-8" is stored as
	    // "text/xml".
	    this.wfv.setProperty("RNAttachmentContent-Type." + attCnt, contentType.getPrimaryType() + "/" + contentType.getSubType());						
	}
	
	private static ContentType getContentType(InternetHeaders headers)
            throws ParseException {
        String headerValue = headers.getHeader("Content-Type", null);
        // Missing Content-Type falls back to text/plain, the MIME default.
        if (headerValue == null) {
            headerValue = "text/plain";
        }
        return new ContentType(headerValue);
    }
}
