/*
 * Builds the trees that selection dialogs show: an invisible root whose children are named
 * category nodes, each holding the types or elements defined in a schema document followed by
 * those of the schemas listed in its metadata, which are flagged as external. The type tree has
 * complex, simple and built-in categories, or only simple and built-in when limited to simple
 * types; the element tree has a single elements category. The constructor is private, so models
 * come only from the two factory methods, and the lookup methods find a category by its name.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Custom tree model for the XSD bit selection trees
 * 
 */
public class XsdBitSelectionTreeModel extends DefaultTreeModel{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Category labels; getRootChild matches root children against these strings, so they also
	 * serve as lookup keys.
	 */
	public static final String COMPLEX_TYPES = "complex types";
	public static final String SIMPLE_TYPES = "simple types";
	public static final String BUILTIN_TYPES = "built-in types";
	public static final String ELEMENTS = "elements";
	
	private XsdBitSelectionTreeModel(TreeNode root){
		super(root);
	}
	
	public static XsdBitSelectionTreeModel createXsdTypesTreeModel(final XsdDocument xsdDocument, final boolean onlySimpleTypes){
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode(""); //Invisible root node
		
		//Create tree nodes for different categories:
		XsdBitSelectionTreeNode complexTypesRoot = null;
		// With only simple types requested the complex category is never created and
		// complexTypesRoot stays null, which the loop below checks before adding external complex
		// types.
		if(!onlySimpleTypes){
			complexTypesRoot = new XsdBitSelectionTreeNode(COMPLEX_TYPES);
			complexTypesRoot.addTypes(xsdDocument.getDefinedBits().getComplexTypes().values(), false);
			root.add(complexTypesRoot);
		}
		
		XsdBitSelectionTreeNode simpleTypesRoot = new XsdBitSelectionTreeNode(SIMPLE_TYPES);
		simpleTypesRoot.addTypes(xsdDocument.getDefinedBits().getSimpleTypes().values(), false);
		root.add(simpleTypesRoot);
		
		final XsdBitSelectionTreeNode builtInTypesRoot = new XsdBitSelectionTreeNode(BUILTIN_TYPES);
		// Built-in types come only from XsdHelper, never from the referenced schemas.
		builtInTypesRoot.addTypes(XsdHelper.getBuildInTypes().values(), false);
		root.add(builtInTypesRoot);
		
		//Get types of other xsds:
		initXsdDocumentMetadata(xsdDocument);
		// Each category lists its own document's types first, then each referenced document's
		// types in the order the schemas map yields them; null documents are skipped.
		for(List<XsdDocument> list : xsdDocument.getMetaData().getSchemas().values()){
			for(XsdDocument document : list){
				if(document != null){
					if(complexTypesRoot != null){
						complexTypesRoot.addTypes(document.getDefinedBits().getComplexTypes().values(), true);
					}
					simpleTypesRoot.addTypes(document.getDefinedBits().getSimpleTypes().values(), true);
				}
			}
		}
		
		return new XsdBitSelectionTreeModel(root);
	}
	
	public static XsdBitSelectionTreeModel createXsdElementsTreeModel(final XsdDocument xsdDocument){
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode(""); //Invisible root node
        
        final XsdBitSelectionTreeNode elementsRoot = new XsdBitSelectionTreeNode(ELEMENTS);
        elementsRoot.addElements(xsdDocument.getDefinedBits().getElements().values(), false);
        
        //Get elements of other xsds:
        initXsdDocumentMetadata(xsdDocument);
        for(List<XsdDocument> list : xsdDocument.getMetaData().getSchemas().values()){
            for(XsdDocument document : list){
                if(document != null){
                    elementsRoot.addElements(document.getDefinedBits().getElements().values(), true);
                }
            }
        }
        
        root.add(elementsRoot);
        
        return new XsdBitSelectionTreeModel(root);
    }
	
	/**
	 * Walks the referenced schema documents and calls getMetaData on each that has a URI,
	 * discarding the result; null documents and documents without a URI are skipped.
	 */
	private static void initXsdDocumentMetadata(final XsdDocument xsdDocument){
		for(List<XsdDocument> list : xsdDocument.getMetaData().getSchemas().values()){
			for(XsdDocument document : list){
				if(document != null){
					if(document.getURI() != null){
						//Init the xsd meta data of the referenced document:
						document.getMetaData();
					}
				}
			}
		}
	}
	
	public XsdBitSelectionTreeNode getSimpleTypesRootNode(){
		return getRootChild(SIMPLE_TYPES);
	}
	
	public XsdBitSelectionTreeNode getComplexTypesRootNode(){
		return getRootChild(COMPLEX_TYPES);
	}
	
	public XsdBitSelectionTreeNode getElementsRootNode(){
		return getRootChild(ELEMENTS);
	}
	
	/**
	 * Linear scan of the root's children by name, returning null when the category is absent, as
	 * getComplexTypesRootNode does on a simple-types-only model. Each root child is cast to
	 * XsdBitSelectionTreeNode, which holds for models built by the factory methods.
	 */
	private XsdBitSelectionTreeNode getRootChild(final String childName){
		for(int i = 0; i < getChildCount(getRoot()); i++){
			final XsdBitSelectionTreeNode child = ((XsdBitSelectionTreeNode) getChild(getRoot(), i));
			if(childName.equals(child.getName())){
				return child;
			}
		}
		return null;
	}
}
