/*
 * A frame that lists the per-item results of one remote comparison in a sortable table, with All,
 * Same and Different radio buttons filtering the rows. openModalDialog constructs it, and the
 * constructor stores the result and input data before buildDialog, because createInputPane reads
 * both. Each radio listener keeps the full result list, filters it by testing local against remote
 * values with equals, and passes the subset to updateResultTable. That method builds a new model
 * and sorter and installs them in the table it finds by position inside peInfoPanel. Library
 * results get an extra blank leading column.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class CompareDetailResultDialog extends AbstractFrame{

	/* Tracer */
    private final static IBISTracer Tracer = IBISTracer.getTracer( CompareDetailResultDialog.class );

	/**
	 * Set by createInputPane. updateResultTable expects its second child to hold the table
	 * decorator at its top-left point, so the order of the addAsRow calls matters.
	 */
	private DialogGroupPanel peInfoPanel;
	
	/**
	 * The listeners capture this result's list when the input pane is built, so replacing it later
	 * through the setter changes neither the table nor the filters.
	 */
	private CompareResult compareResult;
	
	/**
	 * Supplies the server name used as the remote column header, and is handed to the table.
	 */
	private final CompareInputData compareInputData;
	
	/**
	 * Header of the local-value column.
	 */
	private static final String SOURCE = "Source";
	
	/**
	 * Fields must be assigned before buildDialog, because createInputPane and getDialogTitle read
	 * them.
	 */
	public CompareDetailResultDialog(Component parent, Image iconImage, CompareResult compareResult, CompareInputData compareInputData){
		super(parent,false);
		this.compareResult = compareResult;
		this.compareInputData = compareInputData;
		setIconImage(iconImage);
		buildDialog();
		setTitle(getDialogTitle());
		setResizable(true);
		
	}
		
  	@Override
  	protected String getDialogTitle() {
  		// Also used as the header of the group panel in createInputPane.
  		return compareResult.getCompareName();
  	}
  	
  	@Override
  	protected String getDialogDescription() {
  		return getLangString(CompareConstants.COMPARE_DETAIL_DIALOG_DESCRIPTION);
  	}
	
  	@Override
  	protected JComponent getFirstFocusComponent() {
  		return null;
  	}
  	
  	@Override
	protected boolean validateDialog() {
		// Nothing is editable, so the dialog always validates.
		return true;
	}
  	
  	@Override
  	protected JComponent createButtonPane() {
  		// Replaces the inherited OK action and button with new ones; the only button shown is OK.
  		okAction = new OkAction();
  		okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
  		return new DialogButtonsPanel(okButton);
  	}
  	
  	@Override
  	protected JComponent createInputPane() {
  		
  		peInfoPanel = new DialogGroupPanel(getDialogTitle());
  		peInfoPanel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
		IBISJPanel compareRadioButtonPanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT,0,5)).withName("CompareDetailRadioButtonPanel");
		IBISJRadioButton allRadio = IBISComponentFactory.createRadioButton(getLangString("compare.all")).withName("allResult");
		IBISJRadioButton sameRadio = IBISComponentFactory.createRadioButton(getLangString("compare.same")).withName("sameResult");
		IBISJRadioButton diffRadio = IBISComponentFactory.createRadioButton(getLangString("compare.diff")).withName("diffResult");
		ComponentUtils.group(allRadio, sameRadio, diffRadio);
		// All three listeners share the same unfiltered list captured here.
		allRadio.addActionListener( new AllCompareListener(compareResult.getCompareResults()) );
		sameRadio.addActionListener( new SameCompareListener(compareResult.getCompareResults()) );
		diffRadio.addActionListener(new DiffCompareListener(compareResult.getCompareResults()));
		compareRadioButtonPanel.add(allRadio);
		compareRadioButtonPanel.add(sameRadio);
		compareRadioButtonPanel.add(diffRadio);
		// setSelected raises no ActionEvent, so the first rows come from the model filled below,
		// not from AllCompareListener.
		allRadio.setSelected(true);
		peInfoPanel.addAsRow(compareRadioButtonPanel);
  		
  		String[] columns;
		// Only the first element decides the layout: a list beginning with CompareLibraryResult
		// gets headers "", "Source" and the server name, while an empty list gets two columns.
		if (!(compareResult.getCompareResults().isEmpty()) && compareResult.getCompareResults().get(0) instanceof CompareLibraryResult) {
			columns = new String[] {"", SOURCE, compareInputData.getServerName()};
		}
		else {
			columns = new String[] {SOURCE, compareInputData.getServerName()};
		}
		CompareResultDetailTableModel compareResultDetailTableModel = new CompareResultDetailTableModel(columns);
		// Loads every result, which matches the preselected All button.
		compareResultDetailTableModel.appendRows(compareResult.getCompareResults());
		
		IBISJPanel tabPanel = (IBISJPanel) IBISComponentFactory.createPanel(new BorderLayout()).withName("LicensePanelDetail");
		CompareResultTable compareResultTable = new CompareResultTable();
		compareResultTable.setModel(compareResultDetailTableModel);
		compareResultTable.setCompareInputData(compareInputData);
		// A sorter is bound to one model, so updateResultTable must create a new one whenever it
		// swaps the model.
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultDetailTableModel);
		compareResultTable.setRowSorter(sorter);
	
		// updateResultTable later reaches the table through this decorator, by position.
		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tabPanel.add(tableDecorator);
		compareRadioButtonPanel.setVisible(true);
		peInfoPanel.addAsRow(tabPanel);
		return peInfoPanel;
  	}
  	
  	@Override
  	protected void buildDialog() {
  		// Order: title pane, buttons, input pane, button pane, then close behaviour and title
  		// text; the description decides whether the title pane stays visible.
  		getContentPane().setLayout(new BorderLayout());

  		// title panel
  		titlePanel = createTitlePane();
  		
  		getContentPane().add(titlePanel, BorderLayout.NORTH);
  		
  		// create buttons before the input panel
  		createButtons();

  		// Applications input panel
  		inputPane = createInputPane();
  		// CENTER takes any extra space in BorderLayout, so the table grows when the frame is
  		// resized.
  		getContentPane().add(inputPane, BorderLayout.CENTER);

  		// Button panel
  		getContentPane().add(createButtonPane(), BorderLayout.SOUTH);

  		// closing via the window decoration does nothing
  		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  		
  		setDialogTitle(getDialogTitle());

  		// show title panel if a description is available
  		showTitlePanelIfDescriptionIsSet();
  	}

  	/**
	 * Opens the detail result dialog.
	 * @param compareResult
	 * @param parent
	 * @param compareInputData 
	 */
  	public static void openModalDialog(CompareResult compareResult,
		Component parent, CompareInputData compareInputData) {

		// Takes its icon from the shared configuration suite.
		CompareDetailResultDialog compareResultDialog = new CompareDetailResultDialog(
				parent, BasePanel.myIBISConfigurationSuite.getIconImage(),compareResult,compareInputData);

		// Opens at a fixed 600 by 600 size, centred relative to its owner, before being shown.
		compareResultDialog.setSize(new Dimension(600, 600));
		compareResultDialog.setLocationRelativeToOwner();
		compareResultDialog.setVisible(true);
	}
	
	/**
	 * Compare Difference results are set as Model when the radio button is clicked 
	 */
	private class DiffCompareListener implements ActionListener{

		List<CompareResult> listCompareResult;
		
		private DiffCompareListener(List<CompareResult> listCompareResult) {
			this.listCompareResult = listCompareResult;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
             try{
            	 // Any exception is only logged at debug level, and the table keeps its previous
            	 // rows.
            	 diffCompareResults(listCompareResult);
             }catch (Exception ex) {
				Tracer.debug("Exception while showing difference in detail table",ex);
			 }
		}
		
		/**
		 * The list named "same" actually collects the differing entries; a null local result
		 * throws NullPointerException here, which actionPerformed catches.
		 */
		private void diffCompareResults(List<CompareResult> listCompareResult){
			List<CompareResult> same = new ArrayList<CompareResult>();	
			for (CompareResult compareResult : listCompareResult) {
				if(!(compareResult.getLocalResult().equals(compareResult.getRemoteResult()))){
					same.add(compareResult);	
				}
			}
			updateResultTable(same);
		}
	}
	
	
	/**
	 * Update the Result table with same or different result set from original result set.
	 * If it is library manager the first column with icon were added which was not there in other instances.
	 * @param same
	 */
	private void updateResultTable(List<CompareResult> same) {
		// Second child of peInfoPanel, then whatever sits at (0,0) inside it; this must be the
		// TableDecorator added in createInputPane.
		TableDecorator td = (TableDecorator) peInfoPanel.getComponent(1).getComponentAt(0, 0);
		String[] columns;
		// Same rule as createInputPane, but on the filtered list: library results filtered down to
		// nothing lose the icon column.
		if (!(same.isEmpty()) && same.get(0) instanceof CompareLibraryResult) {
			columns = new String[] {"", SOURCE, compareInputData.getServerName()};
		}
		else {
			columns = new String[] {SOURCE, compareInputData.getServerName()};
		}
		CompareResultDetailTableModel compareResultTableModel = new CompareResultDetailTableModel(columns);
        compareResultTableModel.deleteAllRows();
        compareResultTableModel.appendRows(same);
        // The sorter is replaced after the model, since the old one still refers to the previous
        // model.
        td.getTable().setModel(compareResultTableModel);
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
		td.getTable().setRowSorter(sorter);
	}

	/**
	 * Same compare results are set as Model when the radio button is clicked 
	 * 
	 */
	private class SameCompareListener implements ActionListener{

		List<CompareResult> listCompareResult;
		
		private SameCompareListener(List<CompareResult> listCompareResult) {
			this.listCompareResult = listCompareResult;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
            try{
           	 sameCompareResults(listCompareResult);
            }catch (Exception ex) {
				Tracer.debug("Exception while showing same in detail table",ex);
			 }
		}
		
		private void sameCompareResults(List<CompareResult> listCompareResult){
			List<CompareResult> same = new ArrayList<CompareResult>();	
			for (CompareResult compareResult : listCompareResult) {
				// Keeps entries whose local and remote values are equal, the inverse of the
				// difference filter.
				if((compareResult.getLocalResult().equals(compareResult.getRemoteResult()))){
					same.add(compareResult);	
				}
			}
			updateResultTable(same);
		}
	}
	
	/**
	 * All compare results are set as Model when the radio button is clicked 
	 * 
	 */
	private class AllCompareListener implements ActionListener{

		List<CompareResult> listCompareResult;
		
		private AllCompareListener(List<CompareResult> listCompareResult) {
			this.listCompareResult = listCompareResult;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Passes the unfiltered list back, restoring the view the dialog opened with.
				updateResultTable(listCompareResult);
			}catch (Exception ex) {
				Tracer.debug("Exception while showing all in detail table",ex);
			 }
		}
	}

	public CompareResult getCompareResult() {
		return compareResult;
	}

	/**
	 * Has no effect on a table or listeners that are already built.
	 */
	public void setCompareResult(CompareResult compareResult) {
		this.compareResult = compareResult;
	}
}
