/*
 * A single global search window: the user types text, ticks the areas to search, and presses the
 * search button or Enter. The action listener checks the text, works out a search type and lists
 * the ticked areas. A worker thread under a cancellable progress dialog asks the server and fills
 * the shared results map. Afterwards one table tab is built per result key, each with its own
 * columns and a count in its title, and the status line shows the total. A static field holds the
 * one window, and it is rebuilt only when missing or cancelled.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.server.globalsearch.GlobalSearchUtils;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.bounce.ResizingFlowLayout;

/**
 * GlobalSearch results Dialog
 * 
 */
public class GlobalSearchResultsDialog extends AbstractFrame {
	/**
	 * Shared logger for the class, used when a search fails.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalSearchResultsDialog.class);
	private IBISJTabbedPane tabbedPane;
	private IBISJPanel searchAreaPanelMain;
	private IBISJPanel searchAreasPanel;
	private IBISJPanel searchButtonPanel;
	private IBISJPanel searchPanel;
	private DialogPanel searchCriteriaPanel;
	private IBISJPanel searchResultsPanel;
	private IBISJPanel searchStatusPanel;
	private IBISJTextField searchTextField;
	private IBISJCheckBox selectAllCheckbox;
	private IBISJCheckBox repositoryCheckBox;
	private IBISJCheckBox diagramCheckBox;
	private IBISJCheckBox moduleEditorCheckBox;
	private IBISJCheckBox variablesCheckBox;
	private IBISJCheckBox modulePropertiesCheckbox;
	private IBISJCheckBox contentCheckbox;
	private IBISJCheckBox tagCheckbox;
	private IBISJCheckBox reportCheckbox;
	private IBISJCheckBox variableMappingCheckbox;
	private List<String> searchAreas;
	private short searchType;
	/**
	 * Written by the worker thread and read on the event thread once the progress dialog returns.
	 * As a TreeMap it orders tabs by area key, not by checkbox order. For example, "Designer"
	 * comes before "Diagram Content", and "Variable Mapping" comes before "Variables".
	 */
	private Map<String, List<? extends GlobalSearchResult>> listOfResults = new TreeMap<>();
	/**
	 * Tab title pattern of label and count, e.g. a Tags tab with 3 hits reads "<Tags label> (3)".
	 */
	private static final String RESULT_COUNT_TAB_FORMAT="%s (%d)";
	private TotalSearchResultsStatusLineBar statusLineBar;
	private GlobalSearchActionListener globalSearchActionListener = new GlobalSearchActionListener();
	/**
	 * Holds the single window that openNonModalDialog reuses, so a reopened window keeps its last
	 * text, ticks and results.
	 */
	private static GlobalSearchResultsDialog globalSearchResultsDialog;

	public GlobalSearchResultsDialog(Frame owner, Image iconImage) {
		// The false flag is passed straight to AbstractFrame. The window is opened with setVisible
		// and not by a blocking call.
		super(owner, false);
		this.setIconImage(iconImage);
		buildDialog();
	}

