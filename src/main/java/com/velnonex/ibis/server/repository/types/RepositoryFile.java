/*
 * Repository object that sets its own class as its type when constructed, and optionally sets a
 * name as well.
 */
package com.velnonex.ibis.server.repository.types;

/**
 *         Represents a file in the Repository
 */
public class RepositoryFile extends RepositoryObject {

    private static final long serialVersionUID = 1L;

    public RepositoryFile() {
        this.setType(RepositoryFile.class);
    }

    public RepositoryFile(String name) {
        this();
        this.setName(name);
    }

}
