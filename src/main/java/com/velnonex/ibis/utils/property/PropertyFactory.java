/*
 * Maps property type names and XML Schema type QNames to IBISProperty implementation classes, and
 * builds property instances from a type name, a schema type, a dom4j element or a StAX stream. A
 * lazily created singleton fills four lookup tables in its constructor: name to class and back,
 * and schema type to class and back; only the constructor adds entries. The static createProperty
 * overloads resolve a class through that singleton, instantiate it through its no-argument
 * constructor and set the name, then let the property read its own value from the element or
 * stream. The element and XMLStreamReader variants log and swallow value-reading errors. The
 * InputStream and Reader variants take a stricter path that reports every failure as an
 * IOException.
 */
package com.velnonex.ibis.utils.property;

import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.AS2KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.AnyProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProcessUserProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BPCBackendConnProperty;
import com.velnonex.ibis.utils.property.type.BPCIdentityProviderProperty;
import com.velnonex.ibis.utils.property.type.BigIntegerProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.CostProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.DurationProperty;
import com.velnonex.ibis.utils.property.type.EncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.LoggerRollingFileProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.ModuleVariableDeploymentDataProperty;
import com.velnonex.ibis.utils.property.type.MonitorPortletsProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.MultipleMetadataProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.RepositoryLinkProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.velnonex.ibis.utils.property.type.TenantMapProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.UnknownProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.property.type.XSDateProperty;
import com.velnonex.ibis.utils.property.type.XSDateTimeProperty;
import com.velnonex.ibis.utils.property.type.XSTimeProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NTextProperty;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Element;

public class PropertyFactory {

    /**
     * Lookup and instantiation failures are logged here at debug level, failed value reads at
     * error level.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(PropertyFactory.class);

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * factory; a thread that sees a non-null reference also sees the filled registries.
     */
    private static volatile PropertyFactory INSTANCE;

    /**
     * Forward and reverse tables between type-name strings and classes. Both are written together
     * by register, but a name registered twice keeps only its last class, while the earlier class
     * still maps back to that name.
     */
    private final Map<String, Class<? extends IBISProperty>> myNameClassAllocationRegistry;
    private final Map<Class<? extends IBISProperty>, String> myClassNameAllocationRegistry;

    /**
     * These two tables are not kept symmetric. Several QNames may point to one class (xs:short,
     * xs:byte and xs:int all give IntegerProperty), while each class maps back to a single QName,
     * set only by the distinct and class-to-XSD registrations.
     */
    private final Map<QName, Class<? extends IBISProperty>> mySchemaTypeClassAllocationRegistry;
    private final Map<Class<? extends IBISProperty>, QName> myClassSchemaTypeAllocationRegistry;

