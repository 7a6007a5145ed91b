package com.velnonex.ibis.external.booleanResult;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.velnonex.ibis.external.booleanResult package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Result_QNAME = new QName("velnonex.com/ibis/external/booleanResult", "Result");
    /**
     * Comment and I18n belong to the base namespace, the same one package-info sets as the
     * default.
     */
    private final static QName _Comment_QNAME = new QName("velnonex.com/ibis/external/base", "Comment");
    private final static QName _I18N_QNAME = new QName("velnonex.com/ibis/external/base", "I18n");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.velnonex.ibis.external.booleanResult
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Result }
     *
     */
    public Result createResult() {
        return new Result();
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
     * Create an instance of {@link JAXBElement }{@code <}{@link Result }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/booleanResult", name = "Result")
    public JAXBElement<Result> createResult(Result value) {
        // A Result marshalled on its own takes its root name from @XmlRootElement, whose namespace
        // defaults to the package's base namespace. Wrapping it here gives the booleanResult
        // "Result" name instead. A null scope makes this a global element.
        return new JAXBElement<Result>(_Result_QNAME, Result.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HtmlContent }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
    public JAXBElement<HtmlContent> createComment(HtmlContent value) {
        // The element is named Comment but holds an HtmlContent value. Use this wrapper when the
        // element must appear as base:Comment.
        return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link I18NType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
    public JAXBElement<I18NType> createI18N(I18NType value) {
        // The element name is I18n, but both the type and the factory method are spelled I18N.
        return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null, value);
    }

}
