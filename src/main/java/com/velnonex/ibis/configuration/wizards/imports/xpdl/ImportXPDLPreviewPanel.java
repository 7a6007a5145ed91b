/*
 * Builds the last page of the XPDL import wizard: a vertical split with the client-side parse
 * report table on top and a zoomable drawing of the imported workflow below. prepareComponents
 * refills the table from the wizard's report and rebuilds the drawing from the workflow parsed
 * during the settings page's validation, then sets a starting zoom. Selecting a table row looks up
 * the affected element by id, or else by name, then selects it in the drawing and scrolls to it.
 * The page saves nothing, and validatePanel returns null.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTable;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportXPDLPreviewPanel extends DefaultWizardBasePanel {

	private static final long serialVersionUID = 5523672874682507466L;

	private static final int BORDER_TOP = 15;
	private static final int BORDER_LEFT = 10;
	private static final int BORDER_BOTTOM = 15;
	private static final int BORDER_RIGHT = 10;

	private static final Border INPUT_PANE_BORDER = BorderFactory.createEmptyBorder(BORDER_TOP, BORDER_LEFT,
			BORDER_BOTTOM, BORDER_RIGHT);
	/**
	 * Applied in each prepareComponents call, so the drawing starts at 0.4 scale every time the
	 * page is prepared.
	 */
	private static final double START_SCALE_FACTOR = 0.4;
	/**
	 * Size of table in splitpane
	 */
	private static final double TABLE_SPLIT_PANE_WEIGHT = 0.5;

	private ReportDetailsTable detailsTable = null;
	private ImportXPDLBpdPreviewView bpdView = null;

	public ImportXPDLPreviewPanel() {
		super();
		setTitle(getTitle());
	}

	@Override
	protected void initializePanel() {
		JPanel panelMain = new JPanel(new BorderLayout(5, 5));
		panelMain.setBorder(INPUT_PANE_BORDER);

		JPanel panelReportDetails = createReportDetailsPanel();
		JPanel panelBPDPreview = createBPDPreviewPanel();
		JSplitPane splitTable = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(panelReportDetails,
				panelBPDPreview).withName("Table");

		// A weight of 0.5 gives the table and the drawing equal shares of any extra height when
		// the split pane grows.
		splitTable.setResizeWeight(TABLE_SPLIT_PANE_WEIGHT);
		panelMain.add(splitTable, BorderLayout.CENTER);

		addCentered(panelMain);
	}

	private JPanel createBPDPreviewPanel() {
		JPanel panelTable = new JPanel(new BorderLayout());
		// This first model comes from whatever workflow the wizard holds at initialization;
		// prepareComponents replaces it with a fresh conversion.
		bpdView = new ImportXPDLBpdPreviewView(BPDToDrawModelConverter.convert(getImportedWorkflow()));
		panelTable.add(ScrollPaneFactory.createScrollPane(bpdView), BorderLayout.CENTER);
		panelTable.add(createZoomToolBar(bpdView), BorderLayout.NORTH);
		return panelTable;
	}

	private JToolBar createZoomToolBar(DrawSurface surface) {
		JToolBar tbZoom = new JToolBar();
		// Each button passes an action name (zoomIn, zoomOut or zoomReset) with the draw surface
		// as its target.
		tbZoom.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_PLUS, "Zoom In", "zoomIn",
				surface, true));
		tbZoom.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache(IconConstants.TOOLBAR_MINUS, "Zoom Out", "zoomOut",
				surface, true));
		tbZoom.add(IBISToolBarHelper.getInstance().getToolBarButtonNoCache("16x16/zoom-factor.png", "Zoom Reset", "zoomReset",
				surface, true));
		tbZoom.setFloatable(false);
		return tbZoom;
	}

	private I_Workflow getImportedWorkflow() {
		// The cast assumes this panel sits in an ImportXPDLWizard, which is where the wizard's
		// constructor adds it.
		return ((ImportXPDLWizard) getWizard()).getImportedWorkflow();
	}

	private JPanel createReportDetailsPanel() {
		JPanel panelTable = new JPanel(new BorderLayout(5, 5));
		detailsTable = createReportDetailsTable();
		TableSorter.applyTo(detailsTable);

		// create a minimal decorator which does not provide default actions in its toolbar
		TableDecorator decorator = new TableDecorator(detailsTable) {

			private static final long serialVersionUID = -6684898700569669049L;

			@Override
			public void addActionsToToolBar(IBISJToolBar toolbar) {
				//nothing to do
			}
		};
		panelTable.add(decorator, BorderLayout.CENTER);
		return panelTable;
	}

	private XPDLReportTable createReportDetailsTable() {
		XPDLReportTable table = new XPDLReportTable();
		// The same listener type is registered on both the row and the column selection models, so
		// selecting another cell in the chosen row also runs the lookup again.
		table.getSelectionModel().addListSelectionListener(new ImportReportTableSelectionListener());
		table.getColumnModel().getSelectionModel().addListSelectionListener(new ImportReportTableSelectionListener());
		return table;
	}

	private void updateReportTable() {
		XPDLReportTable.XPDLReportTableModel model = (XPDLReportTable.XPDLReportTableModel) detailsTable
				.getBaseTableModel();
		// Rows are cleared first, so coming back to this page does not duplicate report entries.
		model.deleteAllRows();
		ImportXPDLWizard wizard = (ImportXPDLWizard) getWizard();
		WizardProtocol report = wizard.getClientSideReport();
		for (WizardProtocolResult entry : report.getResultList()) {
			// Affected elements are linked to the newly imported workflow before their row is
			// appended. Entries without an element are appended unchanged.
			if (entry.getAffectedElement() != null) {
				entry.getAffectedElement().setWorkflow(wizard.getImportedWorkflow());
			}
			model.appendRow(entry);
		}
	}

	private class ImportReportTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips events sent while the selection is still being adjusted, and events that leave
			// no row selected.
			if ((!e.getValueIsAdjusting()) && (detailsTable.getSelectedRowCount() > 0)) {
				// Model columns 2 and 3 supply the module name and id passed to the lookup.
				Object moduleName = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 2);
				Object moduleId = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 3);

				selectAffectedModuleInWorkflow(String.valueOf(moduleName), String.valueOf(moduleId));
			}
		}

		private void selectAffectedModuleInWorkflow(String moduleName, String moduleId) {
			DrawSurface drawSurface = bpdView;
			if (drawSurface != null) {
				DrawElement affectedElement = null;
				// The id takes priority over the name. If the id is "A1", the name is ignored. If
				// the id is empty and the name is "Review", the first element with that name is
				// taken.
				if (StringUtil.isSet(moduleId)) {
					affectedElement = drawSurface.getModel().getDrawElementById(moduleId);
				} else if (StringUtil.isSet(moduleName)) {
					List<DrawElement> result = drawSurface.getModel().getDrawElementsByName(moduleName);
					if (result != null && result.isEmpty() == false) {
						affectedElement = result.get(0);
					}
				}
				// When nothing matches, the selection is cleared so a selection from an earlier
				// row does not remain.
				if (affectedElement != null) {
					drawSurface.getSelectionModel().removeAll();
					drawSurface.getSelectionModel().add(affectedElement);
					drawSurface.scrollToDrawElement(affectedElement);
				} else {
					drawSurface.getSelectionModel().removeAll();
				}
			}
		}
	}

	@Override
	protected void prepareComponents() {
		updateReportTable();
		// The model is converted again here because the settings page reparses the file each time
		// it validates.
		bpdView.setModel(BPDToDrawModelConverter.convert(getImportedWorkflow()));
		bpdView.getScaler().setScaleFactor(START_SCALE_FACTOR);
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns null instead of an error set because this page has no input to check.
		return null;
	}

	@Override
	public void savePanel() {
		// nothing to do here	
	}

	@Override
	public String getDescription() {
		return getLangString("ImportXPDLPreviewPanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("ImportXPDLPreviewPanel.Title");
	}
}
