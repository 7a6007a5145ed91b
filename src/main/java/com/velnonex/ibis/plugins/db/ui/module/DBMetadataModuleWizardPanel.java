/*
 * Lets the user edit how database metadata is written as XML: the root element name, an optional
 * table restriction, and six optional column-metadata tags, each switched on by its own checkbox.
 * initializePanel builds the form and an XML preview. setFields loads the model's properties into
 * the controls for edit and view mode. savePanel writes them back and validatePanel reports
 * enabled fields left empty. Each checkbox's item listener keeps its text field enabled and
 * mandatory only while the box is ticked, and validatePanel relies on that enabled state to decide
 * which fields it checks.
 */
package com.velnonex.ibis.plugins.db.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.panels.IXMLPreviewPanelListener;
import com.velnonex.ibis.configuration.ui.panels.XMLPreviewPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DBMetadataModuleWizardPanel extends
		ModuleEditorWizardBasePanel
{

	/**
	 * When ticked, output is limited to the table named in txtDBMetaTables. setFields ticks it
	 * when a non-empty metadataTables property exists, and savePanel then writes that property.
	 */
	private IBISJCheckBox ckbMetaTables;
	private IBISJTextField txtDBMetaTables;

	/**
	 * Root element name. It has no checkbox, so it is the only tag name that is mandatory
	 * regardless of the other options.
	 */
	private IBISJTextField txtRoot;

	private IBISJCheckBox ckbType;
	private IBISJTextField txtType;

	private IBISJCheckBox ckbTypeName;
	private IBISJTextField txtTypeName;

	private IBISJCheckBox ckbFieldLength;
	private IBISJTextField txtFieldLength;

	private IBISJCheckBox ckbDigits;
	private IBISJTextField txtDigits;

	private IBISJCheckBox ckbNullable;
	private IBISJTextField txtNullable;

	private IBISJCheckBox ckbRemarks;
	private IBISJTextField txtRemarks;

	/**
	 * Kept as a field so prepareElementsForModeView can disable the preview after loading.
	 */
	private XMLPreviewPanel previewPanel;

	public DBMetadataModuleWizardPanel()
	{
		setTitle(getTitle());
	}
	
	private Component createMetadataPanel()
	{
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("DBConnectorQueryPanel"));

		ckbMetaTables = IBISComponentFactory.createCheckBox(getLangString("DBConnectorMetaDataTables")).withName(
				"MetaTables");
		// The listener reads txtDBMetaTables only when the event fires, so it does not matter that
		// the field is assigned a few lines later. Unticking the box disables the field, which
		// also exempts it from validatePanel.
		ckbMetaTables.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtDBMetaTables.setEnabled(ckbMetaTables.isSelected());
				txtDBMetaTables.setMandatory(ckbMetaTables.isSelected());
			}
		});

		txtDBMetaTables = IBISComponentFactory.createTextField().withName("DBMetaTables");
		// Starts disabled to match the unticked checkbox.
		txtDBMetaTables.setEnabled(false);
		txtDBMetaTables.setHint(getLangString("LookupTableName"));

		String xmlFilterMessage = getLangString("LimitedIdentifierXML");
		// The same filter and message are applied to every tag-name field below, because each
		// value ends up as an XML element name in the preview and the output. The pattern also has
		// an alternative matching empty text, so an empty field is left to the mandatory flag and
		// to validatePanel.
		String xmlFilter = "/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/";

		JLabel fLblRoot = new JLabel(getLangString("DBOutMetaRootElement"));
		// The default text "MetaData" matches the default that setFields uses when ROOT_TAG is
		// missing.
		txtRoot = IBISComponentFactory.createTextField("MetaData").withName("Root");
		txtRoot.setAllowWhitespaces(false);
		txtRoot.setFilter(xmlFilter, xmlFilterMessage, true);
		txtRoot.setHint("MetaData");
		txtRoot.setMandatory(true);

		ckbType = IBISComponentFactory.createCheckBox(getLangString("DBOutMetaDataType")).withName(
				"MetaDataOutputType");
		ckbType.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtType.setEnabled(ckbType.isSelected());
				txtType.setMandatory(ckbType.isSelected());
			}
		});
		// Each option field is pre-filled with the tag name used when the model holds no value of
		// its own. Its enabled and mandatory state is later driven by the checkbox listener and by
		// setFields.
		txtType = IBISComponentFactory.createTextField("DATA_TYPE").withName("MetaDataOutputType");
		txtType.setAllowWhitespaces(false);
		txtType.setFilter(xmlFilter, xmlFilterMessage, true);
		txtType.setHint("DATA_TYPE");
		txtType.setMandatory(true);

		ckbTypeName = IBISComponentFactory.createCheckBox(getLangString("DBOutMetaTypeName")).withName(
				"MetaDataOutputTypeName");
		ckbTypeName.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtTypeName.setEnabled(ckbTypeName.isSelected());
				txtTypeName.setMandatory(ckbTypeName.isSelected());
			}
		});
		txtTypeName = IBISComponentFactory.createTextField("TYPE_NAME").withName(
				"MetaDataOutputTypeName");
		txtTypeName.setAllowWhitespaces(false);
		txtTypeName.setFilter(xmlFilter, xmlFilterMessage, true);
		txtTypeName.setHint("TYPE_NAME");
		txtTypeName.setMandatory(true);

		ckbFieldLength = IBISComponentFactory.createCheckBox(getLangString("DBOutMetaColumnSize")).withName(
				"FieldLength");
		ckbFieldLength.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtFieldLength.setEnabled(ckbFieldLength.isSelected());
				txtFieldLength.setMandatory(ckbFieldLength.isSelected());
			}
		});
		txtFieldLength = IBISComponentFactory.createTextField("COLUMN_SIZE").withName("FieldLength");
		txtFieldLength.setAllowWhitespaces(false);
		txtFieldLength.setFilter(xmlFilter, xmlFilterMessage, true);
		txtFieldLength.setHint("COLUMN_SIZE");
		txtFieldLength.setMandatory(true);

		ckbDigits = IBISComponentFactory.createCheckBox(getLangString("DBOutDecimalDigits")).withName(
				"DecimalDigits");
		ckbDigits.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtDigits.setEnabled(ckbDigits.isSelected());
				txtDigits.setMandatory(ckbDigits.isSelected());
			}
		});
		txtDigits = IBISComponentFactory.createTextField("DECIMAL_DIGITS").withName("Digits");
		txtDigits.setAllowWhitespaces(false);
		txtDigits.setFilter(xmlFilter, xmlFilterMessage, true);
		txtDigits.setHint("DECIMAL_DIGITS");
		txtDigits.setMandatory(true);

		ckbNullable = IBISComponentFactory.createCheckBox(getLangString("DBOutNullable")).withName(
				("Nullable"));
		ckbNullable.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtNullable.setEnabled(ckbNullable.isSelected());
				txtNullable.setMandatory(ckbNullable.isSelected());
			}
		});
		txtNullable = IBISComponentFactory.createTextField("NULLABLE").withName("Nullable");
		txtNullable.setAllowWhitespaces(false);
		txtNullable.setFilter(xmlFilter, xmlFilterMessage, true);
		txtNullable.setHint("NULLABLE");
		txtNullable.setMandatory(true);

		ckbRemarks = IBISComponentFactory.createCheckBox(getLangString("DBOutRemarks")).withName("Remarks");
		ckbRemarks.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				txtRemarks.setEnabled(ckbRemarks.isSelected());
				txtRemarks.setMandatory(ckbRemarks.isSelected());
			}
		});
		txtRemarks = IBISComponentFactory.createTextField("REMARKS").withName("Remarks");
		txtRemarks.setAllowWhitespaces(false);
		txtRemarks.setFilter(xmlFilter, xmlFilterMessage, true);
		txtRemarks.setHint("REMARKS");
		txtRemarks.setMandatory(true);

		// Rows appear in this order, with the checkbox or label on the left and its field on the
		// right. The preview adds child elements in the same order as the rows.
		panel.addAsRow(ckbMetaTables, txtDBMetaTables);
		panel.addAsRow(fLblRoot, txtRoot);

		panel.addAsRow(ckbType, txtType);
		panel.addAsRow(ckbTypeName, txtTypeName);
		panel.addAsRow(ckbFieldLength, txtFieldLength);
		panel.addAsRow(ckbDigits, txtDigits);

		panel.addAsRow(ckbNullable, txtNullable);
		panel.addAsRow(ckbRemarks, txtRemarks);

		return panel;
	}

	@Override
	public String getDescription()
	{
		return getLangString("DBMetadataModuleWizardPanel.Description");
	}

	@Override
	public String getTitle()
	{
		return getLangString("DBMetadataModuleWizardPanel.Title");
	}

	/**
	 * Generates the Preview Document for the XML Preview Panel
	 * 
	 * This class controls the generation of the preview document of the wizard
	 * panel
	 * 
	 */
	private class DBMetadataPreviewPanelListener implements
			IXMLPreviewPanelListener
	{
		/**
		 * Rebuilds the sample from the current control state on each call. The root is named after
		 * txtRoot, followed by table_space, then a table element named "table_name" unless a table
		 * restriction is ticked, then column_name with one child per ticked option. For example,
		 * with only Type and TypeName ticked and their default texts, the result is
		 * MetaData/table_space/table_name/column_name containing DATA_TYPE and TYPE_NAME.
		 */
		@Override
		public Document generatePreview()
		{
			Element root = DocumentHelper.createElement(txtRoot.getText());

			Element tableSpace = root.addElement("table_space");

			String tableName = "table_name";
			// Uses the entered table name as the element name only while the restriction checkbox
			// is ticked; otherwise the fixed name "table_name" is used.
			if (ckbMetaTables.isSelected())
			{
				tableName = txtDBMetaTables.getText();
			}
			Element elTable = tableSpace.addElement(tableName);
			Element columnName = elTable.addElement("column_name");

			if (ckbType.isSelected())
			{
				columnName.addElement(txtType.getText());
			}
			if (ckbTypeName.isSelected())
			{
				columnName.addElement(txtTypeName.getText());
			}
			if (ckbFieldLength.isSelected())
			{
				columnName.addElement(txtFieldLength.getText());
			}
			if (ckbDigits.isSelected())
			{
				columnName.addElement(txtDigits.getText());
			}
			if (ckbNullable.isSelected())
			{
				columnName.addElement(txtNullable.getText());
			}
			if (ckbRemarks.isSelected())
			{
				columnName.addElement(txtRemarks.getText());
			}

			return DocumentHelper.createDocument(root);
		}
	}

	@Override
	protected void initializePanel()
	{
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		// The preview listener reads the form fields lazily, so it can be created before
		// createMetadataPanel has assigned them.
		previewPanel = new XMLPreviewPanel(
				new DBMetadataPreviewPanelListener(),
				getLangString("DBMetadataModuleWizardPanel.Preview.Title"));

		panel.add(createMetadataPanel(), BorderLayout.NORTH);
		panel.add(previewPanel, BorderLayout.CENTER);

		// The whole panel is added through addScrollable, so the form and preview scroll together.
		addScrollable(panel);
	}

	@Override
	protected void prepareComponents()
	{
		// no preparation needed
	}

	@Override
	public void prepareElementsForModeEdit()
	{
		setFields();
	}

	@Override
	public void prepareElementsForModeView()
	{
		setFields();
		// View mode loads the same values as edit mode, then also disables the preview.
		previewPanel.setEnabled(false);
	}

	/**
	 * Each option follows the same pattern: untick the box and disable the field, then tick the
	 * box if the model's WRITE_ flag is set and load the stored tag name. The reset matters
	 * because this can run against a model that no longer holds a flag, and stale selections would
	 * otherwise remain. Only the table restriction enables its field explicitly; the other options
	 * depend on their checkbox listener to re-enable the field when the box is ticked. When a flag
	 * is not set, the field keeps whatever text it already had.
	 */
	private void setFields()
	{
		// A missing ROOT_TAG falls back to "MetaData", the same as the field's initial text.
		txtRoot.setText(getModel().getProperty("ROOT_TAG", "MetaData"));

		// A missing property reads as "". StringUtil.isSet then treats it as "no restriction", and
		// savePanel removes the property in exactly that case.
		String onlyThisTable = getModel().getProperty("metadataTables", "");
		txtDBMetaTables.setText(onlyThisTable);
		ckbMetaTables.setSelected(false);
		txtDBMetaTables.setEnabled(false);
		if (StringUtil.isSet(onlyThisTable))
		{
			ckbMetaTables.setSelected(true);
			txtDBMetaTables.setEnabled(true);
		}

		ckbType.setSelected(false);
		txtType.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_DATA_TYPE"))
		{
			ckbType.setSelected(true);
			// If WRITE_DATA_TYPE is true but DATA_TYPE is missing, the field is set to "".
			// validatePanel then reports it, because the ticked box leaves the field enabled.
			txtType.setText(getModel().getProperty("DATA_TYPE", ""));
		}

		ckbTypeName.setSelected(false);
		txtTypeName.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_TYPE_NAME"))
		{
			ckbTypeName.setSelected(true);
			txtTypeName.setText(getModel().getProperty("TYPE_NAME", ""));
		}

		ckbFieldLength.setSelected(false);
		txtFieldLength.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_COLUMN_SIZE"))
		{
			ckbFieldLength.setSelected(true);
			txtFieldLength.setText(getModel().getProperty("COLUMN_SIZE", ""));
		}

		ckbDigits.setSelected(false);
		txtDigits.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_DECIMAL_DIGITS"))
		{
			ckbDigits.setSelected(true);
			txtDigits.setText(getModel().getProperty("DECIMAL_DIGITS", ""));
		}

		ckbNullable.setSelected(false);
		txtNullable.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_NULLABLE"))
		{
			ckbNullable.setSelected(true);
			txtNullable.setText(getModel().getProperty("NULLABLE", ""));
		}

		ckbRemarks.setSelected(false);
		txtRemarks.setEnabled(false);
		if (getModel().getBoolProperty("WRITE_REMARKS"))
		{
			ckbRemarks.setSelected(true);
			txtRemarks.setText(getModel().getProperty("REMARKS", ""));
		}
	}

	@Override
	public void prepareElementsForModeNew()
	{
		// set default fields for metadata output
		ckbType.setSelected(true);

		ckbTypeName.setSelected(true);
	}

	@Override
	public void savePanel()
	{
		// ROOT_TAG and outputClass are always written. outputClass is fixed to the MetaDataToXml
		// class name whatever the form shows.
		getModel().setProperty("ROOT_TAG", txtRoot.getText());

		getModel().setProperty("outputClass",
				"com.velnonex.ibis.utils.query.MetaDataToXml");

		// The property is removed first, so an unticked box leaves no metadataTables key.
		// setFields reads that as empty and unticks the box, which keeps save and load symmetric.
		getModel().removeProperty("metadataTables");
		if (ckbMetaTables.isSelected())
		{
			getModel().setProperty("metadataTables", txtDBMetaTables.getText());
		}

		// Each option is stored as a boolean WRITE_ flag, which is always written, plus a value
		// key that exists only when the box is ticked. These are the same keys setFields reads.
		getModel().removeProperty("DATA_TYPE");
		getModel().setProperty("WRITE_DATA_TYPE", ckbType.isSelected());
		if (ckbType.isSelected())
		{
			getModel().setProperty("DATA_TYPE", txtType.getText());
		}

		getModel().removeProperty("TYPE_NAME");
		getModel().setProperty("WRITE_TYPE_NAME", ckbTypeName.isSelected());
		if (ckbTypeName.isSelected())
		{
			getModel().setProperty("TYPE_NAME", txtTypeName.getText());
		}

		getModel().removeProperty("COLUMN_SIZE");
		getModel()
				.setProperty("WRITE_COLUMN_SIZE", ckbFieldLength.isSelected());
		if (ckbFieldLength.isSelected())
		{
			getModel().setProperty("COLUMN_SIZE", txtFieldLength.getText());
		}

		getModel().removeProperty("DECIMAL_DIGITS");
		getModel().setProperty("WRITE_DECIMAL_DIGITS", ckbDigits.isSelected());
		if (ckbDigits.isSelected())
		{
			getModel().setProperty("DECIMAL_DIGITS", txtDigits.getText());
		}

		getModel().removeProperty("NULLABLE");
		getModel().setProperty("WRITE_NULLABLE", ckbNullable.isSelected());
		if (ckbNullable.isSelected())
		{
			getModel().setProperty("NULLABLE", txtNullable.getText());
		}

		getModel().removeProperty("REMARKS");
		getModel().setProperty("WRITE_REMARKS", ckbRemarks.isSelected());
		if (ckbRemarks.isSelected())
		{
			getModel().setProperty("REMARKS", txtRemarks.getText());
		}
	}

	@Override
	public WizardErrors validatePanel()
	{
		// Collects every problem rather than stopping at the first. Only enabled fields are
		// checked, so unticked options never produce errors however their text looks.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		if (txtDBMetaTables.isEnabled()
				&& StringUtil.isNotSet(txtDBMetaTables.getText()))
		{
			errors.addError(
					getLangString("DBConnectorPanelMissingMetaTableName"),
					txtDBMetaTables);
		}

		// Nothing in this class disables txtRoot, so this check applies whenever the panel itself
		// leaves the field enabled.
		if (txtRoot.isEnabled() && StringUtil.isNotSet(txtRoot.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingRootTag"),
					txtRoot);
		}

		if (txtType.isEnabled() && StringUtil.isNotSet(txtType.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingDataType"),
					txtType);
		}

		if (txtTypeName.isEnabled() && StringUtil.isNotSet(txtTypeName
				.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingTypeName"),
					txtTypeName);
		}

		if (txtFieldLength.isEnabled() && StringUtil.isNotSet(txtFieldLength
				.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingFieldLength"),
					txtFieldLength);
		}

		if (txtDigits.isEnabled() && StringUtil.isNotSet(txtDigits.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingDigits"),
					txtDigits);
		}

		if (txtNullable.isEnabled() && StringUtil.isNotSet(txtNullable
				.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingNullable"),
					txtNullable);
		}

		if (txtRemarks.isEnabled() && StringUtil.isNotSet(txtRemarks.getText()))
		{
			errors.addError(getLangString("DBConnectorPanelMissingRemarks"),
					txtRemarks);
		}

		return errors;
	}

    @Override
    public String getComponentName()
    {
        // Returns a constant, independent of the form state.
        return "DBMetadata";
    }
}