    /**
     * Type names as they appear in a property's type attribute and as keys of the name registry;
     * Hashtable matching uses equals, so the compare is exact and case-sensitive and "string" does
     * not match "String".
     */
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_DATE = "Date";
    public static final String TYPE_DATETIME = "DateTime";
    public static final String TYPE_TIMEPERIOD = "TimePeriod";
    public static final String TYPE_XSDATE = "xsDate";
    public static final String TYPE_XSDATETIME = "xsDateTime";
    public static final String TYPE_XSTIME = "xsTime";
    public static final String TYPE_DURATION = "Duration";
    public static final String TYPE_STRING = "String";
    public final static String TYPE_TEXT = "Text";
    public static final String TYPE_INTEGER = "Integer";
    public static final String TYPE_BIGINTEGER = "BigInteger";
    public static final String TYPE_LONG = "Long";
    public static final String TYPE_DOUBLE = "Double";
    public static final String TYPE_FLOAT = "Float";
    public final static String TYPE_COST = "Cost";
    public final static String TYPE_LIST = "List";
    public final static String TYPE_MAP = "Map";
    public final static String TYPE_SELECT = "Select";
    public final static String TYPE_VERSION = "Version";
    public final static String TYPE_PASSWORD = "Password";
    public final static String TYPE_ENCRYPTEDSTRING = "EncryptedString";
    public final static String TYPE_MASKEDSTRING = "MaskedString";
    public final static String TYPE_FILE = "File";
    public final static String TYPE_DIRECTORY = "Directory";
    public final static String TYPE_EXTERNAL_FILE = "ExternalFile";
    public final static String TYPE_FILE_SIZE = "FileSize";
    public final static String TYPE_XMLDOCUMENT = "XmlDocument";
    public final static String TYPE_DOCUMENT_EXTERNAL = "ExternalDocument";
    public final static String TYPE_DOCUMENT_INTERNAL = "InternalDocument";
    public final static String TYPE_HTTPCONNECTOR_TRUSTSTORE = "HTTPConnectorTrustStore";
    public final static String TYPE_AS2KEYSTORE = "AS2KeyStore";
    public final static String TYPE_COLOR = "Color";
    public final static String TYPE_IPNUMBER = "IPNumber";
    public final static String TYPE_WORKFLOW_SELECT = "WorkflowSelect";
    public final static String TYPE_LANGUAGE = "Language";
    public final static String TYPE_LANGUAGES = "Languages";
    public final static String TYPE_STRINGLIST = "StringList";
    public final static String TYPE_REPOSITORYLINK = "RepositoryLink";
    public final static String TYPE_REPOSITORYFILE = "RepositoryFile";
    public final static String TYPE_REPOSITORYRULE = "RepositoryRule";
    public final static String TYPE_TASKLIST = "Tasklists";
    public final static String TYPE_MONITOR_PORTLETS = "MonitorPortlets";
    public final static String TYPE_DOCUMENTATION_MODULES = "DocumentationModules";
    public final static String TYPE_ANYPROPERTY = "AnyProperty";
    public final static String TYPE_LOGGERS = "Loggers";
    public final static String TYPE_LOGGERROLLINGFILE = "LoggerRollingFile";
    public final static String TYPE_LOGGERCUSTOM = "LoggerCustom";
    public final static String TYPE_WSDLMESSAGE = "WSDLMessage";
    public final static String TYPE_TLS_VERSION = "TLSVersions";
    public final static String TYPE_KEYSTORE = "KeyStore";
    public final static String TYPE_X509 = "X509";
    public final static String TYPE_BOUNDS = "Bounds";
    public final static String TYPE_I18NSTRING = "I18NString";
    public final static String TYPE_I18NTEXT = "I18NText";
    public final static String TYPE_I18NDOCUMENT_EXTERNAL = "I18NDocumentExternal";
    public final static String TYPE_LINK = "LinkToObject";
    public final static String TYPE_MULTIPLE = "MultipleMetadata";
    public final static String TYPE_TENANT_MAP = "TenantMap";
    public final static String TYPE_SSL_MAP = "SSLConfig";
    public final static String TYPE_BPC_APIKEY = "BPCPortalServerApiKey";
    public final static String TYPE_BPC_PROCESSUSER_APIKEY = "BPCProcessUserApiKey";
    public final static String TYPE_BPC_BACKENDCONNID = "BPCPortalServerBackendKeys";
    public final static String TYPE_BPC_IDENTITYPROVIDERS = "BPCPortalServerIdentityProviders";
    public final static String TYPE_VARIABLE_DEPLOYMENT = "ModuleVariableDeploymentData";

    public final static String TYPE_SMTP_OAUTH = "SMTPOAuthProperty";
    public final static String TYPE_SMTP_OAUTH_MONITOR = "SMTPOAuthMonitorProperty";



    /**
     * Fallback class for a null type name, a null schema type, or a built-in simple schema type
     * without its own entry.
     */
    public static final Class<? extends IBISProperty> CLASS_STRING = StringProperty.class;

    /**
     * Fallback for schema types that are neither registered nor built-in simple types.
     */
    public static final Class<? extends IBISProperty> CLASS_XMLDOCUMENT = XMLDocumentProperty.class;

    public static final Class<? extends IBISProperty> CLASS_BASE64 = InternalDocumentProperty.class;

    /**
     * Instantiated by createProperty(String) when a type name has no registered class; the raw
     * name is recorded on the instance.
     */
    public static final Class<? extends IBISProperty> CLASS_UNKNOWN = UnknownProperty.class;

