package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AnyProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IllegalValueException;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;

/**
 * An instance of this type can be used to assign different types of values to
 * a given IBISProperty</br>
 * </br>
 * Right now it can only wrap one IBISProperty instance. Due to the fact that
 * a property is of a given language type but can wrap other languages types as
 * well it initially (if not unwrapped) provides the same instance as it is
 * wrapping now
 */
public class AssignmentTargetPropertyWrapper {

    /** Tracer of this type */
    private static final IBISTracer Tracer = IBISTracer.getTracer(AssignmentTargetPropertyWrapper.class);

    /**
     * Not final: an assignment may replace this with a copy of the source, a new
     * XMLDocumentProperty or the property unwrapped from an AnyProperty, so callers must use the
     * instance each setter returns.
     */
    private IBISProperty targetProperty;

    /**
     * Only consulted when a PasswordProperty source is assigned, to decide whether the encrypted
     * form is written.
     */
    private final QName targetPropertyBaseType;

    /** name of document root element */
    private final QName xmlDocRootElementName;

    /**
     * Defaults to anyType as base type and the anyElement name, so a string assigned to a Document
     * target is wrapped in an element with that name.
     */
    public AssignmentTargetPropertyWrapper(IBISProperty initialTargetProperty) {
        this(initialTargetProperty, XsdConstants.QNAME_XSD_ANYTYPE, XsdConstants.QNAME_IS_ANYELEMENT);
    }

    protected AssignmentTargetPropertyWrapper(IBISProperty initialTargetProperty,
                                           QName targetPropertyBaseType, QName xmlDocRootElementName) {
        this.targetProperty = initialTargetProperty;
        this.targetPropertyBaseType = targetPropertyBaseType;
        this.xmlDocRootElementName = xmlDocRootElementName;
    }

    /**
     * The variable type's base type drives password handling, and its type name becomes the root
     * element when a string is stored into a Document target.
     */
    public static AssignmentTargetPropertyWrapper createForVariableValue(IBISProperty initialTargetProperty,
                                      VariableDefinition targetVariableDef) {

        QName targetPropertyBaseType = targetVariableDef.getVariableType().getBaseType();
        QName xmlDocRootElementName = targetVariableDef.getVariableType().getTypeName();
        return new AssignmentTargetPropertyWrapper(initialTargetProperty,
                                                   targetPropertyBaseType,
                                                   xmlDocRootElementName);
    }

    /**
     * If source base type is of XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING
     * and targetProperyt is a PasswordProperty also, the decrypted value will
     * be assigned. Otherwise the source property is assigned as usual.
     *
     * @throws VelnonexException
     */
    public IBISProperty setValueFromProperty(IBISProperty sourcePropertyValue,
                                             QName valueBaseType)
        throws VelnonexException {

        // Decryption needs both an encrypted-password base type and a target whose class is
        // exactly PasswordProperty; subclasses take the normal path.
        if (isBaseTypeEncryptedPWStringAndTargetPWProperty(valueBaseType)) {

            return setPasswordPropertyValueFromEncryptedPasswordString(sourcePropertyValue.getStringValue());

        } else {

            return setValueFromProperty(sourcePropertyValue);
        }
    }

