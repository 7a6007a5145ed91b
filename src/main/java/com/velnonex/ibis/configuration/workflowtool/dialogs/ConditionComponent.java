/*
 * Builds one row of a condition editor: a left operand chosen as data stream element, variable,
 * XPath expression or static value, an operator combo box, a right operand chosen as data stream
 * element, variable or static value, and a delete button. Change listeners on the toggle buttons
 * and an action listener on the operator box decide which input field of each side is shown. They
 * hide the operator and the whole right side when the left kind or operator takes no right
 * operand. getConditionString turns the current choices into one "@@@"-separated string, and
 * setConditionString parses such a string back by filling the inputs and selecting buttons, which
 * triggers the same listeners. validateComponent checks that the chosen inputs are filled in,
 * shows an error and moves focus to the first empty one.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for one condition row; all children sit in a single GridBagLayout row, and visibility, not
 * adding or removing components, decides which inputs appear.
 */
public class ConditionComponent extends IBISJPanel {

	/**
	 * Margin shared by all single-letter toggle buttons: 3 pixels left and 2 right with no
	 * vertical padding, keeping the buttons narrow.
	 */
	private Insets BI = new Insets(0, 3, 0, 2);

	/**
	 * Left-side kind selectors; the listener installed at the end of the constructor shows the
	 * input field matching whichever of these is selected.
	 */
	private IBISJToggleButton leftDataStreamButton;
	private IBISJToggleButton leftVariablesButton;
	private IBISJToggleButton leftXPathButton;
	private IBISJToggleButton leftStaticButton;

	/**
	 * Left-side inputs; only the one whose kind button is selected is visible, and
	 * getConditionString reads only that one.
	 */
	private JComponent leftDataStreamElementComponent;
	private IBISJTextArea leftDataStreamElement;
	private VariableDefinitionsComboBox leftVariablesComboBox;
	private JComponent leftXPathElementComponent;
	private IBISJTextArea leftXPathElement;
	private IBISJTextField leftStaticValue;

	/**
	 * Operator choices; the items "XPath", "Exists" and "NotExists" take no right operand.
	 */
	private IBISJComboBox conditionBox;
	
	/**
	 * The right side offers no XPath kind; its buttons, struts and fields are hidden together by
	 * handleRightSideVisibility.
	 */
	private IBISJToggleButton rightDataStreamButton;
	private IBISJToggleButton rightVariablesButton;
	private IBISJToggleButton rightStaticButton;

	private JComponent rightDataStreamElementComponent;
	private IBISJTextArea rightDataStreamElement;
	private VariableDefinitionsComboBox rightVariablesComboBox;
	private IBISJTextField rightStaticValue;
	
	/**
	 * Kept as fields, unlike the other struts, so handleRightSideVisibility can hide the spacing
	 * around the right-side buttons along with them.
	 */
	private Component rightStrut1;
	private Component rightStrut2;
	
	private IBISImageButton deleteConditionButton;

