package com.velnonex.ibis.external.base;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.velnonex.ibis.external.base package.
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
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.velnonex.ibis.external.base
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link I18N }
	 * 
	 */
	public I18N createI18N() {
		// Each factory method returns a fresh instance with no fields set. On Metadata and
		// Properties, the property list stays null until getProperties() is called. The registry
		// lets a JAXB context built for this package find these types.
		return new I18N();
	}

	/**
	 * Create an instance of {@link Comment }
	 * 
	 */
	public Comment createComment() {
		return new Comment();
	}

	/**
	 * Create an instance of {@link Property }
	 * 
	 */
	public Property createProperty() {
		return new Property();
	}

	/**
	 * Create an instance of {@link Properties }
	 * 
	 */
	public Properties createProperties() {
		return new Properties();
	}

	/**
	 * Create an instance of {@link Metadata }
	 * 
	 */
	public Metadata createMetadata() {
		// Metadata and Properties have the same structure but different root element names, so
		// they are not interchangeable when unmarshalling.
		return new Metadata();
	}

}
