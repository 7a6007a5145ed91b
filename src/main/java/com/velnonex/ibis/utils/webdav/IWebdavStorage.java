package com.velnonex.ibis.utils.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Date;
import java.util.Hashtable;

/**
 * Storage operations run for an authenticated principal between begin and commit or rollback.
 */
public interface IWebdavStorage {
    /**
     * Set the transaction information referencing the principal and the given parameters.
     */
    public void begin( Principal principal, Hashtable parameters ) throws Exception;

    /**
     * validates the principal, it must implement the java.security.Principal interface
     * 
     * When the authentication check failed this SecurityException is raised
     * If this check fails, the resource access associated with this principal is denied.
     */
    public void checkAuthentication() throws SecurityException;

	/**
	 * Completes the work started by begin.
	 */
	public void commit() throws IOException;
	
	/**
	 * Discards the work started by begin.
	 */
	public void rollback() throws IOException;

	/**
	 * indicates if the given path/resource exists
	 * @param path - a path e.g. contract/node/res.bpel
	 * @return true if the resource was found, otherwise false. folders can be checked aswell.
	 */
	public boolean objectExists(String path) throws IOException;
	
	/**
	 * indicates whether the given path describes a folder
	 * @param path - can be a folder denomination or a resource denomination
	 * @return true if the given path is a valid folder. otherwise false.
	 * @throws IOException - thrown if the given path is a resource
	 */
	public boolean isFolder(String path) throws IOException;
	
	/**
	 * indicates whether the given path described the Resource
	 * @param path - contract/node/resource.bpel for example
	 * @return true if the given path describes a valid resource
	 * @throws IOException - if the given path describes a folder
	 */
	public boolean isResource(String path) throws IOException;
	
	/**
	 * Creates a folder
	 * @param path - can be on or more folders or a mixture of both e.g. contract/schema/getTime.xsd or contract/node1
	 * @throws IOException - if the folder could not be created
	 */
	public void createFolder(String path) throws IOException;
	
	/**
	 * creates a new resource without any content
	 * @param path - path of the project i.e. contract/node/res.bpel, contract/schema/test.xsd
	 * @throws IOException e.g. if the resource already exists or an intermediate node in the path is not a folder
	 */
	public void createResource(String path) throws IOException;
	
	/**
	 * Updates the content of the given object using MIME-Encoding and Charset
	 * @param path - the path of an object (can be a resource of a folder)
	 * @param content - the content of the object
	 * @param mimeType
	 * @param charset
	 * @param overwrite - indicates if existing contents are supposed to be overwritten
	 * @throws IOException
	 */
	public void setResourceContent(String path, InputStream content, String mimeType, String charset, boolean overwrite) throws IOException;
	
	/**
	 * Paths here use the same slash-separated form as the methods above, e.g.
	 * contract/node/res.bpel.
	 */
	public Date getLastModified(String path) throws IOException;
	
	public Date getCreationDate(String path) throws IOException;
	
	public String getContentType(String path) throws IOException;
	
	/**
	 * The path names a folder whose entries are listed.
	 */
	public String[] getChildrenNames(String path) throws IOException;
	
	/**
	 * The path must name a resource, as with getResourceLength.
	 */
	public InputStream getResourceContent(String path) throws IOException;
	
	public long getResourceLength(String path) throws IOException;
	
	public void removeObject(String path) throws IOException;
}
