package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class writes default Module configuration data in
 * a XML file.
 */
public class DefaultModulesWriter {

     private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultModulesWriter.class);

    // Prevent instance-creation.
    private DefaultModulesWriter() {
    }

    /**
     * Create a bytes array containing the modules in XML format.
     *
     * @param moduleTree   the <code>BaseModuleTree</code> to be parsed to
     *                     XML document structure.
     * @param onlyThisModuleTreeNodes  if NULL all moduleTreeNodes will be used, otherwise only these tree nodes
     *
     * @return a <code>byte[]</code> containing the modules in XML format.
     */
    private static byte[] getAllModulesAsXml(BaseModuleTree moduleTree, List<ModuleTreeNode> onlyThisModuleTreeNodes) {
        // create object structure describing the modules XML file
        Document document = new DocumentImpl();
        // Same root name and version as the other two builders, so every output shares one
        // top-level shape.
        Element root = document.createElement("IBISWorkflow");
        root.setAttribute("version", "1.0");
        document.appendChild(root);

        // save tree into document
        DefaultModulesWriter.save(moduleTree, onlyThisModuleTreeNodes, root);

        // write XML structure to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IBISFileHandler.writeDefaultXMLUTF8(document, baos, true);
        return baos.toByteArray();
    }

    /**
     * Create a bytes array containing the modules in XML format.
     *
     * @param moduleData  the <code>ModuleData</code> to be parsed to
     *                    XML document structure.
     * @param moduleGroupName  the name of the module group the module belongs to
     * @return a <code>byte[]</code> containing the module in XML format.
     */
    public static byte[] getModuleAsXml(ModuleData moduleData, String moduleGroupName) {
        // create object structure describing the modules XML file
        Document document = new DocumentImpl();
        Element root = document.createElement("IBISWorkflow");
        root.setAttribute("version", "1.0");
        document.appendChild(root);

        // save module into document
        DefaultModulesWriter.save(root, moduleData, moduleGroupName);

        // write XML structure to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IBISFileHandler.writeDefaultXMLUTF8(document, baos, true);
        return baos.toByteArray();
    }

    /**
     * This method writes all modules in the XML format to a file.
     *
     * @param moduleTree   the <code>BaseModuleTree</code> to be parsed to
     *                     XML document structure.
     * @param file         the file the modules configuration
     *                     should be written to.
     */
    public static void writeAllModulesToFile(BaseModuleTree moduleTree, File file) {
        // Any failure, including the RuntimeException thrown for a protected module that cannot be
        // encrypted, is logged here and rethrown to the caller as a RuntimeException.
        Tracer.debug("writeAllModulesToFile(moduleTree=..., fileName=" + file + ")");
           try {
        IBISFileHandler.writeBytesToFile(file.getAbsolutePath(), getAllModulesAsXml(moduleTree, null));
           } catch(Exception ex) {
               Tracer.error("writeAllModulesToFile: failed to write file ... ", ex);
               throw new RuntimeException("Failed to write modules to file " + file, ex);
           }

    }

    /**
     * This method writes the given modules in the XML format to a file.
     *
     * @param moduleTree   the <code>BaseModuleTree</code> to be parsed to
     *                     XML document structure.
     * @param moduleTreeNodes  the module tree nodes to write
     * @param fileName     the name of the file the modules configuration
     *                     should be written to.
     */
    public static void writeModulesToFile(BaseModuleTree moduleTree, List<ModuleTreeNode> moduleTreeNodes,
            String fileName) {
        // Same as writeAllModulesToFile: failures are logged and rethrown to the caller as a
        // RuntimeException.
        Tracer.debug("writeModulesToFile(moduleTreeNodes=..., fileName=" + fileName + ")");
           try {
        IBISFileHandler.writeBytesToFile(fileName, getAllModulesAsXml(moduleTree, moduleTreeNodes));
           } catch(Exception ex) {
               Tracer.error("writeModulesToFile: failed to write file ... ", ex);
               throw new RuntimeException("Failed to write modules to file " + fileName, ex);
           }
    }

    /**
     * This method parses an <code>moduleData</code>
     * to a XML document structure.
     *
     * @param rootNode  the root node of the created XML structure.
     * @param moduleData       the <code>moudleData</code> whose data should be parsed
     * @param moduleGroupName  the name of the module group the module belongs to
     */
    private static void save(Element rootNode, ModuleData moduleData, String moduleGroupName) {
        // Wraps the single module in Modules/ModuleGroup so a one-module document has the same
        // structure as a full tree export.
        Tracer.debug("save(document=..., rootNode=..., moduleNode=...)");

        Element modulesNode = XmlW3CUtil.addElement(rootNode, "Modules");
        Element tmpNode = XmlW3CUtil.addElement(modulesNode, "ModuleGroup");

        XmlW3CUtil.addElement(tmpNode, "ModuleGroupName", moduleGroupName);

        createModuleElement(tmpNode, moduleData);

    } // save()

    /**
     * This method parses an <code>moduleTree</code>
     * to a XML document structure.
     *
     * @param moduleTree   the <code>BaseModuleTree</code> to be parsed to
     *                     XML document structure.
     * @param onlyThisModuleTreeNodes  if NULL all moduleTreeNodes will be used, otherwise only these tree nodes
     * @param rootElement  the root node of the created XML structure.
     */
    private static void save(BaseModuleTree moduleTree, List<ModuleTreeNode> onlyThisModuleTreeNodes, Element rootElement) {
        Tracer.debug("save(moduleTree=..., document=..., rootElement=...)");

        // Assumes the tree's model is a ModuleTreeModel; any other model throws
        // ClassCastException.
        ModuleTreeModel moduleTreeModel = (ModuleTreeModel)moduleTree.getModel();
        Object rootNode = moduleTreeModel.getRoot();

        // /MODULES
        Element modulesNode = XmlW3CUtil.addElement(rootElement, "Modules");

        // ROOT
        // iterate through the current modules
        int rootChildrenCnt = moduleTreeModel.getChildCount(rootNode);
        // The tree is read as root -> group -> type -> module. A ModuleGroup element is written
        // for every group even when no module in it is selected, leaving a group with only its
        // name.
        for (int cnt = 0; cnt < rootChildrenCnt; cnt++) {
            ModuleTreeNode childNode = (ModuleTreeNode)moduleTreeModel.getChild(rootNode, cnt);

            // /MODULES/MODULE_GROUP
            Element tmpNode = XmlW3CUtil.addElement(modulesNode, "ModuleGroup");

            // /MODULES/MODULE_GROUP/MODULE_GROUP_NAME
            XmlW3CUtil.addElement(tmpNode, "ModuleGroupName", childNode.toString());

            // walk the type nodes of the group and write their modules
            int typeChildrenCnt = moduleTreeModel.getChildCount(childNode);
            // Type nodes get no element of their own; a module's type is carried by its "type"
            // attribute instead.
            for (int typeCnt = 0; typeCnt < typeChildrenCnt; typeCnt++) {
                ModuleTreeNode typeChildNode = (ModuleTreeNode)moduleTreeModel.getChild(childNode, typeCnt);
                int childrenCnt = moduleTreeModel.getChildCount(typeChildNode);
                for (int cCnt = 0; cCnt < childrenCnt; cCnt++) {
                    ModuleTreeNode cChildNode = (ModuleTreeNode)moduleTreeModel.getChild(typeChildNode, cCnt);
                    // Only module nodes are written. Other nodes at this depth are skipped, and
                    // nothing below a module node is visited.
                    if (cChildNode.isModule()) {
                        // Output order follows the tree, not the list, so duplicates in the list
                        // do not duplicate modules. An empty list writes no modules, but group
                        // elements are still written.
                        if (onlyThisModuleTreeNodes == null || onlyThisModuleTreeNodes.contains(cChildNode)) {
                            createModuleElement(tmpNode, cChildNode.getModuleData());
                        }

                    }

                }
            }



        }

    }// save()

    
    
    /**
     * This method parses an <code>moduleDataMap</code>
     * to an XML document structure.
     *
     * @param moduleDataMap   the module data lists per module group to be parsed to
     *                     XML document structure.
     * @return the root element of the created XML structure.
     */
    public static Element writeAllModulesToElement(HashMap<String, List<ModuleData>> moduleDataMap) {
        
        // create object structure describing the modules XML file
        Document document = new DocumentImpl();
        Element root = document.createElement("IBISWorkflow");
        root.setAttribute("version", "1.0");
        document.appendChild(root);

        Element modulesNode = XmlW3CUtil.addElement(root, "Modules");
        
        // HashMap gives no defined order, so group order in the output can differ between runs. A
        // null list for a key throws NullPointerException in the inner loop.
        for (Map.Entry<String, List<ModuleData>> entry : moduleDataMap.entrySet()) {
            String groupName = entry.getKey();
            List<ModuleData> moduleDataList = entry.getValue();
            Element moduleGroupNode = XmlW3CUtil.addElement(modulesNode, "ModuleGroup");
            XmlW3CUtil.addElement(moduleGroupNode, "ModuleGroupName", groupName);
            // iterate through the current modules
            for (ModuleData moduleData : moduleDataList) {
                createModuleElement(moduleGroupNode, moduleData);
            }            
        }
            
        // Returns the root element, not the document. The element stays owned by the DocumentImpl
        // created above.
        return root;
    }

    /**
     * This method create the <code>moduleData</code>
     * parsed to a XML document structure.
     *
     * @param rootNode   the root node of the created XML structure.
     * @param moduleData      the <code>ModuleData</code> to be parsed to XML document structure.
     */
    private static void createModuleElement(Element rootNode, ModuleData moduleData) {

        // create modulenode
        Element newModuleElement = XmlW3CUtil.addElement(rootNode, "Module");
        // The comment is passed through getValidCheckInComment, and only that result is written.
        String moduleComment = LocalModulePublishAction.getValidCheckInComment(moduleData.getComment());

        newModuleElement.setAttribute("version", moduleData.getVersion());
        // "tag" is present only for tagged modules. "status" is present only for new or modified
        // ones, so its absence means neither.
        if (moduleData.isTagged()) newModuleElement.setAttribute("tag", moduleData.getTag());
        newModuleElement.setAttribute("type", moduleData.getType());
        if (moduleData.isNew() || moduleData.isModified()) newModuleElement.setAttribute("status", moduleData.getStatus());

        // create subattributes
        if (moduleData.existModuleErrors()) {
            // Errors, when present, comes before all other child elements.
            XmlW3CUtil.addElement(newModuleElement, "Errors", ModuleErrors.serialize(moduleData.getModuleErrors()));
        }
        XmlW3CUtil.addElement(newModuleElement, "ModuleName", moduleData.getModuleName());
        XmlW3CUtil.addElement(newModuleElement, "ModuleUId", moduleData.getModuleUId());
        XmlW3CUtil.addElement(newModuleElement, "InputMessageType", moduleData.getInputMessageType());
        XmlW3CUtil.addElement(newModuleElement, "InputMessageTypeSchemaCheck", moduleData.isSchemaCheckOfInputMessage());
        XmlW3CUtil.addElement(newModuleElement, "InputMessageTypeSchema", moduleData.getSchemaForInputMessageCheck());
        XmlW3CUtil.addElement(newModuleElement, "OutputMessageType", moduleData.getOutputMessageType());
        XmlW3CUtil.addElement(newModuleElement, "OutputMessageTypeSchemaCheck", moduleData.isSchemaCheckOfOutputMessage());
        XmlW3CUtil.addElement(newModuleElement, "OutputMessageTypeSchema", moduleData.getSchemaForOutputMessageCheck());
        XmlW3CUtil.addElement(newModuleElement, "PluginName", moduleData.getPluginName());
        XmlW3CUtil.addElement(newModuleElement, "Comment", moduleComment);

        // A module without a last-update value is stamped with the current time, so two exports of
        // the same module can differ here.
        XmlW3CUtil.addElement(newModuleElement, "LastUpdate",
                                 StringUtil.isNotSet(moduleData.getLastUpdate())
                                    ? TimestampValidatorUtil.getDateFormatted(new Date())
                                    : moduleData.getLastUpdate());
        XmlW3CUtil.addElement(newModuleElement, "IsActive", moduleData.isActive());
        XmlW3CUtil.addElement(newModuleElement, "CheckinComment", moduleData.getCheckinComment());
        XmlW3CUtil.addElement(newModuleElement, "CheckoutUser", moduleData.getCheckoutUser());
        XmlW3CUtil.addElement(newModuleElement, "IsInputConnector", moduleData.geInputConnectorValue());
        XmlW3CUtil.addElement(newModuleElement, "IsOutputConnector", moduleData.getOutputConnectorValue());
        XmlW3CUtil.addElement(newModuleElement, "ErrorSuppression", String.valueOf(moduleData.isErrorSuppression()));
        XmlW3CUtil.addElement(newModuleElement, "IsFavourite", String.valueOf(moduleData.isFavourite()));
        XmlW3CUtil.addElement(newModuleElement, "IsModuleTemplate", String.valueOf(moduleData.isModuleTemplate()));
        // When logging is on, exactly one of InputOutputLoggingSynchronized or
        // InputOutputNumberMessages follows, never both.
        if (moduleData.isInputOutputLogging()) {
           XmlW3CUtil.addElement(newModuleElement, "InputOutputLogging", moduleData.isInputOutputLogging());
           if (moduleData.isInputOutputMessageLoggingSynchronized()) {
               XmlW3CUtil.addElement(newModuleElement, "InputOutputLoggingSynchronized", "true");
           } else {
               XmlW3CUtil.addElement(newModuleElement, "InputOutputNumberMessages", String.valueOf(moduleData.getInputOutputLoggingNumberOfMessages()));
           }
        }
        // Encryption runs after every child has been added, so it sees the complete module
        // element.
        if (moduleData.isProtected()) {
            try {
                WorkflowSecurityUtil.encryptModuleData(newModuleElement);
            } catch (Throwable t) {
                Tracer.error("Failed to store module "+moduleData.getModuleName());
                Tracer.error(t);
                // The cause is logged above but not chained. The exception aborts the whole
                // document build, so no partial output is returned.
                throw new RuntimeException("Failed to store module "+moduleData.getModuleName());
            }
        }
    }

} // DefaultModulesWriter
