package com.velnonex.ibis.plugins.json.types.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.velnonex.ibis.plugins.json.types.generated package.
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

    /**
     * All element names are in the empty namespace, so they are unqualified in the XML. Each name
     * constant is shared by the global declaration and by the scoped declarations of the same
     * name.
     */
    private final static QName _Object_QNAME = new QName("", "object");
    private final static QName _Array_QNAME = new QName("", "array");
    private final static QName _ObjectTypeString_QNAME = new QName("", "string");
    private final static QName _ObjectTypeBoolean_QNAME = new QName("", "boolean");
    private final static QName _ObjectTypeNumber_QNAME = new QName("", "number");
    private final static QName _ObjectTypeNull_QNAME = new QName("", "null");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.velnonex.ibis.plugins.json.types.generated
     *
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link ObjectType }
     *
     */
    public ObjectType createObjectType() {
        // The create methods return new, empty instances; content has to be filled in by the
        // caller.
        return new ObjectType();
    }

    /**
     * Create an instance of {@link ArrayType }
     *
     */
    public ArrayType createArrayType() {
        return new ArrayType();
    }

    /**
     * Create an instance of {@link StringType }
     *
     */
    public StringType createStringType() {
        return new StringType();
    }

    /**
     * Create an instance of {@link BooleanType }
     *
     */
    public BooleanType createBooleanType() {
        return new BooleanType();
    }

    /**
     * Create an instance of {@link NullType }
     *
     */
    public NullType createNullType() {
        return new NullType();
    }

    /**
     * Create an instance of {@link NumberType }
     *
     */
    public NumberType createNumberType() {
        return new NumberType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "object")
    public JAXBElement<ObjectType> createObject(ObjectType value) {
        // Scope null makes this a global declaration. "object" and "array" are the only global
        // ones here, so they are the only elements this registry maps without an enclosing type,
        // such as the document element.
        return new JAXBElement<ObjectType>(_Object_QNAME, ObjectType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "array")
    public JAXBElement<ArrayType> createArray(ArrayType value) {
        return new JAXBElement<ArrayType>(_Array_QNAME, ArrayType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StringType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "string", scope = ObjectType.class)
    public JAXBElement<StringType> createObjectTypeString(StringType value) {
        // Scoped to ObjectType, so "string" binds to StringType only where it appears inside
        // object content. The same holds for the other ObjectType-scoped declarations below.
        return new JAXBElement<StringType>(_ObjectTypeString_QNAME, StringType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BooleanType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "boolean", scope = ObjectType.class)
    public JAXBElement<BooleanType> createObjectTypeBoolean(BooleanType value) {
        return new JAXBElement<BooleanType>(_ObjectTypeBoolean_QNAME, BooleanType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NumberType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "number", scope = ObjectType.class)
    public JAXBElement<NumberType> createObjectTypeNumber(NumberType value) {
        return new JAXBElement<NumberType>(_ObjectTypeNumber_QNAME, NumberType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "object", scope = ObjectType.class)
    public JAXBElement<ObjectType> createObjectTypeObject(ObjectType value) {
        // Same name as the global "object" declaration, but scoped to ObjectType. It covers an
        // object nested inside an object, while the global one covers an object with no enclosing
        // type.
        return new JAXBElement<ObjectType>(_Object_QNAME, ObjectType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NullType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "null", scope = ObjectType.class)
    public JAXBElement<NullType> createObjectTypeNull(NullType value) {
        return new JAXBElement<NullType>(_ObjectTypeNull_QNAME, NullType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "array", scope = ObjectType.class)
    public JAXBElement<ArrayType> createObjectTypeArray(ArrayType value) {
        return new JAXBElement<ArrayType>(_Array_QNAME, ArrayType.class, ObjectType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StringType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "string", scope = ArrayType.class)
    public JAXBElement<StringType> createArrayTypeString(StringType value) {
        // The array-scoped declarations reuse the QName constants named after ObjectType. The
        // element names are identical in both scopes; only the scope class differs.
        return new JAXBElement<StringType>(_ObjectTypeString_QNAME, StringType.class, ArrayType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BooleanType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "boolean", scope = ArrayType.class)
    public JAXBElement<BooleanType> createArrayTypeBoolean(BooleanType value) {
        return new JAXBElement<BooleanType>(_ObjectTypeBoolean_QNAME, BooleanType.class, ArrayType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NumberType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "number", scope = ArrayType.class)
    public JAXBElement<NumberType> createArrayTypeNumber(NumberType value) {
        return new JAXBElement<NumberType>(_ObjectTypeNumber_QNAME, NumberType.class, ArrayType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "object", scope = ArrayType.class)
    public JAXBElement<ObjectType> createArrayTypeObject(ObjectType value) {
        return new JAXBElement<ObjectType>(_Object_QNAME, ObjectType.class, ArrayType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NullType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "null", scope = ArrayType.class)
    public JAXBElement<NullType> createArrayTypeNull(NullType value) {
        return new JAXBElement<NullType>(_ObjectTypeNull_QNAME, NullType.class, ArrayType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "array", scope = ArrayType.class)
    public JAXBElement<ArrayType> createArrayTypeArray(ArrayType value) {
        // Arrays may contain arrays, and objects may contain objects. Nothing in these
        // declarations limits how deep such nesting goes.
        return new JAXBElement<ArrayType>(_Array_QNAME, ArrayType.class, ArrayType.class, value);
    }

}