    /**
     * Creates the Hashtable registries before registerDefaults fills them; Hashtable rejects null
     * keys, so the lookup methods check for null before touching a table.
     */
    private PropertyFactory() {
        myNameClassAllocationRegistry = new Hashtable<String, Class<? extends IBISProperty>>();
        myClassNameAllocationRegistry = new Hashtable<Class<? extends IBISProperty>, String>();
        mySchemaTypeClassAllocationRegistry = new Hashtable<QName, Class<? extends IBISProperty>>();
        myClassSchemaTypeAllocationRegistry = new Hashtable<Class<? extends IBISProperty>, QName>();
        registerDefaults();
    }

    /**
     * Double-checked locking: the unsynchronized read avoids locking once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from building two
     * factories.
     */
    public static PropertyFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (PropertyFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PropertyFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Order matters where a key repeats, because each later put replaces the earlier entry for
     * that key.
     */
    private void registerDefaults() {
        register(TYPE_DOUBLE, DoubleProperty.class);
        register(TYPE_FLOAT, FloatProperty.class);
        register(TYPE_COST, CostProperty.class);
        register(TYPE_INTEGER, IntegerProperty.class);
        register(TYPE_BIGINTEGER, BigIntegerProperty.class);
        register(TYPE_LONG, LongProperty.class);
        register(PropertyFactory.TYPE_STRING, StringProperty.class);
        register(TYPE_PASSWORD, PasswordProperty.class);
        register(TYPE_ENCRYPTEDSTRING, EncryptedStringProperty.class);
        register(TYPE_MASKEDSTRING, MaskedStringProperty.class);
        register(TYPE_TEXT, TextProperty.class);
        register(TYPE_BOOLEAN, BooleanProperty.class);
        register(TYPE_LIST, ListProperty.class);
        register(TYPE_MAP, MapProperty.class);
        register(TYPE_SELECT, SelectProperty.class);
        register(TYPE_DATE, DateProperty.class);
        register(TYPE_XSDATE, XSDateProperty.class);
        register(TYPE_XSDATETIME, XSDateTimeProperty.class);
        register(TYPE_XSTIME, XSTimeProperty.class);
        register(TYPE_DURATION, DurationProperty.class);
        register(TYPE_XMLDOCUMENT, XMLDocumentProperty.class);
        register(TYPE_TIMEPERIOD, TimePeriodProperty.class);
        register(TYPE_DOCUMENT_INTERNAL, InternalDocumentProperty.class);
        register(TYPE_DOCUMENT_EXTERNAL, ExternalDocumentProperty.class);
        register(TYPE_HTTPCONNECTOR_TRUSTSTORE, HTTPConnectorTrustStoreProperty.class);
        register(TYPE_AS2KEYSTORE, AS2KeyStoreProperty.class);
        register(TYPE_COLOR, ColorProperty.class);
        register(TYPE_FILE_SIZE, FileSizeProperty.class);
        register(TYPE_WORKFLOW_SELECT, WorkflowSelectProperty.class);
        register(TYPE_DATETIME, DateTimeProperty.class);
        register(TYPE_LANGUAGE, LanguageProperty.class);
        register(TYPE_LANGUAGES, LanguagesProperty.class);
        register(TYPE_STRINGLIST, StringListProperty.class);
        register(TYPE_REPOSITORYLINK, RepositoryLinkProperty.class);
        register(TYPE_REPOSITORYFILE, RepositoryFile.class);
        register(TYPE_REPOSITORYRULE, RepositoryRule.class);
        register(TYPE_TASKLIST, TasklistsProperty.class);
        register(TYPE_BPC_APIKEY, BPCAPIKeyProperty.class);
        register(TYPE_BPC_PROCESSUSER_APIKEY, BPCAPIKeyProcessUserProperty.class);
        register(TYPE_BPC_BACKENDCONNID, BPCBackendConnProperty.class);
        register(TYPE_BPC_IDENTITYPROVIDERS, BPCIdentityProviderProperty.class);
        register(TYPE_DOCUMENTATION_MODULES, DocumentationModuleProperty.class);
        register(TYPE_MONITOR_PORTLETS, MonitorPortletsProperty.class);
        register(TYPE_ANYPROPERTY, AnyProperty.class);
        register(TYPE_LOGGERS, LoggersProperty.class);
        register(TYPE_LOGGERROLLINGFILE, LoggerRollingFileProperty.class);
        register(TYPE_LOGGERCUSTOM, CustomLoggerProperty.class);
        register(TYPE_WSDLMESSAGE, WSDLMessageProperty.class);
        register(TYPE_KEYSTORE, KeyStoreProperty.class);
        register(TYPE_X509, X509Property.class);
        register(TYPE_DIRECTORY, DirectoryProperty.class);
        register(TYPE_EXTERNAL_FILE, ExternalFileProperty.class);
        register(TYPE_BOUNDS, BoundsProperty.class);
        register(TYPE_I18NSTRING, I18NStringProperty.class);
        register(TYPE_I18NTEXT, I18NTextProperty.class);
        register(TYPE_I18NDOCUMENT_EXTERNAL, I18NExternalDocumentProperty.class);
        register(TYPE_LINK, LinkProperty.class);
        register(TYPE_MULTIPLE,MultipleMetadataProperty.class);
        register(TYPE_TENANT_MAP, TenantMapProperty.class);
        register(TYPE_SSL_MAP, SSLStoreProperty.class);
        register(TYPE_TLS_VERSION, TLSVersionsProperty.class);
        register(TYPE_VARIABLE_DEPLOYMENT, ModuleVariableDeploymentDataProperty.class);
        register(TYPE_SMTP_OAUTH, OAuthProperty.class);
        register(TYPE_SMTP_OAUTH_MONITOR, MonitoringOAuthProperty.class);


        // Second registration of "Text": the name now resolves to PlaceHolderProperty, so
        // createProperty("Text") builds a PlaceHolderProperty, while both TextProperty and
        // PlaceHolderProperty still map back to "Text".
        register(TYPE_TEXT,PlaceHolderProperty.class);

        // Distinct mappings work in both directions, so IntegerProperty maps back to xs:int and
        // not to any of the narrower integer types registered one-way below.
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_STRING, StringProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_BOOLEAN, BooleanProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_INT, IntegerProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_INTEGER, BigIntegerProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_LONG, LongProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_DOUBLE, DoubleProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_FLOAT, FloatProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_DATE, XSDateProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_DATETIME, XSDateTimeProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_TIME, XSTimeProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_DURATION, DurationProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_XSD_BASE64BINARY, InternalDocumentProperty.class);

        registerDistinctXsdMapping(XsdConstants.QNAME_IS_ANYPROPERTY, AnyProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_IS_PASSWORD, PasswordProperty.class);
        registerDistinctXsdMapping(XsdConstants.QNAME_IS_MASKEDSTRING, MaskedStringProperty.class);

        // One-way mappings: these schema types resolve to a class, but the class keeps the QName
        // from its distinct mapping. For example, xs:unsignedInt yields LongProperty, and
        // LongProperty maps back to xs:long.
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_SHORT, IntegerProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_UNSIGNEDSHORT, IntegerProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_BYTE, IntegerProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_UNSIGNEDBYTE, IntegerProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_UNSIGNEDINT, LongProperty.class);

