/*
 * Builds the processing rule editor: a rule list beside a vertical split whose upper part is the
 * details panel and whose lower part shows a read-only source XML tree next to a read-only result
 * tree. A selection change first stores the details panel's rows under the previously shown rule's
 * name, then clears the details with a placeholder rule and shows the new rule. fModuleModel is
 * set only by setLookupModuleModel, which must run before any selection, save or test, since all
 * of them read it. testProcessingRule saves and validates, makes sure a source document exists
 * (offering to open one), copies the rules into a new LookupTableModel and runs a
 * "LookupTableTest" worker, showing its first result document and reporting any exception.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithNamespaces;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.plugins.complexlookup.core.module.testdata.ComplexLookupTestData;
import com.velnonex.ibis.plugins.complexlookup.ui.module.SourceDocumentTransferable;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.lookup.ui.module.lists.ProcessingRuleList;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ProcessingRulePanel extends IBISJPanel {

    /**
     * Lets nodes be dragged out of the source tree but never dropped anywhere handled by it. The
     * payload is the selected node together with the source panel's namespaces, so prefixed names
     * in the node come with their bindings.
     */
    private class SourceDocumentTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferSupport support) {
            // Refusing every import is what keeps the source tree from accepting drops.
            return false;
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) { } // no logic in here

        @Override
        public int getSourceActions(JComponent c) {
            // Export is offered only when the drag starts on an XmlTree; any other component gets
            // NONE.
            if (c instanceof XmlTree) {
                return COPY_OR_MOVE;
            }
            return NONE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new SourceDocumentTransferable(((XmlTree) c).getSelectedNode(), getSourcePanel().getNamespaces());
        }
    }

    private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessingRulePanel.class);

    private ProcessingRuleList fProcessingRuleList;
    private ProcessingRuleDetailsPanel fProcessingRuleDetailsPanel;

    private XmlPanelWithNamespaces fProcessingRuleSourcePanel;
    private XmlPanel fProcessingRuleResultPanel;

    /**
     * Null until setLookupModuleModel is called.
     */
    private LookupTableModel fModuleModel;

    public ProcessingRulePanel() {
        init();
    }

    /**
     * Resize weights share extra space: 0.5 gives source and result equal halves, 0.7 gives the
     * details panel 70% of extra height over the test area, and 0.25 gives the rule list a quarter
     * of extra width. Because the list is created last, the details panel and module-facing fields
     * its selection callback uses already exist when the list is built.
     */
    private void init() {
        setLayout(new BorderLayout(5, 5));
        JSplitPane processingRuleTestSplit = (JSplitPane)
                IBISComponentFactory.createHorizontalSplitPane(createSourceDocumentPanel(), createResultDocumentTab())
                        .withName("ProcessingRuleTest");
        processingRuleTestSplit.setResizeWeight(.5);
        processingRuleTestSplit.resetToPreferredSizes();

        JSplitPane processingRuleDetailsSplit = (JSplitPane)
                IBISComponentFactory.createVerticalSplitPane(createProcessingRuleDetailsPanel(), processingRuleTestSplit)
                        .withName("ProcessingRuleDetails");
        processingRuleDetailsSplit.setResizeWeight(.7);
        processingRuleDetailsSplit.resetToPreferredSizes();

        JSplitPane split = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(createProcessingRuleListPanel(), processingRuleDetailsSplit)
                .withName("Split");
        split.setResizeWeight(.25);
        split.resetToPreferredSizes();
        add(split, BorderLayout.CENTER);
    }

    /**
     * Create the GUI-Component which shows the source-document of a processing rule
     */

    private Component createSourceDocumentPanel() {
        fProcessingRuleSourcePanel = new XmlPanelWithNamespaces(BasePanel.getLangString("Source")) {
            @Override
            public String getDocumentComponentTile() {
                return IBISLookupClient.getLangString("ProcessingRulePanel.Tab.SourceDocument");
            }
        };

        //we do not allow the source document to be edited.
        fProcessingRuleSourcePanel.getXmlPanel().setEditable(false);
        fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setTransferHandler(new SourceDocumentTransferHandler());
        fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setDragEnabled(true);
        fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setDrop(false);
        return fProcessingRuleSourcePanel;
    }

    XmlPanelWithNamespaces getSourcePanel() {
        return fProcessingRuleSourcePanel;
    }

    /**
     * Creates the GUI-Component representing the ProcessingRuleList.
     */
    private Component createProcessingRuleListPanel() {

        // The list's selection callback is routed into processingRuleSelectionChanged, which keeps
        // the store-then-show order.
        fProcessingRuleList = new ProcessingRuleList(this) {
            public void showDetailsOfSelectedEntry(ProcessingRule aSelectedEntry) {
                processingRuleSelectionChanged(aSelectedEntry);
            }
        };

        return new ListDecorator(fProcessingRuleList) {
            /**
             * Adds the test and validate actions to the toolbar.
             */
            public void addActionsToToolBar(IBISJToolBar toolbar) {
                // The inherited list actions come first, then a separator and the list's own test
                // and validate actions.
                super.addActionsToToolBar(toolbar);
                toolbar.addSeparator();
                toolbar.add(ComponentUtils.createButton(getProcessingRuleList().getTestProcessingRuleAction(), "TestProcessingRule"));
                toolbar.add(ComponentUtils.createButton(getProcessingRuleList().getValidateProcessingRuleAction(), "ValidateProcessingRule"));
            }
        };
    }

    ProcessingRuleList getProcessingRuleList() {
        return fProcessingRuleList;
    }

    /**
     * Creates the GUI-Component of a processing rule which shows the details of a rule.
     */
    private Component createProcessingRuleDetailsPanel() {
        GradientTitlePanel titlePanel = new GradientTitlePanel(IBISLookupClient.getLangString("ProcessRuleDetailsPanel.Title"));
        fProcessingRuleDetailsPanel = new ProcessingRuleDetailsPanel(this);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(titlePanel, BorderLayout.NORTH);
        panel.add(fProcessingRuleDetailsPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Creates the GUI-Component which shows the result-document of a processing rule test
     * execution.
     */
    private Component createResultDocumentTab() {
        GradientTitlePanel titlePanel = new GradientTitlePanel(BasePanel.getLangString("XulResult"));
        fProcessingRuleResultPanel =
            new XmlPanel(BasePanel.getLangString("XulResult"));

        //we do not allow the result document to be edited.
        fProcessingRuleResultPanel.setEditable(false);
        fProcessingRuleResultPanel.setEditableItemEnable(false);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(titlePanel, BorderLayout.NORTH);
        panel.add(fProcessingRuleResultPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Shows the processing rule details (rule actions) of a selected rule in the
     * processing rule list.
     */
    void processingRuleSelectionChanged(ProcessingRule selectedEntry) {
        storeCurrentlySelectedProcessingRule();

        clearProcessingRuleDetails();

        if (selectedEntry != null) {
            showProcessingRuleDetails(selectedEntry);
        }
    }

    private void clearProcessingRuleDetails() {
        // The placeholder is a new rule named "Dummy"; while it is shown, later stores look up
        // that name in the module model and write nothing unless a rule of that name exists.
        ProcessingRule pr = new ProcessingRule("Dummy");
        showProcessingRuleDetails(pr);
    }

    private void showProcessingRuleDetails(ProcessingRule processingRule) {
        // Passes the current module model's data sources, so fModuleModel must be set before this
        // runs.
        fProcessingRuleDetailsPanel.setProcessingRule(processingRule, fModuleModel.getDataSourceList());
    }

    /**
     * Saves the data of this dialog back into the LookupModuleModel.
     *
     */
    public void saveProperties() {
        saveProperties(fModuleModel, getProcessingRuleList().getListModel().getAllEntries());
    }

    private void saveProperties(LookupTableModel model, List<ProcessingRule> processingRuleList) {
        // Edits on screen are stored into fModuleModel first, whichever model is passed in, so the
        // rule list handed over carries them.
        storeCurrentlySelectedProcessingRule();

        model.setProcessingRuleList(processingRuleList);
        // Namespaces are written only when the source panel has at least one, so a null or empty
        // map leaves the model's earlier namespaces in place.
        Map<String, String> nsMap = getSourcePanel().getNamespaces();
        if(nsMap != null && !nsMap.isEmpty()) {
            model.setNamespaces(nsMap);
        }
    }

    /**
     * Saves the data of this dialog back into the LookupModuleModel and validates
     * the current processing rule.
     *
     */
    public boolean savePropertiesWithValidation() {
        return savePropertiesWithValidation(fModuleModel, fProcessingRuleList.getListModel().getAllEntries());
    }

    protected boolean savePropertiesWithValidation(LookupTableModel model, List<ProcessingRule> ruleList) {
        // Data is saved before validation, so invalid rows still reach the model; the result only
        // reports validity, and only the rule now in the details panel is validated.
        saveProperties(model, ruleList);
        return fProcessingRuleDetailsPanel.validateProcessingRule();
    }

    private void storeCurrentlySelectedProcessingRule() {
        fProcessingRuleDetailsPanel.storeDetails(fModuleModel);
    }

    /**
     * Collects all data from the processing rule and checks the data and executes
     * the defined processing rules on the source-document
     */
    public void testProcessingRule() {
        // A failed validation has already shown its message, so the test just stops.
        if (!savePropertiesWithValidation()) {
            return;
        }

        // May prompt to open a source document; the test runs only if a document with a root
        // element is there afterwards.
        if (!isSetSourceDocument(getSourceDocument())) {
            String message = IBISLookupClient.getLangString("ProcessingRulePanel.Error.ExecuteTest.NoSourceDocument");
            IBISMessage.getInstance().showError(this, message);
            return;
        }

        // All rules in the list are executed, not only the selected one.
        List<ProcessingRule> ruleList = getProcessingRulesToExecute();
        executeTest(getTestModel(ruleList));
    }

    private List<ProcessingRule> getProcessingRulesToExecute() {
        return getProcessingRuleList().getListModel().getAllEntries();
    }

    protected LookupTableModel getTestModel(List<ProcessingRule> ruleList) {
        // The test runs on a new model that receives the rule list and, when present, the source
        // namespaces, not the edited module model itself.
        LookupTableModel testModel = new LookupTableModel();
        saveProperties(testModel, ruleList);
        return testModel;
    }


    private void executeTest(LookupTableModel testModel) {
        ComplexLookupTestData testData = new ComplexLookupTestData();
        testData.setLookupTableModel(testModel);
        testData.setSourceDocument(getSourceDocument());
        // Test data holding the model and source document is turned into an XML document,
        // compressed under "ComplexLookupConfig" and given to a worker thread with the single
        // command "LookupTableTest".
        String fileType = XmlUtil.compressDocument(DocumentHelper.createDocument(testData.asXML()), "ComplexLookupConfig");
        WorkerUtil.DocumentWorkerThread workerThread = new WorkerUtil.DocumentWorkerThread(fileType, new String[]{"LookupTableTest"});
        WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), workerThread);
        progressDialog.setWorkerName(IBISLookupClient.getLangString("ProcessingRuleList.Action.ExecuteTest") + "...");
        progressDialog.setWorkerInfo(null);
        // The dialog cannot be cancelled and does not display errors itself; the worker's
        // exception is read and reported below instead.
        progressDialog.setCancelable(false);
        progressDialog.setDisplayError(false);
        progressDialog.show(ProcessingRulePanel.this);

        // get the result
        Document[] result = workerThread.getDocuments();
        if (result[0] != null) {
            fProcessingRuleResultPanel.setDocument(result[0]);
            fProcessingRuleResultPanel.getTreeComponent().expandRow(0);
        }
        else {
            fProcessingRuleResultPanel.clear();
        }
        // and check for an exception
        Exception exc = workerThread.getException();
        if (exc != null) {
            // The exception is both traced and shown, after any result document was already
            // displayed.
            Tracer.error("testProcessingRule()", exc); //$NON-NLS-1$
            IBISMessage.getInstance().showError(this, exc);
        }
    }

    public Document getSourceDocument() {
        return getSourcePanel().getXmlPanel().getDocument();
    }

    /**
     * Reselects the last selected entry, if there is any selected, else selects the first
     * entry in the list.
     */
    public void reselectEntry() {
        // With no selection (-1) the first entry is chosen if the list has any; otherwise the
        // previous index is selected again after clearing. For example, index 2 is cleared and
        // then set to 2 again.
        int selectedEntry = getProcessingRuleList().getSelectedIndex();
        getProcessingRuleList().clearSelection();
        if (selectedEntry == -1) {
            if (!getProcessingRuleList().getListModel().isEmpty()) {
                getProcessingRuleList().setSelectedIndex(0);
            }
        }
        else {
            getProcessingRuleList().setSelectedIndex(selectedEntry);
        }
    }

    /**
     * Remove the no longer valid TableModels from the components and insert
     * actual values.
     */
    private void prepareComponents() {
        // Details are cleared before the list receives the new model, so rows of a rule from the
        // old model are not left on screen; then the first rule is selected if one exists.
        clearProcessingRuleDetails();

        getProcessingRuleList().setLookupModuleModule(fModuleModel);

        if (!getProcessingRuleList().getListModel().isEmpty()) {
            getProcessingRuleList().setSelectedIndex(0);
        }
    }

    private boolean isSetDocument(Document document) {
        // A document counts as set only when it is non-null and has a root element.
        return document != null && document.getRootElement() != null;
    }

    /**
     * Checks for a valid source document.
     * Offers to load one if none is set.
     */
    private boolean isSetSourceDocument(Document sourceDocument) {
        // Moves focus to the source panel before checking, so an offered load happens where the
        // document will be shown.
        getSourcePanel().requestFocus();
        return isSetDocument(sourceDocument, true);
    }

    private boolean isSetDocument(Document sourceDocument, boolean reload) {
        if (!isSetDocument(sourceDocument)) {
            // reload is true only on the first call. The recursive check passes false, so after
            // one open attempt the user is not asked again and a still-empty document returns
            // false.
            if (reload) {
                if (shouldLoadSourceDocument()) {
                    boolean bg = getSourcePanel().getXmlPanel().getIOInBackground();
                    // Background IO is switched off for the open so the document is loaded when
                    // open returns, then the previous setting is restored.
                    getSourcePanel().getXmlPanel().setIOInBackground(false);
                    getSourcePanel().getXmlPanel().open();
                    getSourcePanel().getXmlPanel().setIOInBackground(bg);
                    return isSetDocument(getSourcePanel().getXmlPanel().getDocument(), false);
                }
            }
            return false;
        }
        return true;
    }

    private boolean shouldLoadSourceDocument() {
        int result = IBISMessage.getInstance().showQuestion(this, IBISLookupClient.getLangString("ProcessingRulePanel.Question.LoadResultAsSource"));
        // Only an explicit yes loads a document; no, or closing the question, leaves the test
        // aborted.
        return result == JOptionPane.YES_OPTION;
    }

    public void setLookupModuleModel(LookupTableModel moduleModel) {
        fModuleModel = moduleModel;
        prepareComponents();
    }

    public void updateProcessingRuleList() {
        ProcessingRule rule = getProcessingRuleList().getSelectedEntry();
        // The selected rule object is remembered before the list is refilled from the module model
        // and is handed back for reselection.
        getProcessingRuleList().setProcessingRules(fModuleModel.getProcessingRuleList());
        getProcessingRuleList().reselectEntry(rule);
    }

    /**
     * Sets all components of this panel editable or not editable.
     */
    public void setEditable(boolean editable) {
        ComponentUtils.setEnableComponents(this, editable);
        // When everything is disabled the rule list is enabled again, so rules can still be
        // browsed while editing is off.
        if (!editable)
            getProcessingRuleList().setEnabled(true);
    }

    @Override
    public String getComponentName() {
        return "ProcessingRule";
    }
}
