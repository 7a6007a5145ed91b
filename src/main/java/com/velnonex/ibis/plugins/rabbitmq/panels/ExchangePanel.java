/*
 * Exchange settings group: a name field, durable and auto-delete checkboxes, and two titled table
 * sections for routing keys and headers. The RabbitMQConstants.Types value decides what is shown,
 * saved and validated. Fanout uses only the base fields, Topic adds routing keys, Headers adds the
 * headers table, and Default hides the whole panel. Build it through createExchangeSettingsPanel,
 * because every field stays null until init runs. setFields loads the controls from the model;
 * savePanel writes them back per type.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.HeadersTable;
import com.velnonex.ibis.configuration.ui.table.StringListTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowDownAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowUpAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

class ExchangePanel extends DialogGroupPanel {

	
	private IBISJTextField exchangeField;

	private IBISJCheckBox exchangeDurableCheckBox;

	private IBISJCheckBox exchangeAutoDeleteCheckBox;

	private JPanel routingKeysPanel;

	private StringListTable routingKeysTable;

	private JPanel headersPanel;

	private HeadersTable headersTable;
	
	private ExchangePanel() {
		super(BasePanel.getLangString("RabbitMQExchangeSettings"));
	}

	/**
	 * init runs after the superclass constructor has finished; calling any other method before it
	 * would hit null fields.
	 */
	static ExchangePanel createExchangeSettingsPanel() {
		ExchangePanel exchangePanel = new ExchangePanel();
		exchangePanel.init();
		return exchangePanel;
	}

	private void init() {
		
		exchangeField = IBISComponentFactory.createTextField(40).withName("Exchange");
		exchangeDurableCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQDurable"))
				.withName("ExchangeDurable");
		exchangeAutoDeleteCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQAutoDelete"))
				.withName("ExchangeAutoDelete");
		routingKeysTable = createStringListTable();
		routingKeysPanel = createTablePanel("RabbitMQExchangeRoutingKeys", routingKeysTable);
		
		headersTable = createKeyValueTable();
		headersPanel = createTablePanel("RabbitMQExchangeHeaders", headersTable);
		
		addAsRow("RabbitMQExchangeExchange",exchangeField);
		addAsRow(exchangeDurableCheckBox);
		addAsRow(exchangeAutoDeleteCheckBox);
		// The "FullRow" constraint is passed so each table section spans the row instead of taking
		// a label/field slot.
		add(routingKeysPanel,"FullRow");
		add(headersPanel,"FullRow");
		
	}


	/**
	 * Types other than Fanout, Topic and Headers write nothing, so existing exchange properties in
	 * the model are left as they were.
	 */
	public void savePanel(ModulePropertyHandler model, RabbitMQConstants.Types type) {
	
		switch (type) {
		case Fanout:
			setExchangeProperties(model);
			break;
		case Topic:
			setExchangeProperties(model);
			ListProperty routingKeysProperty = new ListProperty("RoutingKeys");
            // Rows come from getDataDistinct, and getProperties then drops any entry that
            // StringUtil.isSet rejects before the list is stored.
            List<IBISProperty> properties = getProperties(routingKeysTable.getDataDistinct());
            routingKeysProperty.setValue(properties);
			model.setProperty(routingKeysProperty);
			break;
		case Headers:
			setExchangeProperties(model);
			MapProperty headersProperty = new MapProperty("Headers");
			headersProperty.setValue(headersTable.getData());
			model.setProperty(headersProperty);
			break;
		default:
			break;
		}
		
	}

	private void setExchangeProperties(ModulePropertyHandler model) {
		// The name is trimmed on save, so surrounding spaces are not stored.
		model.setProperty("Exchange", exchangeField.getText().trim());
		model.setProperty("ExchangeDurable", exchangeDurableCheckBox.isSelected());
		model.setProperty("ExchangeAutoDelete", exchangeAutoDeleteCheckBox.isSelected());
	}
	
    /**
     * Each kept value is wrapped in a StringProperty with an empty name, so the list items are
     * unnamed. The capacity is sized to the input, but skipped entries make the result shorter.
     */
    private List<IBISProperty> getProperties(List<String> values) {
        List<IBISProperty> result = new ArrayList<IBISProperty>(values.size());
        for (String value : values) {
            if (StringUtil.isSet(value)) {
                result.add(new StringProperty("", value));
            }
        }

        return result;
    }

	
	public void setFields(ModulePropertyHandler model) {
		exchangeField.setText(model.getProperty("Exchange", ""));
		// When the properties are absent, durable defaults to false and auto-delete to true.
		exchangeDurableCheckBox.setSelected(model.getBoolProperty("ExchangeDurable", false));
		exchangeAutoDeleteCheckBox.setSelected(model.getBoolProperty("ExchangeAutoDelete", true));
		
		// instanceof also rejects null, so a missing or differently typed property leaves the
		// table's current rows untouched.
		if(model.get("RoutingKeys") instanceof ListProperty){
		  	  ListProperty routingKeysProperty = (ListProperty) model.get("RoutingKeys");
          routingKeysTable.setData(getAsList(routingKeysProperty));
        }
		if(model.get("Headers") instanceof MapProperty){
	  	  MapProperty mapProperty = (MapProperty) model.get("Headers");
      headersTable.setData(mapProperty.getMapValue());
	}
		
		
	}

	
    private List<String> getAsList(ListProperty listProperty) {
        List<String> result = new ArrayList<String>();
        for (IBISProperty property : listProperty.getListValue()) {
			// The cast requires every list item to hold a String; any other value throws
			// ClassCastException.
			String value = (String) property.getValue();
            result.add(value);
        }

        return result;
    }
	
	/**
	 * Each move, copy, cut and paste action getter is overridden to return null, so the table
	 * receives no such action object. The add and delete labels reuse enumeration-item strings.
	 */
	private StringListTable createStringListTable() {
		return new StringListTable(true, true, getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.AddEnumerationItem"),
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.DeleteEnumerationItem")) {
					@Override
					public MoveRowDownAction getMoveRowDownAction() {
						return null;
					}
					@Override
					public MoveRowUpAction getMoveRowUpAction() {
						return null;
					}
					@Override
					public PasteRowsAction getPasteAction() {
						return null;
					}
					@Override
					public CopyRowsAction getCopyAction() {
						return null;
					}
					@Override
					public CutRowsAction getCutAction() {
						return null;
					}
		};
	}

	/**
	 * Same overrides as the routing-keys table, so only add and delete remain supplied.
	 */
	private HeadersTable createKeyValueTable() {
		return new HeadersTable(true, true, getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.AddEnumerationItem"),
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.DeleteEnumerationItem")) {

			@Override
			public MoveRowUpAction getMoveRowUpAction() {
				return null;
			}

			@Override
			public MoveRowDownAction getMoveRowDownAction() {
				return null;
			}

			@Override
			public CopyRowsAction getCopyAction() {
				return null;
			}

			@Override
			public PasteRowsAction getPasteAction() {
				return null;
			}

			@Override
			public CutRowsAction getCutAction() {
				return null;
			}
		};
	}
	
	private JPanel createTablePanel(String langString, BaseTable table) {
		JPanel panel = new JPanel(new BorderLayout());
		// The empty border adds a 6-pixel gap above the table, below the section label.
		TableDecorator tableDec = new TableDecorator(table, 5);
		tableDec.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

		// add attributes label
		JLabel attributesLabel = new JLabel(getLangString(langString));
		// Uses the titled-border font so the label reads as a section heading.
		attributesLabel.setFont(UIManager.getFont("TitledBorder.font"));
		
		panel.add(attributesLabel, BorderLayout.NORTH);
		panel.add(tableDec, BorderLayout.CENTER);
		return panel;
	}
	

	/**
	 * Errors are collected rather than thrown, each tied to the component it concerns. Every
	 * applicable check runs, so a Topic panel with no name and no rows gets two errors. The table
	 * checks count rows, not non-blank values.
	 */
	public void validatePanel(WizardErrors errors, RabbitMQConstants.Types type) {
		switch (type) {
		
		case Fanout:

			if (StringUtil.isNotSet(exchangeField.getText())){
				errors.addError(this.getLangString("RabbitMQExchangePanel.Error.ExchangeMissing"), exchangeField);
			}
			break;

		case Topic:
			if (StringUtil.isNotSet(exchangeField.getText())){
				errors.addError(this.getLangString("RabbitMQExchangePanel.Error.ExchangeMissing"), exchangeField);
			}

			if (routingKeysTable.getModel().getRowCount() == 0) {
				errors.addError(this.getLangString("RabbitMQExchangePanel.Error.RoutingKeysMissing"), routingKeysTable);
			}

			break;

		case Headers:

			if (StringUtil.isNotSet(exchangeField.getText())){
				errors.addError(this.getLangString("RabbitMQExchangePanel.Error.ExchangeMissing"), exchangeField);
			}
			if (headersTable.getModel().getRowCount() == 0) {
				errors.addError(this.getLangString("RabbitMQExchangePanel.Error.HeadersMissing"), headersTable);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * An overload of Component.setVisible(boolean); the inner this.setVisible(true) calls that
	 * base method. Default hides the whole panel and leaves the sub-panels as they were.
	 */
	public void setVisible(RabbitMQConstants.Types type) {
		switch (type) {

		case Fanout:
			this.setVisible(true);
			routingKeysPanel.setVisible(false);
			headersPanel.setVisible(false);
			break;

		case Topic:
			this.setVisible(true);
			routingKeysPanel.setVisible(true);
			headersPanel.setVisible(false);
			break;

		case Headers:
			this.setVisible(true);
			routingKeysPanel.setVisible(false);
			headersPanel.setVisible(true);
			break;

		case Default:
			this.setVisible(false);
			break;
			
		default:
			break;
		}
	}
	
}