    /**
     * Assign the value of property 'sourcePropertyValue' to this.targetProperty
     * In special cases the instance of this.targetProperty may be different
     * before and after this call
     *
     * @param sourcePropertyValue
     *                the source property
     * @throws VelnonexException
     */
    public IBISProperty setValueFromProperty(IBISProperty sourcePropertyValue) throws VelnonexException {

        // Compares exact classes, not instanceof. An AnyProperty target takes any source except a
        // Document holding a serialized property element, which falls through to
        // setValueFromDocument so the property value is extracted.
        if (targetProperty.getClass().equals(sourcePropertyValue.getClass()) ||
            // case '{xsd}anyType' target property:
            // only assign the source property value if it is a Document that does not represent an
            // Velnonex property (in this case we assign the extracted property below)
            (targetProperty.getClass().equals(AnyProperty.class) &&
             !(sourcePropertyValue.getType().equals(Document.class) &&
               PropertyHelper.isPropertyElement(((Document) sourcePropertyValue.getValue()).getRootElement() )))) {

            // The WSDLMessageProperty instance is kept and only its value is replaced.
            if (targetProperty instanceof WSDLMessageProperty) {
                // special case: WSDL Message types
                // -> we just assign the value
                targetProperty.setValue(sourcePropertyValue.getValue());

            } else {
                // -> we assign a copy of the source property
                targetProperty = sourcePropertyValue.copy(targetProperty.getName());
                // A copy of an AnyProperty source is itself an AnyProperty, so it is unwrapped to
                // the property it holds.
                unwrapTargetAnyPropertyIfNeeded();
            }

        } else if (sourcePropertyValue.getType().equals(Document.class)) {
            // special case: the target property has another type or it is of type 'any'
            // and we are assigning a source Document -> we assign the value of the delivered document
            setValueFromDocument((Document) sourcePropertyValue.getValue(), true);

        } else if (sourcePropertyValue.getType().equals(PasswordProperty.class) &&
                   XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING.equals(targetPropertyBaseType)) {
            // special case: the source is a PasswordProperty and the target's XSD type is
            // 'is:encryptedPasswordString' -> we assign the encrypted PasswordProperty value
            Tracer.debug("setValueFromProperty: source is PasswordProperty and target is of type 'is:encryptedPasswordString': assigning the encrypted value");
            // The cipher text is stored as a plain string; nothing is decrypted on this path.
            setValueFromString(((PasswordProperty) sourcePropertyValue).getEncryptedStringValue());

        } else if (sourcePropertyValue.getType().equals(PasswordProperty.class) &&
                   ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
            // Checked after the encrypted-string branch, so under restricted access a password can
            // still reach an encrypted-password target, but never another target as clear text.
            throw new VelnonexException("VariableMappingErrorNoPasswordPropertyAccess", sourcePropertyValue.getName());

        } else {
            // general case: the target property has another type and/or it is of type 'any'
            // -> we assign the string value of the delivered property
            setValueFromString(sourcePropertyValue.getStringValue());
        }

        // May be a different instance from the one held before the call.
        return targetProperty;
    }

