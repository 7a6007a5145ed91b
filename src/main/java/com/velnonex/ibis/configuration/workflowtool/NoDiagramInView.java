/*
 * Fills a five-column grid with one button per WorkflowTreeNode child of the given node. When the
 * preview option is on, workflow children get a rendered diagram thumbnail; all other children get
 * a folder icon. Clicking a button looks up the child with that label under the node selected in
 * the active workflow tree tab, then shows it. Each new node first tears down the old buttons and
 * their draw surfaces, then rebuilds the rows for the new button count.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramView;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurfaceIcon;
import com.velnonex.ibis.configuration.workflowtool.designer.I_ToolButton;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramView;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapView;
import com.velnonex.ibis.configuration.workflowtool.processmap.converter.ProcessMapToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.plugins.workflowconnector.TechnicalWorkflowDrawSurface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 *
 * shows preview buttons for the children of the selected diagram tree node
 *
 *
 */
public class NoDiagramInView extends IBISJPanel {

	/**
	 * Must match the number of FILL columns in setColumns, because addButtons wraps rows by this
	 * count.
	 */
	private final static int COLUMN_COUNT = 5;

	/**
	 * Fixed gap placed before, between and after the cells, in both the column and row specs.
	 */
	private final static double BORDER = 10;

	/**
	 * Remembered only to answer isThisWorkflowTreeNodeInDisplay. A null argument to
	 * setWorkflowNode leaves it unchanged.
	 */
	private WorkflowTreeNode workflowTreeNode = null;

	public NoDiagramInView() {
		super(new TableLayout());


		setColumns();
	}

	private void setColumns() {
		// Eleven entries (2 * COLUMN_COUNT + 1) that alternate border and fill, so buttons go only
		// into the odd indexes 1, 3, 5, 7 and 9.
		double columns[] = { //
				BORDER, //
				TableLayout.FILL, //
				BORDER, //
				TableLayout.FILL, //
				BORDER, //
				TableLayout.FILL, //
				BORDER, //
				TableLayout.FILL, //
				BORDER, //
				TableLayout.FILL, //
				BORDER };

		getTableLayout().setColumn(columns);
	}

	private void setRows(int diagramCount) {
		// Example: 7 buttons give ceil(7/5) = 2 rows and an array of 5 entries: border, preferred,
		// border, preferred, border.
		int rowCount = (int) Math.ceil((double) diagramCount / (double) COLUMN_COUNT);

		double rowSizes [] = new double[rowCount*2 +1];
		for (int row = 0; row < rowCount; row++) {
			rowSizes[row*2] = BORDER;
			rowSizes[row*2+1] = TableLayout.PREFERRED;
		}
		// Sets the trailing border. With zero buttons this is the only entry, since the loop does
		// not run.
		rowSizes[rowSizes.length -1] = BORDER;
		getTableLayout().setRow(rowSizes);
	}


	public void setWorkflowNode(WorkflowTreeNode workflowTreeNode) {
		// Clearing runs before the null check, so passing null still empties the panel.
		clearPreview();
		if (workflowTreeNode != null) {
			this.workflowTreeNode = workflowTreeNode;
			setWorkflowChilds(workflowTreeNode);
		}
		// Components were removed and added after layout, so the layout must be recomputed and the
		// panel repainted.
		revalidate();
		repaint();
	}

	public boolean isThisWorkflowTreeNodeInDisplay(WorkflowTreeNode workflowTreeNode) {
		if (workflowTreeNode != null) {
			return workflowTreeNode.equals(this.workflowTreeNode);
		}
		return false;
	}

	private void setWorkflowChilds(WorkflowTreeNode workflowTreeNode) {
		List<ToolButton> folderButtons = getPreviewButtons(workflowTreeNode);
		addButtons(folderButtons);
	}

	private void addButtons(List<ToolButton> buttons) {
		setRows(buttons.size());

		// lastColumnIndex is 11. Column steps through 1, 3, 5, 7, 9; after the fifth button it
		// reaches 11 and wraps to the next content row.
		int lastColumnIndex = COLUMN_COUNT *2 +1;
		int row = 1;
		int column = 1;

		for (ToolButton button : buttons) {
			// TableLayout's "column,row" constraint. For example, the sixth button lands at "1,3".
			final String constraint = column+","+row;
			add(button, constraint);
			column+=2;
			if (column >= lastColumnIndex) {
				row+=2;
				column = 1;
			}
		}
	}


