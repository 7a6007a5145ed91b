package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import org.dom4j.Document;

/**
 * Common contract for repository content: the backing repository object, its XML form with the
 * root element named by getTagName, and the user context used for access.
 */
public interface RepositoryValueObject {

	/**
	 * @return the repository object
	 */
	RepositoryObject getRepositoryObject();

	/**
	 * Returns the repository value object as a Document.
	 * 
	 * @return the object as an XML Document.
	 */
	Document asDom4JDocument();

	/**
	 * @return the name of the Dom4JDocument root element for this repository value object
	 */
	String getTagName();

	/**
	 * Sets the current user context.
	 * 
	 * @param user the user's identifying string.
	 */
	void setCurrentUserContext( String user );
	
}