        registerXsdToClassMapping(XsdConstants.QNAME_XSD_DAYTIMEDURATION, DurationProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_YEARMONTHDURATION, DurationProperty.class);

        // An encrypted-password string reads as a plain StringProperty, and StringProperty still
        // maps back to xs:string.
        registerXsdToClassMapping(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING, StringProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_ANYSIMPLETYPE, StringProperty.class);
        // Both the any-element QName and xs:anyType resolve to XMLDocumentProperty; neither of
        // these one-way calls sets a reverse entry.
        registerXsdToClassMapping(XsdConstants.QNAME_IS_ANYELEMENT, XMLDocumentProperty.class);
        registerXsdToClassMapping(XsdConstants.QNAME_XSD_ANYTYPE, XMLDocumentProperty.class);


        // Gives XMLDocumentProperty its reverse mapping to the any-element QName; without it,
        // getSchemaTypeForClass would answer xs:string for that class.
        registerClassToXsdMapping(XsdConstants.QNAME_IS_ANYELEMENT, XMLDocumentProperty.class);
    }

    /**
     * Writes both name tables; with a repeated name, the name-to-class entry is overwritten while
     * the old class's reverse entry remains.
     */
    private void register(final String propertyTypeName,
            final Class<? extends IBISProperty> propertyTypeClass) {
        myNameClassAllocationRegistry.put(propertyTypeName, propertyTypeClass);
        myClassNameAllocationRegistry.put(propertyTypeClass, propertyTypeName);
    }

    /**
     * A second distinct call for the same class would replace its reverse QName, so each class
     * gets at most one.
     */
    private void registerDistinctXsdMapping(QName qName, Class<? extends IBISProperty> propertyTypeClass) {
        registerXsdToClassMapping(qName, propertyTypeClass);
        registerClassToXsdMapping(qName, propertyTypeClass);
    }

    private void registerXsdToClassMapping(QName qName, Class<? extends IBISProperty> propertyTypeClass) {
        mySchemaTypeClassAllocationRegistry.put(qName, propertyTypeClass);
    }

    private void registerClassToXsdMapping(QName qName, Class<? extends IBISProperty> propertyTypeClass) {
        myClassSchemaTypeAllocationRegistry.put(propertyTypeClass, qName);
    }

    /**
     * Returns the live key view of the class-to-name Hashtable, not a copy, so removing from it
     * removes registrations. It holds every class registered by name, including both classes under
     * "Text", but not UnknownProperty.
     */
    public Set<Class<? extends IBISProperty>> getRegisteredTypeClasses() {
        return myClassNameAllocationRegistry.keySet();
    }

    /**
     * Returns the class registered for the given type name, the string property class for a null name, or null if
     * the type name is not registered.
     *
     * @param propertyTypeName
     * @return
     */
    public Class<? extends IBISProperty> getClassForType(String propertyTypeName) {
        // Checked first because Hashtable.get throws NullPointerException on a null key; a missing
        // type attribute therefore yields a plain string property rather than an unknown one.
        if (propertyTypeName == null) {
            return CLASS_STRING;
        }

        // An unregistered name gives null, which createProperty turns into an UnknownProperty.
        return myNameClassAllocationRegistry.get(propertyTypeName);
    }

    public String getTypeForClass(Class<? extends IBISProperty> propertyTypeClass) {
        // The catch covers a null class, for which Hashtable.get throws NullPointerException; the
        // result is then null, the same as for an unregistered class such as UnknownProperty.
        try {
            return myClassNameAllocationRegistry.get(propertyTypeClass);
        } catch (final Exception ex) {
            Tracer.debug(ex);
            return null;
        }
    }

    public boolean isRecognizedPropertyClass(Class<? extends IBISProperty> propertyTypeClass) {
        // The argument must not be null, since equals is called on it before the guarded lookup.
        // PlaceHolderProperty counts as recognized through its "Text" entry, UnknownProperty does
        // not.
        return propertyTypeClass.equals(CLASS_STRING) || getTypeForClass(propertyTypeClass) != null;
    }

    public Class<? extends IBISProperty> getClassForSchemaType(QName typeQName) {
        // Null is handled before containsKey, which would throw on a null Hashtable key.
        if (typeQName == null) {
            return CLASS_STRING;
        }

        // Lookup order is registry entry, then built-in simple type, then XML document. xs:short
        // matches its entry and yields IntegerProperty; a built-in simple type without an entry,
        // as judged by XsdHelper, yields StringProperty; any other type yields
        // XMLDocumentProperty.
        if (mySchemaTypeClassAllocationRegistry.containsKey(typeQName)) {
            return mySchemaTypeClassAllocationRegistry.get(typeQName);
        }

        if (XsdHelper.isBuiltInSimpleType(typeQName)) {
            return CLASS_STRING;
        }

        return CLASS_XMLDOCUMENT;
    }

    public String getTypeForSchemaType(QName typeQName) {
        // For example, xs:short gives IntegerProperty and then "Integer", a null QName gives
        // "String", and a type that is neither registered nor built-in simple gives "XmlDocument".
        Class<? extends IBISProperty> clazz = getClassForSchemaType(typeQName);
        return getTypeForClass(clazz);
    }

    public QName getSchemaTypeForClass(Class<? extends IBISProperty> propertyTypeClass) {
        // containsKey throws NullPointerException for a null class. Classes without a reverse
        // entry, such as TextProperty or ColorProperty, fall back to xs:string;
        // XMLDocumentProperty returns the any-element QName.
        if (myClassSchemaTypeAllocationRegistry.containsKey(propertyTypeClass)) {
            return myClassSchemaTypeAllocationRegistry.get(propertyTypeClass);
        }
        return XsdConstants.QNAME_XSD_STRING;
    }

    public QName getSchemaTypeForType(String propertyTypeName) {
        // A null name resolves to the string class and so to xs:string, and an unregistered name
        // gives a null class and also xs:string. "Integer" gives xs:int; "Text" resolves to
        // PlaceHolderProperty, which has no reverse entry, so it gives xs:string too.
        Class<? extends IBISProperty> propertyTypeClass = getClassForType(propertyTypeName);
        if (propertyTypeClass == null) {
            return XsdConstants.QNAME_XSD_STRING;
        }
        return getSchemaTypeForClass(propertyTypeClass);
    }

    /**
     * Factory method. Creates a new instance of a property with the corresponding type string.
     *
     * @param propertyType
     * @return Created instance, null in error cases.
     */
    public static IBISProperty createProperty(String propertyType) {
        // A null type resolves to StringProperty here rather than to the unknown fallback.
        Class<? extends IBISProperty> propClass = PropertyFactory.getInstance().getClassForType(propertyType);
        if (propClass == null) {
            Tracer.debug("Unknown PropertyType: " + propertyType);
            propClass = CLASS_UNKNOWN;
        }
        try {
            // Each class must have an accessible no-argument constructor; any failure while
            // creating it, including an exception from the constructor, is logged at debug level
            // and turned into a null result.
            IBISProperty p = propClass.newInstance();
            // Records the unresolved type string, so an element with type "Custom" and no
            // registration yields an UnknownProperty whose raw type is "Custom".
            if (p instanceof UnknownProperty) {
                ((UnknownProperty) p).setRawType(propertyType);
            }
            return p;
        } catch (final Exception ex) {
            Tracer.debug(ex);

            return null;
        }
    }

    public static IBISProperty createProperty(Element propertyElement) {
        try {
            // extract data:
            IBISProperty prop;
            // dom4j returns null for a missing attribute, so an element without a type attribute
            // becomes a StringProperty, and one without a name gets a null name.
            prop = createProperty(propertyElement.attributeValue("type"), propertyElement.attributeValue("name"));
            try {
                if (prop != null) {
                    // The property parses its own value from the element; if that fails, the error
                    // is logged and the property is still returned with whatever state it had.
                    prop.setValueFromElement(propertyElement);
                }
            } catch (Exception ex) {
                // ignore property value if not available or possible to parse
                Tracer.error("Could not set the property value.", ex);
            }
            return prop;
        } catch (final Exception ex) {
            // Catches anything thrown outside the value read, such as from a null element, and
            // answers null.
            Tracer.debug(ex);
            return null;
        }
    }


    /**
     * Syntax of current element must be
     * <code>&lt;property type=&quot;Type&quot; name=&quot;Name&quot;&gt;..&lt;/property&gt;</code>.
     *
     * If starting at event START_DOCUMENT the stream is moved to the first START_ELEMENT (root). Errors while reading
     * the property value are logged and ignored.
     *
     * @param xmlStreamReader stream in position START_DOCUMENT or on the &lt;property&gt; element.
     * @return property or null, if the property could not be created; in that case the element is skipped.
     * @throws XMLStreamException if no root element is found or the reader is not positioned on a start element.
     */
    public static IBISProperty createProperty(XMLStreamReader xmlStreamReader) throws XMLStreamException {

        // Accepts a reader fresh from a factory: it is advanced to the root element, which is then
        // treated as the property element.
        if (xmlStreamReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
            if (!StAXUtils.proceedToNextStartElement(xmlStreamReader)) {
                throw new XMLStreamException("Invalid XML structure, no root element found");
            }
        }

        // Any other position, such as a text or end-element event, is rejected before attributes
        // are read, since StAX defines getAttributeValue only on start elements.
        if (!xmlStreamReader.isStartElement()) {
            throw new XMLStreamException("Wrong xmlStreamReader position; current event type: "
                    + xmlStreamReader.getEventType());
        }

        // extract data:
        IBISProperty prop;
        // A null namespace URI makes StAX match the attribute by local name without checking its
        // namespace.
        prop = createProperty(xmlStreamReader.getAttributeValue(null, "type"), xmlStreamReader.getAttributeValue(null,
                "name"));

        // Null here means instantiation failed, because an unknown type still gives an
        // UnknownProperty. Skipping the element moves the reader past it, so a caller reading
        // sibling properties can continue.
        if (prop == null) {
            StAXUtils.skipElement(xmlStreamReader);
            return null;
        }
        try {
            // readValue consumes the element's content from the reader; a failure is logged and
            // the property returned anyway.
            prop.readValue(xmlStreamReader);
        } catch (final Exception ex) {
            // ignore property value if not available or not recognized
            Tracer.error("Could not set the property value.", ex);
        }
        return prop;
    }

    /**
     * Factory method. Creates a new instance of a property with the corresponding type string and set the name.
     *
     * @param propertyType
     * @param propertyName
     * @return Created instance, null in error cases.
     */
    public static IBISProperty createProperty(String propertyType, String propertyName) {
        // A null result from type resolution or instantiation is passed through without setting a
        // name.
        IBISProperty prop = createProperty(propertyType);
        if (prop == null) {
            return null;
        }
        prop.setName(propertyName);
        return prop;
    }


    public static IBISProperty createProperty(QName schemaType) {
        // getClassForSchemaType never returns null, so there is no unknown fallback here; a null
        // result only comes from a failed instantiation, logged at debug level.
        Class<? extends IBISProperty> propClass = PropertyFactory.getInstance().getClassForSchemaType(schemaType);
        try {
            return propClass.newInstance();
        } catch (final Exception ex) {
            Tracer.debug(ex);

            return null;
        }
    }


    public static IBISProperty createProperty(QName schemaType, String propertyName) {
        // Same as the QName factory but also sets the name; a null instance is passed through
        // unchanged.
        IBISProperty prop = createProperty(schemaType);
        if (prop == null) {
            return null;
        }
        prop.setName(propertyName);
        return prop;
    }



    /**
     * One configured Woodstox factory shared by the InputStream and Reader overloads; the static
     * block below runs during class initialization, so the settings are in place before either
     * overload can use it.
     */
    private static final WstxInputFactory STAX_INPUT_FACTORY = new WstxInputFactory();

    static {
        // Non-validating and namespace aware. Text is not coalesced, so one text node may arrive
        // as several character events, and entity references are not replaced, so they may be
        // reported as separate events; external entities and DTD support are switched off.
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_VALIDATING, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_COALESCING, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(WstxInputFactory.SUPPORT_DTD, Boolean.FALSE);
    }

    /**
     * Reads a property from the given stream; any failure is rethrown as IOException.
     *
     * @see #createProperty(XMLStreamReader)
     */
    public static IBISProperty createProperty(InputStream is) throws IOException {
        try {
            // Neither the stream nor the XMLStreamReader is closed here, so the caller keeps
            // ownership of the input. Any exception, checked or runtime, is wrapped in an
            // IOException with the original as its cause.
            XMLStreamReader xmlStreamReader = STAX_INPUT_FACTORY.createXMLStreamReader(is);
            return createPropertyThrowing(xmlStreamReader);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public static IBISProperty createProperty(Reader reader) throws IOException {
        try {
            // Same path as the InputStream overload, for input that is already characters.
            XMLStreamReader xmlStreamReader = STAX_INPUT_FACTORY.createXMLStreamReader(reader);
            return createPropertyThrowing(xmlStreamReader);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Stricter twin of createProperty(XMLStreamReader): a null property raises an
     * XMLStreamException instead of skipping the element, and errors from readValue propagate
     * instead of being logged, so a value that fails to parse fails the whole read.
     */
    private static IBISProperty createPropertyThrowing(XMLStreamReader reader) throws XMLStreamException, Exception {
        if (reader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
            if (!StAXUtils.proceedToNextStartElement(reader)) {
                throw new XMLStreamException("Invalid XML structure, no root element found");
            }
        }
        if (!reader.isStartElement()) {
            throw new XMLStreamException("Wrong xmlStreamReader position; current event type: " + reader.getEventType());
        }
        // extract data:
        IBISProperty prop = createProperty(reader.getAttributeValue(null, "type"), reader.getAttributeValue(null, "name"));
        if (prop == null) {
            throw new XMLStreamException("Invalid XML structure, invalid property data");
        }
        prop.readValue(reader);
        return prop;
    }
}
