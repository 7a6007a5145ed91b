/*
 * Shows an XSD schema as a read-only tree whose model and nodes are the GC variants, so every node
 * it builds carries the XsdToForm passed in and applies its policy filter and preferred child
 * order. createModel builds the model for a schema and falls back to an empty-document model when
 * that fails. A Ctrl double-click pops up diagnostic text about the selected node.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.ui.quickfind.TreeQuickFindAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTree;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

public class GCXsdTree extends XsdTree {

	private XsdToForm _xsdToForm;

    public GCXsdTree(XsdToForm xsdToForm)
    {
        super(false);
    	// Set before init() and before any model is created, since createModel passes this object
    	// into every node, and the nodes call it when they load their children.
    	_xsdToForm = xsdToForm;
        init();
        setEditable(false);
        setCellRenderer(new GCXsdTreeCellRenderer());
        final TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
        treeQuickFindAction.registerKeyBoardEvents(this);
        
        this.addMouseListener(new MouseAdapter() {

        	/**
        	 * This mouse listener shows some information 
        	 * in case of a double click while only the 
        	 * Ctrl key is held down.
        	 */
        	public void mouseClicked(MouseEvent e) {
        		// The modifier test is exact equality with the Ctrl-down mask (128), so a
        		// double-click with Shift or Alt also held does not match.
        		if (e.getClickCount()==2 && e.getModifiersEx()==128) {
					XsdBit bit = getSelectedNode().getXsdBit();
					String information = "XsdBit: " + bit;
					
					information += "\n\nPath: " + getSelectedNode().getXsdPath() + "\n\n";
					
					// Adds one line for each bit on the path XsdHelper returns for the selected
					// bit, giving its qualified name, definition name, schema URI and hash code.
					List<XsdBit> path = java.util.Arrays.asList(XsdHelper.getPath(bit, false));
					for (XsdBit b : path) {
						information += b.getQName() + ", " 
									 + b.getXmlDefinition().getName() + ", "
									 + b.getSchema().getURI() + ", "
									 + b.hashCode() + "\n";
					}
					
					information += "\n" + XsdHelper.traceStructure((XsdElement)bit);
					IBISMessage.getInstance().showInformation(information);
				}
        	}
		});
    }
    
    /**
     * creates an empty tree model
     *
     */
    protected XsdTreeModel createModel()
    {
    	return new GCXsdTreeModel(_xsdToForm, XsdHelper.createDocument(), this.isAllRoots(), false);
    }
    
    protected XsdTreeModel createModel(XsdDocument schema)
    {
    	XsdTreeModel model = null;
        try
        {
        	model = new GCXsdTreeModel(_xsdToForm, schema, this.isAllRoots(), false);
        } catch (Throwable t)
        {
            IBISMessage.getInstance().showErrorStackTrace(t);
            model = createModel();
        }
        return model;
    }
    
    public String getComponentName()
    {
        return "GCXsd";
    }

}
