/*
 * Shows the workflow's variable definitions in a table and, below it, three tools: the selected
 * variable's comment, the workflow's require-variable-filtering flag, and a search for modules on
 * the draw surface that use the selected variables. The base pane builds the panel lazily and
 * drives it through setData, save and clear as visibility and workflow events arrive. Selecting
 * rows fills the search field and runs a search, which selects every found module; the prev and
 * next buttons then step through them one at a time. The isDataBeingSet flag separates reloads
 * from user edits, so reloads do not mark the model changed.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DesignerToolWindowManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTableModel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableHelper;
import com.velnonex.ibis.configuration.workflowtool.variable.WorkflowVariableUsageLocator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class VariablesDefinitionToolPane extends WorkflowPropertiesRelatedToolPane {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(VariablesDefinitionToolPane.class);
	
	public VariablesDefinitionToolPane(DrawSurface drawSurface, WizardMode mode) {
		super(drawSurface, mode);
	}
	
	@Override
	protected void lazyConstructorInternal() {
		// The panel is built here, not in the constructor: the base lazyConstructor runs this,
		// then registers for save and property events and pushes the workflow if the pane is
		// already visible.
		final VariableDefinitionsPanel variableDefinitionsPanel = new VariableDefinitionsPanel(BasePanel.getWorkflowPanel());
		// Replacing the placeholder panel routes the base class's setData, save and clear calls
		// here; navigateToVariableLocation's cast also depends on this assignment.
		setActivePanel(variableDefinitionsPanel);
		add(variableDefinitionsPanel, BorderLayout.CENTER);
		
		// Copy-paste follows the selection of the enclosing tool window; with no such parent no
		// listener is added and copy-paste stays off as the panel constructor left it.
		DesignerToolWindowManager parentToolWindow = ComponentUtils.getParentComponent(this, DesignerToolWindowManager.class);
		
		if (parentToolWindow != null) {
			parentToolWindow.addInternalPropertyChangeListener("selected", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					Boolean selected = (Boolean)evt.getNewValue();
					
					// On selection copy-paste is turned on only in edit mode, and the comparison
					// skips enableCopyPaste when the state already matches; on deselection it is
					// always switched off.
					if (selected) {
						if (variableDefinitionsPanel.getVariableDefinitionsTable().isCopyPasteEnabled() != isModeEdit()) {
							variableDefinitionsPanel.getVariableDefinitionsTable().enableCopyPaste(isModeEdit());
						}
					} else {
						if (variableDefinitionsPanel.getVariableDefinitionsTable().isCopyPasteEnabled()) {
							variableDefinitionsPanel.getVariableDefinitionsTable().enableCopyPaste(false);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Makes the pane visible if needed, then asks the table's search action to search forward for
	 * variableName among the definitions.
	 */
	public void navigateToVariableLocation(String variableName) {
		if (!getToolWindow().isVisible()) {
			// This must run before the cast below, because until lazyConstructorInternal runs,
			// panel is still the placeholder and the cast would fail.
			callLazyConstructor();
			getToolWindow().setVisible(true);
		}
		
		VariableDefinitionsPanel variableDefinitionsPanel = (VariableDefinitionsPanel)panel;
		variableDefinitionsPanel.getVariableDefinitionsTable().getSearchRowsAction().searchForward(variableName);
	}
	
	/**
	 * Content of this pane; also serves as the WorkflowPropertiesRelatedPanel the base class feeds
	 * with the current workflow.
	 */
	public class VariableDefinitionsPanel extends JPanel implements WorkflowPropertiesRelatedPanel {

		private static final long serialVersionUID = 1L;
		
	    private final VariableDefinitionsTable variableDefinitionsTable;
		
	    private IBISJCheckBox requireVariableFilteringCB;
	    private IBISJTextField searchField;
	    
	    /**
	     * Modules found by the last doSearch; null means no search has run for the current search
	     * text, so prev and next search first.
	     */
	    private List<I_WorkflowModule> lastFoundModulesList = null;
	    /**
	     * Cursor into lastFoundModulesList for prev and next; doSearch resets it to 0.
	     */
	    private int currentFoundModulesListIndex = 0;
	    
	    /**
	     * True only while setData or clear reloads the table, so the model listener does not
	     * report the reload as an edit.
	     */
	    private boolean isDataBeingSet;
	    private IBISJTextArea commentField;
	    
		public VariableDefinitionsPanel(Component parentComponent) {
			super(new BorderLayout());
			
			variableDefinitionsTable = new VariableDefinitionsTable(parentComponent, (DrawPanelTechnicalWorkflowBase)drawSurface);
			variableDefinitionsTable.enableCopyPaste(isModeEdit());
			
			TableDecorator tableDec = new TableDecorator(variableDefinitionsTable);
			tableDec.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			
			// In view mode the decorator and the table it wraps are disabled, in addition to the
			// checkbox being disabled in createBottomPanel.
			if (!isModeEdit()) {
				tableDec.setEnabled(false);
				tableDec.setDecoratedComponentEnabled(false);
			}

			add(tableDec, BorderLayout.CENTER);
			add(createBottomPanel(), BorderLayout.SOUTH);
			
			// Copy-paste starts off in every mode; the tool window's "selected" listener turns it
			// on in edit mode.
			variableDefinitionsTable.enableCopyPaste(false);
			if (isModeEdit()) {
				// Only edit mode reports table edits to the draw surface model; reloads are
				// skipped via isDataBeingSet.
				variableDefinitionsTable.getModel().addTableModelListener(new TableModelListener() {
					@Override
					public void tableChanged(TableModelEvent e) {
						if (!isDataBeingSet) {
							drawSurface.getModel().changed();
						}
					}
				});
			}
		}
		
		public VariableDefinitionsTable getVariableDefinitionsTable() {
			return variableDefinitionsTable;
		}
		
		/**
		 * searchField exists only after createSearchPanel has run, so earlier calls have nothing
		 * to reset.
		 */
		public void resetSearchResult() {
			if (searchField == null)
				return;
			
			// Restores the normal colour after an empty search turned the text red, and drops the
			// result so the next prev or next runs a fresh search.
			searchField.setForeground(UIManager.getColor("TextField.foreground"));
			lastFoundModulesList = null;
			currentFoundModulesListIndex = 0;
		}
		
		/**
		 * Calling setSelected fires the item listener, which writes the same value back to the
		 * workflow; with no workflow the box is unticked and the listener writes nothing.
		 */
		public void resetEnableInputOutputVariablesCB() {
			if (workflow != null)
				requireVariableFilteringCB.setSelected(workflow.getVariableDefinitions().isRequireVariableFiltering());
			else
				requireVariableFilteringCB.setSelected(false);
		}
		
		/**
		 * RowLayout stacks the parts top to bottom in the order added: comment, filtering option,
		 * separator, usage search.
		 */
		private JPanel createBottomPanel() {
			JPanel bottomPanel = new JPanel(new RowLayout());
			
			// require variable filtering
			JPanel requireVariableFilteringPanel = new JPanel(new BorderLayout());
			requireVariableFilteringPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 5));
			
			JLabel requireVariableFilteringTitleLabel = new JLabel(BasePanel.getLangString("VariablePanel.RequireVariableFiltering.Title"));
			requireVariableFilteringTitleLabel.setFont(requireVariableFilteringTitleLabel.getFont()
					.deriveFont(Font.BOLD));

			requireVariableFilteringCB = IBISComponentFactory.createCheckBox(BasePanel
					.getLangString("VariablePanel.RequireVariableFiltering1"))
					.withName("RequireVariableFiltering");
			// Each toggle is written straight to the workflow's variable definitions, so save has
			// nothing to flush for this flag.
			requireVariableFilteringCB.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (workflow != null) { 
						workflow.getVariableDefinitions().setRequireVariableFiltering(requireVariableFilteringCB.isSelected());
					}
				}
			});
			requireVariableFilteringCB.setEnabled(isModeEdit());
			
			JLabel requireVariableFiltering2ndRowLabel = new JLabel(BasePanel.getLangString("VariablePanel.RequireVariableFiltering2"));
			requireVariableFiltering2ndRowLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
			
			requireVariableFilteringPanel.add(requireVariableFilteringTitleLabel, BorderLayout.NORTH);
			requireVariableFilteringPanel.add(requireVariableFilteringCB, BorderLayout.CENTER);
			requireVariableFilteringPanel.add(requireVariableFiltering2ndRowLabel, BorderLayout.SOUTH);
			// Pairs the checkbox with an info button whose balloon tip explains the option.
			requireVariableFilteringPanel.add(InfoButtonWithBalloonTip.groupComponentWithInfoButton(requireVariableFilteringCB,
					BasePanel.getLangString("VariablePanel.RequireVariableFiltering.bubbleTip")));
			
			bottomPanel.add(createCommentPanel());
			bottomPanel.add(requireVariableFilteringPanel);
			bottomPanel.add(new JSeparator());
			bottomPanel.add(createSearchPanel());
			
			return bottomPanel;
		}
		
		private JPanel createCommentPanel() {
			JLabel commentTitleLabel = new JLabel(BasePanel.getLangString("VariablePanel.Comment"));
			commentTitleLabel.setFont(commentTitleLabel.getFont().deriveFont(Font.BOLD));
			commentTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 0));
			
			commentField = IBISComponentFactory.createTextArea()
					.withName("VariableComment");
			// The field is read-only; 10 rows is only the starting height, and the row count is
			// changed to 5 once a comment is shown.
			commentField.setRows(10);
			commentField.setEditable(false);
			final JPanel commentPanel;
			commentPanel = new JPanel(new BorderLayout());
			
			final JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			
			// Shows the comment of the first selected row; rows without a comment hide the whole
			// comment panel so it takes no space.
			variableDefinitionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Adjusting events and empty selections, such as when the table is cleared by
					// setData(null), are ignored, so the last comment stays until a row is chosen.
					if (e.getValueIsAdjusting() 
							|| variableDefinitionsTable.getSelectedRowCount() == 0) { //ignore when the table gets cleared
						return;
					}
					VariableDefinitionsTableModel tableModel = (VariableDefinitionsTableModel)variableDefinitionsTable.getModel();
					VariableDefinition varDef = tableModel.getRow(variableDefinitionsTable.getSelectedRow());
					if (StringUtil.isNotSet(varDef.getComment())) {
						commentPanel.setVisible(false);
						commentTitleLabel.setVisible(false);
						scroll.setEnabled(false);
					} else {
						commentPanel.setVisible(true);
						commentTitleLabel.setVisible(true);
						commentField.setText(varDef.getComment());
						commentField.setLineWrap(true);
						commentField.setWrapStyleWord(true);
						commentField.setRows(5);
						// The text area is placed in the scroll pane only here, so the pane stays
						// empty until a row with a comment is selected.
						scroll.setViewportView(commentField);
					}
				}
			});
			commentPanel.add(scroll);
			commentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			// The title sits at NORTH, and the scroll pane, added first without a constraint,
			// takes CENTER.
			commentPanel.add(commentTitleLabel, BorderLayout.NORTH);
			return commentPanel;
		}
		
		private JPanel createSearchPanel() {
			JPanel searchPanel = new JPanel(new BorderLayout());
			searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 5));
			
			JLabel searchTitleLabel = new JLabel(BasePanel.getLangString("VariablePanel.ShowUsage"));
			searchTitleLabel.setFont(searchTitleLabel.getFont().deriveFont(Font.BOLD));
			searchTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
			
			// Constraints are matched to the four children in order: icon fixed, search field
			// filling the width, prev and next buttons fixed.
			ListLayout listLayout = new ListLayout(ListLayout.FIX, ListLayout.FILL, ListLayout.FIX, ListLayout.FIX);
			listLayout.setHgap(2);

			JPanel searchFieldPanel = new JPanel(listLayout); 

			// icon
			searchFieldPanel.add(new JLabel(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH)));
			
			// text field
			searchField = IBISComponentFactory.createTextField()
					.withName("SearchField");
			searchField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						doSearch();
					}
				}
			});
			// Every edit of the text drops the previous result, so the found modules always belong
			// to the text now shown.
			searchField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) { resetSearchResult(); }
				@Override
				public void insertUpdate(DocumentEvent e) { resetSearchResult(); }
				@Override
				public void removeUpdate(DocumentEvent e) { resetSearchResult(); }
			});
			searchFieldPanel.add(searchField);
			
			// prev
			IBISJButton searchPrevButton = IBISComponentFactory
					.createButton(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT))
					.withName("SearchPrevious");
			searchPrevButton.setMargin(new Insets(0, 0, 0, 0));
			searchPrevButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Without a current result a search runs first, then the module before the
					// cursor is selected alone on the draw surface.
					if (lastFoundModulesList == null) {
						doSearch();
					}
					VariableHelper.selectModules(drawSurface, Arrays.asList(getPrevSearchResult()));
				}
			});
			searchFieldPanel.add(searchPrevButton);

			// next
			IBISJButton searchNextButton = IBISComponentFactory
					.createButton(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT))
					.withName("SearchNext");
			searchNextButton.setMargin(new Insets(0, 0, 0, 0));
			searchNextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same as prev but steps forward; right after doSearch the cursor is 0, so the
					// first click selects the second found module.
					if (lastFoundModulesList == null) {
						doSearch();
					}
					VariableHelper.selectModules(drawSurface, Arrays.asList(getNextSearchResult()));
				}
			});
			searchFieldPanel.add(searchNextButton);
			
			// calculate searchField preferred size
			searchField.setPreferredSize(new Dimension(0, searchNextButton.getMinimumSize().height));
			
			// Selecting variables runs a usage search for them: the names of all selected rows are
			// joined with ", ", e.g. rows "a" and "b" give "a, b".
			variableDefinitionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting() 
							|| variableDefinitionsTable.getSelectedRowCount() == 0) { //ignore when the table gets cleared
						return;
					}
					VariableDefinitionsTableModel tableModel = (VariableDefinitionsTableModel)variableDefinitionsTable.getModel();
					List<VariableDefinition> rowObjects = tableModel.getRows(variableDefinitionsTable.getSelectedRows());
					
					StringBuilder searchStringBuilder = new StringBuilder();
					for (Iterator<VariableDefinition> iterator = rowObjects.iterator(); iterator.hasNext();) {
						VariableDefinition varDef = iterator.next();
						searchStringBuilder.append(varDef.getName());
						if (iterator.hasNext()) {
							searchStringBuilder.append(", ");
						}
					}
					// setText triggers the document listener and clears the old result before
					// doSearch fills a new one.
					searchField.setText(searchStringBuilder.toString());
					doSearch();
				}
			});
			
			// assemble
			searchPanel.add(searchTitleLabel, BorderLayout.NORTH);
			searchPanel.add(searchFieldPanel, BorderLayout.CENTER);
			
			return searchPanel;
		}
		
		/**
		 * Wraps to the start after the last entry; with 3 modules and cursor 2, the cursor becomes
		 * -1, then is pre-incremented to 0, giving the first module. Returns null when nothing was
		 * found.
		 */
		private I_WorkflowModule getNextSearchResult() {
			if (lastFoundModulesList == null || lastFoundModulesList.isEmpty()) {
				return null;
			}
			
			if (currentFoundModulesListIndex >= lastFoundModulesList.size()-1) {
				currentFoundModulesListIndex = -1;
			}
			
			return lastFoundModulesList.get(++currentFoundModulesListIndex);
		}
		
		/**
		 * Wraps to the end before the first entry; with 3 modules and cursor 0, the cursor becomes
		 * 3, then is pre-decremented to 2, giving the last module.
		 */
		private I_WorkflowModule getPrevSearchResult() {
			if (lastFoundModulesList == null || lastFoundModulesList.isEmpty()) {
				return null;
			}
			
			if (currentFoundModulesListIndex == 0) {
				currentFoundModulesListIndex = lastFoundModulesList.size();
			}
			
			return lastFoundModulesList.get(--currentFoundModulesListIndex);
		}
		
		/**
		 * Finds the modules that use any of the comma-separated names in the search field, selects
		 * all of them on the draw surface, and turns the text red when none are found.
		 */
		private void doSearch() {
			resetSearchResult();
			
			// Without a workflow the result stays null, so prev and next get no module.
			if (workflow == null) {
				return;
			}
			
            List<String> variableNames = StringUtil.explode(",", searchField.getText(), true);
            WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator((DrawPanelTechnicalWorkflowBase)drawSurface, workflow);
            lastFoundModulesList = usageLocator.getModulesWithVariableUsage(variableNames);
            
            VariableHelper.selectModules(drawSurface, lastFoundModulesList);
            
            if (lastFoundModulesList.isEmpty()) {
            	searchField.setForeground(Color.RED);
            }
            
            // The cursor starts at the first entry, which the selection above already includes.
            currentFoundModulesListIndex = 0;
		}
		
		@Override
		public void clear() {
			// The flag is reset in finally so a failure during reload cannot leave table edits
			// unreported afterwards.
			isDataBeingSet = true;
			try {
				variableDefinitionsTable.setData(null);
				resetSearchResult();
				resetEnableInputOutputVariablesCB();
			} finally {
				isDataBeingSet = false;
			}
		}
		
		@Override
		public void save() {
			
		}
		
		/**
		 * Reloads the table from the workflow (null empties it), clears any search result and
		 * syncs the checkbox, all without marking the model changed.
		 */
		@Override
		public void setData(I_Workflow workflow) {
			isDataBeingSet = true;
			try {
				variableDefinitionsTable.setData(workflow);
				resetSearchResult();
				resetEnableInputOutputVariablesCB();
			} finally {
				isDataBeingSet = false;
			}
		}

	}
	
	
}
