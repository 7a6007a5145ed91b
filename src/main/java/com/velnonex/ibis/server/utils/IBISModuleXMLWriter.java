/*
 * Builds W3C DOM documents under an IBISWorkflow root element that describe modules grouped by
 * plugin name, in three ways: one module in one group, a whole collection sorted and grouped, or a
 * merge of ModuleGroup elements taken from separate XML strings. writeModulesAsXMLByteArray runs
 * the collection path and serializes the result to UTF-8 bytes through IBISFileHandler. The
 * private comparator orders modules by plugin name and then by module name, ignoring case. This
 * puts modules of one plugin next to each other, which the grouping loop in writeModulesAsDocument
 * needs to emit a single group per plugin.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IBISModuleXMLWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISModuleXMLWriter.class);

    /**
     * Element names shared with code that reads these documents; the single-module and merge paths
     * spell "Modules" literally instead of using ELEMENTNAME_MODULES.
     */
    public static final String ELEMENTNAME_MODULES = "Modules";
    public static final String ELEMENTNAME_MODULEGROUP = "ModuleGroup";
    public static final String ELEMENTNAME_MODULEGROUPNAME = "ModuleGroupName";

    /**
     * Unlike the collection path, this also writes the module's user or user-group name, appending
     * it as a child inside the module element.
     */
    public Document writeWithSingleModule(GlobalModuleData moduleData) {
        Document document = new DocumentImpl();

        Element rootElement = document.createElement("IBISWorkflow");
        rootElement.setAttribute("version", "5.3");
        document.appendChild(rootElement);

        Element modulesElement = XmlW3CUtil.addNewElement(rootElement, "Modules");
        Element moduleGroupElement = XmlW3CUtil.addNewElement(modulesElement, ELEMENTNAME_MODULEGROUP);
        XmlW3CUtil.addNewElementIfTextIsSet(moduleGroupElement, ELEMENTNAME_MODULEGROUPNAME, moduleData.getPluginName());

        // asElement must create the element through this document, or appending it to
        // moduleGroupElement would fail with a wrong-document error.
        Element moduleElement = moduleData.asElement(document);
        XmlW3CUtil.addNewElementIfTextIsSet(moduleElement, "UserOrUserGroupName", moduleData.getUser());

        moduleGroupElement.appendChild(moduleElement);

        return document;
    }

    public Document writeModulesAsDocument(Collection<GlobalModuleData> moduleDataObjects) {
        Document document = new DocumentImpl();

        Element rootElement = document.createElement("IBISWorkflow");
        rootElement.setAttribute("version", "5.3");
        document.appendChild(rootElement);

        // modules
        Element modulesElement = XmlW3CUtil.addNewElement(rootElement, ELEMENTNAME_MODULES);

        // Sorting a copy leaves the caller's collection untouched and accepts unordered
        // collections such as map values.
        List<GlobalModuleData> moduleDataList = new ArrayList<GlobalModuleData>(moduleDataObjects);
        // default sort
        Collections.sort(moduleDataList, new ModulesByPluginNameAndNameComparator());

        // add each plugin group in a new "ModuleGroup"
        String lastPlugin = null;
        Element moduleGroupElement = null;
        for (GlobalModuleData globalModuleData : moduleDataList) {
            // A new group starts whenever the plugin name is not exactly (case-sensitively) equal
            // to the previous one; a module with a null plugin name leaves lastPlugin null, so the
            // module after it always opens a new group.
            if (lastPlugin == null || !lastPlugin.equals(globalModuleData.getPluginName())) {
                // new GroupName node
                moduleGroupElement = XmlW3CUtil.addNewElement(modulesElement, ELEMENTNAME_MODULEGROUP);
                XmlW3CUtil.addNewElementIfTextIsSet(moduleGroupElement, ELEMENTNAME_MODULEGROUPNAME, globalModuleData.getPluginName());
            }

            // write module data
            Element moduleElement = globalModuleData.asElement(document);
            // moduleGroupElement is never null here, because the first iteration always creates it
            // while lastPlugin is still null.
            moduleGroupElement.appendChild(moduleElement);

            lastPlugin = globalModuleData.getPluginName();
        }

        return document;
    }

    /**
     * Uses only the map's values; the keys play no part in the output.
     */
    @Deprecated
    public byte[] writeModulesAsXMLByteArray(Map<String, GlobalModuleData> moduleTable) {
        return writeModulesAsXMLByteArray(moduleTable.values());
    }

    public byte[] writeModulesAsXMLByteArray(Collection<GlobalModuleData> moduleDataObjects) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeModuleAsXMLByteArray ---> moduleTable.size()=" + moduleDataObjects.size());
        }

        // write to byte array
        Document modulesXmlDocument = writeModulesAsDocument(moduleDataObjects);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Writes into an in-memory buffer, so no file or stream needs closing afterwards.
        IBISFileHandler.writeDefaultXMLUTF8(modulesXmlDocument, baos, true);

        return baos.toByteArray();
    }

    /**
     * merge all <b>Modules + Ibisplugins</b> like this one, for example:<br>
     * <br>
     * &lt;ModuleGroup&gt;<br>
     * &lt;ModuleGroupName&gt;JDBC Plugin&lt;/ModuleGroupName&gt;<br>
     * &lt;Module&gt;<br>
     * &lt;ModuleName&gt;JDBCReadWrite&lt;/ModuleName&gt;<br>
     * &lt;ModuleId&gt;JDBCReadWrite.001&lt;/ModuleId&gt;<br>
     * &lt;Properties&gt;<br>
     * &lt;Property name="Statement" value=""/&gt;<br>
     * &lt;Property name="Timeout" value="0"/&gt;<br>
     * &lt;/Properties&gt;<br>
     * &lt;/Module&gt;<br>
     * &lt;/ModuleGroup&gt;<br>
     *
     * @param moduleVector XML documents as strings, each containing module groups
     * @return Document
     */
    public Document mergeAllModulesandModuleGroups(List<String> moduleVector) throws VelnonexException {
        // Each input string is parsed separately, and its ModuleGroup elements are moved into one
        // shared Modules element in input order.
        Document document = new DocumentImpl();

        Element rootElement = document.createElement("IBISWorkflow");
        rootElement.setAttribute("version", "5.3");
        document.appendChild(rootElement);

        // modules
        Element modulesElement = XmlW3CUtil.addNewElement(rootElement, "Modules");

        for (String module : moduleVector) {
            try {
                Document xmlDoc = XmlW3CUtil.getDocument(module);
                // getElementsByTagName matches ModuleGroup elements at any depth below the root,
                // not only direct children.
                NodeList nodeList = xmlDoc.getDocumentElement().getElementsByTagName(ELEMENTNAME_MODULEGROUP);

                // the node list is live: adopting the first node removes it from the source document
                for (int i = 0, length = nodeList.getLength(); i < length; i++) {
                    // The length is read once before the loop, so it runs that many times, and on
                    // each pass it takes whatever node is first in the shrinking list.
                    Node node1 = nodeList.item(0);
                    // Adoption is needed because DOM refuses to append a node owned by another
                    // document; here it also detaches the node from its source tree.
                    document.adoptNode(node1);
                    modulesElement.appendChild((Element) node1);
                }
            } catch (IOException e) {
                // Only the message is kept; the first string that fails to parse ends the merge,
                // and the partly built document is dropped.
                throw new VelnonexException(e.getMessage());
            } catch (SAXException e) {
                throw new VelnonexException(e.getMessage());
            }
        }

        return document;
    }

    private static class ModulesByPluginNameAndNameComparator implements Comparator<GlobalModuleData> {
        @Override
        public int compare(GlobalModuleData o1, GlobalModuleData o2) {
            // A null plugin name counts as the empty string, so such modules sort before every
            // named plugin.
            String o1PluginName = o1.getPluginName() != null ? o1.getPluginName() : "";
            String o2PluginName = o2.getPluginName() != null ? o2.getPluginName() : "";

            // For example, "jdbc" and "JDBC" count as one plugin, so the module names decide the
            // order; "Mail" against "jdbc" compares plugin names, and "jdbc" sorts first.
            if (o1PluginName.equalsIgnoreCase(o2PluginName)) {
                return o1.getModuleName().compareToIgnoreCase(o2.getModuleName());
            } else {
                return o1PluginName.compareToIgnoreCase(o2PluginName);
            }
        }
    }
}
