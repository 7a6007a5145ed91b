package com.velnonex.ibis.external.user;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.velnonex.ibis.external.user package. 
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

    private final static QName _Role_QNAME = new QName("velnonex.com/ibis/external/user", "Role");
    private final static QName _User_QNAME = new QName("velnonex.com/ibis/external/user", "User");
    /**
     * Comment and I18n are global elements of the base namespace, not the user namespace.
     */
    private final static QName _Comment_QNAME = new QName("velnonex.com/ibis/external/base", "Comment");
    private final static QName _I18N_QNAME = new QName("velnonex.com/ibis/external/base", "I18n");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.velnonex.ibis.external.user
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Role }
     * 
     */
    public Role createRole() {
        return new Role();
    }


    /**
     * Create an instance of {@link User }
     * 
     */
    public User createUser() {
        return new User();
    }


    /**
     * Create an instance of {@link RoleList }
     * 
     */
    public RoleList createRoleList() {
        return new RoleList();
    }

    /**
     * Create an instance of {@link UserList }
     * 
     */
    public UserList createUserList() {
        return new UserList();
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
     * Create an instance of {@link JAXBElement }{@code <}{@link Role }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/user", name = "Role")
    public JAXBElement<Role> createRole(Role value) {
        // A null scope declares a global element. The QName supplies the element name that the
        // Role type itself does not carry.
        return new JAXBElement<Role>(_Role_QNAME, Role.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link User }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/user", name = "User")
    public JAXBElement<User> createUser(User value) {
        // User carries only @XmlType and no @XmlRootElement. To marshal it as a top-level element,
        // it must be wrapped here first.
        return new JAXBElement<User>(_User_QNAME, User.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HtmlContent }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
    public JAXBElement<HtmlContent> createComment(HtmlContent value) {
        // The element is named Comment, but its content type is HtmlContent. The method is named
        // after the element, not the type.
        return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link I18NType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
    public JAXBElement<I18NType> createI18N(I18NType value) {
        // The method says I18N, but the element name is "I18n". The QName must keep that exact
        // casing, or the element will not match the schema.
        return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null, value);
    }

}