	/**
	 * plexerBaseDialog supplies the XPath assistant opened by the browse buttons, and
	 * variableDefinitions feeds both variable combo boxes; the initial state is data stream on the
	 * left and static value on the right.
	 */
	public ConditionComponent(final PlexerBaseDialog plexerBaseDialog, VariableDefinitions variableDefinitions) {
		super();

		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		
		// Left side of condition:
		// Click on any button to choose type of condition parameter:
		// Data stream element, variable or XPath expression
		leftDataStreamButton = IBISComponentFactory
				.createToggleButton("D", true).withName("LeftDataStream");
		leftDataStreamButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.D"));
		leftDataStreamButton.setMargin(BI);

		leftVariablesButton = IBISComponentFactory
				.createToggleButton("V").withName("LeftVariables");
		leftVariablesButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		leftVariablesButton.setMargin(BI);
		
		leftXPathButton = IBISComponentFactory
				.createToggleButton("X").withName("LeftXPath");
		leftXPathButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.X"));
		leftXPathButton.setMargin(BI);
		
		leftStaticButton = IBISComponentFactory
				.createToggleButton("S").withName("LeftStaticValue");
		leftStaticButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.S"));
		leftStaticButton.setMargin(BI);
		// The left static kind stays hidden until setLeftStaticButtonVisible(true) is called.
		leftStaticButton.setVisible(false);

		ComponentUtils.group(
				leftDataStreamButton, 
				leftVariablesButton,
				leftXPathButton,
				leftStaticButton
		);
		
		// Data stream element field with assistant button
		leftDataStreamElement = IBISComponentFactory.createTextArea().withName("LeftDataStreamElement");
		leftDataStreamElement.setToolTipText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.XPath"));
		leftDataStreamElementComponent = new BrowsableTextComponent(leftDataStreamElement, 
				 BasePanel.getLangString("DeMultiplexerEditorPanelChooseXml"),
				 new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The current text is passed in so the assistant can start from it; when
						// StringUtil.isSet rejects the result the field keeps its old text, so
						// closing the assistant without a choice clears nothing.
						String currentXPath = leftDataStreamElement.getText();
						String element = plexerBaseDialog.openXPathAssistant(currentXPath, false, true);
						if (StringUtil.isSet(element)) {
							leftDataStreamElement.setText(element);
						}
					}
				}
		);

		// The text area is wrapped in a scroll pane with both scroll bars turned off, and that
		// pane is added to the browsable component; the cast relies on the field having just been
		// assigned a BrowsableTextComponent.
		JScrollPane scroll = new JScrollPane(((BrowsableTextComponent)leftDataStreamElementComponent).getTextComponent());
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		leftDataStreamElementComponent.add(scroll);

		// Variables combo box for choosing variable
		leftVariablesComboBox = new VariableDefinitionsComboBox(variableDefinitions) {
			public String getComponentName() 
			{
				return "LeftVariables";
			}
		};
		leftVariablesComboBox.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		// Editable, so a variable name can be typed as well as picked from the list.
		leftVariablesComboBox.setEditable(true);
		leftVariablesComboBox.setVisible(false);
		
		// XPath element with button
		leftXPathElement = IBISComponentFactory.createTextArea().withName("LeftXPathElement");
		leftXPathElement.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.XPath"));
		leftXPathElementComponent = new BrowsableTextComponent(leftXPathElement, 
				 BasePanel.getLangString("DeMultiplexerEditorPanelChooseXPath"),
				 new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Unlike the data stream browse action, this one reads and writes through
						// getLeftXPathValue and setLeftXPathValue, and the setter also repaints
						// the area.
						String newXPath = plexerBaseDialog.openXPathAssistant(getLeftXPathValue(), true, true);
						if (StringUtil.isSet(newXPath))
						{
							ConditionComponent.this.setLeftXPathValue(newXPath);
						}
					}
				}
		);

		JScrollPane scroll2 = new JScrollPane(((BrowsableTextComponent)leftXPathElementComponent).getTextComponent());
		scroll2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		leftXPathElementComponent.add(scroll2);
		leftXPathElementComponent.setVisible(false);

		leftStaticValue = IBISComponentFactory.createTextField().withName("LeftStaticValue");
		leftStaticValue.setVisible(false);
		
		// The order of the addItem calls below is the order in which operators appear in the list.
		conditionBox = (IBISJComboBox) IBISComponentFactory
				.createComboBox().withName("Condition");
				
		conditionBox
				.setToolTipText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.Condition"));
		conditionBox.addItem("=");
		conditionBox.addItem("<");
		conditionBox.addItem(">");
		conditionBox.addItem(">=");
		conditionBox.addItem("<=");
		conditionBox.addItem("!=");
		conditionBox.addItem("Exists");
		conditionBox.addItem("NotExists");
		conditionBox.addItem("XPath");
		
		// Right side of condition
		rightDataStreamButton = IBISComponentFactory
				.createToggleButton("D").withName("RightDataStream");
		rightDataStreamButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.D"));
		rightDataStreamButton.setMargin(BI);

		rightVariablesButton = IBISComponentFactory
				.createToggleButton("V").withName("RightVariables");
		rightVariablesButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		rightVariablesButton.setMargin(BI);
		
		// On the right the static kind starts selected, matching rightStaticValue being the only
		// right input left visible below.
		rightStaticButton = IBISComponentFactory
				.createToggleButton("S", true).withName("RightStaticValue");
		rightStaticButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.S"));
		rightStaticButton.setMargin(BI);

		ComponentUtils.group(
				rightStaticButton, 
				rightDataStreamButton, 
				rightVariablesButton
		);

		rightDataStreamElement = IBISComponentFactory.createTextArea().withName("RightDataStreamElement");
		rightDataStreamElement.setToolTipText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.XPath"));
		rightDataStreamElementComponent = new BrowsableTextComponent(rightDataStreamElement, 
				 BasePanel.getLangString("DeMultiplexerEditorPanelChooseXml"),
				 new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String currentXPath = rightDataStreamElement.getText();
						String element = plexerBaseDialog.openXPathAssistant(currentXPath, false, true);
						if (StringUtil.isSet(element))
						{
							rightDataStreamElement.setText(element);
						}
					}
				}
		);

		JScrollPane scroll3 = new JScrollPane(((BrowsableTextComponent)rightDataStreamElementComponent).getTextComponent());
		scroll3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		rightDataStreamElementComponent.add(scroll3);
		rightDataStreamElementComponent.setVisible(false);
		
		rightVariablesComboBox = new VariableDefinitionsComboBox(variableDefinitions){
			public String getComponentName() 
			{
				return "RightVariables";
			}
		};
		rightVariablesComboBox.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		rightVariablesComboBox.setEditable(true);
		rightVariablesComboBox.setVisible(false);

		rightStaticValue = IBISComponentFactory.createTextField().withName("RightStaticValue");
		rightStaticValue.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.S"));
		rightStaticValue.setVisible(true);
		
		deleteConditionButton = IBISComponentFactory
				.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16).withName("DeleteCondition");
		deleteConditionButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditorPanelDeleteCondition"));
		
		// Dimensions for 'flexible' components
		Dimension prefSize = new Dimension(100, 10);
		leftDataStreamElementComponent.setPreferredSize(prefSize);
		leftVariablesComboBox.setPreferredSize(prefSize);
		leftXPathElementComponent.setPreferredSize(prefSize);
		leftStaticValue.setPreferredSize(prefSize);
		rightDataStreamElementComponent.setPreferredSize(prefSize);
		rightVariablesComboBox.setPreferredSize(prefSize);
		rightStaticValue.setPreferredSize(prefSize);

		
		// Layout
		
		// Fixed width components
		GridBagConstraints cFix = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0);
		// Resize components
		GridBagConstraints cFill = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		this.setLayout(new GridBagLayout());
		
		
		// GridBagLayout gives invisible components no space, so all the alternative inputs of one
		// side can take their turn at the same place in this sequence.
		this.add(leftDataStreamButton, cFix);
		this.add(leftVariablesButton, cFix);
		this.add(leftXPathButton, cFix);
		this.add(leftStaticButton, cFix);
		this.add(Box.createHorizontalStrut(1), cFix);
		this.add(leftDataStreamElementComponent, cFill);
		this.add(leftVariablesComboBox, cFill);
		this.add(leftXPathElementComponent, cFill);
		this.add(leftStaticValue, cFill);
		
		this.add(Box.createHorizontalStrut(5), cFix);
		this.add(conditionBox, cFix);
		
		this.add(rightStrut1 = Box.createHorizontalStrut(5), cFix);
		this.add(rightDataStreamButton, cFix);
		this.add(rightVariablesButton, cFix);
		this.add(rightStaticButton, cFix);
		this.add(rightStrut2 = Box.createHorizontalStrut(1), cFix);
		this.add(rightDataStreamElementComponent, cFill);
		this.add(rightVariablesComboBox, cFill);
		this.add(rightStaticValue, cFill);
	
		this.add(Box.createHorizontalStrut(3), cFix);
		this.add(deleteConditionButton, cFix);
		
		// Listener for left-hand side buttons
		ChangeListener leftButtonsListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				ConditionComponent.this.leftDataStreamElementComponent
						.setVisible(ConditionComponent.this.leftDataStreamButton
								.isSelected());
				ConditionComponent.this.leftVariablesComboBox
						.setVisible(ConditionComponent.this.leftVariablesButton
								.isSelected());
				ConditionComponent.this.leftXPathElementComponent
						.setVisible(ConditionComponent.this.leftXPathButton
								.isSelected());
				ConditionComponent.this.leftStaticValue
						.setVisible(ConditionComponent.this.leftStaticButton
								.isSelected());
				ConditionComponent.this.conditionBox
						.setVisible(!ConditionComponent.this.leftXPathButton
								.isSelected() && !ConditionComponent.this.leftStaticButton
								.isSelected());
				
				handleRightSideVisibility();			
			}
		};
		leftDataStreamButton.addChangeListener(leftButtonsListener);
		leftVariablesButton.addChangeListener(leftButtonsListener);
		leftXPathButton.addChangeListener(leftButtonsListener);
		leftStaticButton.addChangeListener(leftButtonsListener);
		
		// Listener for right-hand side components
		ChangeListener rightButtonsListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				ConditionComponent.this.rightDataStreamElementComponent
						.setVisible(ConditionComponent.this.rightDataStreamButton.isVisible() && ConditionComponent.this.rightDataStreamButton
								.isSelected());
				ConditionComponent.this.rightVariablesComboBox
						.setVisible(ConditionComponent.this.rightVariablesButton.isVisible() && ConditionComponent.this.rightVariablesButton
								.isSelected());
				
				ConditionComponent.this.rightStaticValue.setVisible(ConditionComponent.this.rightStaticButton.isVisible() && ConditionComponent.this.rightStaticButton
						.isSelected());
			}
		};		
		rightDataStreamButton.addChangeListener(rightButtonsListener);
		rightVariablesButton.addChangeListener(rightButtonsListener);
		rightStaticButton.addChangeListener(rightButtonsListener);
		
		// Choosing an operator re-evaluates whether the right side applies; for example, switching
		// from "=" to "Exists" hides every right-side button, strut and field.
		conditionBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				handleRightSideVisibility();			
			}
		});

	}
	
	/**
	 * The right side is shown only when the operator box is visible and its operator takes a right
	 * operand, so a left XPath or static kind, or the operator "Exists", hides it. Within a
	 * visible right side only the field of the selected kind is shown, the same rule the right
	 * listener uses.
	 */
	private void handleRightSideVisibility() {
		String selectedCondition = (String) conditionBox.getSelectedItem();
		boolean rightSideVisible = conditionBox.isVisible() && isConditionWithRightSideParameters(selectedCondition);
		
		rightStrut1.setVisible(rightSideVisible);
		rightDataStreamButton.setVisible(rightSideVisible);
		rightVariablesButton.setVisible(rightSideVisible);
		rightStaticButton.setVisible(rightSideVisible);
		rightStrut2.setVisible(rightSideVisible);
		rightDataStreamElementComponent.setVisible(rightSideVisible && isRightDataStreamButtonSelected());
		rightVariablesComboBox.setVisible(rightSideVisible && isRightVariablesButtonSelected());
		rightStaticValue.setVisible(rightSideVisible && isRightStaticButtonSelected());
		}
	
	/**
	 * ComponentUtils enables or disables the whole panel, while the delete button is hidden rather
	 * than disabled when editing is off.
	 */
	public void setEditable(boolean editable)
	{
		ComponentUtils.setEnableComponents(this, editable);
		deleteConditionButton.setVisible(editable);
	}

	/**
	 * Exposes the delete button to callers; this class itself adds no listener to it.
	 */
	public IBISImageButton getDeleteConditionButton() {
		return deleteConditionButton;
	}
	
	// ====== Left side of condition ======
	
	private boolean isLeftDataStreamButtonSelected() {
		return leftDataStreamButton.isSelected();
	}
	
	private void setLeftDataStreamButtonSelected(boolean selected)
	{
		leftDataStreamButton.setSelected(selected);
	}

	private String getLeftDataStreamValue() {
		return leftDataStreamElement.getText();
	}
	
	private void setLeftDataStreamValue(String element)
	{
		leftDataStreamElement.setText(element);
		leftDataStreamElement.repaint();
	}
	
	private boolean isLeftVariablesButtonSelected() {
		return leftVariablesButton.isSelected();
	}

	private void setLeftVariablesButtonSelected(boolean selected)
	{
		leftVariablesButton.setSelected(selected);
	}

	/**
	 * The value comes from getSelectedVariableName, not from the editor text, so what a typed name
	 * yields depends on VariableDefinitionsComboBox.
	 */
	private String getLeftVariablesValue() {
		return leftVariablesComboBox.getSelectedVariableName();
	}
	
	private void setLeftVariablesValue(String variableName)
	{
		leftVariablesComboBox.setSelectedVariable(variableName);
	}

	private boolean isLeftXPathButtonSelected() {
		return leftXPathButton.isSelected();
	}

	private void setLeftXPathButtonSelected(boolean selected)
	{
		leftXPathButton.setSelected(selected);
	}

	private String getLeftXPathValue() {
		return leftXPathElement.getText();
	}

	private void  setLeftXPathValue(String element)
	{
		leftXPathElement.setText(element);
		leftXPathElement.repaint();
	}

	
	/**
	 * The only public way to offer the left static kind; hiding the button does not change whether
	 * it is selected.
	 */
	public void setLeftStaticButtonVisible(boolean visible)
	{
		leftStaticButton.setVisible(visible);
	}
	
	private boolean isLeftStaticButtonSelected() {
		return leftStaticButton.isSelected();
	}

	private void setLeftStaticButtonSelected(boolean selected)
	{
		leftStaticButton.setSelected(selected);
	}

	private String getLeftStaticValue() {
		return leftStaticValue.getText();
	}
	
	private void setLeftStaticValue(String value)
	{
		leftStaticValue.setText(value);
		leftStaticValue.repaint();
	}

	// ====== Condition ======
	
	private String getCondition() {
		return (String) conditionBox.getSelectedItem();
	}

	private void setCondition(String element)
	{
		conditionBox.setSelectedItem(element);
		conditionBox.repaint();
	}
	
	/**
	 * This one test decides both the right side's visibility in the UI and whether
	 * getConditionString and setConditionString handle a right operand, so any new operator
	 * without a right operand must be added to this list.
	 */
	private boolean isConditionWithRightSideParameters(String condition) {
		return !(StringUtil.isOneOf(condition, "XPath", "Exists", "NotExists"));
	}

	// ====== Right side of condition ======
	
	private boolean isRightDataStreamButtonSelected() {
		return rightDataStreamButton.isSelected();
	}

	private void setRightDataStreamButtonSelected(boolean selected)
	{
		rightDataStreamButton.setSelected(selected);
	}
	
	private String getRightDataStreamValue() {
		return rightDataStreamElement.getText();
	}
	
	private void  setRightDataStreamValue(String element)
	{
		rightDataStreamElement.setText(element);
		rightDataStreamElement.repaint();
	}
	
	private boolean isRightVariablesButtonSelected() {
		return rightVariablesButton.isSelected();
	}
	
	private void setRightVariablesButtonSelected(boolean selected)
	{
		rightVariablesButton.setSelected(selected);
	}

	private String getRightVariablesValue() {
		return rightVariablesComboBox.getSelectedVariableName();
	}
	
	private void setRightVariablesValue(String variableName)
	{
		rightVariablesComboBox.setSelectedVariable(variableName);
	}

	private boolean isRightStaticButtonSelected() {
		return rightStaticButton.isSelected();
	}
	
	private void setRightStaticButtonSelected(boolean selected)
	{
		rightStaticButton.setSelected(selected);
	}

	private String getRightStaticValue() {
		return rightStaticValue.getText();
	}
	
	private void setRightStaticValue(String element)
	{
		rightStaticValue.setText(element);
		rightStaticValue.repaint();
	}


	// ===== The actual condition string representing all of above =====
	
	/**
	 * Returns the condition String in the following format:
	 * 
	 * <pre>
	 * [left-data]@@@[left-kind][condition][right-kind]@@@[right-data]
	 * </pre>
	 * 
	 * left-data : data stream element or variable
	 * 
	 * left-kind : WFSP -> variable, empty string -> data stream element
	 * 
	 * condition : {=,<,>,>=,<=,!=,Exists,NotExists,XPath}
	 * 
	 * right-kind : DATA -> data stream element, WFSP -> variable, empty
	 * string -> static value
	 * 
	 * [right-kind]@@@[right-data] : not present for the conditions Exists,
	 * NotExists and XPath
	 * 
	 * A static left value is returned as [value]@@@STATIC, an XPath
	 * expression as [expression]@@@EXPXPATH.
	 * 
	 * @return the condition string, or null if neither side is filled in
	 */
	public String getConditionString() {
		
		// A static or XPath left kind yields only the value plus a marker, with no operator or
		// right side. These early returns skip the emptiness check below, so an empty static value
		// still gives "@@@STATIC".
		if (isLeftStaticButtonSelected()) {
			return new StringBuilder(getLeftStaticValue()).append("@@@").append("STATIC").toString();
		}

		if (isLeftXPathButtonSelected()) {
			return new StringBuilder(getLeftXPathValue()).append("@@@").append("EXPXPATH").toString();
		}

		// Any left kind other than data stream that reaches this line is read as a variable; on
		// the right, the static value is used when neither data stream nor variables is selected.
		String leftSideValue = isLeftDataStreamButtonSelected() ? getLeftDataStreamValue() : getLeftVariablesValue();
		
		String rightSideValue = isRightDataStreamButtonSelected() ? getRightDataStreamValue() : 
			isRightVariablesButtonSelected() ? getRightVariablesValue() : getRightStaticValue();

		// if neither side is filled in, ignore this condition
		if (StringUtil.isNotSet(leftSideValue) && StringUtil.isNotSet(rightSideValue)) {
			return null;
		}

		StringBuilder result = new StringBuilder();

		// <left value>@@@<(WFSP)><condition><(DATA|WFSP)>@@@<right value>
		result.append(leftSideValue);
		result.append("@@@");
		result.append(isLeftVariablesButtonSelected() ? "WFSP" : "");
		result.append(getCondition());

		// Add query for right-hand side
		if (isConditionWithRightSideParameters(getCondition())) {
			result.append(isRightDataStreamButtonSelected() ? "DATA"
					: isRightVariablesButtonSelected() ? "WFSP" : "");
			
			result.append("@@@");
			
			result.append(rightSideValue);
		}
		return result.toString();
	}

	/**
	 * Returns false and leaves the component unchanged when the string has fewer than two parts.
	 * Otherwise it fills the inputs and selects the kind buttons, whose change listeners then
	 * switch the visible fields. A missing third part leaves the right value empty.
	 */
	public boolean setConditionString(String cond) {

    	List<String> condParts = StringUtil.explode("@@@", cond);
    	if (condParts.size() < 2)
    	{
    		return false;
    	}
    	
		String leftValue = condParts.get(0);
		String conditionString = condParts.get(1);

		// The second part is first compared with the two markers from getConditionString's early
		// returns; anything else is an operator carrying its kind markers.
		if ("STATIC".equals(conditionString))
		{
			setLeftStaticValue(leftValue);
			setLeftStaticButtonSelected(true);
		}
		else if ("EXPXPATH".equals(conditionString))
		{
			setLeftXPathValue(leftValue);
			setLeftXPathButtonSelected(true);
		}
		else
		{

			// Removing the kind markers leaves the bare operator, so "WFSP>=DATA" becomes ">=".
			// The bare operator is used for the combo box and the right-side test, while
			// conditionString keeps the markers so the kinds can be read from its start and end.
			String realConditionValue = conditionString.replaceAll("WFSP|DATA", "");
			
			String rightValue = "";
			if (isConditionWithRightSideParameters(realConditionValue) 
					&& (condParts.size() >= 3))
			{
				rightValue = condParts.get(2);
			}
	
			// Set left side of condition
			if (conditionString.startsWith("WFSP"))
			{
				setLeftVariablesValue(leftValue);
				setLeftVariablesButtonSelected(true);
			}
			else
			{
				setLeftDataStreamValue(leftValue);
				setLeftDataStreamButtonSelected(true);
			}
			// Set operator of condition
			setCondition(realConditionValue);
				
			// Set right side of condition, if present
			if (isConditionWithRightSideParameters(realConditionValue))
			{
				// On right side of condition: variable, data stream element or static value
				if (conditionString.endsWith("WFSP"))
				{
					setRightVariablesButtonSelected(true);
					setRightVariablesValue(rightValue);
				}
				else if (conditionString.endsWith("DATA"))
				{
					setRightDataStreamButtonSelected(true);
					setRightDataStreamValue(rightValue);
				}
				else
				{
					setRightStaticButtonSelected(true);
					setRightStaticValue(rightValue);
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks run in this order: left variable, left XPath, right static, right variable; the first
	 * empty field gets an error message and focus, and the method returns false. The right-side
	 * checks also need the button to be visible, so operators without a right operand skip them.
	 */
	public boolean validateComponent() {

		//  Check left-hand side is filled in
        if (leftVariablesButton.isSelected())
        {
        	String variableName = getLeftVariablesValue();
        	if (StringUtil.isNotSet(variableName))
        	{
        		IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.VariableNotSet"));
        		ComponentUtils.requestFocus(leftVariablesComboBox);
        		return false;
        	}
        }
        if (leftXPathButton.isSelected())
        {
			if (StringUtil.isNotSet(leftXPathElement.getText()))
			{
				IBISMessage.getInstance().showError(this, BasePanel.getLangString(""));
				ComponentUtils.requestFocus(leftXPathElement);
				return false;
			}
		}

		// Check right-hand side is filled in, if visible
		if (rightStaticButton.isSelected() && rightStaticButton.isVisible())
		{
			if (StringUtil.isNotSet(rightStaticValue.getText()))
			{
				IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.StaticValueNotSet"));
				ComponentUtils.requestFocus(rightStaticValue);
				return false;
			}
		}
        if (rightVariablesButton.isSelected() && rightVariablesButton.isVisible())
        {
        	String variableName = getRightVariablesValue();
        	if (StringUtil.isNotSet(variableName))
        	{
        		IBISMessage.getInstance().showError(this, BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.VariableNotSet"));
        		ComponentUtils.requestFocus(rightVariablesComboBox);
        		return false;
        	}
        }
        
        return true;
    }

	@Override
	public String getComponentName() {
		return "Condition";
	}
}
