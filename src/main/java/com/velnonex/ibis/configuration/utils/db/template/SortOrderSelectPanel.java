/*
 * Builds the wizard page where the user picks sort fields and directions for a query template held
 * as a dom4j document. prepareComponents first refills the shared field list through initFields,
 * then builds one SQLSort row for each sort element already in the query; the add button creates a
 * new element and a row bound to it. Each row writes its field and direction straight back into
 * its own element through TemplateHelper, and deleting a row removes both the element and the
 * component. validatePanel walks the rows and reports the first one still showing the blank field.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IconConstants;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dom4j.Element;

/**
 * panel to select the ordering for column fields
 *
 */
public class SortOrderSelectPanel extends TemplateWizardBasePanel {

	/** List of valid table fields related to the selected tables of the template */
	private final List<String> fields = new ArrayList<String>();

	/** panel containing the different selected sort fields of the template */
	private JPanel sortPanel = null;
	
	/** Button to activate the addition of new sort field to the template */
	private IBISJToggleButton addSortButton = null;

	public SortOrderSelectPanel() {
		super();
		setTitle(getLangString("query.wizard.sort.panel.title"));
		setDescription(getLangString("query.wizard.sort.panel.description"));
	}

	/**
	 * Initialize the panel with all graphical objects
	 * including layout.
	 */
	@Override
	protected void initializePanel() {
		// Rows stack top to bottom in a vertical box, with a 5 pixel gap on the left.
		sortPanel = new JPanel();
		sortPanel.setLayout(new BoxLayout(sortPanel, BoxLayout.Y_AXIS));
		sortPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		addSortButton = IBISComponentFactory.createToggleButton(getLangString("query.wizard.sort.button.add")).withName("AddSort");
		addSortButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				addSortButtonClicked(evt);
			}
		});
		JPanel sortManagerPanel = new JPanel();
		sortManagerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		sortManagerPanel.add(addSortButton);

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("query.wizard.sort.title"));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(sortPanel);
		panel.add(sortManagerPanel);

		addScrollable(panel);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.BasePage#prepareComponents()
	 */
	@Override
	protected void prepareComponents() {
		super.prepareComponents();
		// Must run before any SQLSort is built, because each row's combo box is created from the
		// fields list at construction time.
		initFields();

		// Clears the rows from an earlier visit to this page, so coming back does not add a second
		// copy of every sort element.
		sortPanel.removeAll();
		List sortOrders = TemplateHelper.getSortElement(getQuery());
		for (int i = 0; i < sortOrders.size(); i++) {
			Element sortElm = (Element) sortOrders.get(i);
			SortOrderSelectPanel.SQLSort sort = new SQLSort(sortPanel,sortElm);
			sortPanel.add(sort);
		}
		// The rows have just been replaced, so the layout is recomputed and the panel redrawn.
		sortPanel.revalidate();
		sortPanel.repaint();
	}

	/**
	 * event after addSortButton is clicked, will lead to add a new sort field
	 * @param evt
	 */
	private void addSortButtonClicked(ActionEvent evt) {
		// The element is added to the query first, so the new row is bound to a live element and
		// every later edit lands in the document directly.
		Element sortElm = TemplateHelper.createSortElement(getQuery());
		SortOrderSelectPanel.SQLSort sort = new SQLSort(sortPanel, sortElm);
		sortPanel.add(sort);
		sortPanel.revalidate();
		sortPanel.repaint();
	}

	/**
	 * will check, if a field name for the sort field has been selected
	 * @return WizardErrors in case of a empty field name
	 */
	@Override
    public WizardErrors validatePanel() {
		WizardErrors error = null;
		// Only SQLSort children are checked. The loop returns on the first row with the blank
		// field, so at most one error is reported; with no rows, or with every row set, the result
		// stays null.
		Component[] comps = sortPanel.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component sort = comps[i];
			if (sort instanceof SortOrderSelectPanel.SQLSort) {
				String text = ((SortOrderSelectPanel.SQLSort) sort).getFieldName();
				// The empty string is the blank entry that initFields puts at index 0, which here
				// means no field was chosen.
				if (text.equals("")) {
					error = new WizardErrors(getLangString("Error"));
					error.addError(getLangString("query.wizard.sort.error.selectField"), ((SortOrderSelectPanel.SQLSort) sort).getFieldComponent());
					return error;
				}
			}
		}
		return error;
	}
	
	/**
	 * collects all needed table field names
	 */
	protected void initFields() {
		// Clearing and refilling rebuilds the list on each visit; the leading blank entry lets a
		// row exist without a field yet.
		fields.clear();
		fields.add("");
		fields.addAll(TemplateHelper.getSortField(getQuery(), getMetadata()));
	}

	/**
	 * getter
	 * @return
	 */
	private List<String> getTableFieldsList() {
		return fields;
	}

	/**
	 * each SQLSort represents a single sort field of the template
	 *
	 */
	private class SQLSort extends JPanel {
		/**
		 * The sort element this row edits; the listeners and deleteMe all act on it.
		 */
		private Element currentNode = null;

		private JPanel sortPanel = null;

		private IBISJRadioButton descButton;

		private IBISJRadioButton ascButton;
		
		private IBISJComboBox<String> fieldBox;

		public SQLSort(JPanel sortPanel, Element currentNode) {
			this.currentNode = currentNode;
			this.sortPanel = sortPanel;

			// The choices come from the outer panel's fields list as it stands when the row is
			// built.
			fieldBox = IBISComponentFactory.createComboBox(getTableFieldsList()).withName("Field");
			if (currentNode != null) {
				// we have an existing column!
				String field = currentNode.getText();
				fieldBox.setSelectedItem(field);
			}

			fieldBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Changing the selection also fires a DESELECTED event for the old item; only
					// SELECTED is handled, so each change writes to the element once.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// overwrite element
						TemplateHelper.setSortField((String) e.getItem(), getSortElement());
					}
				}

			});

			descButton = IBISComponentFactory.createRadioButton(getLangString("query.wizard.sort.desc")).withName("SortDescending");
			// Ascending starts selected and is switched to descending only when the element is not
			// marked ascending, so a row shows the order stored in its element.
			ascButton = IBISComponentFactory.createRadioButton(getLangString("query.wizard.sort.asc"), true).withName("SortAscending");
			ComponentUtils.group(descButton, ascButton);

			if (!TemplateHelper.isSortASC(currentNode)) {
				descButton.setSelected(true);
			}

			// Added after the initial selection, so loading a row does not write back to the
			// element. The two buttons are grouped, so picking ascending deselects descending and
			// this one listener records both directions.
			descButton.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					if (descButton.isSelected())
						TemplateHelper.changeSortOrder("DESC", getSortElement());
					else
						TemplateHelper.changeSortOrder("ASC", getSortElement());
				}
			});

			IBISImageButton deleteConditionButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, getLangString("query.wizard.sort.button.delete")).withName("DeleteCondition");
			deleteConditionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					deleteMe();
				}
			});

			// layout
			setLayout(new GridBagLayout());
			add(fieldBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
			add(ascButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 2, 0), 0, 0));
			add(descButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 2, 0), 0, 0));
			add(deleteConditionButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 2, 0), 0, 0));
		}

		protected void deleteMe() {
			// The element is removed from the query before the component, so the saved template
			// and the visible rows stay in step.
			TemplateHelper.removeSort(currentNode);
			sortPanel.remove(this);
			sortPanel.revalidate();
			sortPanel.repaint();
		}

		public String getFieldName() {
			// Returns the blank string when no field is chosen, which validatePanel checks for.
			return fieldBox.getSelectedItem();
		}

		public void setFieldName(String fieldName) {
			fieldBox.setSelectedItem(fieldName);
		}

		public JComponent getFieldComponent() {
			return fieldBox;
		}
		
		/**
		 * getter for the parental element
		 * @return
		 */
		public Element getSortElement(){
			return this.currentNode;
		}
	}
}
