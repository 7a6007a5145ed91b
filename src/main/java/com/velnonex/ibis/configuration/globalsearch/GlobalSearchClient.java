/*
 * Sends a global search request to the server and returns the results grouped by category. search
 * writes the request as an XML document through a StAX writer into a string. getObjectFromServer
 * sends that string through the client interface under a key made from the search delimiter, the
 * client UID and, when one is active, the user's additional group. The reply string is
 * deserialised by XStream into a map from category to result list. The StAX factory is static and
 * shared by all instances, while each call creates its own writer.
 */
package com.velnonex.ibis.configuration.globalsearch;

import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.GLOBAL_SEARCH;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.GLOBAL_SEARCH_DELIMITTER;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.SEARCH_AREA;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.SEARCH_TEXT;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.SEARCH_TEXTS;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.SEARCH_TYPE;
import static com.velnonex.ibis.configuration.globalsearch.GlobalSearchConstants.SWITCH_USER_GROUP;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class GlobalSearchClient {

    private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalSearchClient.class);
    private final I_IBISClientInterface client;
    private final String user;
    private final String clientUID;

    /**
     * The factory is shared across instances and threads; each search creates a fresh writer from
     * it.
     */
    private static final XMLOutputFactory outputFactory = new WstxOutputFactory();

    /**
     * The group that goes into a request is read from CurrentUser on every call, not taken from
     * the constructor.
     */
    public GlobalSearchClient(I_IBISClientInterface client, String user, String clientUID, String additionalUserGroup) {
        this.client = client;
        this.user = user;
        this.clientUID = clientUID;
    }

    /**
     * searches for the searchTexts, using the given searchAreas.
     *
     * @param searchTexts
     * @param searchAreas
     *            -> the categories where the search should be performed
     * @param searchType
     * @return a Map where the key is the Category and the value is a list of
     *         results for the category.
     * @throws VelnonexException
     *             - in case of a communication error
     */
    public Map<String, List<? extends GlobalSearchResult>> search(String[] searchTexts, List<String> searchAreas,
            short searchType) throws VelnonexException {
        try {
            StringWriter writer = new StringWriter();

            XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
            // For type 1, texts {"a","b"} and areas ["Tags"], the call writes GlobalSearch
            // containing SearchType "1", then SearchTexts with two SearchText elements, then a
            // SearchArea element "Tags". The SearchArea elements are siblings of SearchTexts, not
            // wrapped in a list element.
            xmlWriter.writeStartDocument("UTF-8", "1.0");
            xmlWriter.writeStartElement(GLOBAL_SEARCH);
            xmlWriter.writeStartElement(SEARCH_TYPE);
            xmlWriter.writeCharacters(String.valueOf(searchType));
            xmlWriter.writeEndElement();
            xmlWriter.writeStartElement(SEARCH_TEXTS);
            for (int i = 0; i < searchTexts.length; i++) {
                xmlWriter.writeStartElement(SEARCH_TEXT);
                xmlWriter.writeCharacters(searchTexts[i]);
                xmlWriter.writeEndElement();
            }
            // This closes SearchTexts only; GlobalSearch stays open so the area elements land
            // inside it.
            xmlWriter.writeEndElement();
            for (int i = 0; i < searchAreas.size(); i++) {
                xmlWriter.writeStartElement(SEARCH_AREA);
                xmlWriter.writeCharacters(searchAreas.get(i));
                xmlWriter.writeEndElement();
            }
            // writeEndDocument closes the still open GlobalSearch element.
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            // The writer is flushed and closed before writer.toString() is read, so the logged and
            // sent text holds the whole document.
            xmlWriter.close();
            Tracer.debug(writer.toString());

            String res = getObjectFromServer(writer.toString());

            // The cast is unchecked, so the element types are not verified here. A reply that
            // deserialises to something other than a Map throws ClassCastException, which the
            // catch below wraps.
            @SuppressWarnings("unchecked")
            Map<String, List<? extends GlobalSearchResult>> resultMap = (Map<String, List<? extends GlobalSearchResult>>) XStreamUtil
                    .getDeserializedObjectWithStaxDriver(res);
            return resultMap;
        } catch (Throwable ex) {
            throw new VelnonexException("", ex);
        }
    }

    private String getObjectFromServer(String objectType) throws VelnonexException {
        String usedAdditionalUserGroup = CurrentUser.getUsedAdditionalUserGroup();
        String switchUserGroup = "";
        // With no additional group the key has no suffix. With client UID "c1" and group "g" the
        // key becomes "GlobalSearch###c1@@@SwitchUserGroupg".
        if (usedAdditionalUserGroup != null) {
            switchUserGroup = SWITCH_USER_GROUP + usedAdditionalUserGroup;
        }
        return client.getObject(user, GLOBAL_SEARCH_DELIMITTER + clientUID + switchUserGroup, objectType);
    }

}
