/*
 * Builds the input-data wizard page of the X.400 connector from three group panes: message filters
 * with delete options, sort order, and output style. Each pane fills its widgets from a
 * ModulePropertyHandler in loadSettings and writes them back under the same keys in saveSettings,
 * while validateSettings is empty in all three panes. The filter pane keeps at most two filter
 * rows in one shared panel, and the attribute combo boxes of those rows edit each other so that
 * From and Subject are not offered to both rows at once. The output pane shows or hides its
 * options whenever the chosen style changes.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class X400SEInputDataPanel extends X400SEAbstractWizardPanel implements
		X400SEStatics {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer(X400SEInputDataPanel.class);
	
	public X400SEInputDataPanel(){
		this.setTitle(this.getLangString("X400SEConnectorInputDataTitle"));
		this.setDescription(this.getLangString("X400SEConnectorInputDataInfo"));
	}
	
	@Override
	protected final void initializePanel() {
		Tracer.debug("initializePanel()");
		// Panes are added in display order and kept in locals so that the same three instances can
		// then be passed together to normalizeDividerPosition.
		FilterPane filterPane;
		addGroupPane(filterPane = new FilterPane());
		OrderPane orderPane;
		addGroupPane(orderPane = new OrderPane());
		OutputPane outputPane;
		addGroupPane(outputPane = new OutputPane());
		
		DialogPanel.normalizeDividerPosition(filterPane, orderPane, outputPane);
	}

	
	class FilterPane extends X400SEAbstractDialogGroupPanel{
		
		/**
		 * Holds only FilterRow children, so its component count is the number of filter rows;
		 * addFilter, checkForNumberOfFilters, saveSettings and the row listeners all read or
		 * change it.
		 */
		private final JPanel filters = new JPanel(new RowLayout());
		private final IBISJCheckBox delete;
		private final IBISJCheckBox ignoreErrorOnDelete;
		private final IBISJCheckBox newMessagesOnly;
		private final IBISJButton addFilter;
		
		/**
		 * Upper bound on filter rows, one for each filterable attribute (From and Subject);
		 * addFilter disables the add button once it is reached.
		 */
		private static final int NO_OF_FILTERS = 2;
		
		public FilterPane(){
			super("X400SEConnectorInputFilter");
			addFilter = IBISComponentFactory.createButton(getLangString("X400SEConnectorInputFilterAdd")).withName("AddFilter");
			addFilter.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addFilter();
				}
			});
			delete = IBISComponentFactory.createCheckBox(
					getLangString("X400SEConnectorInputDataDeleteMsgs")).withName("DeleteMessages");
			ignoreErrorOnDelete = IBISComponentFactory.createCheckBox(
					getLangString("X400SEConnectorIgnoreErrorsOnDeletion")).withName("IgnoreErrors");
			newMessagesOnly = IBISComponentFactory.createCheckBox(
							getLangString("X400SEConnectorInputDataNewMsgsOnly")).withName("NewMessagesOnly");
			JComponent ignoreErrorsInfoButton = (JComponent) IBISComponentFactory
					.createInfoButtonWithBalloonTip(getLangString("X400SEConnectorIgnoreErrorsInfo")).withName("InfoButton.ignoreErrorsDescription");
			DialogPanel messageSettingsPanel = new DialogPanel();
			addAsRow(filters);
			addAsRow(createKeepPreferredSizePane(addFilter));
			addAsRow(delete);
			// Starts disabled because delete starts unselected; the item listener below keeps the
			// two boxes in step afterwards.
			ignoreErrorOnDelete.setEnabled(false);
			messageSettingsPanel.addAsRow(ignoreErrorOnDelete,
					new DlgCell[]{new DlgCellFixed(ignoreErrorsInfoButton)});
			addAsRow(messageSettingsPanel);
			ComponentUtils.addComponentRelative(FilterPane.this,
					messageSettingsPanel);

			addAsRow(newMessagesOnly);				
				
			//=== Normal Listener ============================================================
			
			delete.addItemListener(e -> {
				// Unchecking delete also clears ignore-errors, so saveSettings then writes false
				// for it rather than a value the user can no longer change.
				if (delete.isSelected()) {
					ignoreErrorOnDelete.setEnabled(true);
				} else {
					ignoreErrorOnDelete.setEnabled(false);
					ignoreErrorOnDelete.setSelected(false);
				}
			});
		}
		
		@Override
		void loadSettings(ModulePropertyHandler ph) {
			// Filters are read from the key x400.output.filter; for each entry, its name is the
			// attribute, its "condition" attribute is the condition and its string value is the
			// needle.
			IBISProperty prop = ph.get("x400.output.filter");
			if(prop instanceof MapProperty){
				MapProperty mapProperty = (MapProperty)prop; 
				IBISProperty[] propFilters = mapProperty.getPropertyArray();
				for(IBISProperty filter : propFilters){
					// Every entry gets a new row through addFilter, which returns null beyond
					// NO_OF_FILTERS rows, so a third stored entry is dropped.
					FilterRow filterRow = addFilter();	
					if(null != filterRow){
						// Selecting the attribute fires the row's action listener, which removes
						// the other attribute from this row, and checkForNumberOfFilters then
						// offers only the remaining one to the next entry. Example: entries From
						// then Subject give row one [blank, From] and row two [blank, Subject].
						filterRow.getAttributes().setSelectedItem(filter.getName());
						filterRow.getConditions().setSelectedItem(filter.getAttribute("condition"));
						filterRow.getNeedle().setText(filter.getStringValue());							
					}
				}
			}
			// Delete is loaded before ignore-errors, so when delete turns on, its listener has
			// enabled the dependent box before that box gets its stored value.
			delete.setSelected(ph.getBoolProperty("x400.output.delete"));
			ignoreErrorOnDelete.setSelected(ph.getBoolProperty("x400.output.ignore.errors"));
			newMessagesOnly.setSelected(ph.getBoolProperty("x400.output.newmessagesonly", false));
		}

		@Override
		void validateSettings(WizardErrors errors) {
		}

		@Override
		void saveSettings(ModulePropertyHandler ph) {
			// A new MapProperty is built on each save from the rows currently shown.
			MapProperty filterProps = new MapProperty("x400.output.filter");
			int size = filters.getComponentCount();
			for(int i = 0; i < size; i++){
				Component c = filters.getComponent(i);
				if(c instanceof FilterRow){
					FilterRow filterRow = (FilterRow)c;
					// Rows left on the blank attribute or with an empty needle are skipped; for
					// example, a row with From selected but no text is not saved.
					if(!("").equals(filterRow.getAttributes().getSelectedItem()) && !filterRow.getNeedle().getText().isEmpty()){
						IBISProperty filterProp = new StringProperty((String)filterRow.getAttributes().getSelectedItem(),filterRow.getNeedle().getText());
						// The condition is stored as its raw key (filterContains or
						// filterContainsNot), not as the localized text the renderer shows.
						filterProp.setAttribute("condition", (String)filterRow.getConditions().getSelectedItem());
						filterProps.setProperty(filterProp);							
					}
				}
			}
			ph.setProperty(filterProps);
			ph.setProperty("x400.output.delete", delete.isSelected());
			ph.setProperty("x400.output.ignore.errors", ignoreErrorOnDelete.isSelected());
			ph.setProperty("x400.output.newmessagesonly", newMessagesOnly.isSelected());
		}
			
		/**
		 * Returns the added row, or null when NO_OF_FILTERS rows already exist; both the add
		 * button and loadSettings go through this method.
		 */
		private FilterRow addFilter(){
			Tracer.debug("add filter");
			FilterRow filterRow = this.checkForNumberOfFilters();
			if(filterRow != null){
				this.filters.add(filterRow);
				// Reaching the cap disables the add button; the remove button of a row enables it
				// again.
				if(this.filters.getComponentCount() == NO_OF_FILTERS){
					this.addFilter.setEnabled(false);
				}
				// Revalidates so that the layout picks up the new row.
				this.revalidate();
				return filterRow;	
			}
			else{
				return null;
			}
		}
		
		/** checks for the current state of the filters
		 * @return a FilterRow if the total number of filters are not yet reached, else a null object
		 */
		private FilterRow checkForNumberOfFilters(){
			FilterRow newFilterRow = new FilterRow();
			int filterCount = this.filters.getComponentCount();
			// For the first row, both attributes are offered after the blank item that the row
			// constructor adds.
			if(filterCount == 0){
				newFilterRow.getAttributes().addItem("From");
				newFilterRow.getAttributes().addItem("Subject");
			} else if(filterCount == 1){
				int size = this.filters.getComponentCount();
				for(int i = 0; i < size; i++){
					Component c = this.filters.getComponent(i);
					if(c instanceof FilterRow){
						FilterRow filterRow = (FilterRow)c;
						if(StringUtil.isSet(filterRow.getAttributes().getSelectedItem().toString())){
							if(("From").equals(filterRow.getAttributes().getSelectedItem())){
								filterRow.getAttributes().removeItem("Subject");
								newFilterRow.getAttributes().addItem("Subject");
							} else if(("Subject").equals(filterRow.getAttributes().getSelectedItem())){
								filterRow.getAttributes().removeItem("From");
								newFilterRow.getAttributes().addItem("From");
							}
						}else{
							newFilterRow.getAttributes().addItem("From");
							newFilterRow.getAttributes().addItem("Subject");							
						}
					}
				}
			} else {
				// Two or more rows already exist, so no row is offered.
				return null;
			}
			return newFilterRow;
		}		
		
		/**
		 * One filter line made of an attribute choice, a condition choice, the search text
		 * (needle) and a remove button; in the ListLayout only the text field is set to stretch.
		 */
		private class FilterRow extends IBISJPanel{
			
			private final IBISJComboBox attributes;
			private final IBISJComboBox conditions;			
			private final IBISJTextField needle;
			
			
			public FilterRow(){
				this.setLayout(new ListLayout(ListLayout.FIX, ListLayout.FIX, ListLayout.FILL, ListLayout.FIX));
				
				this.attributes = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Attributes");
				// The blank first item is what a fresh row shows; saveSettings skips rows left on
				// it and the listener below ignores it.
				this.attributes.addItem("");
				this.attributes.setRenderer(new AttributeCellRenderer());
				this.attributes.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String selectedFilter = ((IBISJComboBox)e.getSource()).getSelectedItemString();
						// Choosing an attribute removes it from every row still on the blank item
						// and removes the other attribute from this combo, so each attribute stays
						// with one row. Example: if row A picks From while row B is blank, B loses
						// From and A loses Subject.
						if(("").equals(selectedFilter)){
							return;
						}
						int size = filters.getComponentCount();
						for(int i = 0; i < size; i++){
							Component c = filters.getComponent(i);
							if(c instanceof FilterRow){
								FilterRow filterRow = (FilterRow)c;
								if(("").equals(filterRow.getAttributes().getSelectedItem())){
									filterRow.getAttributes().removeItem(selectedFilter);
								}
								if(("From").equals(selectedFilter)){
									((IBISJComboBox)e.getSource()).removeItem("Subject");									
								}
								if(("Subject").equals(selectedFilter)){
									((IBISJComboBox)e.getSource()).removeItem("From");
								}
							}
						}
					}
				});
				this.add(this.attributes);
				this.conditions = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Conditions");
				this.conditions.addItem("filterContains");
				this.conditions.addItem("filterContainsNot");
				this.conditions.setRenderer(new ConditionCellRenderer());
				this.add(this.conditions);
				this.needle = IBISComponentFactory.createTextField().withName("Needle");
				this.add(this.needle);
				IBISImageButton removeButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16).withName("DeleteFilter"); 
				removeButton.addActionListener(new ActionListener() {					
					@Override
					public void actionPerformed(ActionEvent e) {
						// After removal, a single remaining row gets back whichever of From and
						// Subject it lacks, since no other row holds it now; the getIndexOf checks
						// stop an attribute from being added twice.
						filters.remove(FilterRow.this);
						int count = filters.getComponentCount();
						if(count == 1){
							Component c = filters.getComponent(0);
							if(c instanceof FilterRow){
								FilterRow filterRow = (FilterRow)c;
								DefaultComboBoxModel model = (DefaultComboBoxModel) filterRow.getAttributes().getModel();
								if(model.getIndexOf("From") == -1){
									filterRow.getAttributes().addItem("From");
								}
								if(model.getIndexOf("Subject") == -1){
									filterRow.getAttributes().addItem("Subject");
								}
							}
						}
						// Removing a row always drops the count below NO_OF_FILTERS, so adding is
						// possible again; the outer wizard panel is revalidated so it is laid out
						// again.
						addFilter.setEnabled(true);
						X400SEInputDataPanel.this.revalidate();
					}
				});
				this.add(removeButton);
			}
			
			public final IBISJComboBox getAttributes() {
				return attributes;
			}

			public final IBISJComboBox getConditions() {
				return conditions;
			}

			public final IBISJTextField getNeedle() {
				return needle;
			}

			/**
			 * Shows localized labels for From and Subject while the model keeps the raw names that
			 * saveSettings stores as property names; other values, such as the blank item, are
			 * shown as they are.
			 */
			private class AttributeCellRenderer extends DefaultListCellRenderer{
					@Override
					public final Component getListCellRendererComponent(
							JList list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						if ("From".equals(value)) {
							this.setText(FilterPane.this.getLangString("X400SEConnectorInputFilterDialogAttributeFrom"));
						} else if ("Subject".equals(value)) {
							this.setText(FilterPane.this.getLangString("X400SEConnectorInputFilterDialogAttributeSubject"));
						}
						return this;
					}
			}
			
			/**
			 * Applies the same mapping to the condition keys filterContains and filterContainsNot.
			 */
			private class ConditionCellRenderer extends DefaultListCellRenderer{
					@Override
					public final Component getListCellRendererComponent(
							JList list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						if ("filterContains".equals(value)) {
							this.setText(FilterPane.this.getLangString("X400SEConnectorInputFilterDialogContains"));
						} else if ("filterContainsNot".equals(value)) {
							this.setText(FilterPane.this.getLangString("X400SEConnectorInputFilterDialogContainsNot"));
						}
						return this;
					}
			}
		}
		
		@Override
		public String getComponentName() {
			return "FilterRow";
		}
		
	}
	
	/**
	 * Sort mode (unsorted, alpha or time) and sort direction, stored under x400.sort and
	 * x400.output.order.
	 */
	private class OrderPane extends X400SEAbstractDialogGroupPanel {

		private final IBISJComboBox sort;
		private final IBISJRadioButton asc;
		private final IBISJRadioButton desc;
		
		OrderPane() {
			super("x400.input.order.title");
			// Asc starts selected; the ButtonGroup makes selecting one radio button deselect the
			// other.
			asc = IBISComponentFactory.createRadioButton(getLangString("x400.input.order.asc"), true).withName("OrderAscending");
			desc = IBISComponentFactory.createRadioButton(getLangString("x400.input.order.desc")).withName("OrderDescending");
			ButtonGroup g = new ButtonGroup();
			g.add(asc);
			g.add(desc);
			this.sort = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"unsorted","alpha","time"}).withName("Sort");
			// Time is the default mode, matching the default used in loadSettings.
			this.sort.setSelectedItem("time");
			this.sort.setRenderer(new SortCellRenderer());
			this.addAsRow("x400.input.order.sort", new DlgCellFixed(this.sort));
			this.addAsRow("x400.input.order.order", new DlgCellFixed(this.asc), new DlgCellFilled(this.desc));
			
			this.sort.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Direction only matters for alpha and time, so any other mode, here unsorted,
					// disables both radio buttons.
					if(!"alpha".equals(sort.getSelectedItem()) && !"time".equals(sort.getSelectedItem())){
						asc.setEnabled(false);
						desc.setEnabled(false);
					}
					else{
						asc.setEnabled(true);
						desc.setEnabled(true);
					}
				}
			});
		}
		
		@Override
		void loadSettings(ModulePropertyHandler ph) {
			// Desc is selected only when the stored order equals Desc; saveSettings writes Asc
			// when asc is selected and Desc otherwise.
			this.desc.setSelected(ph.isProperty("x400.output.order", "Desc"));
			// Changing the selection fires the item listener, which enables or disables the
			// direction buttons.
			this.sort.setSelectedItem(ph.getProperty("x400.sort", "time"));
		}

		@Override
		void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("x400.output.order", this.asc.isSelected() ? "Asc" : "Desc");
			ph.setProperty("x400.sort", (String)this.sort.getSelectedItem());
		}

		@Override
		void validateSettings(WizardErrors errors) {
		}

		private class SortCellRenderer extends DefaultListCellRenderer {

			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Any value other than alpha and time, which here means unsorted, gets the
				// unsorted label.
				if ("alpha".equals(value)) {
					this.setText(getLangString("x400.input.order.alpha"));
				} else if ("time".equals(value)) {
					this.setText(getLangString("x400.input.order.time"));
				} else {
					this.setText(getLangString("x400.input.order.unsorted"));
				}
				return this;
			}
		}

		@Override
		public String getComponentName() {
			return "Order";
		}
	}

	/**
	 * Output format: DATA shows the attachment index, while XML shows the limit, attachment,
	 * base64 and XML-error options; raw data is shown for both styles.
	 */
	private static class OutputPane extends X400SEAbstractDialogGroupPanel {

		private final IBISJComboBox style;
		private final IBISJSpinner index;
		private final JLabel indexLabel;
		private final IBISJSpinner limitNumber;
		private final JLabel limitNumberLabel;
		private final IBISJCheckBox withAttachments;
		private final IBISJCheckBox base64;
		private final IBISJCheckBox rawData;
		private final IBISJCheckBox xmlIgnoreError;
		private final InfoButtonWithBalloonTip selection;

		OutputPane() {
			super("x400.input.output.title");

			this.style = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"DATA","XML"}).withName("Style");
			this.indexLabel = new JLabel(getLangString("X400SEConnectorInputDataAttachmentIndex"));
			// Attachment index runs from 1 to 99 in steps of 1 and starts at 1.
			this.index = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 99, 1)).withName("Index");
			// The width is fixed at 60 pixels while the spinner keeps its own preferred height.
			this.index.setPreferredSize(new Dimension(60,(int)this.index.getPreferredSize().getHeight()));
			this.limitNumberLabel = new JLabel(getLangString("x400.input.limit.number"));
			// The XML-only options start hidden and the index row starts visible, which is the
			// same layout the style listener produces for DATA.
			this.limitNumberLabel.setVisible(false);
			this.limitNumber = IBISComponentFactory.createSpinner().withName("Limit");
			this.limitNumber.setValue(1);
			this.limitNumber.setPreferredSize(new Dimension(60,(int)this.limitNumber.getPreferredSize().getHeight()));
			this.limitNumber.setVisible(false);
			this.withAttachments = IBISComponentFactory.createCheckBox(
					getLangString("X400SEConnectorInputDataWithData")).withName("WithAttachments");
			this.withAttachments.setVisible(false);
			this.base64 = IBISComponentFactory.createCheckBox(
					getLangString("X400SEConnectorInputDataBase64")).withName("Base64EncodedData");
			this.base64.setVisible(false);
			this.rawData = IBISComponentFactory.createCheckBox(
					getLangString("x400.input.raw")).withName("RawData");
			this.xmlIgnoreError = IBISComponentFactory.createCheckBox(
					(getLangString("x400.input.xmlIgnoreError"))).withName("ThrowError");
			// Defaults to selected, as does the loadSettings default for
			// x400.output.xmlIgnoreError.
			this.xmlIgnoreError.setSelected(true);
			this.xmlIgnoreError.setVisible(false);
			this.selection = new InfoButtonWithBalloonTip(getLangString("x400.input.output.style.info.Data"));
			this.addAsRow("x400.input.output.style", new DlgCellFixed(createKeepPreferredSizePane(this.style)),
					new DlgCellFixed(createKeepPreferredSizePane(this.selection)));
			this.style.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// All style-bound options are hidden first and then the ones for the chosen
					// style are shown, so switching never leaves the other style's options
					// visible.
					invisibleOptions();
					// For XML, the limit, attachment, base64 and ignore-error options are shown
					// and the info tip switches to the XML text.
					if(("XML").equals(style.getSelectedItem())){
						selection.setBalloonTipText(getLangString("x400.input.output.style.info.Xml"));
						selection.setVisible(true);
						limitNumberLabel.setVisible(true);
						limitNumber.setVisible(true);					
						withAttachments.setVisible(true);
						base64.setVisible(true);
						xmlIgnoreError.setVisible(true);
					}
					else{
						// Any other style shows the attachment index; the info button is shown
						// again, with the DATA text, only when the style is DATA.
						indexLabel.setVisible(true);
						index.setVisible(true);
						selection.setVisible(false);
						if(("DATA").equals(style.getSelectedItem())){
							selection.setBalloonTipText(getLangString("x400.input.output.style.info.Data"));
							selection.setVisible(true);
						}
					}
				}
			});

			JComponent xmlIgnoreErrorInfoButton = (JComponent) IBISComponentFactory
					.createInfoButtonWithBalloonTip(getLangString("x400.input.xmlIgnoreError.info")).withName("InfoButton.xmlIgnoreErrorDescription");

			this.addAsRow(this.indexLabel, new DlgCell[]{new DlgCellFixed(this.index)});
			this.addAsRow(this.limitNumberLabel, new DlgCell[]{new DlgCellFixed(this.limitNumber)});
			this.addAsRow(this.withAttachments);
			this.addAsRow(this.base64);
			this.addAsRow(this.rawData);
			this.addAsRow(this.xmlIgnoreError, new DlgCell[]{new DlgCellFixed(xmlIgnoreErrorInfoButton)});
		}

		/**
		 * Hides every option tied to one style; rawData and the info button are left alone.
		 */
		private void invisibleOptions(){
			this.indexLabel.setVisible(false);
			this.index.setVisible(false);
			this.limitNumberLabel.setVisible(false);
			this.limitNumber.setVisible(false);					
			this.withAttachments.setVisible(false);
			this.base64.setVisible(false);
			this.xmlIgnoreError.setVisible(false);			
		}
		
		@Override
		void loadSettings(ModulePropertyHandler ph) {
			// Setting the style fires the item listener only when the selection changes; loading
			// DATA into an untouched pane therefore keeps the visibility set by the constructor.
			this.style.setSelectedItem(ph.getProperty("x400.output.style", "DATA"));
			this.index.setValue(ph.getIntProperty("x400.output.attachment.index", 1));
			// Defaults to 0 when the key is unset.
			this.limitNumber.setValue(ph.getIntProperty("x400.numberLimit", 0));
			// Attachments default to included when the key is unset.
			this.withAttachments.setSelected(ph.getBoolProperty("x400.output.style.index.data", true));
			this.base64.setSelected(ph.getBoolProperty("x400.output.attachment.base64"));
			this.rawData.setSelected(ph.getBoolProperty("x400.output.attachment.raw"));
			this.xmlIgnoreError.setSelected(ph.getBoolProperty("x400.output.xmlIgnoreError", true));
		}

		@Override
		void validateSettings(WizardErrors errors) {
		}

		@Override
		void saveSettings(ModulePropertyHandler ph) {
			ph.setProperty("x400.output.style", (String)this.style.getSelectedItem());
			// Spinner values are unboxed as Integer; the index spinner uses a SpinnerNumberModel
			// built with int bounds.
			ph.setProperty("x400.output.attachment.index", ((Integer)this.index.getValue()).intValue());
			ph.setProperty("x400.numberLimit", ((Integer)this.limitNumber.getValue()).intValue());
			ph.setProperty("x400.output.style.index.data", this.withAttachments.isSelected());
			ph.setProperty("x400.output.attachment.base64", this.base64.isSelected());
			ph.setProperty("x400.output.attachment.raw", this.rawData.isSelected());
			ph.setProperty("x400.output.xmlIgnoreError", this.xmlIgnoreError.isSelected());
		}

		@Override
		public String getComponentName() {
			return "Output";
		}
	}
	
	@Override
	public String getComponentName() {
		return "X400SEConnectorInputDataSettings";
	}
	
}
