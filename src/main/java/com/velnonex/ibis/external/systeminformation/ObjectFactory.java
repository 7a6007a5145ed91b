package com.velnonex.ibis.external.systeminformation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.velnonex.ibis.external.systeminformation package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation of XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of
 * schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _SystemInformation_QNAME = new QName("velnonex.com/ibis/external/systeminformation", "SystemInformation");
	private final static QName _Comment_QNAME = new QName("velnonex.com/ibis/external/base", "Comment");
	private final static QName _I18N_QNAME = new QName("velnonex.com/ibis/external/base", "I18n");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.velnonex.ibis.external.systeminformation
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link SystemInformation }
	 * 
	 */
	public SystemInformation createSystemInformation() {
		return new SystemInformation();
	}

	/**
	 * Create an instance of {@link SystemInformationList }
	 * 
	 */
	public SystemInformationList createSystemInformationList() {
		return new SystemInformationList();
	}

	/**
	 * Create an instance of {@link HtmlContent }
	 * 
	 */
	public HtmlContent createHtmlContent() {
		return new HtmlContent();
	}

	/**
	 * Create an instance of {@link Metadata }
	 * 
	 */
	public Metadata createMetadata() {
		return new Metadata();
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
	 * Create an instance of {@link I18NType }
	 * 
	 */
	public I18NType createI18NType() {
		return new I18NType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link SystemInformation }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "velnonex.com/ibis/external/systeminformation", name = "SystemInformation")
	public JAXBElement<SystemInformation> createSystemInformation(SystemInformation value) {
		// Wraps the value under the SystemInformation element name. The null scope makes it a
		// global element rather than one local to a containing type.
		return new JAXBElement<SystemInformation>(_SystemInformation_QNAME, SystemInformation.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link HtmlContent }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
	public JAXBElement<HtmlContent> createComment(HtmlContent value) {
		// Comment has no class of its own: its content type is HtmlContent, and this wrapper
		// supplies the element name.
		return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link I18NType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
	public JAXBElement<I18NType> createI18N(I18NType value) {
		// The element name is I18n, while the Java names use I18N; the case differs, so match the
		// QName rather than the method name.
		return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null, value);
	}

}
