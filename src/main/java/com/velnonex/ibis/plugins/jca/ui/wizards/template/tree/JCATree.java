/*
 * Adapts the reflection template tree for JCA templates by swapping the base toolbar buttons for
 * popup menu items, which the constructor builds once through setButtons. Adding a method opens a
 * method selection dialog for the selected node's XML element name. The dialog is filtered to
 * names starting with ":set", and each chosen method is appended as a child node. Both
 * double-click and the popup menu decide what is allowed from the node type and the XML name of
 * its parent or grandparent, with "InteractionSpec" as the key name.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template.tree;

import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.MethodListElement;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.MethodSelectionDialog;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionMethodTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionParameterTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.dom4j.Document;
import org.dom4j.Element;

public class JCATree extends ReflectionTree {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer( JCATree.class );
	
	/**
	 * Element names compared against the XML names of parent and grandparent nodes to decide
	 * whether methods may be added or removed.
	 */
	public final static String NODE_NAME_INTERACTION_SPEC = "InteractionSpec";
	public final static String NODE_NAME_RECORD = "Record";
	
	/**
	 * Every menu icon is scaled to 20x14, including the one loaded from the 14x14 folder.
	 */
	private static final int ICON_WIDTH = 20;
	private static final int ICON_HEIGHT = 14;
	
	/**
	 * Built in setButtons; showPopupMenu enables it only for method nodes.
	 */
	private IBISJMenuItem miRemoveNode = null;
	
	/**
	 * 
	 * C'tor
	 *
	 * @param initialDoc
	 */
	public JCATree( Document initialDoc) {
		super( initialDoc );
		// Runs after the base constructor, so the menu items exist before any popup or
		// double-click handler can use them.
		setButtons();
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree#addButtons()
	 */
	@Override
	protected void addButtons() {
		// do nothing
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree#addMethod()
	 */
	@Override
	public void addMethod() {
		try {
			// The selected node's XML element name is passed to the dialog as the class whose
			// methods are listed.
			final String className = getSelectedNode().getXmlNode().getName();
			final MethodSelectionDialog dialog = new MethodSelectionDialog( ComponentUtils.getDialog( this ), className );
			dialog.setListFilter( new SetMethodListFilter( ":set") );
			dialog.setVisible( true );
			// The choice is read right after setVisible returns, so a cancel leaves the tree
			// untouched.
			if( dialog.isCanceled() ) {
				return;
			}
			final Object[] methods = dialog.getSelectedValues();
			// A null or empty selection adds no nodes and does not expand the tree.
			if( methods != null && methods.length != 0 ) {
				for( Object methodElement : methods ) {
					final MethodListElement method = (MethodListElement) methodElement;
					final ReflectionMethodTreeNode node = new ReflectionMethodTreeNode( method.getName() );
					node.setMethod( method );
					appendNodeToSelectedNode( node );
				}
				// Expands the selected node once after all appends so the new method children are
				// visible.
				expand(getSelectedNode());
				return;
			}
		} catch ( VelnonexException e ) {
			// The failure is traced and also shown to the user with its stack trace, and the tree
			// is left as it was before the failing step.
			Tracer.error( "addMethod()", e );
			IBISMessage.getInstance().showErrorStackTrace( this, e.getFormattedMessageForLog(), e );
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree#executeActionOnDoubleClick()
	 */
	@Override
	protected void executeActionOnDoubleClick() {
		// The root has no parent, so it always goes to the base behaviour.
		if( ! getSelectedNode().isRoot() ) {
			String parentNodeName = ( (XmlProcessingTreeNode) getSelectedNode().getParent() ).getXmlNode().getName();
			// Double-clicking any child of an InteractionSpec node opens the method dialog instead
			// of the base action.
			if( NODE_NAME_INTERACTION_SPEC.equals( parentNodeName ) ) {
				addMethod();
			} else {
				super.executeActionOnDoubleClick();
			}
		} else {
			super.executeActionOnDoubleClick();
		}
	}
	
	/**
	 * 
	 * creates Button to add and remove nodes
	 *
	 */
	private void setButtons() {
		final Action addMethodAction = new AbstractAction( ReflectionTree.MENU_ADD_METHOD, ImageServer.getInstance().getScaledImageIcon( "20x14/colored/methode_post_20x14.png", ICON_WIDTH, ICON_HEIGHT ) ) {
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed( ActionEvent e ) {
				addMethod();
			}
		};
		// miAddMethod and miSetValue are inherited fields, and here they get this tree's own
		// actions.
		miAddMethod = new IBISJMenuItem( addMethodAction );
		
		final Action removeNodeAction = new AbstractAction( ReflectionTree.MENU_REMOVE_NODE, ImageServer.getInstance().getScaledImageIcon( "14x14/colored/methode_in_14.png", ICON_WIDTH, ICON_HEIGHT ) ) {
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed( ActionEvent e ) {
				remove();
			}
		};
		miRemoveNode = new IBISJMenuItem( removeNodeAction );
		
		final Action setValueAction = new AbstractAction( ReflectionTree.MENU_SET_VALUE, ImageServer.getInstance().getScaledImageIcon( "20x14/colored/methode_post_20x14.png", ICON_WIDTH, ICON_HEIGHT ) ) {
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed( ActionEvent e ) {
				// The cast holds because showPopupMenu enables this item only when a
				// ReflectionParameterTreeNode is selected.
				final String className = ((ReflectionParameterTreeNode) getSelectedNode()).getParameterClass();
				addValue(className);
			}
		};
		miSetValue = new IBISJMenuItem( setValueAction );
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree#showPopupMenu(java.awt.event.MouseEvent)
	 */
	@Override
	protected void showPopupMenu( MouseEvent evt ) {
		// With at most one row selected, the row under the cursor becomes the selection, so the
		// menu acts on the clicked node; a multi-selection is kept as it is.
		if( getSelectionCount() <= 1 ) {
			setSelectionRow( getRowForLocation( evt.getX(), evt.getY() ) );
		}
		final JPopupMenu menu = getCurrentPopupMenu();
		if( menu == null) { return; }
		// All three items start disabled on every popup so states left from an earlier node do not
		// carry over.
		miAddMethod.setEnabled( false );
		miRemoveNode.setEnabled( false );
		miSetValue.setEnabled( false );
		// On non-root nodes, parameter nodes get set value and method nodes get remove; other
		// nodes get add method only when their XML parent element is named InteractionSpec.
		if( ! getSelectedNode().isRoot() ) {
			if( getSelectedNode() instanceof ReflectionParameterTreeNode ) {
				miSetValue.setEnabled( true );
			} else 
			if( getSelectedNode() instanceof ReflectionMethodTreeNode ) {
				XmlProcessingTreeNode parentNode = (XmlProcessingTreeNode) getSelectedNode().getParent();
				if( parentNode != null ) {
					XmlProcessingTreeNode pParentNode = (XmlProcessingTreeNode) parentNode.getParent();
					if( pParentNode != null) {
						String parentNodeName = pParentNode.getXmlNode().getName();
						if( NODE_NAME_INTERACTION_SPEC.equals( parentNodeName ) ) {
							miRemoveNode.setEnabled( true );
						} 
					}
				}
				miRemoveNode.setEnabled( true );
			} else {
				// Uses the dom4j parent element of the node's XML rather than the tree parent.
				Element parentNode = getSelectedNode().getXmlNode().getParent();
				if( NODE_NAME_INTERACTION_SPEC.equals( parentNode.getQName().getName() ) ) {
				 	miAddMethod.setEnabled( true );
				} 
			}
		}
		menu.show( evt.getComponent(), evt.getX(), evt.getY() );
	}
}
