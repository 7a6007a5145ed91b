/*
 * Repository object for rules that sets its own class as its type when constructed; its content
 * type is always reported as application/xml, whatever attribute was stored.
 */
package com.velnonex.ibis.server.repository.types;

/**
 *         Represents a repository rule in the IBIS-Server
 */
public class RepositoryRule extends RepositoryObject {

    private static final long serialVersionUID = 1L;

    public RepositoryRule() {
        this.setType(RepositoryRule.class);
    }

    public RepositoryRule(String name) {
        this();
        this.setName(name);
    }

    @Override
    public String getContentType() {
        return "application/xml";
    }
}
