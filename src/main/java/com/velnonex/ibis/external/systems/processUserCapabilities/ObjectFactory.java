package com.velnonex.ibis.external.systems.processUserCapabilities;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.velnonex.ibis.external.systems.processUserCapabilities package.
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

    private final static QName _ProcessUserSystemCapabilities_QNAME = new QName(
            "velnonex.com/ibis/external/systems/processUserSystemCapabilities",
            "ProcessUserSystemCapabilities");
    private final static QName _Comment_QNAME = new QName("velnonex.com/ibis/external/base", "Comment");
    private final static QName _I18N_QNAME = new QName("velnonex.com/ibis/external/base", "I18n");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.velnonex.ibis.external.systems.processUserCapabilities
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ProcessUserSystemCapabilities }
     * 
     */
    public ProcessUserSystemCapabilities createProcessUserSystemCapabilities() {
        // Returns a bare instance. To marshal it as a root element, pass it to the overload that
        // takes a value.
        return new ProcessUserSystemCapabilities();
    }

    /**
     * Create an instance of {@link I18NType }
     * 
     */
    public I18NType createI18NType() {
        return new I18NType();
    }

    /**
     * Create an instance of {@link HtmlContent }
     * 
     */
    public HtmlContent createHtmlContent() {
        return new HtmlContent();
    }

    /**
     * Create an instance of {@link Property }
     * 
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link Metadata }
     * 
     */
    public Metadata createMetadata() {
        return new Metadata();
    }

    /**
     * Create an instance of {@link Properties }
     * 
     */
    public Properties createProperties() {
        return new Properties();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ProcessUserSystemCapabilities }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/systems/processUserSystemCapabilities", name = "ProcessUserSystemCapabilities")
    public JAXBElement<ProcessUserSystemCapabilities> createProcessUserSystemCapabilities(
            ProcessUserSystemCapabilities value) {
        // The null scope declares a global element, which lets the value appear as a document
        // root.
        return new JAXBElement<ProcessUserSystemCapabilities>(_ProcessUserSystemCapabilities_QNAME,
                ProcessUserSystemCapabilities.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HtmlContent
     * }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
    public JAXBElement<HtmlContent> createComment(HtmlContent value) {
        // Same pattern as above: a global element named Comment in the base namespace, typed as
        // HtmlContent.
        return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link I18NType
     * }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
    public JAXBElement<I18NType> createI18N(I18NType value) {
        // Global element named I18n in the base namespace, typed as I18NType.
        return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null, value);
    }

}
