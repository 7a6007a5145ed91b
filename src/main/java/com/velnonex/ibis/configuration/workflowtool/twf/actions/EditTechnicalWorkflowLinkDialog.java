/*
 * Shows a technical workflow, converted to a server diagram, in a scrollable drawing surface and
 * lets the user toggle watch points on its transitions in a WorkflowLinkData. A watch point is
 * keyed by the ids of the module values at the two ends of a connection line. A right click offers
 * add or remove, depending on whether one already exists; a double click toggles it directly. Each
 * action changes workflowLinkData at once and repaints the surface, whose paintAfterLayers draws
 * an icon on every line that has a watch point.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DoubleClickSelectionTWFTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.BaseTransitionRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditTechnicalWorkflowLinkDialog extends AbstractDialog {

	private static final IBISTracer Tracer = IBISTracer.getTracer(EditTechnicalWorkflowLinkDialog.class);

	/**
	 * workflow is read once to build the diagram. workflowLinkData is the caller's object, and the
	 * actions change it in place.
	 */
	private final I_Workflow workflow;
	private final WorkflowLinkData workflowLinkData;

	/**
	 * Set in createInputPane; both actions repaint it, so it must exist before any action runs.
	 */
	private TechnicalWorkflowDrawSurface drawSurfacePanel;

	public EditTechnicalWorkflowLinkDialog(Component parent, I_Workflow workflow, WorkflowLinkData workflowLinkData) {
		super(AbstractDialog.getTopParentFrame(parent));
		this.workflow = workflow;
		this.workflowLinkData = workflowLinkData;
		// getDialogTitle and createInputPane read workflow and workflowLinkData, so those fields
		// are assigned before buildDialog.
		buildDialog();
	}

	protected String getDialogTitle() {
		// Appends the link's workflow name in parentheses after the localized title.
		return getLangString("BusinessWorkflowEditTechnicalWorkflowLinkTitle") + " ("+ workflowLinkData.getWorkflowName()+")";
	}

	protected String getDialogDescription() {
		return getLangString("BusinessWorkflowEditTechnicalWorkflowLinkDescription");
	}

	protected JComponent getFirstFocusComponent() {
		return null;
	}

	protected boolean validateDialog() {
		// There is nothing to check on close, because every change has already been written to
		// workflowLinkData.
		return true;
	}

	protected JComponent createInputPane() {
		JScrollPane workflowViewScrollPane = new JScrollPane();

		// The surface's constructor installs an empty DefaultDrawModel; the converted model
		// replaces it two lines below.
		drawSurfacePanel = new TechnicalWorkflowDrawSurface(workflowViewScrollPane);
		DrawModel drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram);
		drawSurfacePanel.setModel(drawModel);

		workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
		// The surface becomes the viewport's view; its constructor also received the same scroll
		// pane through setScrollPane.
		workflowViewScrollPane.getViewport().add(drawSurfacePanel, null);

		JPanel workflowPanel = new JPanel(new BorderLayout());
		// Preferred size is 800 by 600, with a 10-pixel empty border on every side.
		workflowPanel.setPreferredSize(new Dimension(800, 600));
		workflowPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		workflowPanel.add(workflowViewScrollPane, BorderLayout.CENTER);

		return workflowPanel;
	}

	/**
	 * The class is non-static, so painting can read the dialog's workflowLinkData.
	 */
	private class TechnicalWorkflowDrawSurface extends DrawPanelTechnicalWorkflowTestBase {

		private final SvgPainter svgPainter;

		private final SelectionTool selectionTool;
		private final ContextMenuTool contextMenuTool;
		private final MouseWheelScrollerTool mouseWheelScrollerTool;
		private final ZoomTool zoomTool;

		public TechnicalWorkflowDrawSurface(JScrollPane scrollPane) {
			// The icon is 16 by 16, which is why paintAfterLayers offsets it by 8.
			this.svgPainter = SvgUtil.createSvgPainter("16x16/colored/workflow-link_bpd_16.svg");
			this.selectionTool = new DoubleClickSelectionTWFTool();
			this.contextMenuTool = new ContextMenuTool();
			this.mouseWheelScrollerTool = new MouseWheelScrollerTool();
			this.zoomTool = new ZoomTool();

			setScrollPane(scrollPane);
			setModel(new DefaultDrawModel());
			setSelectionModel(new DefaultSelectionModel());
			setScaler(new DefaultScaler());

			// Each tool is given this surface to install itself on.
			selectionTool.install(this);
			contextMenuTool.install(this);
			mouseWheelScrollerTool.install(this);
			zoomTool.install(this);
		}

		@Override
		public boolean isServerMode() {
			// Reports server mode, matching the ServerDiagram type used in createInputPane.
			return true;
		}

		/**
		 * Left empty, so nothing is updated here.
		 */
		@Override
		public void updateStatusPanel() {
		}

		/**
		 * Left empty, so nothing is refreshed here.
		 */
		@Override
		public void refreshBirdView() {
		}

		@Override
		public void paintAfterLayers(Graphics2D g) {
			for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
				try {
					DrawElement source = connectionLine.getSource();
					DrawElement target = connectionLine.getTarget();
					// Lines missing an end, or whose ends have no value, are skipped.
					if (source != null && target != null) {
						TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)source.getDrawElementValue();
						TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)target.getDrawElementValue();
						if (sourceValue != null && targetValue != null) {
							// The ids are parsed from Strings; a non-numeric id throws
							// NumberFormatException, which the catch below logs before it moves on
							// to the next line.
							Integer fromModuleId = new Integer(sourceValue.getId());
							Integer toModuleId = new Integer(targetValue.getId());
							if (workflowLinkData.existsWatchPoint(fromModuleId, toModuleId)) {
								Point2D pt = BaseTransitionRenderer.getTestMarkerPoint(connectionLine);

								// Subtracting half the icon size centres it on the marker point; a
								// marker at (120, 40) draws the icon from (112, 32).
								double x = pt.getX() - 8;
								double y = pt.getY() - 8;

								// The translation is undone right after painting, so later drawing
								// uses the original transform.
								g.translate(x, y);
								svgPainter.paint(g);
								g.translate(-x, -y);
							}
						}
					}
				}
				catch (RuntimeException ex) {
					Tracer.error("Could not paint a testing marker.", ex);
				}
			}
		}

		@Override
		public String getComponentName() {
			return "TechnicalWorkflowLinkDetails";
		}
	}

	private class ContextMenuTool extends AbstractContextMenuTool {

		@Override
		protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
			// Only connection lines get a menu; clicks on any other element show nothing.
			if (drawElement instanceof ConnectionLine) {
				ISPopupMenu thePopup = new ISPopupMenu();
				ConnectionLine connectionLine = (ConnectionLine)drawElement;
				DrawElement source = connectionLine.getSource();
				DrawElement target = connectionLine.getTarget();
				TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)source.getDrawElementValue();
				TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)target.getDrawElementValue();
				Integer fromModuleId = new Integer(sourceValue.getId());
				Integer toModuleId = new Integer(targetValue.getId());
				// The menu holds a single item: remove when a watch point already exists for this
				// pair, add otherwise.
				if (workflowLinkData.existsWatchPoint(fromModuleId, toModuleId)) {
					thePopup.addActionMenuItem(new RemoveWatchPointAction(sourceValue.getId(), targetValue.getId()));
				}
				else {
					thePopup.addActionMenuItem(new AddWatchPointAction(sourceValue.getId(), targetValue.getId()));
				}
				thePopup.show(e);
			}
		}

		@Override
		protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
			if (drawElement instanceof ConnectionLine) {
				ConnectionLine connectionLine = (ConnectionLine)drawElement;
				DrawElement source = connectionLine.getSource();
				DrawElement target = connectionLine.getTarget();
				TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)source.getDrawElementValue();
				TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)target.getDrawElementValue();
				Integer fromModuleId = new Integer(sourceValue.getId());
				Integer toModuleId = new Integer(targetValue.getId());
				if (workflowLinkData.existsWatchPoint(fromModuleId, toModuleId)) {
					// A double click runs the matching action directly, passing null as the event,
					// which actionPerformed does not read.
					new RemoveWatchPointAction(sourceValue.getId(), targetValue.getId()).actionPerformed(null);
				}
				else {
					new AddWatchPointAction(sourceValue.getId(), targetValue.getId()).actionPerformed(null);
				}
			}
		}
	}

	/**
	 * The module ids are kept as Strings and parsed only when the action runs.
	 */
	private class AddWatchPointAction extends AbstractAction {

		private final String fromModuleId;
		private final String toModuleId;

		public AddWatchPointAction(String fromModuleId, String toModuleId) {
			this.fromModuleId = fromModuleId;
			this.toModuleId = toModuleId;
			putValue(Action.NAME, BasePanel.getLangString("SettingLinkPoint"));
		}

		public void actionPerformed(ActionEvent e) {
			// Both ids are parsed to int to build the new watch point.
			workflowLinkData.addWatchPoint(new WorkflowLinkDataWatchPoint(
					new Integer(fromModuleId).intValue(), new Integer(toModuleId).intValue()));
			// The repaint lets paintAfterLayers draw the new marker.
			drawSurfacePanel.repaint();
		}
	}

	private class RemoveWatchPointAction extends AbstractAction {

		private final String fromModuleId;
		private final String toModuleId;

		public RemoveWatchPointAction(String fromModuleId, String toModuleId) {
			this.fromModuleId = fromModuleId;
			this.toModuleId = toModuleId;
			putValue(Action.NAME, BasePanel.getLangString("RemovingLinkPoint"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removal is keyed by the same parsed id pair that existsWatchPoint checked.
			workflowLinkData.removeWatchPoint(
					new Integer(fromModuleId).intValue(), new Integer(toModuleId).intValue());
			// The repaint lets paintAfterLayers drop the removed marker.
			drawSurfacePanel.repaint();
		}
	}

	@Override
	public String getComponentName() {
		return "EditTechnicalWorkflowLink";
	}
}
