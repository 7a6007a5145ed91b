package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class HelpUtils {

    private static final IBISTracer TRACER = IBISTracer.getTracer(HelpUtils.class);

    private static final String HELP_XML_RESOURCE_PATH = "/com/velnonex/ibis/utils/help.xml";
    
    /**
     * The major and minor version fill the two %d fields. {LANGUAGE} stays in the result and is
     * replaced only in getOnlineHelpURL. For example, version 8.3 gives a base ending in
     * /{LANGUAGE}/suite/8.3.
     */
    private static final String BASE_URL_PATTERN = "https://docs.product.example/{LANGUAGE}/suite/%d.%d";

    private HelpUtils() {
    };

    /**
     * Get Document which defines the online help URLs for IBIS components
     * @return - Document - help.xml
     */
    public static Optional<Document> getHelpDocument() {
        TRACER.debug("Fetching help.xml from resources");
        // help.xml is read and parsed again on every call. A missing resource or a parse failure
        // gives an empty Optional.
        InputStream is = HelpUtils.class.getResourceAsStream(HELP_XML_RESOURCE_PATH);
        if(is == null) {
            return Optional.empty();
        }
        try {
            Document document = XmlUtil.getDocument(is);
            return Optional.ofNullable(document);
        } catch (VelnonexException e) {
           TRACER.info("File help.xml is missing on classpath.");
           return Optional.empty();
        }
    }
    
    /**
     * get the value of a single mapping element (url extension) from the help.xml
     * If the helpID is set but not found in the help file, the default value is returned
     * @return - the url extension
     */
    public static String getHelpURLExtensionFromHelpFile(String helpID) {
    	// A null or empty ID, a missing help file, and an unknown ID all fall back to the Default
    	// element. If that is missing too, the result is an empty string.
    	if(helpID == null || helpID.isEmpty()) {
    		return getDefaultHelpURLExtensionFromHelpFile();
    	}
    	Optional<Document> helpDoc = getHelpDocument();
        if (helpDoc.isEmpty()) {
            return getDefaultHelpURLExtensionFromHelpFile();
        }
    	// compare the id attribute directly instead of building it into the XPath
    	Element mappingElement = null;
    	// The first Mapping with a matching id is used.
    	for (Object node : helpDoc.get().selectNodes("/Help/Mapping")) {
    		if (node instanceof Element && helpID.equals(((Element) node).attributeValue("id"))) {
    			mappingElement = (Element) node;
    			break;
    		}
    	}
    	if(mappingElement == null) {
    		return getDefaultHelpURLExtensionFromHelpFile();
    	}
    	return mappingElement.getText();
    }

    /**
     * Calculates the current online help URL.
     *
     * It works in the following way:
     * It creates the domain and version dependent online help base URL (String.format(BASE_URL_PATTERN, majorVersion, minorVersion))
     * and adds the extension to the online help URL depending on the help ID
     * which is taken from the mapping file @see Attribut id in help.xml
     *
     * @param helpId           the request ID
     * @param language         the documentation language
     * @return the online help URL
     */    
    public static String getOnlineHelpURL(final String helpId, final String language) {
        // Any language other than "de" (ignoring case), including null, is mapped to "en".
        String helpLanguage = "en";
        if ("de".equalsIgnoreCase(language)) {
            helpLanguage = "de";
        }
        String extension = getHelpURLExtensionFromHelpFile(helpId);
        // {DOCDIR} must be replaced first, because the base URL it inserts still contains
        // {LANGUAGE}.
        return extension.replace("{DOCDIR}", getOnlineHelpBaseURL()).replace("{LANGUAGE}", helpLanguage);
    }
    
    private static String getDefaultHelpURLExtensionFromHelpFile() {
    	Optional<Document> helpDoc = getHelpDocument();
        if (helpDoc.isEmpty()) {
            return "";
        }
        Node defaultNode = helpDoc.get().selectSingleNode("/Help/Default");
        if (defaultNode == null) {
        	TRACER.warn("Could not find the default help identifier in the mapping file!");
            return "";
        }
        return ((Element)defaultNode).getText();
    }
    
    private static String getOnlineHelpBaseURL() {
        IBISVersion version = IBISVersion.getActualVersion();
        return String.format(BASE_URL_PATTERN, version.getMajor(), version.getMinor());
    }
 
    /**
     * This compares with the raw Default text, before any placeholders are replaced.
     */
    static boolean isDefaultUrl(String url) {
    	return getDefaultHelpURLExtensionFromHelpFile().equals(url);
    }
}
