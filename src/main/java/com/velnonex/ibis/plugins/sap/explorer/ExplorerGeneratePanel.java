/*
 * Turns the XMLTemplate model property into a tree table of function parameters and writes a
 * regenerated template back as XMLTemplateSelected. Each time the step is prepared,
 * prepareComponents clears the tree model and loads the parsed template into it. savePanel passes
 * that same model, together with the attributes choice, to XmlTemplateGenerator.createXmlTemplate.
 * Parse and generation failures are traced and shown to the user, and a failed generation stores
 * an empty string.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.io.StringReader;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.dom4j.Document;

/**
 * Wizard panel showing the function parameters tree table and the choice
 * whether attributes are generated into the selected xml template.
 */
public class ExplorerGeneratePanel extends DefaultWizardBasePanel {

	/**
	 * Used only for error output in prepareComponents and savePanel.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ExplorerGeneratePanel.class);
	private FunctionParameterTreeTableModel functionParameterTreeTableModel;
	private IBISJRadioButton withAttributesRadioButton;

	public ExplorerGeneratePanel() {
		super();
		setTitle(getLangString("BapiExplorer.Generation.title"));
		setDescription(getLangString("BapiExplorer.Generation.description"));
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createConstructPanel(), BorderLayout.CENTER);
		panel.add(createAttributesPanel(), BorderLayout.SOUTH);
		addCentered(panel);
	}

	private JPanel createConstructPanel() {
		// Kept in a field so prepareComponents can fill it and savePanel can generate from it; the
		// root node is named SAPREQUEST.
		this.functionParameterTreeTableModel = new FunctionParameterTreeTableModel(new FunctionParameterTreeTableNode("SAPREQUEST"));
		FunctionParameterTreeTable functionParameterTreeTable = new FunctionParameterTreeTable(functionParameterTreeTableModel);
		// Only one parameter row can be selected at a time.
		functionParameterTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollpaneFunctionParameterTreeTable = new JScrollPane(functionParameterTreeTable);
		scrollpaneFunctionParameterTreeTable.getViewport().setBackground(Colors.backgroundColor);
		JPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.Generation.parameters.title"), new BorderLayout());
		panel.add(scrollpaneFunctionParameterTreeTable, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createAttributesPanel() {
		ButtonGroup attributesButtonGroup = new ButtonGroup();

		// The with-attributes button starts selected and is the only one savePanel reads; the
		// ButtonGroup makes the other button its exact opposite, so that button needs no field.
		attributesButtonGroup.add(withAttributesRadioButton = IBISComponentFactory.createRadioButton(getLangString("BapiExplorer.Generation.attributes.yes"), true).withName("WithAttributes"));
		IBISJRadioButton withoutAttributesRadioButton;
		attributesButtonGroup.add(withoutAttributesRadioButton = IBISComponentFactory.createRadioButton(getLangString("BapiExplorer.Generation.attributes.no")).withName("WithoutAttributes"));

		JPanel attributesButtonPanel = new JPanel(new BorderLayout());
		attributesButtonPanel.add(withoutAttributesRadioButton, BorderLayout.WEST);
		attributesButtonPanel.add(withAttributesRadioButton, BorderLayout.EAST);

		JPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.Generation.attributes.title"));
		panel.setLayout(new BorderLayout());
		panel.add(attributesButtonPanel, BorderLayout.WEST);
		return panel;
	}

	@Override
	protected void prepareComponents() {
		// Clearing first prevents a repeated visit from stacking a second copy of the template
		// under the root.
		this.functionParameterTreeTableModel.removeAll();
		String xmlTemplate = getModel().getProperty("XMLTemplate");
		try {
			// If parsing throws, the model stays empty and the raw template text is traced to help
			// find the parse problem.
			Document xmlTemplateDocument = XmlUtil.getDocument(new StringReader(xmlTemplate));
			this.functionParameterTreeTableModel.setXmlTemplateDocument(xmlTemplateDocument);
		} catch (VelnonexException ex) {
			Tracer.error("Could not create the function parameter tree model. " + ex.getMessage(), ex);
			Tracer.error("The xml template as a String:\n" + xmlTemplate);
			IBISMessage.getInstance().showError(ex);
		}
	}

	/**
	 * No validations wanted.
	 */
	@Override
	public WizardErrors validatePanel() {
		// Returns null rather than an empty WizardErrors object.
		return null;
	}

	@Override
	public void savePanel() {
		String xmlTemplate = null;
		try {
			xmlTemplate = XmlTemplateGenerator.createXmlTemplate(this.functionParameterTreeTableModel, this.withAttributesRadioButton.isSelected());
		} catch (Exception ex) {
			Tracer.error(ex.getMessage(), ex);
			IBISMessage.getInstance().showError(this, ex.getMessage());
		}
		// A failed generation leaves xmlTemplate null; the empty string keeps XMLTemplateSelected
		// set to a string value.
		if (xmlTemplate == null) {
			xmlTemplate = "";
		}
		getModel().setProperty("XMLTemplateSelected", xmlTemplate);
	}

}
