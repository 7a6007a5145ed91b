package com.velnonex.ibis.external.organigram;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A context built from this package name finds each bound class through its create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.velnonex.ibis.external.organigram
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OrganigramList }
     * 
     */
    public OrganigramList createOrganigramList() {
        return new OrganigramList();
    }

    /**
     * Create an instance of {@link OrgRole }
     * 
     */
    public OrgRole createOrgRole() {
        return new OrgRole();
    }

    /**
     * Create an instance of {@link OrgUnit }
     * 
     */
    public OrgUnit createOrgUnit() {
        return new OrgUnit();
    }

    /**
     * Create an instance of {@link OrgPerson }
     * 
     */
    public OrgPerson createOrgPerson() {
        return new OrgPerson();
    }

    /**
     * Create an instance of {@link Organigram }
     * 
     */
    public Organigram createOrganigram() {
        return new Organigram();
    }

}
