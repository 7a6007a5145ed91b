/*
 * First page of the diagram label export wizard. It shows a checkbox tree of exportable diagrams
 * and a field for the target file. prepareComponents checks any preselected diagrams and expands
 * the tree. Selection is gathered by recursing from the root through non-workflow nodes and
 * collecting checked workflow nodes. savePanel stores each selected diagram, with its owner, as
 * "@@@"-joined tokens and saves the file path; the SetLanguagesPanel page follows.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.diagram;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class ChooseDiagramsPanel extends DefaultWizardBasePanel {

    public static final String PROPERTY_KEY_EXPORTFILE = "export_file";
    public static final String PROPERTY_KEY_DIAGRAMS = "diagrams";

    private DiagramsTree fDiagramsTree;
    private FileField fFileField;
    /**
     * Diagram names to check when the page is prepared; may be null, meaning nothing is
     * preselected.
     */
    private List<String> fPreselectDiagramNames = null;


    public ChooseDiagramsPanel(String title, List<String> preselectedDiagramNames) {
        this.fPreselectDiagramNames = preselectedDiagramNames;
        this.setTitle(title);
    }

    private Component createChooseFilePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("DiagramLabelsExport.Panel.DiagramFile"));
        fFileField = new FileField(getLangString("File") + ":", 1);
        fFileField.setFileChooserDialogTitle(getLangString("DiagramLabelsExport.FileChooserTitle"));
        // Default target name the user can override through the file chooser.
        fFileField.setFileName("DiagramtextsExport.xls");
        panel.addAsRow(fFileField);
        return panel;
    }

    private Component createDiagramsTree() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("DiagramLabelsExport.Panel.Diagrams"),
                new BorderLayout(5, 5));
        // Narrows the base tree: a workflow node is shown only if WorkflowUtils.canExport accepts
        // it, while other nodes fall back to the base null check. DiagramsTree's filter calls this
        // hook, which is how the override takes effect.
        fDiagramsTree = new DiagramsTree("Diagrams") {
            @Override
            protected boolean canShowTreeNode(DefaultMutableTreeNode treeNode) {
                // diagrams are only shown if they can be exported
                if (treeNode instanceof WorkflowTreeNode) {
                    WorkflowTreeNode diagramNode = (WorkflowTreeNode)treeNode;
                    if (diagramNode.isWorkflow()) {
                        return WorkflowUtils.canExport(diagramNode);
                    }
                }
                return super.canShowTreeNode(treeNode);
            }
        };

        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(fDiagramsTree);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    @Override
    public String getDescription() {
        return getLangString("DiagramLabelsExport.SelectDiagrams.description");
    }

    /**
     * Walks the tree model from its root each time it is called, so the result always reflects the
     * current checkboxes.
     */
    public ArrayList<WorkflowTreeNode> getSelectedTreeNodes() {
        WorkflowTreeModel treeModel = fDiagramsTree.getTM();
        WorkflowTreeNode rootNode = (WorkflowTreeNode)treeModel.getRoot();
        ArrayList<WorkflowTreeNode> result = new ArrayList<WorkflowTreeNode>();
        getSelectedWorkflowTreeNodes(rootNode, result);
        return result;
    }

    /**
     * Non-workflow nodes act as folders and are descended into. Workflow nodes end the recursion
     * and are added only when checked; the contains check keeps a node reached twice from being
     * listed twice.
     */
    private void getSelectedWorkflowTreeNodes(WorkflowTreeNode rootNode, ArrayList<WorkflowTreeNode> result) {
        int childCnt = this.fDiagramsTree.getTreeModel().getChildCount(rootNode);
        for (int cnt = 0; cnt < childCnt; cnt++) {
            WorkflowTreeNode childNode = (WorkflowTreeNode)this.fDiagramsTree.getTreeModel().getChild(rootNode, cnt);
            if (!childNode.isWorkflow()) {
                getSelectedWorkflowTreeNodes(childNode, result);
            }
            else if (childNode.isSelected() && !result.contains(childNode)) {
                result.add(childNode);
            }
        }
    }

    @Override
    protected void initializePanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        panel.add(createDiagramsTree(), BorderLayout.CENTER);
        panel.add(createChooseFilePanel(), BorderLayout.SOUTH);
        addCentered(panel);
    }


    @Override
    protected void prepareComponents() {
        if (fPreselectDiagramNames != null) {
            for (String preselectModuleName : fPreselectDiagramNames) {
                // Names that match no node in the tree are silently ignored.
                WorkflowTreeNode preselectWorkflowTreeNode = this.fDiagramsTree.getWorkflowTreeNode(preselectModuleName);
                if (preselectWorkflowTreeNode != null) {
                    preselectWorkflowTreeNode.setSelected(true);
                }
            }
        }

        // Expanding everything makes the preselected diagrams visible without manual unfolding.
        fDiagramsTree.expandAll();
    }

    @Override
    public void savePanel() {
        ArrayList<WorkflowTreeNode> selectedTreeNodes = getSelectedTreeNodes();
        List<String> diagramList = new Vector<String>();
        for (WorkflowTreeNode workflowTreeNode : selectedTreeNodes) {
            // Each diagram yields "diagram:<name>", followed by an owner token. For example,
            // diagram Order owned by group Sales gives "diagram:Order@@@group:Sales". User owners
            // give "user:", and both group kinds give "group:". An owner of none of these kinds
            // adds no second token.
            diagramList.add("diagram:" + workflowTreeNode.getWorkflow().getName());
            WorkflowAndModuleOwner diagramOwner = workflowTreeNode.getOwner();
            if (diagramOwner.isUser()) {
                diagramList.add("user:" + workflowTreeNode.getUser());
            }
            else if (diagramOwner.isUserGroup()) {
                diagramList.add("group:" + workflowTreeNode.getUserGroup());
            }
            else if (diagramOwner.isSuperUserGroup()) {
                diagramList.add("group:" + workflowTreeNode.getUserGroup());
            }
        }

        getModel().setProperty(PROPERTY_KEY_DIAGRAMS, StringUtil.implode("@@@", diagramList));
        getModel().setProperty(PROPERTY_KEY_EXPORTFILE, fFileField.getFile());
    }

    @Override
    public void setNextPanel() {
        // These page names must match the keys ExportBPDDiagramLabelsWizard registers the panels
        // under.
        getSequenceManager().setNext("ChooseDiagramsPanel", "SetLanguagesPanel");
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        ArrayList<WorkflowTreeNode> selectedTreeNodes = getSelectedTreeNodes();
        // An empty selection is reported against the tree and stops here, so the file field is
        // checked only once a diagram is chosen.
        if (selectedTreeNodes.isEmpty()) {
            errors.addError(getLangString("DiagramLabelsExport.SelectDiagrams.errorNoSelection"), fDiagramsTree);
            return errors;
        }
        return fFileField.validateFileFieldWizardErrors();
    }
}
