/*
 * Static helpers for the property model: they convert values to and from strings and XML, build
 * property objects from plain Java values, merge one property into another, walk nested map
 * properties by slash-separated paths, and cipher passwords. When the class loads, a static
 * initializer reads two keys from secret_key.properties into volatile fields. cipherPassword and
 * decipherPassword pass those keys to a shared CipherDecipherService. If loading fails, the error
 * is only logged, and the keys stay null until setSecretKey or setSecretAesKey supplies them.
 * serializeValue and deserializeValue are meant as a pair, so a format change on one side must be
 * matched on the other.
 */
package com.velnonex.ibis.utils.property;

import com.google.re2j.Pattern;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherConstants;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherService;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.AnyProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProcessUserProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BPCBackendConnProperty;
import com.velnonex.ibis.utils.property.type.BPCIdentityProviderProperty;
import com.velnonex.ibis.utils.property.type.BigIntegerProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.EncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IPNumberProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.ModuleVariableDeploymentDataProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class PropertyHelper {

  private static final IBISTracer Tracer = IBISTracer.getTracer(PropertyHelper.class);

  public static final OutputFormat OUTPUT_FORMAT = XmlUtil.createPrettyPrintFormatUTF8(false);
  private static final String IBIS_ROOT = "ibis_root";
  public static final String VELNONEX = "velnonex";
  /**
   * Accepts an "AES-" or "AESGCM-" prefix followed by one padded base64-alphabet group and at most
   * two more groups, each introduced by a colon. For example "AES-AAAA" and "AES-AAAA:BBB=" match,
   * while "AES-AAA" (three characters, no padding) and a four-group value do not.
   */
  private static final Pattern VALID_AES_OR_AESGCM_WITH_OR_WITHOUT_ENCODING =
      Pattern.compile(
      "^(AES-|AESGCM-)(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)(?::(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)){0,2}$"
      );
  /**
   * Volatile so that a key installed through a setter is seen by every thread that ciphers
   * afterwards; stays null if the static load failed.
   */
  private static volatile SecretKey secretKey;
  private static volatile SecretKey secretAesKey;
  private static final String KEY_FILE_NAME = "secret_key.properties";
  private static final String SECRET_KEY_FILE_NOTFOUND = "Issue while loading secret_key.properties";
  private static final CipherDecipherService CIPHER_DECIPHER_SERVICE = new CipherDecipherService();

  static {
    // Runs once at class initialization; a missing or incomplete key file is only logged, so the
    // class still loads without keys.
    try {
      loadSecretKeyProperties();
    }
    catch (VelnonexException e) {
      Tracer.error("Issue while loading secret_key.properties " + e);
    }
  }

  private static void loadSecretKeyProperties() throws VelnonexException {
    // The file location comes first from the secretkey.path system property; secret_key.properties
    // is resolved inside that directory.
    String secretKeyPath = System.getProperty("secretkey.path");
    Path path = secretKeyPath != null ? Paths.get(secretKeyPath, KEY_FILE_NAME) : null;

    // Falls back to a conf directory under the parent of the current working directory, taken when
    // the property is unset or the file is absent there.
    if (path == null || !path.toFile().exists()) {
      File toolsetInstallDirectory =
          new File("").getAbsoluteFile().getParentFile();
      // When the parent directory's path contains "jenkins", the base becomes a test resource tree
      // under it, so conf is looked for inside that tree instead.
      if (toolsetInstallDirectory.getAbsolutePath().contains("jenkins")) {
        toolsetInstallDirectory = getToolsetInstallJenkinsDirectory(toolsetInstallDirectory);
      }

      path = Paths.get(toolsetInstallDirectory + File.separator + "conf", KEY_FILE_NAME);
    }
    File secretKeyFile = path.toFile();
    if (!secretKeyFile.exists()) {
      throw new VelnonexException(SECRET_KEY_FILE_NOTFOUND);
    }
    // Stay empty only on paths that throw before use, so an empty key is never built from them.
    String secretKeyString = "";
    String secretAesKeyString = "";
    try (InputStream targetStream = new FileInputStream(secretKeyFile);) {
      Properties secretKeyProp = new Properties();
      secretKeyProp.load(targetStream);

      // Both entries must be present; a file that lacks one is a bad key file.
      if (secretKeyProp.getProperty("SecretKey") != null && secretKeyProp.getProperty("SecretAesKey") != null) {
        secretKeyString = secretKeyProp.getProperty("SecretKey");
        secretAesKeyString = secretKeyProp.getProperty("SecretAesKey");
      } else {
        throw new VelnonexException(SECRET_KEY_FILE_NOTFOUND);
      }
    }
    catch (IOException ex) {
      throw new VelnonexException(SECRET_KEY_FILE_NOTFOUND + ex);
    }
    // The stored values are encoded text; Encoder.decode turns them into the raw key bytes that
    // each SecretKeySpec wraps.
    byte[] secretKeyData = secretKeyString.getBytes(StandardCharsets.US_ASCII);

    secretKey = new SecretKeySpec(Encoder.decode(secretKeyData), "DESede/CBC/PKCS5Padding");

    byte[] secretAesKeyData = secretAesKeyString.getBytes(StandardCharsets.US_ASCII);

    secretAesKey = new SecretKeySpec(Encoder.decode(secretAesKeyData), "AES");
  }

  /**
   * Builds the path <dir>/ibis/src/main/resources/com/velnonex/ibis/test/ibis_root; the caller
   * appends conf to it.
   */
  private static File getToolsetInstallJenkinsDirectory(File toolsetInstalljenkinsDirectory) {
    toolsetInstalljenkinsDirectory = new File(
        toolsetInstalljenkinsDirectory.getAbsolutePath() + File.separator + "ibis" + File.separator
            + "src" + File.separator + "main" + File.separator + "resources" + File.separator + "com"
            + File.separator + VELNONEX
            + File.separator + "ibis" + File.separator + "test" + File.separator + IBIS_ROOT);

    return toolsetInstalljenkinsDirectory;
  }

  /**
   * Convenience method for fast property access.
   * MapPath is a string separated by "/" and structured like e.g. "UI/ActivateFilter/Key"
   */
  public static IBISProperty getPropertyByMapPath(IBISPropertyHandler source, String propertyPath) {
    // Each segment is looked up in the current handler. A MapProperty hit replaces the handler
    // with a fresh one holding that map's entries, so "UI/ActivateFilter/Key" descends two maps
    // and returns Key. The first non-map hit is returned even if segments remain, and null comes
    // back when every segment names a map.
    String[] mapNames = propertyPath.split("/");
    for (String propName : mapNames) {
      IBISProperty subProp = source.get(propName);
      if (subProp instanceof MapProperty) {
        source = new IBISPropertyHandler();
        for (IBISProperty mapEntry : ((MapProperty) subProp).getPropertyArray()) {
          source.setProperty(mapEntry);
        }
      }
      else {
        return subProp;
      }
    }
    return null;
  }

  /**
   * Walks the path the same way as getPropertyByMapPath, then sets newPropertyValue on the first
   * non-map entry. That entry is the stored object, not a copy, so the change shows in the source
   * tree. The entry must exist, since its value is set without a null check.
   */
  public static IBISProperty setPropertyByMapPath(IBISPropertyHandler source, String propertyPath,
      Object newPropertyValue) {
    String[] mapNames = propertyPath.split("/");
    for (String propName : mapNames) {
      IBISProperty subProp = source.get(propName);
      if (subProp instanceof MapProperty) {
        source = new IBISPropertyHandler();
        for (IBISProperty mapEntry : ((MapProperty) subProp).getPropertyArray()) {
          source.setProperty(mapEntry);
        }
      }
      else {
        IBISProperty target = source.get(propName);
        target.setValue(newPropertyValue);
        return target;
      }
    }
    return null;
  }

  /**
   * sets or updates the time for a property value
   */
  public static void setPropertyToTimeUpdate(String name, long time, IBISProperty value,
      ListProperty listProperty) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setPropertyToUpdate: time=" + new Date(time));
    }
    // Every list element must be a MapProperty with a "Name" entry, since each is cast and its
    // name read without checks.
    for (IBISProperty p : listProperty.getListValue()) {
      MapProperty mp = (MapProperty) p;
      if (name.equals(mp.get("Name").getStringValue())) {
        // The matching entry is updated in place and its Time is replaced, so at most one entry
        // per name is kept.
        mp.setProperty(value);
        mp.setProperty(new LongProperty("Time", time));
        return;
      }
    }
    // No entry carries this name yet, so a new PropertyToUpdate map is appended holding the name,
    // the value property and the time.
    MapProperty mp = new MapProperty("PropertyToUpdate");
    mp.setProperty(new StringProperty("Name", name));
    mp.setProperty(value);
    mp.setProperty(new LongProperty("Time", time));
    listProperty.addProperty(mp);
  }

  /**
   * sets or updates the time for a property;
   * special handling for passwords: both the value and the password value
   * are stored, so the destination process can decide which to use.
   */
  public static void setPropertyToTimeUpdate(String name, long time, IBISProperty value,
      String passName, IBISProperty passValue, ListProperty listProperty) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setPropertyToUpdate: time=" + new Date(time));
    }
    // Same name-based lookup as the single-value overload. On update, the existing "Value" and
    // "PasswordValue" entries get their values overwritten, so both entries must already be
    // present.
    for (IBISProperty p : listProperty.getListValue()) {
      MapProperty mp = (MapProperty) p;
      if (name.equals(mp.get("Name").getStringValue())) {
        mp.setProperty(value);
        mp.get("Value").setValue(value.getValue());
        mp.setProperty(new LongProperty("Time", time));
        mp.get("PasswordValue").setValue(passValue.getValue());
        return;
      }
    }
    // A new entry also records passName as PasswordName and stores passValue under its own
    // property name.
    MapProperty mp = new MapProperty("PropertyToUpdate");
    mp.setProperty(new StringProperty("Name", name));
    mp.setProperty(value);
    mp.setProperty(new LongProperty("Time", time));
    mp.setProperty(new StringProperty("PasswordName", passName));
    mp.setProperty(passValue);
    listProperty.addProperty(mp);
  }

  /**
   * Returns the pretty-printed UTF-8 XML of the property's element, or null when the property is
   * null or writing fails; failures are logged only at debug level.
   */
  public static String toDocumentString(IBISProperty property) {
    Element prop = toElement(property);
    if (prop == null) {
      return null;
    }
    try {
      StringWriter writer = new StringWriter();
      XMLWriter xmlWriter = new XMLWriter(writer, OUTPUT_FORMAT);
      xmlWriter.write(prop);
      xmlWriter.flush();
      writer.flush();
      writer.close();
      return writer.toString();
    }
    catch (Exception ex) {
      Tracer.debug(ex);
    }

    return null;
  }

  public static boolean isPropertyElement(Element propertyElement) {
    return propertyElement != null && "Property".equals(propertyElement.getName());
  }

  /**
   * AnyProperty accepts every type. Otherwise the class that PropertyFactory registers for the
   * type must equal propertyClass, and a type with no registered class is accepted only for the
   * factory's string or unknown class.
   */
  public static boolean isPropertyElementTypeCompatibleWithPropertyClass(String type,
      Class<?> propertyClass) {
    if (propertyClass.equals(AnyProperty.class)) {
      return true;
    }
    Class<?> typeDerivedPropertyClass = PropertyFactory.getInstance().getClassForType(type);
    return (propertyClass.equals(typeDerivedPropertyClass) || (typeDerivedPropertyClass == null
        && propertyClass.equals(PropertyFactory.CLASS_STRING)) || (typeDerivedPropertyClass == null
            && propertyClass.equals(PropertyFactory.CLASS_UNKNOWN)));
  }

  /**
   * A ModuleVariableDeploymentDataProperty leaves the decision to its data object. Other
   * properties are masked when they are password or masked-string properties, or when their name
   * equals "Password" in any letter case, e.g. "PASSWORD".
   */
  public static boolean isPropertyValueToBeMasked(IBISProperty property) {
    if (property instanceof ModuleVariableDeploymentDataProperty) {
      return ((ModuleVariableDeploymentData) property.getValue()).isPasswordOrMaskedData();
    }

    return property instanceof PasswordProperty
        || property instanceof MaskedStringProperty
        || (property != null && "Password".equalsIgnoreCase(property.getName()));
  }

  public static Element toElement(IBISProperty property) {
    if (property == null) {
      return null;
    }
    return property.toElement();
  }

  public static void applyPropertyAttributesToElement(IBISProperty property,
      Element serializedPropertyElement) {
    // The name and type attributes are skipped here. Every attribute key must be a String, because
    // each key is cast without a check.
    Properties attributes = property.getAttributes();
    Enumeration enumeration = attributes.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      if (key != null && !"name".equals(key) && !"type".equals(key)) {
        serializedPropertyElement.addAttribute(key, attributes.getProperty(key));
      }
    }
  }

  /**
   * Same filtering as applyPropertyAttributesToElement, but written to a streaming writer, which
   * must be positioned inside an open start element.
   */
  public static void writePropertyAttributesToXMLStream(IBISProperty property,
      XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
    Properties attributes = property.getAttributes();
    Enumeration enumeration = attributes.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      if (key != null && !"name".equals(key) && !"type".equals(key)) {
        xmlStreamWriter.writeAttribute(key, attributes.getProperty(key));
      }
    }
  }

  /**
   * The order of checks decides the format. For example, 1.0E10 as a Double becomes "10000000000"
   * and 1.0 becomes "1", while unlisted types such as Integer 42 fall through to toString, giving
   * "42". Any exception yields null after logging.
   */
  public static String serializeValue(Object obj) {
    try {
      // Action properties carry no value to persist, so they serialize like null.
      if (obj == null || obj instanceof ActionProperty) {
        return null;
      }

      else if (obj instanceof String) {
        return (String) obj;
      }
      else if (obj instanceof Double) {
        // plain decimal notation in US locale, without grouping separators
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setGroupingUsed(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
        return formatter.format(obj);
      }
      else if (obj instanceof Document) {
        return XmlUtil.serialize((Document) obj);
      }
      else if (obj instanceof File) {
        return ((File) obj).getPath();
      }
      else if (obj instanceof Color) {
        return WorkflowUtils.serializeColor((Color) obj);
      }
      else if (obj instanceof KeyStore ks) {
        // The keystore is stored with an empty password and encoded with Encoder; deserializeValue
        // reverses this for KeyStoreProperty by loading a JKS keystore without a password.
        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        ks.store(bos, "".toCharArray());
        return new String(Encoder.encode(bos.toByteArray()));
      }
      else if (obj instanceof X509Certificate) {
        // The certificate's encoded bytes pass through Encoder; deserializeValue rebuilds them
        // with an X.509 CertificateFactory.
        return new String(Encoder.encode(((X509Certificate) obj).getEncoded()));
      }
      else if (obj instanceof ModuleVariableDeploymentData) {
        return WorkflowUtils.serializeModuleVariableDeploymentData((ModuleVariableDeploymentData) obj);
      }
      else {
        return obj.toString();
      }
    }
    catch (Exception ex) {
      Tracer.error("serializeValue:", ex);
    }
    catch (OutOfMemoryError ex) {
      // On out-of-memory, memory is released through the utils handler before logging, and null is
      // returned.
      IBISUtilsHandler.freeMemory(0);
      Tracer.error("serializeValue:", ex);
    }
    return null;
  }

  public static IBISProperty fromElement(Element propertyElement) {

    return PropertyFactory.createProperty(propertyElement);
  }

  /**
   * The type argument mixes plain value classes with property classes; all the string-like
   * property classes in the first branch return the text unchanged. Every failure, even an Error,
   * is logged and gives null, e.g. Integer.class with "abc".
   */
  public static Object deserializeValue(Class type, String value) {
    if (value == null) {
      return null;
    }
    try {
      if (type.equals(String.class) || type.equals(PasswordProperty.class)
          || type.equals(EncryptedStringProperty.class)
          || type.equals(MaskedStringProperty.class) || type.equals(TextProperty.class)
          || type.equals(PlaceHolderProperty.class) || type.equals(FileSizeProperty.class)
          || type.equals(IPNumberProperty.class) || type.equals(WorkflowSelectProperty.class)
          || type.equals(DirectoryProperty.class) || type.equals(ExternalFileProperty.class)
          || type.equals(CustomLoggerProperty.class) || type.equals(BPCAPIKeyProperty.class)
          || type.equals(BPCBackendConnProperty.class)
          || type.equals(BPCAPIKeyProcessUserProperty.class)
          || type.equals(BPCIdentityProviderProperty.class)
          || type.equals(OAuthProperty.class)
          || type.equals(MonitoringOAuthProperty.class)
          || type.equals(LanguageProperty.class)) {
        return value;
      }
      else if (type.equals(Boolean.class)) {
        // Only "true" in any letter case gives true; text such as "yes" gives false rather than an
        // error.
        return Boolean.valueOf(value);
      }
      else if (type.equals(Integer.class)) {
        return Integer.valueOf(value);
      }
      else if (type.equals(BigInteger.class)) {
        return new BigInteger(value);
      }
      else if (type.equals(Long.class) || type.equals(TimePeriodProperty.class)) {
        // Time periods are stored as a plain long count of seconds, the unit
        // getStringFormattedValue formats.
        return Long.valueOf(value);
      }
      else if (type.equals(Double.class)) {
        return Double.valueOf(value);
      }
      else if (type.equals(Float.class)) {
        return Float.valueOf(value);
      }
      else if (type.equals(File.class)) {
        return new File(value);
      }
      else if (type.equals(Document.class)) {
        return XmlUtil.getDocument(new StringReader(value));
      }
      else if (type.equals(ColorProperty.class)) {
        return WorkflowUtils.deserializeColor(value);
      }
      else if (KeyStoreProperty.class.equals(type)) {
        KeyStore ks;
        ks = KeyStore.getInstance("jks");
        ks.load(new FastByteArrayInputStream(Encoder.decode(value)), null);
        return ks;
      }
      else if (X509Property.class.equals(type)) {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(new FastByteArrayInputStream(Encoder.decode(value)));
      }
      else if (ModuleVariableDeploymentDataProperty.class.equals(type)) {
        return WorkflowUtils.deserializeModuleVariableDeploymentData(value);
      }
      else {
        // A type with no branch here is logged as unregistered; a new property class must be added
        // above or its values come back null.
        Tracer.error("deserializePropertyValue - " + type + " not registered");
        return null;
      }
    }
    catch (Throwable ex) {
      Tracer.error("deserializeValue", ex);
    }
    return null;
  }

  /**
   * A null value gives a StringProperty carrying only the name. Unknown types fall back to a
   * StringProperty of their toString text, logged at debug level.
   */
  public static IBISProperty createProperty(String name, Object value) {
    if (value == null) {
      return new StringProperty(name);
    }
    else if (value instanceof String) {
      return new StringProperty(name, (String) value);
    }
    else if (value instanceof Boolean) {
      return new BooleanProperty(name, (Boolean) value);
    }
    else if (value instanceof Double) {
      return new DoubleProperty(name, (Double) value);
    }
    else if (value instanceof Float) {
      return new FloatProperty(name, (Float) value);
    }
    else if (value instanceof Long) {
      return new LongProperty(name, (Long) value);
    }
    else if (value instanceof Integer) {
      return new IntegerProperty(name, (Integer) value);
    }
    else if (value instanceof BigInteger) {
      return new BigIntegerProperty(name, (BigInteger) value);
    }
    else if (value instanceof Date) {
      return new DateProperty(name, (Date) value);
    }
    else if (value instanceof Color) {
      return new ColorProperty(name, (Color) value);
    }
    else if (value instanceof Map) {
      // Nested maps and lists recurse. Non-String keys become names through toString, so keys 1
      // and "1" both produce the name "1".
      MapProperty mapProperty = new MapProperty(name);
      Map map = (Map) value;
      for (Object key : map.keySet()) {
        if (key instanceof String) {
          mapProperty.setProperty(createProperty((String) key, map.get(key)));
        }
        else {
          mapProperty.setProperty(createProperty(key.toString(), map.get(key)));
        }
      }
      return mapProperty;
    }
    else if (value instanceof List) {
      ListProperty listProperty = new ListProperty(name);
      List list = (List) value;
      for (Object element : list) {
        // List elements get a null name, since only their position identifies them.
        listProperty.addProperty(createProperty(null, element));
      }
      return listProperty;
    }
    else if (value instanceof ModuleVariableDeploymentData) {
      return new ModuleVariableDeploymentDataProperty(name,
          (ModuleVariableDeploymentData) value);
    }
    else {
      Tracer.debug("Unknown datatype for property creation: " + value.getClass().getName());
      return new StringProperty(name, value.toString());
    }
  }

  /**
   * Merges the source property into the target property.
   */
  public static IBISProperty mergeProperties(IBISProperty target, IBISProperty source) {
    // AnyProperty wrappers are unwrapped on both sides first, so the merge works on the wrapped
    // properties and may return an unwrapped one.
    if (source instanceof AnyProperty) {
      source = ((AnyProperty) source).getProperty();
    }
    if (target instanceof AnyProperty) {
      target = ((AnyProperty) target).getProperty();
    }
    // With no source the target comes back unchanged; with no target a copy of the source is
    // returned, so the caller never shares the source instance.
    if (source == null) {
      return target;
    }
    if (target == null) {
      return source.copy();
    }
    // Display name, short description and validator are filled only where the target lacks them,
    // so values the target already has always win.
    if (target.getRawDisplayName() == null) {
      target.setDisplayName(source.getRawDisplayName());
    }
    if (target.getRawShortDescription() == null) {
      target.setShortDescription(source.getRawShortDescription());
    }
    if (target.getPropertyValidator() == null && source.getPropertyValidator() != null) {
      // deep copy so the validator is not shared with the source property
      target.setPropertyValidator(DeepCopy.copy(source.getPropertyValidator()));
    }
    // Events stay off while the target is mutated; the finally block turns them back on on every
    // return path, including the early ones below.
    target.fireEventsEnabled(false);
    try {
      target.setAttributes(source.getAttributes());
      if (source.getNames() != null) {
        for (Map.Entry<String, String> entry : source.getNames().entrySet()) {
          target.setName(entry.getKey(), entry.getValue());
        }
      }

      // On a type mismatch the source itself is returned. The target still carries the metadata,
      // attributes and names copied above.
      if (target.getType().equals(source.getType()) == false) {
        Tracer.warn("Merging Property '" + target.getName() + "': target type ('"
            + target.getType() + "') is not equal to source type ('" + source.getType() + "')",
            new Exception("Incompatible property types"));
        return source;
      }
      // Lists are never merged entry by entry; the target list is kept as it is.
      if (source.getValue() == null || target instanceof ListProperty) {
        return target;
      }
      else if (source instanceof SelectProperty && target instanceof SelectProperty) {
        if (source.getValue() instanceof SelectPropertyModel == false) {
          return target;
        }
        if (target.getValue() == null || target.getValue() instanceof SelectPropertyModel == false) {
          target.setValue(DeepCopy.copy(source.getValue()));
          return target;
        }

        SelectPropertyModel sourceModel = (SelectPropertyModel) source.getValue();
        SelectPropertyModel targetModel = (SelectPropertyModel) target.getValue();
        //set selected item, if not yet set
        if (StringUtil.isNotSet(targetModel.getSelectedItem())) {
          targetModel.setSelectedItem(sourceModel.getSelectedItem());
        }
        //add missing source items to target model
        for (String sourceItem : sourceModel.getItems()) {
          if (targetModel.contains(sourceItem) == false) {
            targetModel.addItem(sourceItem, sourceModel.getDisplayText(sourceItem));
          }
        }
        return target;
      }
      else if (source instanceof MapProperty && target instanceof MapProperty) {
        MapProperty srcMapProperty = (MapProperty) source;
        MapProperty trgMapProperty = (MapProperty) target;
        for (IBISProperty prop : trgMapProperty.getPropertyArray()) {
          PropertyHelper.mergeProperties(prop, srcMapProperty.get(prop.getName()));
        }
        return target;
      }
      else {
        // Scalar values: the source fills the target only when the target has none.
        if (target.getValue() == null) {
          target.setValue(source.getValue());
        }
        return target;
      }
    }
    finally {
      target.fireEventsEnabled(true);
    }

  }

  /**
   * Splits a second count into days, hours, minutes and seconds. For example, 90061 gives
   * tailHours 3661, days 1, tailMinutes 61, hours 1, tailSeconds 1 and minutes 1, which produces
   * "1 d 1 h 1 m 1 s " with a trailing space. Zero parts are omitted, and a negative count leaves
   * every part non-positive, so it gives "". Any exception yields "0 s".
   */
  public static String getStringFormattedValue(TimePeriodProperty property) {
    try {
      long original = property.getLongValue();
      if (original == 0) {
        return "0 s";
      }
      long tailHours = original % (60 * 60 * 24);
      long days = (original - tailHours) / (60 * 60 * 24);
      long tailMinutes = tailHours % (60 * 60);
      long hours = (tailHours - tailMinutes) / (60 * 60);
      long tailSeconds = tailMinutes % (60);
      long minutes = (tailMinutes - tailSeconds) / 60;
      StringBuilder text = new StringBuilder();
      if (days > 0) {
        text.append(days);
        text.append(" d ");
      }
      if (hours > 0) {
        text.append(hours);
        text.append(" h ");
      }
      if (minutes > 0) {
        text.append(minutes);
        text.append(" m ");
      }
      if (tailSeconds > 0) {
        text.append(tailSeconds);
        text.append(" s ");
      }
      return text.toString();
    }
    catch (Exception ex) {
      return "0 s";
    }
  }

  /**
   * Only the RGB components appear, e.g. "[r=255,g=0,b=0]" for red; alpha is not shown.
   */
  public static String getStringFormattedValue(Color color) {
    return "[r=" + color.getRed() + ",g=" + color.getGreen() +
        ",b=" + color.getBlue() + "]";
  }



  /**
   * Ciphering uses only the AES key loaded at startup or set through setSecretAesKey.
   */
  public static String cipherPassword(String passwordString){
    return CIPHER_DECIPHER_SERVICE.cipherPassword(passwordString, secretAesKey);

  }

  /**
   * Deciphering receives both the AES key and the other key, so both should be loaded before this
   * is called.
   */
  public static String decipherPassword(String base64String){
      return CIPHER_DECIPHER_SERVICE.decipherPassword(base64String,secretAesKey,secretKey);
  }

  /**
   * Checks only the shape of the text: either the service's empty-string cipher constant, compared
   * without case, or the pattern above. A match does not prove that the text deciphers.
   */
  public static boolean isMaybeValidCipheredPasswordString(String stringToTest) {
    return CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue().equalsIgnoreCase(stringToTest) ||
        VALID_AES_OR_AESGCM_WITH_OR_WITHOUT_ENCODING.matcher(stringToTest).matches();
  }

  public static SecretKey getSecretKey() {
    return secretKey;
  }

  public static SecretKey getSecretAesKey() {
    return secretAesKey;
  }

  /**
   * Replaces the key loaded at class initialization; cipher calls made afterwards use the new key.
   */
  public static void setSecretKey(SecretKey secretKey) {
    PropertyHelper.secretKey = secretKey;
  }

  public static void setSecretAesKey(SecretKey secretAesKey) {
    PropertyHelper.secretAesKey = secretAesKey;
  }
}
