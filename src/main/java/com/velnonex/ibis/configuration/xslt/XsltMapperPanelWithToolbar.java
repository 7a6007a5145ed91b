/*
 * Wraps an XSLT mapper panel and a toolbar of actions in one container, building each part on
 * first request. getContainerPanel places the toolbar above the mapper panel, fixes a preferred
 * size and binds the actions' key strokes, while installInParentComponent binds the same strokes
 * on a host component. Each run, file and check action reaches the panel through getMapperPanel,
 * so whichever path asks first creates it. Edits posted by the mapper panel flow through an
 * UndoableEditSupport into one shared UndoManager that both undo and redo actions query. The
 * transformer factory reaches the panel as a fresh property set, either fixed at construction or
 * picked in the toolbar combo box.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.xslt.actions.XSLTDoDTDCheckAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTDoSchemaCheckAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTMarkMappedSourceNodesAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSaveResultFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSetSourceFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTSetTargetFileAction;
import com.velnonex.ibis.configuration.xslt.actions.XSLTStartProcessAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltRedoAction;
import com.velnonex.ibis.configuration.xslt.actions.XsltUndoAction;
import com.velnonex.ibis.plugins.xslt.XSLTConverterPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Allows the use of the xslt comfortable mapper as a swing component with toolbar.
 *
 * The standard xslt comfortable mapper provides a GUI for doing XSLT transformations, building gui elements according to given XSD or DTD structures for
 * Source XML, Target XML and the XSLT Script
 *
 */
public class XsltMapperPanelWithToolbar {

	/**
	 * Display names offered by the transformer combo box; entry 0 also supplies the default
	 * factory when none is fixed.
	 */
	private static final String[] TRANSFORMERS = {
		"Saxon 10 (XSLT 3.0 default)" //$NON-NLS-1$
	};

	/**
	 * When StringUtil.isSet accepts it, this factory is used for the panel and no combo box is
	 * added to the toolbar.
	 */
	private final String fixedTransformerFactory;
	/**
	 * Returned negated by useUndoRedo in both the undo and the redo action.
	 */
	private final boolean disableUndoRedo;

	private IBISJPanel containerPanel;
	private XsltMapperPanel mapperPanel;
	/**
	 * Created by getUndoManager on first call and shared by the edit listener and the undo and
	 * redo actions.
	 */
	private UndoManager undoManager;

	private IBISJToolBar toolBar;
	private XSLTStartProcessAction startXsltProcessAction;
	private XSLTSaveResultFileAction saveResultFileAction;
	private XSLTDoSchemaCheckAction doSchemaCheckAction;
	private XSLTDoDTDCheckAction doDTDCheckAction;
	private XSLTSetTargetFileAction setTargetFileAction;
	private XSLTSetSourceFileAction setSourceFileAction;
	private XSLTMarkMappedSourceNodesAction markMappedSourceNodesAction;
	private XsltUndoAction undoAction;
	private XsltRedoAction redoAction;

	public XsltMapperPanelWithToolbar() {
		// A null factory leaves the transformer choice to the toolbar combo box and keeps
		// undo/redo enabled.
		this(null);
	}

	/**
	 * @param transformerFactory fix the transformers factory to add it to all property handlers.
	 */
	public XsltMapperPanelWithToolbar(String transformerFactory) {
		this(transformerFactory, false);
	}

	/**
	 * @param transformerFactory fix the transformers factory to add it to all property handlers. If {@code null}, a toolbar combobox is rendered to
	 *        enable user choice of transformer.
	 * @param disableUndoRedo if true, undo/redo toolbar buttons will be rendered disabled.
	 */
	public XsltMapperPanelWithToolbar(String transformerFactory, boolean disableUndoRedo) {
		fixedTransformerFactory = transformerFactory;
		this.disableUndoRedo = disableUndoRedo;
	}

	public JPanel getContainerPanel() {
		// Built once; later calls return the same panel, so the getters may be called in any
		// order.
		if (containerPanel == null) {
			initContainerPanel();
		}
		return containerPanel;
	}

	private void initContainerPanel() {
		containerPanel = new IBISJPanel(new BorderLayout());
		// The toolbar and mapper panel come from their lazy getters, so parts fetched earlier by a
		// caller are the same instances placed here.
		containerPanel.add(getToolBar(), BorderLayout.NORTH);
		containerPanel.add(getMapperPanel(), BorderLayout.CENTER);
		containerPanel.setPreferredSize(new Dimension(750, 550));
		// Bindings registered with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire while focus is anywhere
		// inside the container.
		installKeyListeners(containerPanel);
	}

