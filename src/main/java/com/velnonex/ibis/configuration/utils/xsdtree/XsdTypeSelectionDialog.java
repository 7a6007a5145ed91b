/*
 * Swing dialog that lets the user pick one XSD type from a tree of the schema's types, optionally
 * limited to simple types. The flag is stored before buildDialog is called, and
 * createXsdBitSelectionTreeModel and isShowPreviewTree read it. The chosen type is held in
 * selectedXsdType. It is updated either by tree selection events in valueChanged or by a call to
 * setSelectedXsdType, and validateDialog refuses to close the dialog while it is null.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class XsdTypeSelectionDialog extends AbstractXsdBitSelectionDialog {

        private static final long serialVersionUID = 1L;
        private static final IBISTracer Tracer = IBISTracer.getTracer(XsdTypeSelectionDialog.class);

        /**
         * When true, the tree model is built from simple types only and the preview tree is
         * hidden.
         */
        private final boolean onlySimpleTypes;
        
        /**
         * Current choice; null means no type node is selected, which validateDialog reports as an
         * error.
         */
        private XsdType selectedXsdType;
        
        public XsdTypeSelectionDialog(Component parent,
                XsdDocument xsdDocument, boolean onlySimpleTypes) {
                super(parent, xsdDocument);

                this.onlySimpleTypes = onlySimpleTypes;
                buildDialog();
        }

        public XsdType getSelectedXsdType() {
                return selectedXsdType;
        }

        /**
         * Selects the node for the given type, searching from the model root with findPath. On
         * success it selects the node, scrolls it into view and remembers the type. When no path
         * exists, the tree selection and the field are both cleared, so the field never points at
         * a type the tree cannot show.
         */
        public void setSelectedXsdType(XsdType selectedXsdType) {
                // add unnamed complex / simple types to the tree model to be able to
                // select it
                if (selectedXsdType != null
                                && StringUtil.isNotSet(selectedXsdType.getName())) {
                        addUnnamedComplexTypeNode(selectedXsdType);
                }

                // determine tree path which points to complex / simple type node
                TreePath path = findPath((DefaultMutableTreeNode) xsdBitsTree.getModel()
                                .getRoot(), selectedXsdType);
                if (path != null) {
                        // if path is valid, select it and remember selected simple / complex
                        // type
                        Tracer.debug("setSelectedXsdType(): found path " + path);
                        xsdBitsTree.setSelectionPath(path);
                        xsdBitsTree.scrollPathToVisible(path);
                        this.selectedXsdType = selectedXsdType;
                } else {
                        // if there is no path to xsd type, clear current selection
                        Tracer.error("setSelectedXsdType(): path not found for type " + selectedXsdType);
                        xsdBitsTree.clearSelection();
                        this.selectedXsdType = null;
                }
        }
        
        /**
         * add unnamed complex / simple type nodes to the model
         */
        private void addUnnamedComplexTypeNode(XsdType xsdType) {
                // The new node goes under the complex or the simple types root depending on the
                // runtime class. Any other XsdType gets a node that is attached nowhere, so
                // findPath will not find it.
                XsdBitSelectionTreeModel model = (XsdBitSelectionTreeModel) xsdBitsTree.getModel();
                XsdBitSelectionTreeNode newNode = new XsdBitSelectionTreeNode(xsdType, false);
                if (xsdType instanceof XsdComplexType) {
                        model.getComplexTypesRootNode().add(newNode);
                } else if (xsdType instanceof XsdSimpleType) {
                        model.getSimpleTypesRootNode().add(newNode);
                }
                // Reloads the model so the tree picks up the node added outside the normal insert
                // notifications.
                model.reload();
        }

        @Override
        protected boolean isShowPreviewTree() {
                // The preview is shown only when complex types can be chosen as well.
                return !onlySimpleTypes;
        }
        
        @Override
        protected XsdBitSelectionTreeModel createXsdBitSelectionTreeModel() {
                return XsdBitSelectionTreeModel.createXsdTypesTreeModel(
                        xsdDocument, onlySimpleTypes);
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
                // Uses the lead path of the new selection. If its last component is an
                // XsdTreeNode, the node's bit is cast to XsdType. Any other node, or an empty
                // selection, gives null. The preview is updated in both cases, including with
                // null.
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null && path.getLastPathComponent() instanceof XsdTreeNode) {
                        XsdTreeNode treeNode = (XsdTreeNode) path.getLastPathComponent();
                        selectedXsdType = (XsdType) treeNode.getXsdBit();                       
                } else {
                        selectedXsdType = null;
                }
                
                updatePreviewTree(selectedXsdType);
        }

        @Override
        protected String getDialogTitle() {
                return getLangString("XsdTypeSelectionDialog.Title");
        }

        @Override
        protected String getDialogDescription() {
                return null;
        }

        @Override
        protected boolean validateDialog() {
                // Without a selected type, the result of showError for the tree is returned
                // instead of accepting the dialog.
                if (selectedXsdType == null) {
                        return showError(xsdBitsTree, "XsdTypeSelectionDialog.Error.SelectSchemaType");
                }
                return true;
        }

        @Override
        public String getComponentName() {
                return "XsdTypeSelection";
        }


}
