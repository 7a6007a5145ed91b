/*
 * Marker subclass of the JCR RepositoryException with no added members.
 */
package com.velnonex.ibis.server.repository;

import javax.jcr.RepositoryException;

public class VersionNotFoundException extends RepositoryException {

}
