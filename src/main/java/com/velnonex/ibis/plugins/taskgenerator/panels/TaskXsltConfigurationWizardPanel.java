/*
 * Builds a wizard page for a task's XSLT settings: general input and output options, then a
 * transformer choice and a stylesheet-cache flag for the input side and for the output side.
 * prepareComponents copies those values from a TaskGeneratorModel into the widgets, and savePanel
 * copies them back. XsltProcessorItem pairs a transformer class name with a display label, so the
 * combos can show labels while the model stores class names. setNextPanel inserts
 * TaskLayoutWizardPanel as the following, final step for form or web-app tasks that have no layout
 * yet.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JPanel;

public class TaskXsltConfigurationWizardPanel extends ModuleEditorWizardBasePanel {

	/**
	 * Lists the choices offered in both processor combos. There is currently one entry.
	 */
	private static final XsltProcessorItem[] XSLT_PROCESSORS = new XsltProcessorItem[] {
			XsltProcessorItem.SAXON_10
	};

	private IBISJCheckBox ignoreInputMessage;
	private IBISJCheckBox saveSourceAndTargetFiles;
	private IBISJComboBox<XsltProcessorItem> xsltFormProcessor;
	private IBISJCheckBox cacheInputStylesheet;
	private IBISJComboBox<XsltProcessorItem> xsltOutputProcessor;
	private IBISJCheckBox cacheOutputStylesheet;

	@Override
	public String getTitle() {
		return this.getLangString("TaskXsltConfiguration.Title");
	}

	@Override
	public String getDescription() {
		return this.getLangString("TaskXsltConfiguration.Description");
	}

	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(createOptionsPanel());
		panel.addAsRow(createInputMappingPanel());
		panel.addAsRow(createOutputMappingPanel());
		panel.normalizeDividerPosition();
		// The page is added centered rather than scrollable.
		addCentered(panel);
	}

	private JPanel createOptionsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("TaskXsltConfiguration.General"));
		this.ignoreInputMessage = IBISComponentFactory.createCheckBox(this.getLangString("TaskXsltConfiguration.IgnoreInputMessage")).withName("IgnoreInputMessage");
		this.saveSourceAndTargetFiles = IBISComponentFactory.createCheckBox(this.getLangString("TaskXsltConfiguration.SaveOnServer")).withName("SaveOnServer");
		panel.addAsRow(this.ignoreInputMessage);
		panel.addAsRow(this.saveSourceAndTargetFiles);
		return panel;
	}

	private JPanel createInputMappingPanel() {
		// The override lets the group panel resolve the "TaskXsltConfiguration.Transformer" row
		// key in the plugin's bundle.
		DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("TaskXsltConfiguration.Input")){
			@Override
			protected String getLangString(String i18nKey) {
				return TaskXsltConfigurationWizardPanel.this.getLangString(i18nKey);
			}
		};
		// Each combo receives the same XSLT_PROCESSORS array.
		this.xsltFormProcessor = IBISComponentFactory.createComboBox(XSLT_PROCESSORS).withName("InputProcessor");
		this.cacheInputStylesheet = IBISComponentFactory.createCheckBox(this.getLangString("TaskXsltConfiguration.CacheStylesheet")).withName("CacheInput");

		panel.addAsRow("TaskXsltConfiguration.Transformer", this.xsltFormProcessor);
		panel.addAsRow(this.cacheInputStylesheet);
		return panel;
	}

	private JPanel createOutputMappingPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("TaskXsltConfiguration.Output")){
			@Override
			protected String getLangString(String i18nKey) {
				return TaskXsltConfigurationWizardPanel.this.getLangString(i18nKey);
			}
		};
		this.xsltOutputProcessor = IBISComponentFactory.createComboBox(XSLT_PROCESSORS).withName("OutputProcessor");
		this.cacheOutputStylesheet = IBISComponentFactory.createCheckBox(this.getLangString("TaskXsltConfiguration.CacheStylesheet")).withName("CacheOutput");

		panel.addAsRow("TaskXsltConfiguration.Transformer", this.xsltOutputProcessor);
		panel.addAsRow(this.cacheOutputStylesheet);
		return panel;
	}

	@Override
	protected void prepareComponents() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		this.ignoreInputMessage.setSelected(model.ignoreInputMessage());
		this.saveSourceAndTargetFiles.setSelected(model.saveSourceTargetFiles());

		// XsltProcessorItem.of builds a new item from the stored class name. The combo finds a
		// matching entry through equals, which compares class name and label. For example, the
		// Saxon class name yields an item equal to SAXON_10, so SAXON_10 is selected.
		this.xsltFormProcessor.setSelectedItem(XsltProcessorItem.of(model.getXsltInputProcessor()));
		this.cacheInputStylesheet.setSelected(model.cacheInputStylesheet());
		this.xsltOutputProcessor.setSelectedItem(XsltProcessorItem.of(model.getXsltOutputProcessor()));
		this.cacheOutputStylesheet.setSelected(model.cacheOutputStylesheet());
	}

	@Override
	public void savePanel() {
		TaskGeneratorModel model = new TaskGeneratorModel(this.getModel());
		model.ignoreInputMessage(this.ignoreInputMessage.isSelected());
		model.saveSourceTargetFiles(this.saveSourceAndTargetFiles.isSelected());

		// If the combo has no selection, the setter is skipped and the model keeps its current
		// input processor.
		Optional.ofNullable(this.xsltFormProcessor.getSelectedItem()).ifPresent(processor -> model.setXsltInputProcessor(processor.getTransformerClassName()));
		model.cacheInputStylesheet(this.cacheInputStylesheet.isSelected());
		// The output side works the same way: with no selection, the stored output processor is
		// left unchanged.
		Optional.ofNullable(this.xsltOutputProcessor.getSelectedItem()).ifPresent(processor -> model.setXsltOutputProcessor(processor.getTransformerClassName()));
		model.cacheOutputStylesheet(this.cacheOutputStylesheet.isSelected());

		// Internal documents are marked as base64-zipped only when a new module is created.
		// Editing an existing module leaves them as they are.
		if (this.isModeNew()) {
			model.setInternalDocumentsBase64Zipped();
		}
	}

	@Override
	public WizardErrors validatePanel() {
		return new WizardErrors();
	}

	@Override
	protected void setNextPanel() {
		// The default sequence is set up first, and the override below then replaces the step that
		// follows this page.
		super.setNextPanel();
		if (this.needToShowLayoutPanel()) {
			// Routes this page to the layout page and makes the layout page the finish step.
			this.getSequenceManager().setNext(TaskXsltConfigurationWizardPanel.class.getName(), TaskLayoutWizardPanel.class.getName());
			this.getSequenceManager().setNextFinish(TaskLayoutWizardPanel.class.getName());
		}
	}

	private boolean needToShowLayoutPanel() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		// Tasks that are neither form nor web-app tasks never get the layout page, whatever their
		// layout state.
		if (!model.isFormTask() && !model.isWebAppTask()) {
			return false;
		}
		return model.layoutNotSet();
	}

	@Override
	protected String getLangString(String keyString) {
		return TaskGeneratorClient.getLangString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}

	private static class XsltProcessorItem {
		/**
		 * Maps each known transformer class name to its display label. Any class name not in the
		 * map gets a null label from of().
		 */
		private static final Map<String, String> map = Map.of(
				"com.saxonica.config.EnterpriseTransformerFactory", "Saxon 10 (XSLT 3.0 default)"
		);

		public static final XsltProcessorItem SAXON_10 = XsltProcessorItem.of("com.saxonica.config.EnterpriseTransformerFactory");

		public static XsltProcessorItem of(String transformerClassName) {
			// Builds a new instance on every call, which is why equals and hashCode compare by
			// value and not by identity.
			return new XsltProcessorItem(transformerClassName, map.get(transformerClassName));
		}

		private final String transformerClassName;
		private final String label;

		private XsltProcessorItem(String transformerClassName, String label) {
			this.transformerClassName = transformerClassName;
			this.label = label;
		}

		public String getTransformerClassName() {
			return transformerClassName;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof XsltProcessorItem) {
				XsltProcessorItem that = (XsltProcessorItem) o;
				return this.transformerClassName.equals(that.transformerClassName) && this.label.equals(that.label);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(transformerClassName, label);
		}

		@Override
		public String toString() {
			// The combo displays this label, while getTransformerClassName gives the value that
			// savePanel stores.
			return label;
		}
	}
}
