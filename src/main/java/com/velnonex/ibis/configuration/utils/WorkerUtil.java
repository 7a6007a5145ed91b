/*
 * Downloads named files from the IBIS server for the current user and turns them into dom4j
 * documents or UTF-8 text, and uploads documents or local files back to the server. The static
 * helpers run synchronously; the nested classes extend IBISWorkerThread and do the same work in
 * run(), storing any failure with setException instead of throwing it. The document arrays they
 * return match the requested names index by index, with null in each slot whose download came back
 * empty or failed. DocumentWorkerThread exposes its result through getDocuments(), which stays
 * null until run() has assigned it.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger( WorkerUtil.class );


    /**
     * Private so the class is used only through its static helpers and nested classes.
     */
    private WorkerUtil() {
        
    }
    
    /**
     * 
     * @param fileType
     * @param fileName
     * @return all readable documents
     */
    public static Document[] getDocuments(final String fileType, final String[] fileName) {
        // The client may be null here; the overload below then returns null instead of an array.
        final I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
    	
    	return getDocuments(client, fileType, fileName);
    }

    /**
     * Downloads each name in turn into memory and parses non-empty content. A failed download and
     * an empty file both leave null in that slot, and errors are only logged at debug level, so
     * callers cannot tell them apart. For example, names {"a", "b"} where "b" yields zero bytes
     * give {docA, null}. A null client returns null rather than an empty array; a null name array
     * throws at fileName.length once the client check has passed.
     */
    public static Document[] getDocuments(final I_IBISClientInterface client, final String fileType, final String[] fileName) {
    	if (client == null) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocuments(): client is [null]");
    		return null;
    	}

    	// Same length as fileName, so result index i always belongs to fileName[i].
    	final Document[] doc = new Document[fileName.length];

        // read documents from IBIS Server
        for (int i = 0; i < fileName.length; i++) {
            final String file = fileName[i];
        	if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocuments(): file to download from server [{}]", file);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
                // The download is done in the current user's name, and the bytes are written into
                // the in-memory stream.
                client.downloadFile(CurrentUser.getName(), file, fileType, out);
                out.flush();
                // Zero bytes are treated as "no document" rather than handed to the XML parser.
                if (out.size() > 0) {
                    doc[i] = XmlUtil.getDocument( new ByteArrayInputStream(out.toByteArray()) );
                } else {
                    doc[i] = null;
                }
            } catch (VelnonexException e) {
            	if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocuments(): 1", e);
                doc[i] = null;
            } catch (IOException e) {
            	if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocuments(): 2", e);
                doc[i] = null;
            }
        }
        return doc;
    }
    
    /**
     * Returns null only when there is no client. An empty download or a failure yields the initial
     * empty string. Failures are also reported to the user through
     * InstantMessagingDialog.addToolsetException.
     */
    public static String getXmlDocumentText(final I_IBISClientInterface client, final String fileType, final String fileName) {
        
    	if (client == null) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getXmlDocumentText(): client is [null]");
    		return null;
    	}

		if (LOGGER.isDebugEnabled()) LOGGER.debug("getXmlDocumentText(): file to download from server [{}]", fileName);

        String configurationXmlText = "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
            out.flush();
            if (out.size() > 0) {
                // The bytes are always decoded as UTF-8, whatever encoding the XML declaration
                // names.
                configurationXmlText = IOUtils.toString(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8);
            }
        } catch (VelnonexException | IOException e) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getXmlDocumentText()", e);
        	InstantMessagingDialog.addToolsetException("Exception in getXmlDocumentText(...)", e);
        }
        
        return configurationXmlText; 
    }
    
	/**
	 * @return plain document result
	 */
	public static DocumentResult getDocumentResult(final String fileType, final String[] fileName) {

		// Same download loop as getDocuments, but each failure is also recorded in the returned
		// DocumentResult, so callers can see that something went wrong. Returns null when no
		// client is available.
		final I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();

		if (client == null) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocumentResult(): client is [null]");
			return null;
		}

		final DocumentResult docRes = new DocumentResult();
		final Document[] doc = new Document[fileName.length];

		// read documents from IBIS Server
		for (int i = 0; i < fileName.length; i++) {
			final String file = fileName[i];

			if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocumentResult(): file to download from server [{}]", file);

			try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
				client.downloadFile(CurrentUser.getName(), file, fileType, out);
				out.flush();
				if (out.size() > 0) {
					doc[i] = XmlUtil.getDocument( new ByteArrayInputStream(out.toByteArray()) );
				} else {
					doc[i] = null;
				}
			} catch (VelnonexException | IOException e) {
				// Each failure overwrites the previous one, so with several failures only the last
				// exception survives; documents that did load are still returned.
				docRes.setException(e);
				if (LOGGER.isDebugEnabled()) LOGGER.debug("getDocumentResult()", e);
				doc[i] = null;
			}
		}

		docRes.setDocuments(doc);
		return docRes;
	}

    /**
     * Pairs the downloaded documents with the last download exception; both fields stay null until
     * set.
     */
    public static class DocumentResult {
        
        private Exception ex = null;
        private Document[] docs = null;
        
        public void setDocuments(final Document[] docs) {
            this.docs = docs;
        }
        
        public Document[] getDocuments() {
            return this.docs;
        }
        
        public void setException( final Exception ex ) {
            this.ex = ex;
        }
        
        public Exception getException() {
            return this.ex;
        }
    }

    /**
     * Runs getDocumentResult on the worker thread; the constructor only stores the request.
     */
    public static class DocumentWorkerThread extends IBISWorkerThread {
        
        private String fileType = "";
        private String[] fileName = null;
        private Document[] doc = null;
        
        /**
         * constructor
         * @param fileType
         * @param fileName
         */
        public DocumentWorkerThread(final String fileType,
                final String[] fileName) {
            super();
            this.fileType = fileType;
            this.fileName = fileName;
        }
        
        /**
         * @return documents that have been read
         */
        public Document[] getDocuments() {
            return this.doc;
        }
        
        @Override
        public void run() {
            
            DocumentResult dr = WorkerUtil.getDocumentResult(fileType, fileName);
            
            // dr is null when no client was available; doc then stays null and no exception is
            // recorded.
            if ( dr != null ) {
                this.setException( dr.getException() );
                this.doc = dr.getDocuments();
                
            }
        }
    }
	
	/**
	 * Streams one file into a caller-supplied stream. Unlike the other workers it gets the client
	 * with IBISClient.getInstance().
	 */
	public static class DownloadFileWorkerThread extends IBISWorkerThread {
		private final String fileType;
		private final String fileName;
		private final OutputStream out;

		/**
		 * constructor
		 * 
		 * @param fileName
		 * @param fileType
		 * @param out
		 */
		public DownloadFileWorkerThread(final String fileName, final String fileType, final OutputStream out) {
			super();
			WorkerUtil.LOGGER.debug("DownloadFileWorkerThread:");
			this.fileType = fileType;
			this.fileName = fileName;
			this.out = out;
		}

		@Override
		public void run() {
			final I_IBISClientInterface client = IBISClient.getInstance();

			// Returning here leaves out open, because the finally block below is not reached.
			if (client == null) {
				return;
			}
			if (LOGGER.isDebugEnabled()) LOGGER.debug("DownloadFileWorkerThread.run() file name: {}", fileName);

			try {
				client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
				out.flush();
			} catch (final Exception e) {
				this.setException(e);
			} finally {
				// Closes the caller's stream on success and on failure alike, so the caller must
				// not write to it afterwards.
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * Uploads each document under the name at the same list index and skips pairs where either one
	 * is null. If fileNames is shorter than documents, get() throws. That exception, like any
	 * upload error, is caught and stored and stops the remaining uploads.
	 */
	public static class PublishWorkerThread extends IBISWorkerThread {
		private final List<String> fileNames;
		private final List<Document> documents;

		/**
		 * @param documents
		 * @param fileNames
		 */
		public PublishWorkerThread(final List<Document> documents, final List<String> fileNames) {
			super();
			this.documents = documents;
			this.fileNames = fileNames;
		}

		@Override
		public void run() {
			try {
				final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
				if (client == null) {
					return;
				}
				for (int i = 0; i < documents.size(); i++) {
					final Document doc = documents.get(i);
					final String name = fileNames.get(i);
					if (doc != null && name != null) {
						uploadRuleToServer(name, doc, client);
					}
				}
			} catch (Exception ex) {
				this.setException(ex);
			}
		}

		/**
		 * Serialises the document into memory with a one-space indent and new lines. The writer is
		 * closed before the upload so all written content is in out when its bytes are taken.
		 */
		private void uploadRuleToServer(final String name, final Document doc, final I_IBISClientInterface client)
				throws IOException, VelnonexException {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {

				LOGGER.debug("PublisherWorkerThread.run() file name: {}", name);
				final OutputFormat format = new OutputFormat(" ", true);
				final XMLWriter writer = new XMLWriter(out, format);
				writer.write(doc);
				writer.close();

				uploadRuleToServer(name, client, out);
			}
		}

		private void uploadRuleToServer(final String name, final I_IBISClientInterface client,
				final ByteArrayOutputStream out) throws VelnonexException, IOException {
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray());) {
				// Uploads with an empty string as the file type.
				client.uploadFile(CurrentUser.getName(), name, "", inputStream);
			}
		}
	}


    
    /**
     * Uploads a local file. The file is opened before the client is looked up, so a missing file
     * is stored as the exception. A null client means nothing is uploaded and no exception is set.
     */
    public static class UploadWorkerThread extends IBISWorkerThread {
        
        private final String fileName;
        private final String fileType;
        private final File uploadFile;
        
        /**
         * constructor
         * @param fileName
         * @param fileType
         * @param uploadFile
         */
        public UploadWorkerThread(
                final String fileName, 
                final String fileType, 
                final File uploadFile ) {
            
            super();
            
            this.fileName = fileName;
            this.fileType = fileType;
            this.uploadFile = uploadFile;
        }
        
        @Override
        public void run() {
        	
        	// try-with-resources closes the file stream after the upload or failure.
        	try (FileInputStream fis = new FileInputStream(uploadFile);){
            
        		final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
       
        		if ( client != null ) {
        			if (LOGGER.isDebugEnabled()) LOGGER.debug("UploadWorkerThread.run() file name: {}", fileName);
        			client.uploadFile( CurrentUser.getName(), fileName, fileType, fis );
        		}
        		
        	} catch (Exception e) {
        		this.setException(e);
        	}
        }
    }
    
}
