/*
 * Lets the user edit the WHERE conditions of a query template held as a dom4j tree.
 * prepareComponents detaches the "conditions" element from the query's table element and keeps it
 * in myCon. render rebuilds the Swing rows from it: each "condition" child becomes an SQLCondition
 * row, and any other child becomes a bordered ConditionGroup that is rendered recursively. Row and
 * group controls write straight into their XML node through TemplateHelper and then call render
 * again, so the tree holds the state, not the widgets. savePanel puts myCon back under the table
 * element, or drops the stored conditions when none remain.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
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
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.dom4j.Element;
import org.dom4j.Node;

@SuppressWarnings("serial")
public class ConditionSelectPanel extends TemplateWizardBasePanel {

	/**
	 * Vertical container that render clears and refills on every call.
	 */
	private JPanel conditionPanel = null;
	/**
	 * The detached "conditions" element being edited. It is null until prepareComponents runs, and
	 * validatePanel, savePanel and addConditionButtonClicked each check for that.
	 */
	private Element myCon = null;
	/**
	 * Shared entry list for the field and value combo boxes of every row; initFields rebuilds it
	 * in place.
	 */
	private final List<String> fields = new ArrayList<String>();
	/**
	 * Created only by render, and only while the conditions element has no children.
	 */
	private IBISJToggleButton addConditionButton = null;

	public ConditionSelectPanel() {
		super();
		this.setTitle(getLangString("query.wizard.condition.panel.title"));
		this.setDescription(getLangString("query.wizard.condition.panel.description"));
	}
	
	@Override
	protected void initializePanel() {
		conditionPanel = new JPanel();
		conditionPanel.setLayout(new BoxLayout(conditionPanel, BoxLayout.Y_AXIS));
		conditionPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0,0));
		addScrollable(conditionPanel);
	}
	
	@Override
	protected void prepareComponents() {
		super.prepareComponents();
		initFields();
		boolean conditionIsEmpty = false;
		// Reads the conditions already stored in the query's table element, if any.
		Element conditions = TemplateHelper.getTableElement(this.getQuery()).element("conditions");
		if (conditions == null) {
			// list was dummy, but you can't render an empty one...
			conditionIsEmpty = true;
			// The temporary element is not attached to the query, so only savePanel decides
			// whether it is ever stored.
			conditions = TemplateHelper.createConditions(null);
			conditions.add(TemplateHelper.createCondition(null , "=", "AND"));
		} else {
			// if you copy a condition its parent is still the old panel...
			// so lets kick this kid out of here!
			conditions.detach();
		}
		
		// myCon is now detached in both branches; savePanel is what re-attaches it.
		myCon = conditions;
		
		render();
		
		// Rendering once with the dummy condition and then removing it leaves myCon with no
		// children, so the second render shows only the add button.
		if (conditionIsEmpty) {
			// so get rid of it again...
			TemplateHelper.removeCondition(myCon.element("condition"));
			render();
		}

	}

	/**
	 * Initializes the table field list offered in the field and value combo boxes
	 * 
	 */
	protected void initFields() {
		// Cleared first so that repeated prepareComponents calls do not duplicate entries.
		fields.clear();
		// The empty first entry lets a row show no field chosen, which isConditionEmpty treats as
		// unset.
		fields.add("");
		List tables = TemplateHelper.getTableElement(this.getQuery())
				.element("tableNames")
				.elements();
		for (int i = 0; i < tables.size(); ++i) {
			Element table = (Element) tables.get(i);
			String name = table.getText();
			// Default XPath: the columns of a table with this name under any schema element.
			String xpath = "/MetaData/*/" + name + "/*";
			
			// An alias wins over the table name as prefix; table "orders" with alias "o" yields
			// entries like "o.id".
			String alias = table.attributeValue("alias", "");
			String prefix = name;
			if (!"".equals(alias)) {
				prefix = alias;
			}
			if (getMetadata().selectSingleNode("/MetaData/NO_SCHEMAS_SUPPORTED") == null) {
				if (name.indexOf(".") > 0)
					xpath = "/MetaData/" + name.substring(0, name.indexOf("."))
							+ "/" + name.substring(name.indexOf(".") + 1) + "/*";
				else
					xpath = "/MetaData/*/" + name + "/*";
			}
			List list = getMetadata().getRootElement().selectNodes(xpath);
			for (int j = 0; j < list.size(); ++j) {
				Node tNode = (Node) list.get(j);
				String _name = tNode.getName();
				// Column nodes named InvalidXmlName are left out of the list.
				if (!"InvalidXmlName".equals(_name)) {
					fields.add(prefix + "." + _name);
				}
			}
		}

	}

	/**
	 * Returns the same list instance that initFields fills, not a copy.
	 */
	protected List<String> getTableFieldsList() {
		return fields;
	}

	@Override
	public WizardErrors validatePanel() {
		// When the panel was never prepared, validation passes. Returning null means no errors.
		if (myCon != null) {
			if (TemplateHelper.isConditionsEmpty(myCon)) {
				WizardErrors errors = new WizardErrors();
				errors.addError(getLangString("query.wizard.condition.error.emptyOrIncomplete"));
				return errors;
			}
		}
		return null;
	}
	
	@Override
	public void setNextPanel() {
		// Only "select" queries get the sort order page as their next step; other types leave the
		// sequence unchanged.
		String type = this.getQuery().getRootElement().attributeValue("type", "");
		if ("select".equals(type)) {
			this.getSequenceManager().setNext("ConditionSelectPanel", "SortOrderSelectPanel");
		}
	}

	@Override
	public void savePanel() {
		// Because prepareComponents detached myCon, adding it here puts the edited conditions
		// back. Otherwise any conditions element still under the table is removed.
		if (myCon != null &&
				!myCon.elements().isEmpty()) {
			TemplateHelper.getTableElement(this.getQuery()).add(myCon);
		} else {
			Element tables = TemplateHelper.getTableElement(this.getQuery());
			Element con = tables.element("conditions");
			if (con != null) {
				//conditions are empty so delete them...
				con.detach();
			}
		}
		super.savePanel();
	}
	
	public void render() {
		// Every structural edit rebuilds the whole tree of rows from the XML, so widgets keep no
		// state between calls.
		this.conditionPanel.removeAll();

		render(conditionPanel, myCon);
		
		//There are no conditions yet:
		if (myCon != null && myCon.getName().equals("conditions") &&
				myCon.elements().isEmpty()) {
			// Let the add condition button be the only one...
			addConditionButton = IBISComponentFactory.createToggleButton(getLangString("query.wizard.condition.button.add")).withName("AddCondition");
			addConditionButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent evt) {
					addConditionButtonClicked(evt);
				}
			});
			conditionPanel.add(addConditionButton);			
		}		
		
		// Needed after changing the children of a container that is already showing.
		conditionPanel.revalidate();
		conditionPanel.repaint();
	}
	
	/**
	 * Returns at once unless root is named "conditions". Because of this, the recursive call only
	 * expands a group whose element is itself named "conditions".
	 */
	public void render(JPanel container, Element root) {
		if (root == null || !root.getName().equals("conditions"))
			return;
		List ell = root.elements();
		for (int i = 0; i < ell.size(); i++) {
				Element con = (Element)ell.get(i);
				if (con.getName().equals("condition")) {
					// The row is built and bound to its node before the emptiness check below.
					SQLCondition sql = new SQLCondition(this, con);
					String field = con.element("leftValue").getTextTrim();
					sql.setFieldName(field);
					String value = con.element("rightValue").getTextTrim();
					sql.setFieldValue(value);
					String operation = con.element("operation").getTextTrim();
					sql.setOperation(operation);
					//but the last one of the list is allowed to have no type:
					if (i != ell.size() - 1) {
						String type = con.attributeValue("type", "");
						if (!type.equals(""))
						sql.setConditionType(type);
					}
					// The listener is added after the setters, so restoring the stored type does
					// not trigger addNewCondition.
					sql.addConditionListener();
					
					//Conditions without field, value and operation are not shown
					if (isConditionEmpty(sql)) {
						// A skipped row's node stays in the XML tree; only its widget is left out.
						continue;
					}
					
					// Inside a group, rows go into the group's inner panel, above its button bar.
					if (container instanceof ConditionGroup) {
						((ConditionGroup)container).addChildPanel(sql);
					} else {
						container.add(sql);
					}
				} else {
					//its a group
					ConditionGroup group = new ConditionGroup(this, con);
					// The group's connecting operator; when it is null, the box keeps its default
					// first item.
					String op = TemplateHelper.getConditions(con);
					if (op != null) {
						group.setConditionType(op);
					}
					// Added after setConditionType, for the same reason as with the rows.
					group.addConditionListener();
					if (container instanceof ConditionGroup) {
						((ConditionGroup)container).addChildPanel(group);
					} else {
						container.add(group);
					}
					//recursion!!
					render(group, con);
				}
		}
	}

	/**
	 * Returns true only when field, value and operation are all unset. A row with just an
	 * operation chosen still counts as non-empty and is shown.
	 */
	private boolean isConditionEmpty(SQLCondition sql){
		String fieldName = sql.getFieldName();
		String fieldValue = sql.getFieldValue();
		String operation = sql.getOperation();
		
		if(StringUtil.isNotSet(fieldName) &&
		   StringUtil.isNotSet(fieldValue) &&
		   StringUtil.isNotSet(operation)){
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Appends a default "=" / "AND" condition to the top level and re-renders, which replaces the
	 * button with the new row.
	 */
	private void addConditionButtonClicked(ActionEvent evt) {
		if (myCon != null) {
			myCon.add(TemplateHelper.createCondition(null , "=", "AND"));
			render();
		}
	}
	
	/**
	 * One editable row bound to a single "condition" element; its combo boxes write each selection
	 * into that element.
	 */
	private class SQLCondition extends JPanel {

		private Element currentNode = null;

		/**
		 * Used to re-render the whole page after any structural change.
		 */
		private ConditionSelectPanel csp = null;

		/**
		 * True only when the connector box was given the "--" entry. The first AND/OR pick then
		 * appends a new condition and sets this to false.
		 */
		private boolean canAddCondition=false;
		
		private final IBISImageButton toBlockButton;
		private final IBISImageButton fromBlockButton;
		private final IBISJComboBox<String> fieldBox;
		private final IBISJComboBox<String> conditionBox;
		private final IBISJComboBox<String> valueBox;
		private final IBISJComboBox<String> operationBox;
		private ItemListener conditionListener = null;

		@SuppressWarnings("unchecked")
		public SQLCondition(ConditionSelectPanel csp, final Element currentNode) {
			this.csp = csp;
			this.currentNode = currentNode;

			fieldBox = IBISComponentFactory
					.createComboBox(getTableFieldsList())
					.withName("Field");
			fieldBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED events are handled, because a change also fires DESELECTED for
					// the old item.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						TemplateHelper.setConditionField((String) e.getItem(),
								getConditionElement());
					}

				}
			});

			operationBox = IBISComponentFactory
					.<String>createComboBox()
					.withName("Operation");

			operationBox.addItem("=");
			operationBox.addItem("<");
			operationBox.addItem(">");
			operationBox.addItem(">=");
			operationBox.addItem("<=");
			operationBox.addItem("<>");
			operationBox.addItem("LIKE");
			operationBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						TemplateHelper.setOperation((String) e.getItem(),
								getConditionElement());
					}

				}
			});

			valueBox = IBISComponentFactory
					.createComboBox(getTableFieldsList())
					.withName("Value");
			// Editable, so a literal can be typed as well as a field name picked.
			valueBox.setEditable(true);
			valueBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						TemplateHelper.setConditionFieldValue((String) e
								.getItem(), getConditionElement());
					}

				}
			});

			conditionBox = IBISComponentFactory.createComboBox(String.class)
					.withName("Condition");
			// do only draw these items if there is no other condition
						
			if (TemplateHelper.canAddCondition(currentNode)) {
				conditionBox.addItem("--");
				canAddCondition = true;
			}

			conditionBox.addItem("AND");
			conditionBox.addItem("OR");

			toBlockButton = IBISComponentFactory
					.createImageButton(IconConstants.CONTEXT_MENU_ARROW_EAST)
					.withName("ConditionToBlock");
			toBlockButton.setToolTipText(getLangString("query.wizard.condition.button.toBlock"));
			toBlockButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					moveToGroup();
				}
			});
			// Enabled according to TemplateHelper's check of the node's position; the next render
			// recomputes it.
			toBlockButton.setEnabled(TemplateHelper.canMoveToGroup(currentNode));
			fromBlockButton = IBISComponentFactory
					.createImageButton(IconConstants.CONTEXT_MENU_ARROW_WEST)
					.withName("ConditionFromBlock");
			fromBlockButton.setToolTipText(getLangString("query.wizard.condition.button.fromBlock"));
			fromBlockButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					moveFromGroup();
				}
			});
			fromBlockButton.setEnabled(TemplateHelper.canMoveFromGroup(currentNode));
			IBISImageButton deleteConditionButton = IBISComponentFactory
					.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16)
					.withName("DeleteCondition");
			deleteConditionButton.setToolTipText(getLangString("query.wizard.condition.button.deleteCondition"));

			// Columns 0 to 6 hold field, operation, value, connector, delete, out of group and
			// into group. Only field and value have horizontal weight, so they take the extra
			// width.
			this.setLayout(new GridBagLayout());
			add(fieldBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			add(operationBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 1, 0, 0), 0, 0));
			add(valueBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 1, 0, 0), 0, 0));
			add(conditionBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 3, 0, 0), 0, 0));
			add(deleteConditionButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 3, 0, 0), 0, 0));
			add(fromBlockButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
			add(toBlockButton, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

			deleteConditionButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent evt) {
					deleteMe();
				}
			});

		}

		/**
		 * The listener is created once and kept so that removeConditionListener can detach it.
		 */
		public void addConditionListener(){
			if(conditionListener == null){
				conditionListener = new ItemListener() {

					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							addNewCondition((String) e.getItem());
						}
					}
				};
				conditionBox.addItemListener(conditionListener);	
			}	
			conditionBox.addItemListener(conditionListener);
		}
		
		public void removeConditionListener(){
			if(conditionListener != null){
				conditionBox.removeItemListener(conditionListener);
			}
		}
		
		/**
		 * Always records the connector on this node. Only while canAddCondition holds does it also
		 * append a new condition and re-render. Example: a row showing "--" where the user picks
		 * "OR" gets type OR, gains a following condition, and the page is rebuilt.
		 */
		public void addNewCondition(String item) {
			TemplateHelper.setCondition(item, currentNode);
			if (canAddCondition) {
				TemplateHelper.addCondition(currentNode, item);
				canAddCondition=false;
				csp.render();
			}
		}

		/**
		 * After the last top-level condition is removed, render shows the add button again.
		 */
		protected void deleteMe() {
			TemplateHelper.removeCondition(currentNode);
			csp.render();
		}
		
		/**
		 * After the move, render rebuilds the rows, so the move buttons' enabled state is
		 * recomputed.
		 */
		public void moveToGroup() {
			TemplateHelper.moveToGroup(currentNode);
			csp.render();
		}

		public void moveFromGroup() {
			TemplateHelper.moveFromGroup(currentNode);
			csp.render();
		}
		
		/**
		 * These getters read the widgets' current selection; isConditionEmpty relies on them.
		 */
		public String getFieldName() {
			return fieldBox.getSelectedItem();
		}

		public void setFieldName(String fieldName) {
			fieldBox.setSelectedItem(fieldName);

		}

		public String getOperation() {
			return operationBox.getSelectedItem();
		}

		public void setOperation(String operation) {
			operationBox.setSelectedItem(operation);

		}

		public String getFieldValue() {
			return valueBox.getSelectedItem();
		}

		public void setFieldValue(String fieldValue) {
			valueBox.setSelectedItem(fieldValue);

		}

		public Element getConditionElement() {
			return currentNode;
		}

		public void setConditionType(String type) {
			conditionBox.setSelectedItem(type);
		}
	}
	
	/**
	 * Bordered box for a nested element. Child rows and groups go into cg_conditionPanel, with a
	 * gray bar below holding the connector box and the delete button.
	 */
	private class ConditionGroup extends JPanel {

		private Element currentNode = null;

		private ConditionSelectPanel csp = null;
		
		private JPanel cg_conditionPanel = null;
		
		private IBISJComboBox cg_conditionBox;
		private IBISImageButton cg_deleteButton;
		
		/**
		 * Same meaning as in SQLCondition: true only when "--" was offered.
		 */
		private boolean canAddCondition=false;
		private ItemListener logicListener = null;

		public ConditionGroup(ConditionSelectPanel csp, final Element currentNode) {
			this.csp = csp;
			this.currentNode = currentNode;

			init();
		}
		
		protected void init(){
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			Border outer = BorderFactory.createCompoundBorder(
					   BorderFactory.createEmptyBorder(5, 0, 0, 0), BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			this.setBorder(outer);
			
			this.cg_conditionPanel = new JPanel();
			cg_conditionPanel.setLayout(new BoxLayout(cg_conditionPanel, BoxLayout.Y_AXIS));
			cg_conditionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 2));
			
			cg_conditionBox = (IBISJComboBox) IBISComponentFactory
					.createComboBox()
					.withName("ConditionGroupCondition");
			// do only draw these items if there is no other condition
			if (TemplateHelper.canAddCondition(currentNode)) {
				cg_conditionBox.addItem("--");
				canAddCondition = true;
			}

			cg_conditionBox.addItem("AND");
			cg_conditionBox.addItem("OR");
			
			cg_deleteButton = IBISComponentFactory
					.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16)
					.withName("DeleteConditionGroup");
			cg_deleteButton.setToolTipText(getLangString("query.wizard.condition.button.deleteConditionBlock"));
			cg_deleteButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteMe();
				}
			});

			JPanel groupButtonsPanel = new JPanel();
			groupButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			groupButtonsPanel.setBackground(Color.LIGHT_GRAY);
			groupButtonsPanel.add(cg_conditionBox);
			groupButtonsPanel.add(cg_deleteButton);
			
			// Children are added first, so the button bar sits below them.
			add(cg_conditionPanel);
			add(groupButtonsPanel);

		}
		
		public void addChildPanel(JPanel panel){
			cg_conditionPanel.add(panel);
		}
		
		public void addConditionListener(){
			if(logicListener == null){
				logicListener = new ItemListener() {
					
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							addNewCondition((String) e.getItem());
						}
					}
				};
				cg_conditionBox.addItemListener(logicListener);
			}
			cg_conditionBox.addItemListener(logicListener);
		}
		
		public void removeConditionListener(){
			if(logicListener != null){
				cg_conditionBox.removeItemListener(logicListener);
			}
		}
		
		/**
		 * Acts only on the first selection after "--" was offered: it appends a condition with
		 * that connector and re-renders. The group's own element is not changed here.
		 */
		public void addNewCondition(String item) {
			if (canAddCondition) {
				TemplateHelper.addCondition(currentNode, item);
				canAddCondition=false;
				csp.render();
			}
		}
		
		public void setConditionType(String type) {
			cg_conditionBox.setSelectedItem(type);
		}
		
		/**
		 * Removes this group's element through TemplateHelper and rebuilds the page.
		 */
		protected void deleteMe() {
			TemplateHelper.removeCondition(currentNode);
			csp.render();
		}
	}
	
}