	@Override
	protected void buildDialog() {
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.titlePanel = createTitlePane(), BorderLayout.NORTH);
		// Must run before createInputPane, which adds the search listener to okButton and places
		// okButton in its own panel; reversing the order would use a button that does not exist
		// yet.
		createButtons();
		this.getContentPane().add(this.inputPane = createInputPane(), BorderLayout.CENTER);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setDialogTitle(getDialogTitle());
		showTitlePanelIfDescriptionIsSet();
		// searchTextField exists only after createInputPane, so focus is requested last.
		// getFirstFocusComponent returns null, so this is where first focus is set.
		this.requestFocus(searchTextField);
	}

     /*
     * show GlobalSearch dialog
     */
      public static void openNonModalDialog() {
		// Reduces to "no window yet or the last one was cancelled". Otherwise the same instance is
		// just shown again, with its state intact.
		if (globalSearchResultsDialog == null || (globalSearchResultsDialog != null && globalSearchResultsDialog.isCanceled())) {
			globalSearchResultsDialog = new GlobalSearchResultsDialog(BasePanel.myIBISConfigurationSuite,
					BasePanel.myIBISConfigurationSuite.getIconImage());
			// The window size is fixed here, not computed from content.
			globalSearchResultsDialog.setSize(new Dimension(1050, 670));
			globalSearchResultsDialog.setLocationRelativeToOwner();
			globalSearchResultsDialog.setVisible(true);
		} else {
			globalSearchResultsDialog.setVisible(true);
		}
	}

	@Override
	protected JComponent createInputPane() {
		searchCriteriaPanel = new DialogPanel();

		// creating panel for Search String
		this.searchTextField = IBISComponentFactory.createTextField("", 30).withName("GlobalSearchText");
		// Pressing Enter in the field runs the same listener as the search button, so the same
		// guards apply.
		this.searchTextField.addActionListener(globalSearchActionListener);

		// creating checkbox for select all
		this.selectAllCheckbox = IBISComponentFactory
				.createCheckBox(getLangString("SelectAll"), true)
				.withName("selectAllSearchAreas");
		// Copies the select-all state to every checkbox in searchAreasPanel, including select-all
		// itself. Unticking disables the search button. Ticking enables it only when text is
		// present.
		this.selectAllCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (Component width : searchAreasPanel.getComponents()) {
					if (width instanceof IBISJCheckBox) {
						((IBISJCheckBox) width).setSelected(selectAllCheckbox.isSelected());
					}
				}
				if (!selectAllCheckbox.isSelected())
					okButton.setEnabled(false);
				else if (StringUtil.isSet(searchTextField.getText()))
					okButton.setEnabled(true);
			}
		});
		// Shared by all nine area checkboxes. Unticking any area clears select-all, but ticking
		// the last one again does not set select-all back.
		ActionListener checkBoxlistener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The cast holds because this listener is attached only to area checkboxes.
				if (selectAllCheckbox.isSelected() && !((IBISJCheckBox) e.getSource()).isSelected()) {
					selectAllCheckbox.setSelected(false);
				}
				// The button state is then worked out again from all the ticks and the text.
				enableSearchButtonForSearchCriteria(e);
			}

		};
		this.repositoryCheckBox = IBISComponentFactory.createCheckBox(getLangString("Search.SearchQueryPanel.SearchTargetRepository"),true)
				.withName("selectRepository");
		repositoryCheckBox.addActionListener(checkBoxlistener);

		this.diagramCheckBox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Designer"), true)
				.withName("selectDesigner");
		diagramCheckBox.addActionListener(checkBoxlistener);

		this.moduleEditorCheckBox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Modules"), true)
				.withName("selectModuleEditor");
		moduleEditorCheckBox.addActionListener(checkBoxlistener);

		this.variablesCheckBox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Variables"),true)
				.withName("selectVariables");
	    variablesCheckBox.addActionListener(checkBoxlistener);

		this.modulePropertiesCheckbox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.ModuleProperties"),true)
				.withName("selectModuleProperties");
		modulePropertiesCheckbox.addActionListener(checkBoxlistener);

		this.contentCheckbox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.DiagramContent"), true)
				.withName("selectDiagramContent");
		contentCheckbox.addActionListener(checkBoxlistener);

		this.tagCheckbox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Tags"),true)
				.withName("selectTags");
		tagCheckbox.addActionListener(checkBoxlistener);

		this.reportCheckbox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Reports"), true)
				.withName("selectedReports");
		reportCheckbox.addActionListener(checkBoxlistener);

		this.variableMappingCheckbox = IBISComponentFactory.createCheckBox(getLangString("GlobalSearch.Variable.Mapping"),true)
				.withName("selectVariableMapping");
		variableMappingCheckbox.addActionListener(checkBoxlistener);

		// Row one of the criteria panel is the text field, and row two is the area checkboxes with
		// the search button.
		this.searchCriteriaPanel.addAsRow(this.searchTextField);
		searchAreaPanelMain = IBISComponentFactory.createPanel(new BorderLayout()).withName("searchAreaPanelMain");
		searchAreasPanel = IBISComponentFactory.createPanel(new ResizingFlowLayout(FlowLayout.LEFT, 0, -4))
				.withName("searchAreasPanel");
		searchButtonPanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 3, 8)).
				withName("searchButtonPanel");

		// The add order sets the on-screen order of the checkboxes; it does not affect the order
		// of result tabs.
		searchAreasPanel.add(this.selectAllCheckbox);
		searchAreasPanel.add(this.diagramCheckBox);
		searchAreasPanel.add(this.contentCheckbox);
		searchAreasPanel.add(this.moduleEditorCheckBox);
		searchAreasPanel.add(this.modulePropertiesCheckbox);
		searchAreasPanel.add(this.reportCheckbox);
		searchAreasPanel.add(this.repositoryCheckBox);
		searchAreasPanel.add(this.variablesCheckBox);
		searchAreasPanel.add(this.tagCheckbox);
		searchAreasPanel.add(this.variableMappingCheckbox);

		searchAreaPanelMain.add(searchAreasPanel, BorderLayout.NORTH);

		// okButton carries the "Search" label from getOkButtonLabelKey and starts the search.
		okButton.addActionListener(globalSearchActionListener);
		Document searchTextAsDocument = searchTextField.getDocument();
		// The constructor also sets the first button state. The field was created with "", so the
		// check starts against that empty text.
		SearchButtonStateController searchButtonStateController = new SearchButtonStateController(okButton);
		searchTextAsDocument.addDocumentListener(searchButtonStateController);

		searchButtonPanel.add(okButton);

		searchAreaPanelMain.add(searchButtonPanel, BorderLayout.CENTER);

		this.searchCriteriaPanel.addAsRow((searchAreaPanelMain));
		// creating panel for Search Results and adding tabbedPane to this panel
		this.searchResultsPanel = IBISComponentFactory.createPanel(new BorderLayout())
														.withName("GlobalSearchResultPanel");
		// Kept hidden until a search finishes, and hidden again while each new search runs.
		this.tabbedPane = IBISComponentFactory.createTabbedPane(1, 1).withName("GlobalSearchResultsTabbedPane");
		this.tabbedPane.setVisible(false);
		searchResultsPanel.add(this.tabbedPane, BorderLayout.CENTER);

		// Creating panel for searchCriteriaPanel and SearchResultsPanel
		this.searchPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("mainInputPanel");
		this.searchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		this.searchPanel.add(searchCriteriaPanel, BorderLayout.NORTH);
		this.searchPanel.add(searchResultsPanel, BorderLayout.CENTER);

		searchStatusPanel = IBISComponentFactory.createPanel(new BorderLayout())
				.withName("TotalSearchResultsStatusPanel");
		searchStatusPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		// The status line shows the total hit count after each search.
		searchStatusPanel.add(this.statusLineBar = new TotalSearchResultsStatusLineBar());
		this.searchPanel.add(searchStatusPanel, BorderLayout.SOUTH);

		return this.searchPanel;
	}

    /**
	 * disables the search button
	 * when no search area is
	 * selected or the search
	 * text is empty
	 */
	private void enableSearchButtonForSearchCriteria(ActionEvent e) {
		// Starts disabled and enables only if at least one box is ticked and the text is set. The
		// event argument is not read.
		okButton.setEnabled(false);
		if ((selectAllCheckbox.isSelected() ||
			repositoryCheckBox.isSelected() ||
			diagramCheckBox.isSelected() || moduleEditorCheckBox.isSelected() || variablesCheckBox.isSelected()
			|| modulePropertiesCheckbox.isSelected() || contentCheckbox.isSelected() || tagCheckbox.isSelected() || reportCheckbox.isSelected() || variableMappingCheckbox.isSelected())
				&& StringUtil.isSet(searchTextField.getText())) {
			okButton.setEnabled(true);
		}
	}

    /**
	 * updates Table and removes all tabs
	 * add them again if result is available
	 * for each populated result add a new tab
	 */
	private void updateGlobalSearchResults() {
		// Every tab is dropped and rebuilt from listOfResults. A cancelled or failed search
		// therefore shows the previous results again.
		this.tabbedPane.removeAll();
		this.tabbedPane.setVisible(true);
		int totalCount = 0;
		// One tab per key present in the map, not per ticked area. An area the server left out
		// gets no tab.
		for (Map.Entry<String, List<? extends GlobalSearchResult>> mapEntry : listOfResults
																				.entrySet()) {
			String mapEntryKey = mapEntry.getKey();
			// Only Repository results label the owner column as a path. Every other area uses the
			// owner label.
			String ownerColumnName = "Repository".equals(mapEntryKey) ? getLangString("RepositoryContentTabDetailsViewPathRow")
					: getLangString("is_owner");
			GlobalSearchResultsTableModel globalSearchResultsTableModel = getGlobalSearchResultsTableModel(
					mapEntryKey, ownerColumnName);
			// Unchecked cast from the wildcard list so the rows can be appended to the table
			// model.
			List<GlobalSearchResult> value = (List<GlobalSearchResult>) mapEntry.getValue();
			globalSearchResultsTableModel.appendRows(value);

			// A null list counts as zero, e.g. Module with 2, Tags with 3 and one null list gives
			// a total of 5.
			int size = value == null ? 0 : value.size();
			totalCount += size;
			addTab(mapEntryKey, size, globalSearchResultsTableModel);
		}
      
		statusLineBar.update(String.format(getLangString("GlobalSearch.totalResults"),totalCount));
		// Revalidate so the rebuilt tabs are laid out again.
		this.searchResultsPanel.revalidate();
	}

	/**
	 * Chooses column headers by area key. Designer and any key not listed fall through to the
	 * three-column default. The owner column is not always in the same place: third for Variables
	 * and Tags, last for Module Properties and Variable Mapping. Variable Mapping has seven
	 * columns.
	 */
	private GlobalSearchResultsTableModel getGlobalSearchResultsTableModel(String mapEntryKey, String ownerColumnName) {
		GlobalSearchResultsTableModel globalSearchResultsTableModel;
		if("Variables".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("PropertyMapping.TitleSystem"),
					getLangString("VariableType"), ownerColumnName,
					getLangString("is_workflowName") });
		} else if("Module Properties".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("PropertyMapping.TitleModule"),
					getLangString("PropertyValue"), getLangString("ModuleName"),
					getLangString("ModuleType"),ownerColumnName});
		} else if("Diagram Content".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("GlobalSearch.DiagramContent.Name"),
					getLangString("GlobalSearch.DiagramContent.Element.Type"),ownerColumnName,
					getLangString("GlobalSearch.header.diagramname"),
					getLangString("GlobalSearch.header.diagramtype") });
		} else if("Tags".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("GlobalSearch.Tags.ObjectName"),
					getLangString("GlobalSearch.Tags.ObjectType"),
					ownerColumnName,
					getLangString("GlobalSearch.Tags.TaggedObject"),
					getLangString("TagVersion")});
		} else if("Module".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("WFName"),
					getLangString("is_moduleType"),
					ownerColumnName});
		}else if("Reports".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("WFName"),
					getLangString("ChartType"),
					ownerColumnName});
		}else if("Repository".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("WFName"),
					getLangString("FileType"),
					ownerColumnName});
		}else if("Variable Mapping".equals(mapEntryKey)){
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("Source"),
					getLangString("GlobalSearch.Source.Type"),
					getLangString("Target"),
					getLangString("GlobalSearch.Target.Type"),
					getLangString("is_moduleName"),
					getLangString("GlobalSearch.header.diagramname"),
					ownerColumnName});
		} else {
			globalSearchResultsTableModel = new GlobalSearchResultsTableModel(new String[] {
					getLangString("WFName"),
					getLangString("GlobalSearch.header.diagramtype"),
					ownerColumnName });
		}
		return globalSearchResultsTableModel;
	}

	private void addTab(String searchScope, int resultCount, GlobalSearchResultsTableModel globalSearchResultsTableModel) {
		// Each tab gets its own table keyed by area, wrapped in a TableDecorator inside a panel
		// named after the area, e.g. "GlobalSearchResultsPanelTags".
		final GlobalSearchResultsTable globalSearchResultsTable = new GlobalSearchResultsTable(searchScope,globalSearchResultsTableModel);
		TableDecorator searchResultsDecorator = new TableDecorator(globalSearchResultsTable);
		IBISJPanel tabPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("GlobalSearchResultsPanel"+searchScope);
		tabPanel.add(searchResultsDecorator);
		tabbedPane.addTab(getTabName(searchScope, resultCount), tabPanel);
	}

	/**
	 * Uses the same language keys as the checkbox labels, so tab and checkbox read alike. An
	 * unknown key is shown as the raw key. Example: "Variables" with 12 hits becomes "<Variables
	 * label> (12)".
	 */
	private String getTabName(String tabNameKey, int resultCount) {
		String result = "";
		switch (tabNameKey) {
		case "Designer":
			result = getLangString("GlobalSearch.Designer");
			break;
		case "Module":
			result = getLangString("GlobalSearch.Modules");
			break;
		case "Module Properties":
			result = getLangString("GlobalSearch.ModuleProperties");
			break;
		case "Repository":
			result = getLangString("Search.SearchQueryPanel.SearchTargetRepository");
			break;
		case "Variables":
			result = getLangString("GlobalSearch.Variables");
			break;
		case "Diagram Content":
			result = getLangString("GlobalSearch.DiagramContent");
			break;
		case "Tags":
			result = getLangString("GlobalSearch.Tags");
			break;
		case "Reports":
			result = getLangString("GlobalSearch.Reports");
			break;
		case "Variable Mapping":
			result = getLangString("GlobalSearch.Variable.Mapping");
			break;
		default:
			result = tabNameKey;
			break;
		}
		return String.format(RESULT_COUNT_TAB_FORMAT,result,resultCount);
	}

    /**
     * Runs on the worker thread. The map starts empty, so an empty area list replaces the old
     * results with nothing. A failed call keeps the old results and shows the error.
     */
    private void getSearchResultsFromServer() {
		// Filled only on success and copied into the sorted field afterwards, so the field is
		// never left half-filled.
		Map<String, List<? extends GlobalSearchResult>> tempResults = new HashMap<>(); 
		// A new client is built for each search from the current user's name, client UID and
		// additional user group.
		GlobalSearchClient client = new GlobalSearchClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());	
		try {
			// The text is split according to the search type chosen in the action listener, then
			// escaped, before it is sent.
			String[] searchTexts = GlobalSearchUtils.extractSearchTexts(searchTextField.getText(), searchType);
			String[] searchTextsUpdated = GlobalSearchUtils.escapeSpecialCharacter(searchTexts);
			if (!searchAreas.isEmpty()) {
				tempResults = client.search(searchTextsUpdated, searchAreas, this.searchType);
			}
		} catch (VelnonexException ex) {
			// Server errors are traced and shown to the user; the previous results stay.
			Tracer.debug("Exception while getting search results", ex);
			// Runs on the worker thread, so the error dialog is passed to the event thread.
			SwingUtilities.invokeLater(() -> IBISMessage.getInstance().showError(ex));
			return;
		}
		// The worker is interrupted when the progress dialog's cancel button was pressed. Clear
		// followed by putAll drops areas that the new result no longer holds.
		if (! Thread.currentThread().isInterrupted()) {
			// results of a cancelled search are discarded
			listOfResults.clear();
			listOfResults.putAll(tempResults);
		}
	}

	@Override
	public String getComponentName() {
		return "GlobalSearchDialog";
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("GlobalSearch.description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("GlobalSearch");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		return false;
	}

	@Override
	protected String getOkButtonLabelKey() {
		// Language key that labels the inherited OK button as the search button.
		return "Search";
	}

	@Override
	protected String getOkButtonLabelMnemonicKey() {
		// An empty key means the search button has no mnemonic key.
		return "";
   }

	/**
	 * Runs a search on the event thread: checks guards, sets the search type and area list, shows
	 * the progress dialog, then rebuilds the tabs.
	 */
	private class GlobalSearchActionListener implements ActionListener {
		/**
		 * Set for the length of one search and reset in finally, so a second trigger during a
		 * search returns at once.
		 */
		private boolean currentSearchInProgress=false;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Enter in the text field reaches this listener even when the button is disabled, so
			// the button state is checked here too.
			if(!okButton.isEnabled()) {
				return;
			}
			if(currentSearchInProgress) {
				return;
			}
			if(!StringUtil.isSet(searchTextField.getText())) {
				return;
			}
			currentSearchInProgress=true;
			try {
				// The search type comes from the raw text. A validation failure throws
				// VelnonexException, which is shown to the user below.
				searchType = GlobalSearchUtils.validateTextAndGetSearchType(searchTextField.getText());
                String searchText =searchTextField.getText();
				// escaped special characters in the search text force a plain string search
				if(searchText.contains("\\&") || searchText.contains("\\+") || searchText.contains("\\!") || searchText.contains("\\*")) {
					searchType = 0;
				}
				tabbedPane.setVisible(false);
				// A new list for each search, read by the worker thread through this field. Its
				// order follows the checkbox checks below, not the tab order.
				searchAreas = new ArrayList<>();
				if (diagramCheckBox.isSelected()) {
					searchAreas.add("Designer");
				}
				if (moduleEditorCheckBox.isSelected()) {
					searchAreas.add("Module");
				}
				if (modulePropertiesCheckbox.isSelected()) {
					searchAreas.add("Module Properties");
				}
				if (repositoryCheckBox.isSelected()) {
					searchAreas.add("Repository");
				}
				if (variablesCheckBox.isSelected()) {
					searchAreas.add("Variables");
				}
				if (contentCheckbox.isSelected()) {
					searchAreas.add("Diagram Content");
				}
				if (tagCheckbox.isSelected()) {
					searchAreas.add("Tags");
				}
				if (reportCheckbox.isSelected()) {
					searchAreas.add("Reports");
				}
				if (variableMappingCheckbox.isSelected()) {
					searchAreas.add("Variable Mapping");
				}
				// The worker only fetches data. All Swing updates happen here after the progress
				// dialog returns.
				IBISWorkerThread searchThread = new IBISWorkerThread() {
					@Override
					public void run() {
						getSearchResultsFromServer();
					}
				};
				WorkerDialog progressDialog = new WorkerDialog( GlobalSearchResultsDialog.this,searchThread);
				progressDialog.setWorkerName(getLangString("Search.SearchPanel.SearchInProgessText"));
				progressDialog.setWorkerInfo(null);
				// Cancellable, so the cancel check below can interrupt the worker.
				progressDialog.setCancelable(true);
				progressDialog.setDisplayError(true);
				progressDialog.show(GlobalSearchResultsDialog.this.getInputPane());
				// After a cancel the worker is interrupted, and updateGlobalSearchResults still
				// runs and shows whatever listOfResults holds.
				if (progressDialog.isCancelButtonPressed()) {
					/*
					 * if cancel button is pressed, interrupt the child thread and exit progressDialog
					 */
					searchThread.interrupt(); //set interrupt to true
				}
				updateGlobalSearchResults();
				currentSearchInProgress=false;
			}
			catch (VelnonexException e1) {
				Tracer.debugf(" Error when performing search operation");
				IBISMessage.getInstance().showError(e1);
				return ;
			}
            finally {
            	// Runs on every exit path, including the early return in the catch block.
            	currentSearchInProgress=false;
            }
		}
	}
    
    /**
     * Updates the search button on each text edit. Checkbox clicks are handled by the listeners in
     * createInputPane instead.
     */
    private class SearchButtonStateController implements DocumentListener {
        JButton button;

        SearchButtonStateController(JButton button) {
            // Uses the parameter, because the field is assigned only on the next line.
            button.setEnabled(StringUtil.isSet(searchTextField.getText()));
            this.button = button;
        }
 
        @Override
        public void changedUpdate(DocumentEvent e) {
            disableIfEmpty();
        }
 
        @Override
        public void insertUpdate(DocumentEvent e) {
        	disableIfEmpty();
        }
  
        @Override
        public void removeUpdate(DocumentEvent e) {
        	disableIfEmpty();
        }
 
        public void disableIfEmpty() {
        	// Enables the button first, then disables it if no area is ticked or the trimmed text
        	// is not set.
        	button.setEnabled(true);
            if((!selectAllCheckbox.isSelected() &&
			!repositoryCheckBox.isSelected() &&
			!diagramCheckBox.isSelected() && !moduleEditorCheckBox.isSelected() 
			&& !variablesCheckBox.isSelected() && !modulePropertiesCheckbox.isSelected()
			&& !contentCheckbox.isSelected() && !tagCheckbox.isSelected() && !reportCheckbox.isSelected() && !variableMappingCheckbox.isSelected())
					|| !StringUtil.isSet(searchTextField.getText().trim())) {
				button.setEnabled(false);
			}
        }
    }
	@Override
	public String getHelpIdentifier() {
		return "Workbench.Global.Search";
	}
}