    /**
     * Select type of target property and use document value the property will
     * be assigned from, if none of the target rules can be used the documents
     * string value will be assigned
     *
     * @throws VelnonexException
     */
    public IBISProperty setValueFromDocument(Document documentValue, boolean copyOfDocumentValueNeeded)
                                                                         throws VelnonexException {

        // The document is cloned only when the caller asks for it; otherwise source and target
        // share the same instance.
        if (targetProperty.getType().equals(Document.class)) {
            // special case: we are assigning the value of a Document to a target property of type Document
            if (copyOfDocumentValueNeeded && Tracer.isDebugEnabled()) {
                Tracer.debug("setValueFromDocument: creating copy of source value document");
            }
            Document documentToAssign = copyOfDocumentValueNeeded? (Document) documentValue.clone() : documentValue;
            setValueInternal(documentToAssign);
        } else if (AssignmentHandler.isPropertyWithAssignmentFromSerializedPropertyEnabled(targetProperty) &&
                   PropertyHelper.isPropertyElement(documentValue.getRootElement())) {
            // special case: we are assigning the value of a Document that describes a serialized Velnonex property
            //               to a target property of the same type
            //               AND this assignment is not disabled
            // -> we assign the property value element of the delivered document to the target variable
            try {
                //  -> assign the extracted property value
                targetProperty.setValueFromElement(documentValue.getRootElement());
            } catch (Exception e) {
                // Any failure, including runtime exceptions, becomes a mismatched-assignment
                // fault; an IllegalValueException is kept as it is.
                throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                                          wrapAsIllegalValueExceptionIfNeeded(targetProperty, documentValue.getRootElement(), e));
            }
            // Cleanup:
            unwrapTargetAnyPropertyIfNeeded();
        } else if (targetProperty.getClass().equals(AnyProperty.class) &&
                   !PropertyHelper.isPropertyElement(documentValue.getRootElement())) {
            // special case: we are assigning the value of a Document that does not describes a serialized Velnonex property
            //               to a target property of type AnyProperty (and is therefore not wrapping an XMLDocumentProperty
            //               already)
            // -> initialize this target property as an XMLDocumentProperty
            Document documentToAssign = copyOfDocumentValueNeeded ? (Document) documentValue.clone() : documentValue;
            // Replaces the AnyProperty itself, bypassing setValueInternal, so no unwrap step is
            // needed afterwards.
            targetProperty = new XMLDocumentProperty(targetProperty.getName(), documentToAssign);
        } else {
            // general case:
            // use the string representation of the document for assignment
            setValueInternal(documentValue.getStringValue());
        }
        return targetProperty;
    }

    /**
     * Assign the value of 'sourceStringValue' to this.targetProperty
     * In special cases the instance of this.targetProperty may be different
     * before and after this call
     */
    public IBISProperty setValueFromString(String sourceStringValue, QName valueBaseType)
                                                                        throws VelnonexException {

        if (isBaseTypeEncryptedPWStringAndTargetPWProperty(valueBaseType)) {

            return setPasswordPropertyValueFromEncryptedPasswordString(sourceStringValue);

        } else {

            return setValueFromString(sourceStringValue);
        }
    }

    /**
     * Assign the value of 'sourceStringValue' to this.targetProperty
     * In special cases the instance of this.targetProperty may be different
     * before and after this call
     */
    public IBISProperty setValueFromString(String sourceStringValue) throws VelnonexException {

        if (targetProperty.getType().equals(Document.class)) {
            // special case: a string is assigned to a property of type Document
            // -> construct a new Document instance containing the string between an element
            //    with the name or type of the assignment's target and create the
            //    setValueInternal() call from a Document type
            QName rootElementName = xmlDocRootElementName;
            // The string is set as the text of a single root element and is not parsed as XML.
            Document documentValue = createDocument(rootElementName);
            documentValue.getRootElement().setText(sourceStringValue);
            setValueInternal(documentValue);
        } else {
            // general case: a string is assigned to a property of another type
            // -> we create setValueInternal() call using the String
            setValueInternal(sourceStringValue);
        }
        return targetProperty;
    }

    /**
     * Assign the data contained in 'inputStream' to this.targetProperty
     * (as base64 encoded string if the target is not of type base64Binary)
     * In special cases the instance of this.targetProperty may be different
     * before and after this call
     */
    public IBISProperty setValueFromStream(InputStream inputStream) throws VelnonexException {


        // Decided by the target's schema type. Only the encoding branch closes the stream here;
        // the stream handed to setValueInternal is not closed by this method.
        if (XsdConstants.QNAME_XSD_BASE64BINARY.equals(targetProperty.getSchemaType())) {
            // base64Binary case:
            // -> just assign the stream
            setValueInternal(inputStream);
        } else {
            // general case (e.g. the target property is of string type):
            // -> encode the data as a base64 String and assign it
            String base64Data = getDataStreamContentBase64String(inputStream);
            // Goes through setValueFromString, so a Document target receives the base64 text
            // inside its root element.
            setValueFromString(base64Data);
        }

        return targetProperty;
    }

    /**
     * Exact class match, consistent with the checks in setValueFromProperty.
     */
    private boolean isBaseTypeEncryptedPWStringAndTargetPWProperty(QName valueBaseType) {

        return XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING.equals(valueBaseType) &&
               targetProperty.getClass().equals(PasswordProperty.class);
    }

    /**
     * Checks that the given string may be a ciphered password, deciphers it and
     * assigns the result to the target property
     */
    private IBISProperty setPasswordPropertyValueFromEncryptedPasswordString(String cipherText)
                                                                    throws VelnonexException {

        Tracer.debug("setPasswordPropertyValueFromEncryptedPasswordString: assigning the decrypted value");

        // Fails before deciphering when the text cannot be a ciphered password at all.
        if (!PropertyHelper.isMaybeValidCipheredPasswordString(cipherText)) {
            throw new VelnonexException("VariableMappingErrorNoCipherTextInVariable");
        }

        setValueInternal(PropertyHelper.decipherPassword(cipherText));

        return targetProperty;
    }


    /**
     * Every setter ends here. A String for a base64Binary target is decoded first; other value
     * types are passed to setValue unchanged.
     */
    private void setValueInternal(Object value) throws VelnonexException {

        // conversion support for base64binary types:
        // if the plain value is an encoded base64Binary string
        // -> try to decode it and use it as input stream for setting the base64Binary value
        if (XsdConstants.QNAME_XSD_BASE64BINARY.equals(targetProperty.getSchemaType()) &&
            value instanceof String) {

            // A null result means the string is not valid base64 and the assignment fails as a
            // mismatch.
            byte[] decodedValueBytes = Encoder.decode(value.toString().getBytes());
            if (decodedValueBytes == null) {
                throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                                          new VelnonexException("VariableMappingErrorSourceValueNotBase64String"));
            } else {
                InputStream inputStream = new ByteArrayInputStream(decodedValueBytes);
                // Exceptions from this setValue call are not wrapped, unlike those in the other
                // branch.
                targetProperty.setValue(inputStream);
            }

        } else { // base64Binary but not an encoded string / other types:
            try {
                targetProperty.setValue(value);
            } catch (Exception e) {
                throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                                          wrapAsIllegalValueExceptionIfNeeded(targetProperty, value, e));
            }
        }

        // Runs after every internal assignment, so an AnyProperty target is always replaced by the
        // property it wraps.
        unwrapTargetAnyPropertyIfNeeded();
    }

    private void unwrapTargetAnyPropertyIfNeeded() {

        // special case AnyProperty:
        // unwrap the assignment's target property from an AnyProperty
        if (targetProperty instanceof AnyProperty) {
            // Unwraps a single level only.
            targetProperty = ((AnyProperty) targetProperty).getProperty();
        }
    }

    private String getDataStreamContentBase64String(InputStream inputStream)
                                         throws VelnonexException {

        try {

            // The finally block closes the stream even when encoding fails. Base64 output is
            // ASCII, so the default charset does not change the result.
            return new String(Encoder.encode(inputStream));

        } finally {

            // Explitcitly close the input stream
            IBISPluginStreamUtils.close(inputStream);
        }
    }

    /**
     * creates a new DOM4J Document using a given type name as root element
     * @param rootElementName name of element
     * @return DOM4J Document
     */
    private static Document createDocument (QName rootElementName){
        // Prefix and namespace URI are carried over from the javax QName into the dom4j element
        // name.
        return DocumentHelper.createDocument(
                DocumentHelper.createElement(new org.dom4j.QName(rootElementName.getLocalPart(),
                                                                 new Namespace(rootElementName.getPrefix(),
                                                                               rootElementName.getNamespaceURI()))));
    }

    /**
     * If given exception is an IllegalValueException return it as it is, if not wrap it in
     * a new IllegalValueException
     */
    private static IllegalValueException wrapAsIllegalValueExceptionIfNeeded(IBISProperty property, Object value, Exception e) {
        IllegalValueException ive;
        // Passing an existing IllegalValueException through avoids wrapping it a second time.
        if (e instanceof IllegalValueException) {
            ive = (IllegalValueException) e;
        } else {
            ive = new IllegalValueException(value, property, e);
        }
        return ive;
    }
}
