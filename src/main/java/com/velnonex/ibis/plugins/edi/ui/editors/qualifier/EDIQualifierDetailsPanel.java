/*
 * Shows one qualifier for editing, either as an empty card or as a details card with name and
 * description fields above a table of its values. setQualifier picks the card and loads the fields
 * from the qualifier. save copies the edited fields and table back into whichever qualifier the
 * caller passes, so callers save the old entry before loading a new one. Each edit of the name
 * field is reported at once as a property change, so a listener can rename the entry elsewhere
 * while the user types. Description and table edits reach the model only through save.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifier;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.tables.EDIQualifierValuesTable;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EDIQualifierDetailsPanel extends CardLayoutPanel {

	/**
	 * Property name fired on each name-field edit; the new value is the field's full current text.
	 */
	public static final String PROPERTY_QUALIFIER_NAME_CHANGED = "qualifier_name_changed";

	private static final String CARD_DETAILS = "card_details";
	private static final String CARD_EMPTY = "card_empty";

	private IBISJTextField txtQualifierName;
	private IBISJTextField txtQualifierDescription;

	private EDIQualifierValuesTable qualifierTable;

	public EDIQualifierDetailsPanel() {
		init();
	}

	private void init() {
		addCard(createDetailsPanel(), CARD_DETAILS);
		addCard(createEmptyPanel(), CARD_EMPTY);
		// Starts on the blank card, so the fields stay hidden until a qualifier is set.
		showEmptyPanel();
	}

	private JPanel createEmptyPanel() {
		return new JPanel(new BorderLayout());
	}

	private JPanel createDetailsPanel() {
		JPanel detailsPanel = new JPanel(new BorderLayout(5, 5));

		DialogPanel northPanel = new DialogPanel();
		northPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		JLabel lblQualifierName = new JLabel(EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Qualifier.Name") + ":");
		txtQualifierName = IBISComponentFactory.createTextField("").withName("QualifierName");

		txtQualifierName.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				propertyChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				propertyChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				propertyChanged();
			}

			private void propertyChanged() {
				String text = txtQualifierName.getText();
				// The old value is always empty, and Component.firePropertyChange drops an event
				// whose old and new values are equal, so a change that leaves the name field empty
				// is never reported.
				firePropertyChange(PROPERTY_QUALIFIER_NAME_CHANGED, "", text);
			}
		});

		northPanel.addAsRow(lblQualifierName, txtQualifierName);

		JLabel lblQualifierDescription = new JLabel(EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Qualifier.Description") + ":");
		txtQualifierDescription = IBISComponentFactory.createTextField("").withName("QualifierDescription");
		northPanel.addAsRow(lblQualifierDescription, txtQualifierDescription);

		JComponent centerPanel = createQualifierDetailsPanel();
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		detailsPanel.add(northPanel, BorderLayout.NORTH);
		detailsPanel.add(centerPanel, BorderLayout.CENTER);

		return detailsPanel;
	}

	private JComponent createQualifierDetailsPanel() {
		qualifierTable = new EDIQualifierValuesTable();
		return new TableDecorator(qualifierTable);
	}

	public void setQualifier(EDIQualifier ediQualifier) {
		if (ediQualifier == null) {
			showEmptyPanel();
		} else {
			showQualifierDetails(ediQualifier);
		}
	}

	private void showQualifierDetails(EDIQualifier ediQualifier) {
		txtQualifierName.setText("");
		txtQualifierDescription.setText("");

		if (ediQualifier != null) {
			// Setting the name fires the document listener above, so loading a qualifier also
			// sends its own name out as a name-changed event; the clearing just before sends
			// nothing, since the text is then empty.
			txtQualifierName.setText(ediQualifier.getName());
			txtQualifierDescription.setText(ediQualifier.getDescription());
			// The table is loaded only here; it keeps its values while the empty card is shown.
			qualifierTable.setQualifierValues(ediQualifier.getQualifierValues());
		}

		showDetailsPanel();
	}

	private void showDetailsPanel() {
		showCard(CARD_DETAILS);
	}

	private void showEmptyPanel() {
		showCard(CARD_EMPTY);
	}

	/**
	 * A null qualifier is ignored, which lets a caller pass an entry that has not been set yet;
	 * otherwise name, description and values are overwritten with what the panel shows.
	 */
	public void save(EDIQualifier qualifier) {
		if (qualifier != null) {
			qualifier.setName(txtQualifierName.getText());
			qualifier.setDescription(txtQualifierDescription.getText());
			qualifier.setQualifierValues(qualifierTable.getQualifierValues());
		}
	}
}
