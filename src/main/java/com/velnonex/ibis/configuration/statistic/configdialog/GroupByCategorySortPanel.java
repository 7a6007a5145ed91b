/*
 * Swing panel for choosing how the categories of one group-by element are sorted: either by group
 * name, or by group value with a based-on value, an order and an All, first N or last N limit,
 * plus optional joining of the remaining groups under one name. The layout comes from an XML form,
 * initFields copies the element's settings into the widgets, listeners enable or disable dependent
 * controls, validateData checks N, and storeConfig writes the choices back as fixed keywords. The
 * combo boxes hold localized texts, so both directions translate between those texts and the
 * keywords by comparing strings.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.dom4j.Document;

public class GroupByCategorySortPanel extends JPanel {
	static IBISTracer Tracer = IBISTracer.getTracer(GroupByCategorySortPanel.class);
	private JComboBox mySortGroupByNameComboBox;
	private JComboBox mySortGroupByValueAllComboBox;
	private JComboBox mySortGroupByValueShowAllOrNComboBox;
	private JRadioButton mySortByGroupNameRadioButton;
	private JRadioButton mySortByGroupValueRadioButton;
	private GroupByElement myElement;
	private JComboBox myBasedOnComboBox;
	private JCheckBox myJoinOtherGroupsCheckBox;
	private JTextField myNValueTextField;
	private JTextField myJoinOtherGroupTextField;
	private JLabel myGroupNameLabel;
	private JLabel myNValueLabel;
	private JLabel myBasedOnLabel;
	private JLabel mySortOrderLabel;
	private JLabel myAllOrNLabel;
	private ReportConfig myConfig;

	/**
	 * Names offered in the based-on combo; their positions are the indexes stored as the sort
	 * base.
	 */
	Vector myShowValueElementsNames;

	public GroupByCategorySortPanel(GroupByElement elem, Vector showValueElementsNames, ReportConfig reportConfig){
		super();
		// Any exception from building or filling the form is logged and not rethrown, so the panel
		// can come out only partly set up.
		try {
			this.myElement = elem;
			this.myConfig = reportConfig;
			this.myShowValueElementsNames = showValueElementsNames;
			init();
			initFields();
		} catch (Exception ex) {
			Tracer.log(ex);
		}
	}

	/**
	 * The radio choice decides which attributes are written; the name branch leaves the value-sort
	 * attributes of elem as they were, and the value branch leaves the name sort untouched.
	 */
	public void storeConfig(GroupByElement elem){
		if (this.mySortByGroupNameRadioButton.isSelected()){
			elem.setSort("Groupname");
			// The selected text is matched against the same localized strings init added, e.g. the
			// ChartSortDESC text becomes the keyword Descending.
			String sort = (String)this.mySortGroupByNameComboBox.getSelectedItem();
			if (sort.equals(BasePanel.getLangString("ChartSortASC"))){
				elem.setGroupNameSort("Ascending");
			}else if (sort.equals( BasePanel.getLangString("ChartSortDESC"))){
				elem.setGroupNameSort("Descending");
			}else if (sort.equals(BasePanel.getLangString("ChartSortOriginal"))){
				elem.setGroupNameSort("NotSorted");
			}

		}else{
			elem.setSort("Groupvalue");
			String sort = (String)this.mySortGroupByValueAllComboBox.getSelectedItem();

			// Stores the position in the based-on combo, which follows the order of
			// myShowValueElementsNames.
			elem.setGroupValueSortBasedOn(this.myBasedOnComboBox.getSelectedIndex());
			if (sort.equals(BasePanel.getLangString("ChartSortASC"))){
				elem.setGroupValueAllSort("Ascending");
			}
			if (sort.equals(BasePanel.getLangString("ChartSortDESC"))){
				elem.setGroupValueAllSort("Descending");
			}
			String allOrN = (String)this.mySortGroupByValueShowAllOrNComboBox.getSelectedItem();
			if (allOrN.equals(BasePanel.getLangString("ChartAll"))){
				elem.setGroupValueSortedBy("All");
			}
			if (allOrN.equals(BasePanel.getLangString("ChartFirstN"))){
				elem.setGroupValueSortedBy("FirstN");
				// N is parsed only for FirstN and LastN; text such as 10 gives N = 10, while
				// non-numeric text throws NumberFormatException here, which validateData checks
				// for while the N field is enabled.
				elem.setGroupValueN(Integer.parseInt(myNValueTextField.getText()));
			}
			if (allOrN.equals(BasePanel.getLangString("ChartLastN"))){
				elem.setGroupValueSortedBy("LastN");
				elem.setGroupValueN(Integer.parseInt(myNValueTextField.getText()));
			}
			// The join flag and group name are stored even when All is chosen.
			elem.setJoinOtherToGroup(this.myJoinOtherGroupsCheckBox.isSelected());
			elem.setJoinOtherToGroupName(this.myJoinOtherGroupTextField.getText());
		}
	}
	public void init() {
		Tracer.log("init()");
		// Components are looked up by their names in GroupByCategorySortPanel.xml, so these names
		// must match the form definition.
		Form form = new Form();
		org.dom4j.Document formDocument = XmlUtilUI.getDocumentUI(getClass().getResourceAsStream("GroupByCategorySortPanel.xml"));
		form.showForm(this, formDocument);
		myJoinOtherGroupsCheckBox = (JCheckBox) form.getByName("joinOtherGroupsCheckBox");
		myBasedOnComboBox = (JComboBox) form.getByName("basedOnComboBox");
		myNValueTextField = (JTextField) form.getByName("nValueTextField");
		mySortGroupByNameComboBox = (JComboBox) form.getByName("sortByGroupNameComboBox");
		mySortGroupByValueAllComboBox = (JComboBox) form.getByName("sortByGroupValueAllComboBox");
		mySortGroupByValueShowAllOrNComboBox = (JComboBox) form.getByName("sortByGroupValueShowAllOrNComboBox");
		mySortByGroupNameRadioButton = (JRadioButton) form.getByName("sortByGroupNameRadioButton");
		mySortByGroupValueRadioButton = (JRadioButton) form.getByName("sortByGroupValueRadioButton");
		myGroupNameLabel = (JLabel) form.getByName("groupNameLabel");
		myNValueLabel = (JLabel) form.getByName("nValueLabel");
		myBasedOnLabel = (JLabel) form.getByName("basedOnLabel");
		mySortOrderLabel = (JLabel) form.getByName("sortOrderLabel");
		myAllOrNLabel = (JLabel) form.getByName("allOrNLabel");

		this.myJoinOtherGroupsCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				joinOtherGroupsCheckBoxClicked();
			}
		});
		myJoinOtherGroupTextField = (JTextField) form.getByName("joinOtherGroupTextField");


		// Item order matters: the first item of each combo is its selection until initFields
		// chooses another, e.g. ChartAll for the limit combo.
		this.mySortGroupByNameComboBox.addItem(BasePanel.getLangString("ChartSortASC"));
		this.mySortGroupByNameComboBox.addItem(BasePanel.getLangString("ChartSortDESC"));
		this.mySortGroupByNameComboBox.addItem(BasePanel.getLangString("ChartSortOriginal"));
		this.mySortGroupByValueAllComboBox.addItem(BasePanel.getLangString("ChartSortASC"));
		this.mySortGroupByValueAllComboBox.addItem(BasePanel.getLangString("ChartSortDESC"));
		this.mySortGroupByValueShowAllOrNComboBox.addItem(BasePanel.getLangString("ChartAll"));
		this.mySortGroupByValueShowAllOrNComboBox.addItem(BasePanel.getLangString("ChartFirstN"));
		this.mySortGroupByValueShowAllOrNComboBox.addItem(BasePanel.getLangString("ChartLastN"));

		// The listener is attached after the items are added, so filling the list does not run the
		// handler.
		this.mySortGroupByValueShowAllOrNComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				sortGroupByValueShowAllOrNComboBoxSelected();
			}
		});

		this.mySortByGroupNameRadioButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				sortByGroupNameRadioButtonClicked();
			}
		});

		this.mySortByGroupValueRadioButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				sortByGroupValueRadioButtonClicked();
			}
		});


	}


	/**
	 * All disables N and the join controls; FirstN or LastN enables N and the join checkbox, and
	 * the join name field then follows that checkbox.
	 */
	private void sortGroupByValueShowAllOrNComboBoxSelected() {
		Tracer.log("sortGroupByValueShowAllOrNComboBoxSelected: ");
		String name = (String)this.mySortGroupByValueShowAllOrNComboBox.getSelectedItem();
		if (name.equals(BasePanel.getLangString("ChartAll"))){
			this.setNValueGroupState(false);
			this.setJoinGroupState(false);
		}else{
			this.setNValueGroupState(true);
			this.setJoinGroupState(this.myJoinOtherGroupsCheckBox.isSelected());
		}
	}
	private void joinOtherGroupsCheckBoxClicked() {
		if (this.myJoinOtherGroupsCheckBox.isSelected()){
			this.setJoinGroupState(true);
		}else{
			this.setJoinGroupState(false);
		}

	}

	/**
	 * The join checkbox belongs to this group, so joining other groups can only be chosen while a
	 * first or last N limit is active.
	 */
	private void setNValueGroupState(boolean enabled) {
		this.myJoinOtherGroupsCheckBox.setEnabled(enabled);
		this.myNValueTextField.setEnabled(enabled);
		this.myNValueLabel.setEnabled(enabled);
	}

	/**
	 * Also selects the radio itself so initFields can call it to restore state; it ends by
	 * reapplying the limit combo's rules to the N and join controls.
	 */
	private void sortByGroupValueRadioButtonClicked(){
		Tracer.log("sortByGroupValueRadioButtonClicked: ");
		this.mySortByGroupValueRadioButton.setSelected(true);
		this.mySortGroupByNameComboBox.setEnabled(false);
		this.mySortGroupByValueAllComboBox.setEnabled(true);
		this.mySortGroupByValueShowAllOrNComboBox.setEnabled(true);
		this.myBasedOnComboBox.setEnabled(true);
		this.myBasedOnLabel.setEnabled(true);
		this.mySortOrderLabel.setEnabled(true);
		this.myAllOrNLabel.setEnabled(true);
		this.sortGroupByValueShowAllOrNComboBoxSelected();
	}
	/**
	 * Disables every value-sort control, including N and the join fields, leaving only the name
	 * order combo active.
	 */
	private void sortByGroupNameRadioButtonClicked(){
		Tracer.log("sortByGroupNameRadioButtonClicked: ");
		this.mySortByGroupNameRadioButton.setSelected(true);
		this.mySortGroupByNameComboBox.setEnabled(true);
		this.mySortGroupByValueAllComboBox.setEnabled(false);
		this.mySortGroupByValueShowAllOrNComboBox.setEnabled(false);
		this.myBasedOnComboBox.setEnabled(false);
		this.myBasedOnLabel.setEnabled(false);
		this.mySortOrderLabel.setEnabled(false);
		this.myAllOrNLabel.setEnabled(false);
		this.setNValueGroupState(false);
		this.setJoinGroupState(false);
	}


	/**
	 * @param enabled the status of all related fields for the option: joinOtherToGroup
	 */
	private void setJoinGroupState(boolean enabled) {
		this.myGroupNameLabel.setEnabled(enabled);
		this.myJoinOtherGroupTextField.setEnabled(enabled);
	}

	public void initFields(){
		// Based-on names are added in vector order, matching the index later restored and stored.
		for(int i=0; i<this.myShowValueElementsNames.size(); i++){
			String name = (String)this.myShowValueElementsNames.elementAt(i);
			this.myBasedOnComboBox.addItem(name);
		}

		// N, join flag and join name are loaded for both sort kinds.
		myNValueTextField.setText(String.valueOf(this.myElement.getGroupValueN()));
		this.myJoinOtherGroupsCheckBox.setSelected(this.myElement.isJoinOtherToGroup());
		this.myJoinOtherGroupTextField.setText(this.myElement.getJoinOtherToGroupName());
		// Any sort value other than Groupname is shown as value sorting.
		if (this.myElement.getSort().equals("Groupname")){
			String sort = this.myElement.getGroupNameSort();
			if (sort.equals("Ascending")){
				this.mySortGroupByNameComboBox.setSelectedItem(BasePanel.getLangString("ChartSortASC"));
			}else if(sort.equals("Descending")){
				this.mySortGroupByNameComboBox.setSelectedItem(BasePanel.getLangString("ChartSortDESC"));
			}else if(sort.equals("NotSorted")){
				this.mySortGroupByNameComboBox.setSelectedItem(BasePanel.getLangString("ChartSortOriginal"));
			}
			// The radio handler is called directly to select the radio and set the enabled states,
			// since selecting a radio in code does not fire its action listener.
			this.sortByGroupNameRadioButtonClicked();
		}else{
			String sort = this.myElement.getGroupValueSortedBy();
			// Anything other than Ascending shows as descending; a limit keyword other than All,
			// FirstN or LastN leaves the combo at its first item, All.
			if (this.myElement.getGroupValueAllSort().equals("Ascending")){
				this.mySortGroupByValueAllComboBox.setSelectedItem(BasePanel.getLangString("ChartSortASC"));
			}else{
				this.mySortGroupByValueAllComboBox.setSelectedItem(BasePanel.getLangString("ChartSortDESC"));

			}
			if (sort.equals("All")){
				this.mySortGroupByValueShowAllOrNComboBox.setSelectedItem(BasePanel.getLangString("ChartAll"));
			}
			if (sort.equals("FirstN")){
				this.mySortGroupByValueShowAllOrNComboBox.setSelectedItem(BasePanel.getLangString("ChartFirstN"));
			}
			if (sort.equals("LastN")){
				this.mySortGroupByValueShowAllOrNComboBox.setSelectedItem(BasePanel.getLangString("ChartLastN"));
			}

			this.sortByGroupValueRadioButtonClicked();
			// The index is applied after the combo was filled; it must lie between 0 and the
			// number of names minus one, or be -1, otherwise JComboBox throws
			// IllegalArgumentException, which the constructor logs.
			this.myBasedOnComboBox.setSelectedIndex(this.myElement.getGroupValueSortBasedOn());
		}
	}

	/**
	 * Checks only while the N field is enabled, that is, value sorting with FirstN or LastN; e.g.
	 * text abc shows a warning and returns false, while -5 passes because only integer parsing is
	 * tested.
	 */
	public boolean validateData(){
		if (this.myNValueTextField.isEnabled()){
			try{
				Integer.parseInt(this.myNValueTextField.getText());
			}catch(NumberFormatException ex){
				IBISMessage.getInstance().showWarning(BasePanel.getLangString("ChartDlgPleaseEnterAnIntegerForN"));
				return false;
			}
		}
		return true;
	}

}
