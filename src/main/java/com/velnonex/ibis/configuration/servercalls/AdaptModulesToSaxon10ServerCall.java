/*
 * Builds a modify-object request asking the server to adapt a single module, sent through the
 * inherited send or sendWithBlockingInstance, whose doSend in ModifyObjectServerCall reads the
 * getters below. The object name is empty, the type carries the client UID, and the data is a
 * "Source" XML document holding one "Module" element. getNewObjectName is not overridden, so that
 * argument stays null.
 */
package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;

import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates and sends server requests for modifying server side available
 * Modules for given {@link ModuleTreeNode}s.
 */
public class AdaptModulesToSaxon10ServerCall extends ModifyObjectServerCall {

    /**
     * Always a one-element, unmodifiable list built by the constructor, so the loop in
     * getDataAsXmlString emits exactly one Module element.
     */
    private List<ModuleTreeNode> serverModuleTreeNodes;

    /**
     * Constructs a new <code>AdaptModulesToSaxon10ServerCall</code> object for the
     * given module tree node.
     * 
     * @param serverModuleTreeNodes - the serverModuleTreeNodes to set 
     */
    public AdaptModulesToSaxon10ServerCall(ModuleTreeNode serverModuleTreeNodes) {
        this.serverModuleTreeNodes = Collections.singletonList(serverModuleTreeNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectName() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // The server receives the operation and the client UID joined by "###".
        return "adapt_module_saxon10###" + CurrentUser.getClientUID(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        final Element moveElement = DocumentHelper.createElement("Source");
        for (final ModuleTreeNode node : this.serverModuleTreeNodes) {
            final Element moduleElement = moveElement.addElement("Module");
            moduleElement.addAttribute("uid", node.getModuleData().getModuleUId().toString());
            moduleElement.addAttribute("name", node.getModuleData().getModuleName());
            this.addModuleTreeNodeInformation(moduleElement, node);
        }
        return moveElement.asXML();
    }

    private void addModuleTreeNodeInformation(Element rootElement, ModuleTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
        // A root node carries only user and userGroup. Other nodes also get pluginGroup, and
        // pluginName is added only for nodes that are neither the root nor a module.
        if (!node.isRoot()) {
            if (!node.isModule()) {
                rootElement.addAttribute("pluginName", node.getPluginName());
            }
            rootElement.addAttribute("pluginGroup", node.getPluginGroup());
        }
    }
}
