package com.velnonex.ibis.plugins.configuration.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.velnonex.ibis.plugins.configuration.model package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */

@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.velnonex.ibis.plugins.configuration.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ISConfigurationModel }
     * 
     */
    public ISConfigurationModel createISConfigurationModel() {
        // Returns a new, empty model. Its operation list stays null until getOperation() is
        // called.
        return new ISConfigurationModel();
    }

    /**
     * Create an instance of {@link OperationType }
     * 
     */
    public OperationType createOperationType() {
        // Returns a new OperationType with all fields null, so isDetails() reads false.
        return new OperationType();
    }

}
