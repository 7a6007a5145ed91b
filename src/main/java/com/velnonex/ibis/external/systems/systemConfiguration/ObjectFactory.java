package com.velnonex.ibis.external.systems.systemConfiguration;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.velnonex.ibis.external.systems.systemConfiguration package.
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

    private final static QName _Ce_QNAME = new QName(
            "velnonex.com/ibis/external/systems/systemConfiguration", "ce");
    private final static QName _Comment_QNAME = new QName(
            "velnonex.com/ibis/external/base", "Comment");
    private final static QName _I18N_QNAME = new QName(
            "velnonex.com/ibis/external/base", "I18n");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.velnonex.ibis.external.systems.systemConfiguration
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create a new SystemConfiguration object.
     */
    public SystemConfiguration createSystemConfiguration() {
        return new SystemConfiguration();
    }

    /**
     * Create a new ConfigElem object.
     */
    public ConfigElem createConfigElem() {
        return new ConfigElem();
    }

    /**
     * Create a new I18NType object.
     */
    public I18NType createI18NType() {
        return new I18NType();
    }

    /**
     * Create a new HtmlContent object.
     */
    public HtmlContent createHtmlContent() {
        return new HtmlContent();
    }

    /**
     * Create a new Property object.
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create a new Metadata object.
     */
    public Metadata createMetadata() {
        return new Metadata();
    }

    /**
     * Create a new Properties object.
     */
    public Properties createProperties() {
        return new Properties();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigElem
     * }{@code >}
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/systems/systemConfiguration", name = "ce")
    public JAXBElement<ConfigElem> createCe(ConfigElem value) {
        // The null scope makes "ce" a global element rather than one local to a containing class.
        // Wrapping a ConfigElem this way marshals it under the element name "ce".
        return new JAXBElement<ConfigElem>(_Ce_QNAME, ConfigElem.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HtmlContent
     * }{@code >}
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
    public JAXBElement<HtmlContent> createComment(HtmlContent value) {
        // The element is named Comment, but its content type is HtmlContent. This wrapper is what
        // links the two, so an HtmlContent marshalled through it is written as Comment.
        return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link I18NType }
     * {@code >}
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
    public JAXBElement<I18NType> createI18N(I18NType value) {
        // The Java method name is I18N, but the XML element name is I18n; only the QName decides
        // what is written.
        return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null,
                value);
    }

}