	private List<ToolButton> getPreviewButtons(final WorkflowTreeNode workflowTreeNode) {
		List<ToolButton> diagramPreviewButtons = new ArrayList<ToolButton>();
		// Children that are not WorkflowTreeNode are skipped, so the button count can be smaller
		// than the child count. Buttons follow tree order.
		for (int i=0; i<workflowTreeNode.getChildCount(); i++) {
			TreeNode child = workflowTreeNode.getChildAt(i);
			if (child instanceof WorkflowTreeNode) {
				ToolButton button = createToolButton((WorkflowTreeNode)child);
				diagramPreviewButtons.add(button);
			}
		}
		return diagramPreviewButtons;
	}

	private ToolButton createToolButton(final WorkflowTreeNode diagramNode) {
		if (diagramNode.isWorkflow()) {
			// The preview option is read again for each child, so a changed setting applies on the
			// next rebuild.
			boolean isDiagramPreviewEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.EnableDiagramPreview);
			if (isDiagramPreviewEnabled) {
				return createDiagramPreviewButton(diagramNode.getWorkflow());
			}
			return createFolderPreviewButton(diagramNode.getWorkflow().getName());
		}
			// Non-workflow children, such as groups, use the node's toString as their label.
			return createFolderPreviewButton(diagramNode.toString());

	}

	private ToolButton createDiagramPreviewButton(final I_Workflow workflow) {
		final ToolButton button = new ToolButton(workflow.getName(), getDrawSurface(workflow));
		return prepareButton(button);
	}

	private ToolButton createFolderPreviewButton(final String buttonText) {
		final ToolButton button = new ToolButton(buttonText);
		return prepareButton(button);
	}

	private ToolButton prepareButton(final ToolButton button) {
		// The click target is found by matching the button text against children of the currently
		// selected node. If neither tree tab is selected, the click does nothing.
		button.addActionListener(e -> {
			if (BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()) {
				WorkflowTreeNode parentNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode();
				WorkflowTreeNode node = (WorkflowTreeNode)TreeUtil.getNode(BasePanel.getWorkflowPanel().getServerWorkflowTree(), parentNode, button.getText(), false);
				BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(node);
			}
			else if (BasePanel.getWorkflowPanel().isLocalWorkflowTreeTabbedPaneSelected()) {
				WorkflowTreeNode parentNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode();
				WorkflowTreeNode node = (WorkflowTreeNode)TreeUtil.getNode(BasePanel.getWorkflowPanel().getLocalWorkflowTree(), parentNode, button.getText(), false);
				BasePanel.getWorkflowPanel().getLocalWorkflowTree().showTreeNode(node);
			}
		});
		return button;
	}

	private void clearPreview() {
		// Each button's draw surface is destroyed before removeAll drops the buttons, so preview
		// surfaces do not outlive their buttons.
		for (int i=0; i<getComponentCount(); i++) {
			final Component comp = getComponent(i);
			if (comp instanceof ToolButton) {
				ToolButton button = (ToolButton) comp;
				destructToolBotton(button);
			}
		}
		removeAll();
	}

	private void destructToolBotton(ToolButton button) {
		final Icon icon = button.getIcon();
		// Only diagram previews hold a DrawSurfaceIcon. Folder icons are simply cleared.
		if (icon instanceof DrawSurfaceIcon) {
			DrawSurfaceIcon dsIcon = (DrawSurfaceIcon)icon;
			dsIcon.getDrawSurface().destructor();
		}
		button.setIcon(null);
	}

	private TableLayout getTableLayout() {
		// This depends on the TableLayout set in the constructor. Any other layout would make the
		// cast throw ClassCastException.
		return (TableLayout) getLayout();
	}


	@Override
	public String getComponentName() {
		return "NoDiagramInView";
	}


	/**
	 * Picks the view and converter by the workflow's type string. The bpd converter takes no flag,
	 * technical diagrams use the ServerDiagram variant, and an unknown type gets an empty
	 * DefaultDrawModel in a DrawPanelTest.
	 */
	private DrawSurface getDrawSurface(final I_Workflow workflow) {
		final DrawSurface view;

		if (workflow.isType("organigram")) {
			view = new OrganigramView();

			view.setModel(OrganigramToDrawModelConverter.convert(workflow, false));
		}
		else if (workflow.isType("systemdiagram")) {
			view = new SystemDiagramView();
			view.setModel(SystemDiagramToDrawModelConverter.convert(workflow, false));
		}
		else if (workflow.isType("constraintsdiagram")) {
			view = new ConstraintsDiagramView();
			view.setModel(ConstraintsDiagramToDrawModelConverter.convert(workflow, false));
		}
		else if (workflow.isType("bpd")) {
			view = new BPDView();
			view.setModel(BPDToDrawModelConverter.convert(workflow));
		}
		else if (workflow.isType("processmap")) {
			view = new ProcessMapView();
			view.setModel(ProcessMapToDrawModelConverter.convert(workflow, false));
		}
		else if (workflow.isType("technical")) {
			view = new TechnicalWorkflowDrawSurface();
			view.setModel(TechnicalWorkflowToDrawModelConverter.convert(workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram));
		}
		else {
			view = new DrawPanelTest();
			view.setModel(new DefaultDrawModel());
		}
		return view;
	}

	private static class ToolButton
		extends IBISJButton
		implements I_ToolButton {

		/**
		 * labelText, tooltipText and icon keep the last set values, so the show* methods can hide
		 * and restore them without losing them.
		 */
		private String labelText = "";
		private String tooltipText = null;
		private transient Icon icon = null;

		public ToolButton(String name) {
			this(name, null);
		}

		public ToolButton(String name, DrawSurface drawSurface) {
			super();
			init(name, drawSurface);

			// The preferred 100x100 size gives each grid cell a square thumbnail. The minimum size
			// allows it to shrink to 25x25.
			setMinimumSize(new Dimension(25, 25));
			setPreferredSize(new Dimension(100, 100));
		}

		private void init (String name, DrawSurface drawSurface) {
			if (drawSurface != null) {
				//rendering Drawsurface in swing-thread, so it can be lazyloaded
				SwingUtilities.invokeLater(() ->setIcon(new DrawSurfaceIcon(this, drawSurface)));
			} else {
				// Without a draw surface the folder icon is set at once, so showIcon below shows
				// it right away.
				setIcon(ImageServer.getInstance().getImageIcon("64x64/colored/folder_64.png"));
			}
			// In the draw-surface branch the icon field is still null at this point. The later
			// setIcon call fills both the field and the button.
			showIcon(true);

			setForeground(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelColor));
			setLabelSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelSize));
			setText(name);
			showLabel(true);

			setLabelAlignment("TOP");

			setToolTipText(name);
			showToolTip(true);

			setMargin(IBISToolBarHelper.INSETS);

			setEnabled(true);
		}
		@Override
		public String getUIClassID() {
			// Returning the toggle button UI id makes the look and feel paint this button with its
			// toggle-button delegate.
			return "ToggleButtonUI";
		}

		@Override
		public void setIcon(Icon defaultIcon) {
			super.setIcon(defaultIcon);
			// Storing the icon here is what lets showIcon(true) bring it back after it has been
			// hidden.
			this.icon = defaultIcon;
		}

		@Override
		public void showIcon(boolean showIcon) {
			super.setIcon(showIcon ? icon : null);
		}

		@Override
		public void setText(String aText) {
			super.setText(aText);
			this.labelText = aText;
		}

		@Override
		public void showLabel(boolean showLabel) {
			// Only the displayed text changes; labelText keeps the value for a later
			// showLabel(true).
			super.setText(showLabel ? labelText : null);
		}

		@Override
		public void setToolTipText(String tooltip) {
			// Any tooltip that StringUtil.isSet rejects is stored as null, so showToolTip(true)
			// then shows no tooltip.
			if(StringUtil.isSet(tooltip)){
				super.setToolTipText(tooltip);
				tooltipText = tooltip;
			}else{
				super.setToolTipText(null);
				tooltipText = null;
			}
		}

		@Override
		public void showToolTip(boolean showTooltip) {
			super.setToolTipText(showTooltip ? tooltipText : null);
		}

		@Override
		public void setLabelAlignment(String aspect) {
			// The aspect argument is ignored. The layout is always text above a centered icon with
			// a 1-pixel gap.
			setIconTextGap(1);

			setVerticalTextPosition(JLabel.TOP);
			setHorizontalTextPosition(JLabel.CENTER);
			setVerticalAlignment(JLabel.CENTER);
			setHorizontalAlignment(JLabel.CENTER);
		}

		@Override
		public void setLabelSize(float theSize) {
			// Keeps the current font family but forces plain style at the configured size.
			setFont(getFont().deriveFont(Font.PLAIN, theSize));
		}

		@Override
		public String getComponentName() {
			// Built from the current text, so the name changes whenever the label changes.
			return "DrawSurfacePreview_" + getText();
		}

	}

}