	/**
	 * Registers the same action key strokes on a host component, creating the actions if needed
	 * but not the container panel.
	 */
	public void installInParentComponent(JComponent component){
		installKeyListeners(component);
	}

	public XsltMapperPanel getMapperPanel() {
		if (mapperPanel == null) {
			initMapperPanel();
		}
		return mapperPanel;
	}

	public JToolBar getToolBar() {
		if (toolBar == null) {
			initToolBar();
		}
		return toolBar;
	}

	public void destruct() {
		// Only the mapper panel is released, and only if it was built; calling this before any
		// getter does nothing.
		if (mapperPanel != null) {
			mapperPanel.destruct();
		}
	}

	UndoManager getUndoManager() {
		if (undoManager == null) {
			undoManager = new UndoManager();
			// With a limit of 20, adding a 21st edit drops the oldest one, so at most 20 steps can
			// be undone.
			undoManager.setLimit(20);
		}
		return undoManager;
	}

	private void initMapperPanel() {
		UndoableEditSupport undoSupport = new UndoableEditSupport();
		// Forwards each edit the mapper panel posts into the shared manager, which getUndoManager
		// creates on demand.
		undoSupport.addUndoableEditListener(e -> {
			if (getUndoManager() != null) {
				getUndoManager().addEdit(e.getEdit());
			}
		});

		mapperPanel = new XsltMapperPanel(undoSupport, true);
		mapperPanel.getDependency().setClearAgeNodes();
		// The mark-nodes setting is taken from the workspace option at the moment the panel is
		// built.
		mapperPanel.getDependency().setMarkNodes(WorkSpace
				.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes));
		mapperPanel.getScriptPanel().getMapperComponent().getXmlTree()
				.setAutomaticRememberExpands(true);

