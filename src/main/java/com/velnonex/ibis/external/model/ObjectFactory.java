package com.velnonex.ibis.external.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A context built from this package name finds its classes through this registry. A bound class
 * without a create method here is not found that way.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.velnonex.ibis.external.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NodeList }
     * 
     */
    public NodeList createNodeList() {
        return new NodeList();
    }

    /**
     * Create an instance of {@link AbstractModel }
     * 
     */
    public AbstractModel createAbstractModel() {
        return new AbstractModel();
    }

    /**
     * Create an instance of {@link View }
     * 
     */
    public View createView() {
        return new View();
    }

    /**
     * Create an instance of {@link Connection }
     * 
     */
    public Connection createConnection() {
        return new Connection();
    }

    /**
     * Create an instance of {@link Link }
     * 
     */
    public Link createLink() {
        return new Link();
    }

    /**
     * Create an instance of {@link Versions.Version }
     * 
     */
    public Versions.Version createVersionsVersion() {
        // The nested Version has no root element of its own, so it is only written inside
        // Versions.
        return new Versions.Version();
    }

    /**
     * Create an instance of {@link Node }
     * 
     */
    public Node createNode() {
        return new Node();
    }

    /**
     * Create an instance of {@link ModelList }
     * 
     */
    public ModelList createModelList() {
        return new ModelList();
    }

    /**
     * Create an instance of {@link Model }
     * 
     */
    public Model createModel() {
        return new Model();
    }

    /**
     * Create an instance of {@link Versions }
     * 
     */
    public Versions createVersions() {
        return new Versions();
    }

}
