/*
 * Registry JAXB uses to create this package's binding classes and to wrap values as named XML
 * elements. The no-argument create methods return fresh, empty instances. The three element
 * factories pair a value with a fixed QName, so it can be marshalled as UserGroup in the userGroup
 * namespace, or as Comment or I18n in the base namespace.
 */
package com.velnonex.ibis.external.userGroup;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _UserGroup_QNAME = new QName("velnonex.com/ibis/external/userGroup", "UserGroup");
    private final static QName _Comment_QNAME = new QName("velnonex.com/ibis/external/base", "Comment");
    private final static QName _I18N_QNAME = new QName("velnonex.com/ibis/external/base", "I18n");


    public ObjectFactory() {
    }

    public UserGroup createUserGroup() {
        return new UserGroup();
    }

    public UserGroupList createUserGroupList() {
        return new UserGroupList();
    }

    public I18NType createI18NType() {
        return new I18NType();
    }

    public HtmlContent createHtmlContent() {
        return new HtmlContent();
    }

    public Property createProperty() {
        return new Property();
    }

    public Metadata createMetadata() {
        return new Metadata();
    }

    public Properties createProperties() {
        return new Properties();
    }

    @XmlElementDecl(namespace = "velnonex.com/ibis/external/userGroup", name = "UserGroup")
    public JAXBElement<UserGroup> createUserGroup(UserGroup value) {
        // A null scope marks UserGroup as a global element; the declared type is fixed to
        // UserGroup.class whatever value is passed, including null.
        return new JAXBElement<UserGroup>(_UserGroup_QNAME, UserGroup.class, null, value);
    }

    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "Comment")
    public JAXBElement<HtmlContent> createComment(HtmlContent value) {
        return new JAXBElement<HtmlContent>(_Comment_QNAME, HtmlContent.class, null, value);
    }

    @XmlElementDecl(namespace = "velnonex.com/ibis/external/base", name = "I18n")
    public JAXBElement<I18NType> createI18N(I18NType value) {
        return new JAXBElement<I18NType>(_I18N_QNAME, I18NType.class, null, value);
    }

}
