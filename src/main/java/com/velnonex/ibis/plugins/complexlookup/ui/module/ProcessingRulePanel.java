/*
 * Edits and tests the processing rules of a complex lookup model. The panel shows a rule list, a
 * details panel for the selected rule, and an editable source XML document beside a read-only
 * result document. Selecting a rule stores the previous rule's details into the module model when
 * editable, then loads the new one. A test saves and validates the rules, makes sure a source
 * document is loaded (possibly reusing the last result or asking for a file), and picks the rules
 * to run. It then copies them into a fresh model, runs that model in a worker thread with the
 * source document and shows the returned document as the result. setComplexLookupModuleModel must
 * come first, since prepareComponents and every save read fModuleModel.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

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
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.core.module.testdata.ComplexLookupTestData;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules.TestProcessingRulesDialog;
import com.velnonex.ibis.plugins.complexlookup.ui.module.lists.ProcessingRuleList;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ProcessingRulePanel extends IBISJPanel{
	private ProcessingRuleDetailsPanel fProcessingRuleDetailsPanel;
	private ProcessingRuleList fProcessingRuleList;
	private XmlPanelWithNamespaces fProcessingRuleSourcePanel;
	private XmlPanel fProcessingRuleResultPanel;

	private ComplexLookupTableModel fModuleModel;

	/**
	 * Lets nodes be dragged out of the source XML tree as copies while refusing any drop onto it;
	 * exportDone is empty because a copy leaves the source tree unchanged.
	 */
	private class SourceDocumentTransferHandler extends TransferHandler
	{
		@Override
		public boolean canImport(TransferSupport support)
		{
			return false;
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
		}


		@Override
		public int getSourceActions(JComponent c)
		{
			if (c instanceof XmlTree)
			{
				return TransferHandler.COPY;
			}
			return TransferHandler.NONE;
		}

		/**
		 * The cast relies on this handler being installed only on the source panel's tree
		 * component; the transferable carries the dragged node together with the panel's
		 * namespaces so prefixes stay resolvable.
		 */
		@Override
		protected Transferable createTransferable(JComponent c)
		{
			return new SourceDocumentTransferable(((XmlTree)c).getSelectedNode(), getSourcePanel().getNamespaces());
		}
	}

	private boolean fIsEditable = true;
	private ListDecorator fProcessingRuleListDecorator;

	public ProcessingRulePanel(){
		init();
	}

	/**
	 * Layout is nested: the rule list takes about a quarter of the width, and the remaining side
	 * gives about 70 percent of its height to the rule details and the rest to the source and
	 * result documents, split evenly.
	 */
	private void init() {
		setLayout(new BorderLayout(5, 5));
		JSplitPane processingRuleTestSplit = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(
		        createSourceDocumentPanel(), createResultDocumenPanel()).withName("ProcessingRuleTest");
		processingRuleTestSplit.setResizeWeight(0.5);
		processingRuleTestSplit.resetToPreferredSizes();

		JSplitPane processingRuleDetailsSplit = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(
		        createProcessingRuleDetailsPanel(), processingRuleTestSplit).withName("ProcessingRuleDetails");
		processingRuleDetailsSplit.setResizeWeight(0.7);
		processingRuleDetailsSplit.resetToPreferredSizes();

		JSplitPane split = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(createProcessingRuleListPanel(),
		        processingRuleDetailsSplit).withName("Split");
		split.setResizeWeight(0.25);
		split.resetToPreferredSizes();
		add(split, BorderLayout.CENTER);
	}

	private Component createSourceDocumentPanel() {
		fProcessingRuleSourcePanel = new XmlPanelWithNamespaces(BasePanel.getLangString("Source")) {
			@Override
			public String getDocumentComponentTile() {
				return IBISComplexLookupClient.getLangString("ProcessingRulePanel.Tab.SourceDocument");
			}
		};
		// The source tree can be edited and dragged from, but drops are switched off both here and
		// in the handler's canImport.
		fProcessingRuleSourcePanel.getXmlPanel().setEditable(true);
		fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setTransferHandler(new SourceDocumentTransferHandler());
		fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setDragEnabled(true);
		fProcessingRuleSourcePanel.getXmlPanel().getTreeComponent().setDrop(false);
		return fProcessingRuleSourcePanel;
	}

	protected XmlPanelWithNamespaces getSourcePanel() {
		return fProcessingRuleSourcePanel;
	}

	private Component createProcessingRuleListPanel() {
		fProcessingRuleList = new ProcessingRuleList(this){
			@Override
			public void showDetailsOfSelectedEntry(ProcessingRule selectedEntry){
				processingRuleSelectionChanged(selectedEntry);
			}
		};
		// The decorator's standard list toolbar is extended with the list's own actions for
		// testing a rule and validating all rules.
		fProcessingRuleListDecorator = new ListDecorator(fProcessingRuleList){
			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				super.addActionsToToolBar(toolBar);
				toolBar.addSeparator();
				toolBar.add(ComponentUtils.createButton(getProcessingRuleList().getTestProcessingRuleAction(), "TestProcessingRule"));
				toolBar.add(ComponentUtils.createButton(getProcessingRuleList().getValidateAllProcessingRulesAction(), "ValidateProcessingRules"));
			}
		};
		return fProcessingRuleListDecorator;
	}

	ProcessingRuleList getProcessingRuleList() {
		return fProcessingRuleList;
	}

	private Component createProcessingRuleDetailsPanel() {
		GradientTitlePanel titlePanel = new GradientTitlePanel(IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Title"));
		fProcessingRuleDetailsPanel = new ProcessingRuleDetailsPanel(this);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(titlePanel,BorderLayout.NORTH);
		panel.add(fProcessingRuleDetailsPanel, BorderLayout.CENTER);
		return panel;
	}

	private Component createResultDocumenPanel() {
		GradientTitlePanel titlePanel = new GradientTitlePanel(BasePanel.getLangString("XulResult"));
		fProcessingRuleResultPanel = new XmlPanel(BasePanel.getLangString("XulResult"));
		fProcessingRuleResultPanel.setEditable(false);
		fProcessingRuleResultPanel.setEditableItemEnable(false);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(titlePanel,BorderLayout.NORTH);
		panel.add(fProcessingRuleResultPanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Clearing the details panel first drops any rule still shown from a previous model.
	 * fModuleModel must be non-null here. Stored XML text is loaded before the stored source path,
	 * so when both are set the file opened from the path is what the source panel ends up showing.
	 */
	public void prepareComponents() {
		showProcessingRuleDetails(null);
		getProcessingRuleList().setComplexLookupModuleModel(fModuleModel);
		if(!getProcessingRuleList().getListModel().isEmpty()){
			getProcessingRuleList().setSelectedIndex(0);
		}
		if(StringUtil.isSet(fModuleModel.getXmlSource())){
			getSourcePanel().getXmlPanel().setText(fModuleModel.getXmlSource());
		}
		if(StringUtil.isSet(fModuleModel.getSourcePath())){
			getSourcePanel().getXmlPanel().open(fModuleModel.getSourcePath());
		}
	}

	/**
	 * The outgoing rule is stored before the new one is shown, otherwise edits to it would be lost
	 * on switching.
	 */
	void processingRuleSelectionChanged(ProcessingRule processingRule) {
		storeCurrentlySelectedProcessingRule();
		showProcessingRuleDetails(processingRule);
	}

	/**
	 * The model's data source list is handed over with each rule; in read-only mode the details
	 * are disabled again after every load.
	 */
	private void showProcessingRuleDetails(ProcessingRule processingRule) {
		fProcessingRuleDetailsPanel.setProcessingRule(processingRule, fModuleModel.getDataSourceList());
		if(!isEditable()){
			fProcessingRuleDetailsPanel.setEnabled(false);
		}
	}

	/**
	 * When not editable nothing is written back, so a read-only view never changes the model.
	 */
	private void storeCurrentlySelectedProcessingRule() {
		if(isEditable()){
			fProcessingRuleDetailsPanel.storeDetails(fModuleModel);
		}
	}

	public Document getSourceDocument() {
		return getSourcePanel().getXmlPanel().getDocument();
	}

	private Document getResultDocument(){
		return fProcessingRuleResultPanel.getDocument();
	}

	/**
	 * A document without a root element counts as not loaded, the same as null.
	 */
	private static boolean isDocumentRootSet (Document document) {
		return (document != null && document.getRootElement() != null);
	}
	/**
	 * Load the result document as new source or load a new source document;<br/>
	 * The user will be asked which source document should be used.
	 * @return true, if a source document is assigned to the xml panel; otherwise false.
	 */
	private boolean loadSourceFromResultOrLoadNew() {
		getSourcePanel().requestFocus();
		XmlPanel sourceXmlPanel = getSourcePanel().getXmlPanel();
		// The last result is offered as the new source only when it has a root element and the
		// user answers yes; otherwise the user is asked whether to open a file.
		if (isDocumentRootSet(getResultDocument()) && shouldLoadResultDocument()) {
			sourceXmlPanel.setDocument(getResultDocument());
			return true;
		}

		if (shouldLoadNewSourceDocument()) {
			// Background IO is switched off for this open so the document can be checked straight
			// after it returns, and the previous setting is restored afterwards.
			boolean bg = sourceXmlPanel.getIOInBackground();
			sourceXmlPanel.setIOInBackground(false);
			sourceXmlPanel.open();
			sourceXmlPanel.setIOInBackground(bg);
			return isDocumentRootSet(sourceXmlPanel.getDocument());
		}
		return false;
	}

	private boolean shouldLoadResultDocument() {
		int result = IBISMessage.getInstance().showQuestion(
				this, IBISComplexLookupClient.getLangString("ProcessingRulePanel.Question.LoadResultAsSource"));
		return (result == JOptionPane.YES_OPTION);
	}

	private boolean shouldLoadNewSourceDocument() {
		int result = IBISMessage.getInstance().showQuestion(
				this, IBISComplexLookupClient.getLangString("ProcessingRulePanel.Question.LoadSource"));
		return (result == JOptionPane.YES_OPTION);
	}

	public void saveProperties() {
		saveProperties(fModuleModel,getProcessingRuleList().getListModel().getAllEntries());
	}

	/**
	 * The module model's rule list, source path, XML text and namespaces are all overwritten from
	 * the panel's current state.
	 */
	private void saveProperties(ComplexLookupTableModel model,List<ProcessingRule> ruleList) {
		//store current details
		storeCurrentlySelectedProcessingRule();
		//get the model of all processing rules
		model.setProcessingRuleList(ruleList);
		//get the given source document
		model.setSourcePath(getSourcePanel().getXmlPanel().getFileName());
		String xml = null;
		// Text from the source panel takes precedence; only when it is null is the loaded document
		// serialised instead.
		if(getSourcePanel().getXmlPanel().getText() == null){
			//no source text given -- serialize the loaded document
			xml = getSourcePanel().getXmlPanel().getDocument().asXML();
		} else {
			xml = getSourcePanel().getXmlPanel().getText();
		}
		model.setXmlSource(xml);
		//get the namespaces used in the document
		model.setNamespaces(getSourcePanel().getNamespaces());
	}

	public boolean savePropertiesWithValidation() {
		return savePropertiesWithValidation(fModuleModel,getProcessingRuleList().getListModel().getAllEntries());
	}

	/**
	 * Saving happens before validation and regardless of its outcome, and only the details panel's
	 * rule is validated.
	 */
	protected boolean savePropertiesWithValidation(ComplexLookupTableModel model,List<ProcessingRule> ruleList){
		saveProperties(model,ruleList);
		return fProcessingRuleDetailsPanel.validateProcessingRule();
	}

	public void setComplexLookupModuleModel(ComplexLookupTableModel moduleModel) {
		fModuleModel = moduleModel;
		prepareComponents();
	}

	private boolean isEditable() {
		return fIsEditable;
	}

	/**
	 * The flag also controls storeCurrentlySelectedProcessingRule, so turning editing off stops
	 * rule edits from reaching the model; the rule list stays enabled for navigation.
	 */
	public void setEditable(boolean editable){
		fIsEditable = editable;
		fProcessingRuleDetailsPanel.setEnabled(editable);
		fProcessingRuleListDecorator.setEnabled(editable);
		fProcessingRuleResultPanel.setEnabled(editable);
		fProcessingRuleSourcePanel.setEnabled(editable);
		getProcessingRuleList().setEnabled(true); //keep the processing rule list enabled for navigation
	}

	/**
	 * Stops silently when validation fails, and shows an error when no source document can be
	 * obtained or no active rule is chosen.
	 */
	public void testProcessingRule() {
		if(!savePropertiesWithValidation()){
			return; //validation failed
		}
		boolean sourceDocumentLoaded = isDocumentRootSet(getSourceDocument());
		if(!sourceDocumentLoaded){
			sourceDocumentLoaded = loadSourceFromResultOrLoadNew();
		}
		if(sourceDocumentLoaded){
			List<ProcessingRule> ruleList = getProcessingRulesToExecute();
			if(ruleList.isEmpty()){
				String message = IBISComplexLookupClient.getLangString("ProcessingRulePanel.Error.ExecuteTest.NoActiveProcessingRule");
				IBISMessage.getInstance().showError(this, message);
				return; //no active processing rules available for test
			} else {
				//get a testmodel
				executeTest(getTestModel(ruleList));
			}
		} else {
			String message = IBISComplexLookupClient.getLangString("ProcessingRulePanel.Error.ExecuteTest.NoSourceDocument");
			IBISMessage.getInstance().showError(this, message);
		}
	}

	/**
	 * The test model is a new, separate model that receives only the rules to run, along with the
	 * same source path, XML text and namespaces.
	 */
	protected ComplexLookupTableModel getTestModel(List<ProcessingRule> processingRuleToExecute) {
		ComplexLookupTableModel testModel = new ComplexLookupTableModel();
		saveProperties(testModel, processingRuleToExecute);
		return testModel;
	}

	/**
	 * With more than one rule selected, the active ones among the selection are run without
	 * asking. Otherwise all active rules are considered: exactly one is run directly, while zero
	 * or two or more open a dialog to choose from them.
	 */
	private List<ProcessingRule> getProcessingRulesToExecute() {
		if(getProcessingRuleList().getSelectedEntryCount() > 1){
			return getActiveSelectedProcessingRules();
		} else {
			List<ProcessingRule> activePRList = getActiveProcessingRules(getProcessingRuleList().getListModel().getAllEntries());
			if(activePRList.size() == 1){
				return activePRList;
			}
			else {
				//present a list of rules to test
				TestProcessingRulesDialog dialog = new TestProcessingRulesDialog(this, activePRList);
				dialog.setVisible(true);
				// A cancelled dialog yields an empty list, which testProcessingRule reports as no
				// active rule.
				if(dialog.isCanceled()){
					return new Vector<ProcessingRule>(0);
				} else {
					return dialog.getSelectedProcessingRuleList();
				}
			}
		}
	}

	private List<ProcessingRule> getActiveSelectedProcessingRules() {
		List<ProcessingRule> selectedPRList = getProcessingRuleList().getSelectedEntries();
		return getActiveProcessingRules(selectedPRList);
	}

	/**
	 * Keeps the input order and returns an empty list when no rule is active.
	 */
	private List<ProcessingRule> getActiveProcessingRules(List<ProcessingRule> processingRules) {
		List<ProcessingRule> activeProcessingRules = new Vector<ProcessingRule>();
		for (ProcessingRule processingRule : processingRules) {
			if(processingRule.getIsActive()){
				activeProcessingRules.add(processingRule);
			}
		}
		return activeProcessingRules;
	}

	/**
	 * Test data combines the test model with the current source document and is passed to the
	 * worker thread as a compressed document string.
	 */
	private void executeTest(ComplexLookupTableModel testModel) {
		ComplexLookupTestData testData = new ComplexLookupTestData();
		testData.setComplexLookupTableModel(testModel);
		testData.setSourceDocument(getSourceDocument());

		//run the test in a worker thread
		String fileType = XmlUtil.compressDocument(DocumentHelper.createDocument(testData.asXML()), "ComplexLookupConfig");
		WorkerUtil.DocumentWorkerThread workerThread = new WorkerUtil.DocumentWorkerThread(fileType, new String[]{"ComplexLookupTest"});
		WorkerDialog progressDialog = new WorkerDialog(ComponentUtils.getDialog(this), workerThread);
		progressDialog.setWorkerName(IBISComplexLookupClient.getLangString("ProcessingRulePanel.Dialog.ExecuteTests") + "...");
		progressDialog.setWorkerInfo(null);
		// The dialog cannot be cancelled and does not display errors itself; the exception is read
		// from the worker and reported below.
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(false);
		progressDialog.show(this);

		//retrieve the results
		Document[] result = workerThread.getDocuments();
		// Only the first returned document is used; when it is null, the result panel is cleared
		// rather than left showing an earlier result.
		if (result[0] != null)
		{
			fProcessingRuleResultPanel.setDocument(result[0]);
	        fProcessingRuleResultPanel.getTreeComponent().expandRow(0);
		}
		else
		{
			fProcessingRuleResultPanel.clear();
		}
		Exception exception = workerThread.getException();
		if(exception != null){
			// An exception whose message contains "String cannot" gets a dedicated translated
			// explanation; any other exception is shown as is.
			if(exception.getMessage() != null && exception.getMessage().contains("String cannot")){
				IBISMessage.getInstance().showError(this, IBISComplexLookupClient.getLangString("XpathChangesRequired.Description"));
			}
			else{
				IBISMessage.getInstance().showError(this, exception);
			}
		}
	}

	/**
	 * The selected rule is remembered across reloading the list from the model and then handed
	 * back to the list for reselection.
	 */
	public void updateProcessingList() {
		ProcessingRule rule = getProcessingRuleList().getSelectedEntry();
		getProcessingRuleList().setProcessingRules(fModuleModel.getProcessingRuleList());
		getProcessingRuleList().reselectEntry(rule);
	}

	@Override
	public String getComponentName(){
		return "ProcessingRule";
	}
}
