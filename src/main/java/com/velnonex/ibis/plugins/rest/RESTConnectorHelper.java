package com.velnonex.ibis.plugins.rest;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.rest.caller.TestResultWrapper;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.DynamicAuthenticator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Cookie;
import org.restlet.data.Metadata;
import org.restlet.data.Preference;
import org.restlet.data.Tag;
import org.restlet.engine.header.CookieReader;
import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.PreferenceReader;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.MapVerifier;
import org.restlet.security.SecretVerifier;
import org.restlet.util.NamedValue;
import org.restlet.util.Series;

/**
 * Helper class which contains static methods, that are used in several places in the REST connector
 *
 */
public class RESTConnectorHelper {

  /** the tracer for this module */
  static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnectorHelper.class);

  /**
   * Creates the challenge authenticator
   *
   * @param moduleProperties
   *          the module properties
   * @return the created {@link ChallengeAuthenticator}
   */
  public static ChallengeAuthenticator createChallengeAuthenticator(
      RESTConnectorProperties moduleProperties) {

    // The first enabled flag wins, in the order OIDC, portal, process engine user. In those three
    // modes the Login, Alias and AuthScheme settings are not used at all.
    if (moduleProperties.getBoolProperty("AuthUseOIDC", false)) {
      String jsonConfig = moduleProperties.getProperty("keyCkoakJSONConfig");
      return new DynamicAuthenticator(DynamicAuthenticator.AuthenticatorMode.OpenIDAuth, jsonConfig,
          moduleProperties);
    } else if (moduleProperties.getBoolProperty("AuthUsePortal", false)) {
      return new DynamicAuthenticator(DynamicAuthenticator.AuthenticatorMode.ProcessUserServer);
    } else if (moduleProperties.getBoolProperty("AuthUseProcessEngineUser", false)) {
      return createProcessEngineUserChallengeAuthenticator();
    }

    MapVerifier verifier = new MapVerifier();

    // In alias mode the verifier is left empty if the password manager has no entry for the alias,
    // so no credentials match.
    if (moduleProperties.getBoolProperty("IsAliasSelected", false)) {
      // if a direct username is configured, use it
      String userName = "";
      String pw = "";
      if (StringUtil.isSet(moduleProperties.getProperty("AliasUserName", ""))) {
        userName = moduleProperties.getProperty("AliasUserName");
        pw = PropertyHelper.decipherPassword(moduleProperties.getProperty("AliasPassword"));
        verifier.getLocalSecrets().put(userName, pw.toCharArray());
      }
      // no username is configured, get it from the pw-manager
      else {
        String alias = moduleProperties.getProperty("Alias", "");
        PasswordManagerData pmData =
            ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                .getPasswordDataFromAlias(alias);
        if (pmData != null) {
          userName = pmData.getUserName();
          pw = PropertyHelper.decipherPassword(pmData.getPassword());
          verifier.getLocalSecrets().put(userName, pw.toCharArray());
        }
      }
    } else {
      // Login and Password default to empty strings, and that pair is registered as is.
      String userName = moduleProperties.getProperty("Login", "");
      String pw = moduleProperties.getProperty("Password", "");
      verifier.getLocalSecrets().put(userName, pw.toCharArray());
    }

    // check if digest auth is explicitly requested
    String schemeName = moduleProperties.getProperty("AuthScheme");
    // The digest check comes before the other scheme names and ignores case. The same verifier is
    // wrapped instead of being set directly.
    if ("digest".equalsIgnoreCase(schemeName)) {
      String serverKey = "<server-key>";
      DigestAuthenticator digestAuthenticator =
          new DigestAuthenticator(null, "Secured resource", serverKey);
      digestAuthenticator.setWrappedVerifier(verifier);
      return digestAuthenticator;
    }

    // A missing or unknown AuthScheme falls back to HTTP Basic.
    ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
    if ("ntlm".equalsIgnoreCase(schemeName)) {
      scheme = ChallengeScheme.HTTP_NTLM;
    } else if ("cookie".equalsIgnoreCase(schemeName)) {
      scheme = ChallengeScheme.HTTP_COOKIE;
    } else if ("oauth".equalsIgnoreCase(schemeName)) {
      scheme = ChallengeScheme.HTTP_OAUTH;
    } else if ("aws_s3".equalsIgnoreCase(schemeName)) {
      scheme = ChallengeScheme.HTTP_AWS_S3;
    }

    // create new chall auth
    ChallengeAuthenticator authenticator =
        new ChallengeAuthenticator(null, scheme, "Secured resource");
    authenticator.setVerifier(verifier);
    return authenticator;
  }

  /**
   * creates a challenge authenticator which verifies the request using the Process Engine User (velnonexISPortalUser)
   *
   * @return the new ChallengeAuthenticator
   */
  public static ChallengeAuthenticator createProcessEngineUserChallengeAuthenticator() {
    SecretVerifier verifier = new SecretVerifier() {
      @Override
      public int verify(String identifier, char[] secret) {
        String pw = PortalFactory.getVelnonexISPortalUserPassword();
        // With no portal user password configured, every request is denied. This prevents an empty
        // secret from matching an empty password.
        if (StringUtil.isNotSet(pw)) {
          Tracer.debug("process engine user password is not set - denying access");
          // invalid
          return -1;
        }
        // 4 and -1 are the Restlet Verifier result codes for valid and invalid. Only this fixed
        // identifier together with the current portal user password is accepted.
        if ("velnonexISPortalUser@@@intern".equals(identifier) && new String(secret).equals(pw)) {
          // valid
          return 4;
        }
        return -1;
      }

    };
    // create new chall auth
    ChallengeAuthenticator authenticator = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC,
        "velnonex REST interface");
    authenticator.setVerifier(verifier);
    return authenticator;
  }

  /**
   * Creates an element from a series of parameters
   *
   * @param series
   *          the parameters
   * @param elementName
   *          the name of the created element
   * @return the created element
   */
  public static Element formDataAsElement(Series series, String elementName) {
    return formDataAsElement(series, elementName, null);
  }

  /**
   * Creates an element from a series of parameters; if formParamElementName is given, each parameter
   * becomes an element of that name with a "name" attribute, otherwise the parameter name is the element name
   *
   * @param series
   *          the parameters
   * @param elementName
   *          the name of the created element
   * @param formParamElementName
   *          the fixed element name for each parameter, or null
   * @return the created element
   */
  public static Element formDataAsElement(Series series, String elementName,
      String formParamElementName) {
    Element createdElement = DocumentHelper.createElement(elementName);

    // A null series yields an empty element, never null.
    if (series == null) {
      Tracer.debug("formDataAsElement: given form is null");
      return createdElement;
    }

    for (Iterator i = series.iterator(); i.hasNext();) {
      Element headerElement = null;
      NamedValue namedValue = (NamedValue) i.next();

      // With a fixed element name, every parameter is kept, because its name goes into an
      // attribute. Without it, parameters whose names are not valid NCNames are dropped.
      if (formParamElementName != null) {
        // always generate this param with the given fixed element name
        headerElement = createdElement.addElement(formParamElementName);
        headerElement.addAttribute("name", namedValue.getName());
      } else {
        // we cannot correct the formParam name, so we just take it as is
        if (XmlUtil.isNCName(namedValue.getName())) {
          headerElement = createdElement.addElement(namedValue.getName());
        } else {
          Tracer.warn("formDataAsElement(): cannot set '" + namedValue.getName()
              + "' as element name - skipping this form param");
        }
      }
      // An empty value leaves the element present but without text.
      if (headerElement != null && namedValue.getValue() != null
          && StringUtil.isSet(namedValue.getValue().toString())) {
        headerElement.setText(namedValue.getValue().toString());
      }
    }
    return createdElement;
  }

  public static void obfuscateAuthorizationParameter(Element formDataAsElement) {
    for (Iterator<Element> i = formDataAsElement.elementIterator(); i.hasNext();) {
      Element paramElement = i.next();
      if (paramElement.getName().equalsIgnoreCase("authorization")
          || "authorization".equalsIgnoreCase(paramElement.attributeValue("name"))) {
        // we found an authorization header-element
        paramElement.setText("(removed)");
        // Only the first element named authorization is masked. The match on the element name or
        // the name attribute ignores case.
        break;
      }
    }
  }



  /**
   * parses the post data from the representation and create a document from it. to ensure the values of the form params are correctly written to the document ist is necessary to read the form data in the same character encoding
   *
   * @param representation
   * @param encoding
   * @return
   */
  public static Document parseMultipartFormDataAsDocument(Representation representation, String encoding)
      throws VelnonexException {
    String encodingToUse = encoding;
    // The encoding is chosen in this order: the explicit argument, then the charset of the
    // representation, then ISO-8859-1. Form field text is decoded with it, so it has to match what
    // the client sent.
    if (StringUtil.isNotSet(encodingToUse) && representation.getCharacterSet() != null) {
      encodingToUse = representation.getCharacterSet().getName();
    }
    if (StringUtil.isNotSet(encodingToUse)) {
      encodingToUse = "ISO-8859-1";
    }
    Document outputDocument = DocumentHelper.createDocument();
    Element formDataElement = outputDocument.addElement("FormData");

    // Create a new file upload handler based on the Restlet
    // FileUpload extension that will parse Restlet requests and
    // generates FileItemStreams.
    RestletFileUpload restletFileUpload = new RestletFileUpload();

    try {
      // The items are streamed, so each item's content must be read inside this loop before next()
      // is called. Opening the next item ends the previous item's stream.
      FileItemIterator fileItemIterator = restletFileUpload.getItemIterator(representation);
      while (fileItemIterator.hasNext()) {
        FileItemStream fileItemStream = fileItemIterator.next();
        Element paramElement = formDataElement
          .addElement(fileItemStream.isFormField() ? "Param" : "FileParam");
        paramElement.addAttribute("name", fileItemStream.getFieldName());
        if (fileItemStream.isFormField()) {
          String fieldValue = IOUtils.toString(fileItemStream.openStream(), encodingToUse);
          paramElement.setText(fieldValue);
        } else {
          paramElement.addAttribute("contentType", fileItemStream.getContentType());
          paramElement.addAttribute("fileName", fileItemStream.getName());

          // File content is stored as Base64 text. An empty file leaves the FileParam element
          // without text but keeps its name, contentType and fileName attributes.
          String base64Data = new String(Encoder.encode(fileItemStream.openStream()));
          if (StringUtil.isSet(base64Data)) {
            paramElement.setText(base64Data);
          }
        }
      }
    } catch (Exception e) {
      // Any failure while parsing discards the partly built document and is reported as a single
      // VelnonexException.
      throw new VelnonexException("error parsing multipart/form-data content", e);
    }

    return outputDocument;
  }

  public static String getDefaultAgentString() {
    // The version is passed as the argument of the localised agent string.
    return RESTConnectorClient.getLangString("RESTConnector.DefaultAgentString",
        IBISVersion.getActualVersion().toString());
  }

  /**
   * decodes the given header-value String and returns a list of restlet metadata preference object
   *
   * @param <T>
   *          the type of metadata, e.g. MediaType
   * @param headerValue
   *          the header-value to decode
   * @param metadataType
   *          the metadata type constant
   * @return the list of preferences
   * @throws IOException
   *           if decoding was not possible
   */
  public static <T extends Metadata> List<Preference<T>> getHeaderValueAsMetadataList(String headerValue,
      int metadataType) throws IOException {
    if (StringUtil.isNotSet(headerValue)) {
      // Null or empty header values give an empty immutable list, so callers must not add to it.
      return Collections.emptyList();
    } else {
      List<Preference<T>> list = new ArrayList<Preference<T>>();
      PreferenceReader<T> acceptHeaderReader = new PreferenceReader<T>(metadataType, headerValue);
      acceptHeaderReader.addValues(list);

      return list;
    }
  }

  /**
   * decodes the given cookie header value and fills the contained cookies into a series
   *
   * @param headerValue
   *          the cookie header value
   * @return the resulting series
   */
  public static Series getCookiesFromHeaderValue(String headerValue) {
    Series<Cookie> cookiesList;
    // Both branches yield an empty Cookie series when there is nothing to read, so callers never
    // get null.
    if (StringUtil.isSet(headerValue)) {
      cookiesList = new Series(Cookie.class);
      cookiesList.addAll(new CookieReader(headerValue).readValues());
    } else {
      cookiesList = new Series(Cookie.class);
    }
    return cookiesList;
  }

  /**
   * parses the given tag-based header value and returns the tag list
   *
   * @param headerValue
   *          the header value
   * @param headerNameForDebug
   *          the original header name used in debug statements
   * @return the tag list
   */
  public static List<Tag> parseTagListBasedHeaderValue(String headerValue, String headerNameForDebug) {
    // The result is null, not an empty list, when the header is null or holds no values. If
    // parsing fails, the tags read before the error are returned.
    List<Tag> tagList = null;
    if (headerValue != null) {
      try {
        HeaderReader<Object> hr = new HeaderReader(headerValue);
        String value = hr.readRawValue();
        while (value != null) {
          if (tagList == null) {
            tagList = new ArrayList<Tag>();
          }
          tagList.add(Tag.parse(value));
          value = hr.readRawValue();
        }
      } catch (Exception e) {
        Tracer.debug("Unable to process the " + headerNameForDebug + " header: " + headerValue);
      }
    }
    return tagList;
  }

  // ************************************ getTestResults methods ************************************//

  /**
   * the resource action is sent to the server who then gathers the desired data and returns it to the caller
   *
   * @param requestData
   *          the property values to use as input, these are handed to the server in the request-body
   * @param moduleProperties
   *          the actual configuration of the webcon properties
   * @return the result object for the input properties
   * @throws VelnonexException
   *           in case of problems
   */
  public static TestResultWrapper getTestResults(InputStream requestData,
      IBISPropertyHandler moduleProperties) throws VelnonexException {
    if (requestData == null) {
      return getTestResults(moduleProperties);
    } else {
      // RequestData is set only for the duration of the test call and removed after it returns.
      InternalDocumentProperty requestDataProperty = new InternalDocumentProperty(
        "RequestData", requestData);
      moduleProperties.setProperty(requestDataProperty);
      TestResultWrapper testResults = getTestResults(moduleProperties);
      moduleProperties.removeProperty("RequestData");
      return testResults;
    }
  }

  /**
   * @see #getTestResults(InputStream, IBISPropertyHandler)
   */
  public static TestResultWrapper getTestResults(byte[] requestData,
      IBISPropertyHandler moduleProperties) throws VelnonexException {
    if (requestData == null) {
      return getTestResults(moduleProperties);
    } else {
      // The byte array is wrapped in a stream so it goes through the same RequestData property as
      // the stream variant.
      ByteArrayInputStream inputStream = new ByteArrayInputStream(requestData);
      InternalDocumentProperty requestDataProperty = new InternalDocumentProperty(
        "RequestData", inputStream);
      moduleProperties.setProperty(requestDataProperty);
      TestResultWrapper testResults = getTestResults(moduleProperties);
      moduleProperties.removeProperty("RequestData");
      return testResults;
    }
  }

  /**
   * the resource action is sent to the server who then gathers the desired data and returns it to the caller
   *
   * @param moduleProperties
   *          the configuration which shall be tested
   * @return the result object for the given configuration
   * @throws VelnonexException
   *           in case of problems
   */
  private static TestResultWrapper getTestResults(IBISPropertyHandler moduleProperties)
      throws VelnonexException {
    VelnonexException returnedException = null;
    I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
    try {
      // The server reports the test outcome by throwing an VelnonexException rather than by
      // returning it, so the useful data is only reached in the catch block.
      client.testConnection(CurrentUser.getName(), "REST Connector",
        moduleProperties.saveToString());
    } catch (VelnonexException e) {
      VelnonexException e1 = e.getExceptionFromEncodedMessageRestCon();
      // A result wrapped under the generic IError key is unwrapped by exactly one level before its
      // error key is checked.
      if ("IError".equals(e1.getErrorKey())
          && e1.getNestedException() instanceof VelnonexException) {
        e1 = (VelnonexException) e1.getNestedException();
      }
      returnedException = e1;
    }
    // A normal return from testConnection means the server gave no result. An error key other than
    // TestConnectionResultData is a real failure and is passed on as the cause.
    if (returnedException == null) {
      throw new VelnonexException("no result returned");
    } else if (!"TestConnectionResultData".equals(returnedException.getErrorKey())) {
      throw new VelnonexException("execution produced error", returnedException);
    }

    // parse the returned object
    Object deserializedObject =
        XStreamUtil.getDeserializedObject(returnedException.getShortMessage());

    // Any other deserialised type, including null, is rejected rather than cast.
    if (!(deserializedObject instanceof TestResultWrapper)) {
      throw new VelnonexException("illegal result content");
    } else {
      // return the property list
      return (TestResultWrapper) deserializedObject;
    }
  }

  /**
   * removes all property objects in the given properties with the property name of the given name, ignoring the case
   *
   * @param properties
   *          the properties to delete from
   * @param propertyNameToRemove
   *          the name of the property to remove
   */
  public static void removePropertyCaseInsensitive(IBISPropertyHandler properties,
      String propertyNameToRemove) {
    if (properties == null || propertyNameToRemove == null) {
      return;
    }
    // Every name that matches ignoring case is removed, not just the first, so "URL" and "url"
    // both go.
    for (String propertyName : properties.getPropertyNames()) {
      if (propertyName.equalsIgnoreCase(propertyNameToRemove)) {
        properties.removeProperty(propertyName);
      }
    }
  }

  /**
   * searches the names of the params on the given uri-template and returns them as set of Strings. the braces are omitted, so the template '/a/{id}?bit={bit}' will return the set with 'id' and 'bit'
   *
   * @param uriTemplate
   *          the template to examine
   * @return the set of params, where each param has one entry in the set, without the braces
   */
  public static Set<String> getURITemplateParamNames(String uriTemplate) {
    if (!uriTemplate.contains("{")) {
      return Collections.emptySet();
    } else {
      Set<String> paramNames = new HashSet<String>();
      // Only word characters are allowed between the braces. For example, '/a/{id}/{id}?x={a-b}'
      // gives just {id}: repeats collapse in the set and '{a-b}' is not matched.
      final Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(uriTemplate);
      while (matcher.find()) {
        paramNames.add(matcher.group(1));
      }
      return paramNames;
    }
  }

  /**
   * decode the given string
   *
   * @param toDecode
   *          the input string which shall be decoded
   * @return the decoded string
   */
  public static String decode(String toDecode) {
    try {
      // UTF-8 support is required of every JVM, so the fallback that returns the input unchanged
      // is not reached in practice. '+' decodes to a space.
      return URLDecoder.decode(toDecode, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return toDecode;
    }
  }

  /**
   * extracts the error message from the given error response
   *
   * @param response
   *          the response to check
   * @return the found error message
   */
  public static String extractErrorMessageFromErrorResponse(Response response) {
    if (response.isEntityAvailable()) {
      String entityAsText = response.getEntityAsText();
      if (entityAsText != null) {
        // An IS error found in the body is appended on a new line after the status description.
        // Otherwise only the description is returned.
        if (RESTComponentStatusService.containsISError(entityAsText)) {
          return response.getStatus().getDescription() + "\n"
              + RESTComponentStatusService.extractISError(entityAsText);
        }
      }
    }
    return response.getStatus().getDescription();
  }

  /**
   * Creates an OAuth access token for the rest connector configured with the given moduleProperties it fetches the token from the server
   *
   * @param moduleProperties
   *          the properties used to generate the token
   * @return the generated access token
   * @throws VelnonexException
   *           if the token could not be generated
   */
  public static String getOAuthToken(IBISPropertyHandler moduleProperties) throws VelnonexException {
    return generateOAuthToken(moduleProperties);
  }

  /**
   * generating oauth token for the rest connector It fetches the token from the server
   *
   * @param propertyHandler
   *          the properties to be used to generate an oauth token
   * @return the generated access token
   * @throws VelnonexException
   *           if the token could not be generated
   *
   */
  private static String generateOAuthToken(IBISPropertyHandler propertyHandler) throws VelnonexException {
    I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
    String returnedToken;
    try {
      // Fetch the token with the properties from the server
      returnedToken = client.getObject(CurrentUser.getName(), "generateOAuthToken",
          propertyHandler.saveToString());
      return returnedToken;
    } catch (VelnonexException e) {
      // The error is logged and the same exception is rethrown unchanged.
      Tracer.error("Exception happened when generating token" + e.getMessage());
      throw e;
    }
  }
}
