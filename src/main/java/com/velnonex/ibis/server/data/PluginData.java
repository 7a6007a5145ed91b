/*
 * Holds the fixed description of one plugin as immutable strings and converts it to and from a
 * Plugin XML element. createFromPluginXMLElement reads the known child elements into a new
 * instance. asXmlElement writes them back in a fixed order and leaves out the optional comment and
 * image elements when they are empty. writeTo wraps that element in a document and pretty-prints
 * it to a stream.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Container class, that contains all information about one plugin.
 */
public class PluginData {

    private final String myPluginName;
    private final String myPluginGroup;
    private final String myServerJavaClass;
    private final String myServerComment;
    private final String myClientJavaClass;
    private final String myClientComment;
    private final String myImageName;
    private final String myPluginComment;
    private final String myLastUpdateUser;
    private final String myLastUpdateTime;

    /**
     * The two comments, the plugin comment and the image name are replaced by "" when null, and
     * asXmlElement relies on this when it calls isEmpty on them. The name, group, class names and
     * update fields are kept exactly as passed, including null.
     */
    public PluginData(
            String pluginName,
            String pluginGroup,
            String serverJavaClass,
            String serverComment,
            String clientJavaClass,
            String clientComment,
            String imageName,
            String pluginComment,
            String lastUpdateUser,
            String lastUpdateTime
    ) {
        myPluginName = pluginName;
        myPluginGroup = pluginGroup;
        myServerJavaClass = serverJavaClass;
        myServerComment = serverComment != null ? serverComment : "";
        myClientJavaClass = clientJavaClass;
        myClientComment = clientComment != null ? clientComment : "";
        myImageName = imageName != null ? imageName : "";
        myPluginComment = pluginComment != null ? pluginComment : "";
        myLastUpdateUser = lastUpdateUser;
        myLastUpdateTime = lastUpdateTime;
    }

    public PluginData(
            String pluginName,
            String pluginGroup,
            PluginData pluginData
    ) {
        // Copies every field of pluginData except the name and group, which are replaced by the
        // given values.
        this(
                pluginName,
                pluginGroup,
                pluginData.myServerJavaClass,
                pluginData.myServerComment,
                pluginData.myClientJavaClass,
                pluginData.myClientComment,
                pluginData.myImageName,
                pluginData.myPluginComment,
                pluginData.myLastUpdateUser,
                pluginData.myLastUpdateTime
        );
    }

    /**
     * Each field starts as "" and is overwritten only by a child element whose text passes
     * StringUtil.isSet. Child names are compared case-sensitively, unknown children are ignored,
     * and a repeated child overrides the earlier one. For example,
     * <Plugin><Name>X</Name><Image/></Plugin> gives the name X, and every other field, including
     * imageName, stays "".
     */
    public static PluginData createFromPluginXMLElement(Element pluginElement) {
        String pluginName = "";
        String pluginGroup = "";
        String clientJavaClass = "";
        String clientComment = "";
        String serverJavaClass = "";
        String serverComment = "";
        String imageName = "";
        String pluginComment = "";
        String lastUpdateUser = "";
        String lastUpdateTime = "";
        List<Element> pluginSubElements = pluginElement.elements();

        for (Element pluginSubElement : pluginSubElements) {
            String pluginElementName = pluginSubElement.getName();
            String pluginElementValue = pluginSubElement.getText();

            if (StringUtil.isSet(pluginElementValue)) {
                if (pluginElementName.equals("Name")) {
                    pluginName = pluginElementValue;
                } else if (pluginElementName.equals("PluginGroup")) {
                    pluginGroup = pluginElementValue;
                } else if (pluginElementName.equals("ClientJavaClass")) {
                    clientJavaClass = pluginElementValue;
                } else if (pluginElementName.equals("ClientComment")) {
                    clientComment = pluginElementValue;
                } else if (pluginElementName.equals("ServerJavaClass")) {
                    serverJavaClass = pluginElementValue;
                } else if (pluginElementName.equals("ServerComment")) {
                    serverComment = pluginElementValue;
                } else if (pluginElementName.equals("Image")) {
                    imageName = pluginElementValue;
                } else if (pluginElementName.equals("PluginComment")) {
                    pluginComment = pluginElementValue;
                } else if (pluginElementName.equals("LastUpdateUser")) {
                    lastUpdateUser = pluginElementValue;
                } else if (pluginElementName.equals("LastUpdateTime")) {
                    lastUpdateTime = pluginElementValue;
                }
            }
        }

        return new PluginData(
                pluginName, pluginGroup, serverJavaClass, serverComment, clientJavaClass, clientComment, imageName, pluginComment, lastUpdateUser,
                lastUpdateTime
        );
    }

    public Element asXmlElement() {
        Element pluginElement = DocumentHelper.createElement("Plugin");
        pluginElement.addElement("Name").addText(getPluginName());
        pluginElement.addElement("PluginGroup").addText(getPluginGroup());
        pluginElement.addElement("ClientJavaClass").addText(getClientJavaClass());
        // Optional elements are omitted when their value is empty. Reading the element back with
        // createFromPluginXMLElement then yields "" again, so these four fields survive a round
        // trip.
        if (!getClientComment().isEmpty()) {
            pluginElement.addElement("ClientComment").addText(getClientComment());
        }
        pluginElement.addElement("ServerJavaClass").addText(getServerJavaClass());
        if (!getServerComment().isEmpty()) {
            pluginElement.addElement("ServerComment").addText(getServerComment());
        }
        if (!getImageName().isEmpty()) {
            pluginElement.addElement("Image").addText(getImageName());
        }
        if (!getPluginComment().isEmpty()) {
            pluginElement.addElement("PluginComment").addText(getPluginComment());
        }
        // The update fields are always written, even when empty.
        pluginElement.addElement("LastUpdateUser").addText(getLastUpdateUser());
        pluginElement.addElement("LastUpdateTime").addText(getLastUpdateTime());

        return pluginElement;
    }

    public void writeTo(OutputStream os) throws IOException {
        // Any exception that is not an IOException is wrapped in one, so callers only have to
        // handle IOException.
        try {
            Document document = DocumentHelper.createDocument(asXmlElement());
            XmlUtil.documentToOutputStream(document, os, XmlUtil.createPrettyPrintFormat( document ));
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }

    public String getPluginName() {
        return myPluginName;
    }

    public String getPluginGroup() {
        return myPluginGroup;
    }


    public String getClientJavaClass() {
        return myClientJavaClass;
    }

    public String getClientComment() {
        return myClientComment;
    }

    public String getServerJavaClass() {
        return myServerJavaClass;
    }

    public String getServerComment() {
        return myServerComment;
    }

    public String getImageName() {
        return myImageName;
    }

    public String getPluginComment() {
        return myPluginComment;
    }

    public String getLastUpdateUser() {
        return myLastUpdateUser;
    }

    public String getLastUpdateTime() {
        return myLastUpdateTime;
    }

    @Override
    public String toString() {
        return "PluginData{" +
                "myPluginName='" + myPluginName + '\'' +
                ", myPluginGroup='" + myPluginGroup + '\'' +
                ", myServerJavaClass='" + myServerJavaClass + '\'' +
                ", myServerComment='" + myServerComment + '\'' +
                ", myClientJavaClass='" + myClientJavaClass + '\'' +
                ", myClientComment='" + myClientComment + '\'' +
                ", myImageName='" + myImageName + '\'' +
                ", myPluginComment='" + myPluginComment + '\'' +
                ", myLastUpdateUser='" + myLastUpdateUser + '\'' +
                ", myLastUpdateTime='" + myLastUpdateTime + '\'' +
                '}';
    }
}