		// A fixed factory wins; otherwise the factory for TRANSFORMERS[0] is used, the entry the
		// combo box lists first.
		if (StringUtil.isSet(fixedTransformerFactory)){
			setTransformerFactoryInMapperPanel(fixedTransformerFactory);
		} else {
			setTransformerFactoryInMapperPanel(XSLTConverterPanel
				.getTransformerFactoryFor(TRANSFORMERS[0]));
		}
	}

	/**
	 * Buttons are grouped by separators into run, marking, source/target/save, schema/DTD checks
	 * and undo/redo.
	 */
	private void initToolBar() {
		toolBar = IBISComponentFactory.createToolBar()
				.withName("Toolbar");
		toolBar.setMargin(new Insets(8, 8, 8, 8));
		toolBar.addOrNotActionButton(getStartXsltProcessAction(), "startXsltProcessButton"); //$NON-NLS-1$
		toolBar.addSeparator();
		toolBar.addOrNotActionButton(getMarkMappedSourceNodesAction(), "MarkMappedSourceNodes");
		toolBar.addSeparator();
		toolBar.addOrNotActionButton(getSetSourceFileAction(), "SetSourceFile");
		toolBar.addOrNotActionButton(getSetTargetFileAction(), "SetTargetFile");
		toolBar.addOrNotActionButton(getSaveResultFileAction(), "SaveResultFile");
		toolBar.addSeparator();
		toolBar.addOrNotActionButton(getDoSchemaCheckAction(), "SchemaCheck");
		toolBar.addOrNotActionButton(getDoDTDCheckAction(), "DTDCheck");
		toolBar.addSeparator();
		toolBar.addOrNotActionButton(getUndoAction(), "XsltUndo");
		toolBar.addOrNotActionButton(getRedoAction(), "XsltRedo");
		// The combo box appears only when no factory was fixed, the same condition initMapperPanel
		// uses to pick the default.
		if (StringUtil.isNotSet(fixedTransformerFactory)){
			toolBar.addSeparator();

			@SuppressWarnings("unchecked")
			IBISJComboBox<String> transformersCB = (IBISJComboBox) IBISComponentFactory
					.createComboBox(TRANSFORMERS).withName("Transformers");
			// Capping the maximum at the preferred size keeps the toolbar from stretching the
			// combo box across its free width.
			transformersCB.setMaximumSize(transformersCB.getPreferredSize());
			transformersCB.setMinimumSize(new Dimension(80, 20));
			transformersCB.addItemListener(e -> {
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one; switching from A to B therefore applies only B, once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					setTransformerFactoryInMapperPanel(XSLTConverterPanel
							.getTransformerFactoryFor((String) e.getItem()));
				}
			});
			// Being editable, a typed string also arrives as the selected item and is passed as is
			// to getTransformerFactoryFor.
			transformersCB.setEditable(true);
			toolBar.add(new IBISJLabel(BasePanel
					.getLangString("XsltConverterPanelTransformer") + " ")); //$NON-NLS-1$
			toolBar.add(transformersCB);
		}
	}

	/**
	 * Each action getter builds its action once and overrides getXsltMapperPanel to call
	 * getMapperPanel, so invoking the action can create the panel.
	 */
	private AbstractToolsetAction getMarkMappedSourceNodesAction() {
		if (markMappedSourceNodesAction == null) {
			markMappedSourceNodesAction = new XSLTMarkMappedSourceNodesAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return markMappedSourceNodesAction;
	}

	private AbstractToolsetAction getSetSourceFileAction() {
		if (setSourceFileAction == null) {
			setSourceFileAction = new XSLTSetSourceFileAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return setSourceFileAction;
	}

	private AbstractToolsetAction getSetTargetFileAction() {
		if (setTargetFileAction == null) {
			setTargetFileAction = new XSLTSetTargetFileAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return setTargetFileAction;
	}

	private AbstractToolsetAction getStartXsltProcessAction() {
		if (startXsltProcessAction == null) {
			startXsltProcessAction = new XSLTStartProcessAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return startXsltProcessAction;
	}

	private AbstractToolsetAction getDoDTDCheckAction() {
		if (doDTDCheckAction == null) {
			doDTDCheckAction = new XSLTDoDTDCheckAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return doDTDCheckAction;
	}

	private AbstractToolsetAction getDoSchemaCheckAction() {
		if (doSchemaCheckAction == null) {
			doSchemaCheckAction = new XSLTDoSchemaCheckAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return doSchemaCheckAction;
	}

	private AbstractToolsetAction getSaveResultFileAction() {
		if (saveResultFileAction == null) {
			saveResultFileAction = new XSLTSaveResultFileAction() {
				@Override
				public XsltMapperPanel getXsltMapperPanel() {
					return getMapperPanel();
				}
			};
		}
		return saveResultFileAction;
	}

	private AbstractToolsetAction getUndoAction() {
		if (undoAction == null) {
			undoAction = new XsltUndoAction() {

				@Override
				protected boolean useUndoRedo() {
					// When disableUndoRedo is true this reports false, which the toolbar shows as
					// a disabled button.
					return !disableUndoRedo;
				}

				@Override
				protected UndoableEdit getUndoManager() {
					// Same manager that receives the mapper panel's edits, so each posted edit
					// becomes undoable here.
					return XsltMapperPanelWithToolbar.this.getUndoManager();
				}
			};
		}
		return undoAction;
	}

	private AbstractToolsetAction getRedoAction() {
		if (redoAction == null) {
			redoAction = new XsltRedoAction() {

				@Override
				protected boolean useUndoRedo() {
					return !disableUndoRedo;
				}

				@Override
				protected UndoableEdit getRedoManager() {
					// Shares the undo manager, so a step undone by the undo action becomes
					// available here to redo.
					return XsltMapperPanelWithToolbar.this.getUndoManager();
				}
			};
		}
		return redoAction;
	}

	/**
	 * This method sets the selected transformer factory in the MapperPanel
	 * belonging to this Editor-Instance.
	 *
	 * @param transformerFactory
	 */
	protected void setTransformerFactoryInMapperPanel(
			String transformerFactory) {
		// Each call builds a new handler holding only the xslt.transformer key and hands it to the
		// panel.
		IBISPropertyHandler properties = new IBISPropertyHandler();
		properties.setProperty("xslt.transformer", transformerFactory); //$NON-NLS-1$
		getMapperPanel().setProperties(properties);
	}

	private void installKeyListeners(JComponent component) {
		// List.of rejects null elements; every getter returns a built action, so the list is
		// always complete with all nine actions.
		List<AbstractToolsetAction> actions = List.of(
				getStartXsltProcessAction(), getSaveResultFileAction(),
				getSetSourceFileAction(), getSetTargetFileAction(),
				getDoDTDCheckAction(), getDoSchemaCheckAction(),
				getMarkMappedSourceNodesAction(), getRedoAction(),
				getUndoAction());

		new KeyStrokeBinder().registerKeyBindings(component,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, actions);
	}
}
