/*
 * Builds the message step of a mail connector wizard: a checkbox that decides whether fetched
 * messages are deleted, and a list of header filters joined by an AND/OR relation. initializePanel
 * creates every component, so it must run before any prepareElementsForMode method, which attach
 * the add-row listener and load stored values through setFields. Filters live in conditionsGroup
 * as FilterRow children after the relation row; savePanel reads them back from there into an
 * "InputFilter" list property. Older single-filter keys (POP3Filter*, IMAPFilter*) are read once
 * into a row and removed on save, so each save stores only the list form.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class POP3ConnectorMessagePanel extends ModuleEditorWizardBasePanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(POP3ConnectorMessagePanel.class);    

    /**
     * Holds the "POP3MessageDelete" value; RelationCellRenderer may also clear and disable it.
     */
    protected IBISJCheckBox deleteButton;

    /**
     * Created selected and hidden; savePanel never reads it.
     */
    protected IBISJCheckBox ignoreSeen;

    /**
     * Items are the raw strings "AND" and "OR", which are stored as "FilterRelation"; the renderer
     * only changes the displayed text.
     */
    protected IBISJComboBox relation;

    /**
     * Child 0 is the relation row; every later child is a FilterRow added by addFilter.
     */
    private JComponent conditionsGroup;
    private IBISJButton addCondition;


    public POP3ConnectorMessagePanel() {
        setTitle(getLangString("POP3ConnectorDialogMessageConfig"));
        setDescription(getLangString("POP3ConnectorDialogMessageInfo"));
    }

    @Override
    public void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());
        wizardPanel.add(createDeletePane());
        wizardPanel.add(createFilterPane());
        addScrollable(wizardPanel);
    }

    @Override
    public void prepareComponents() {
        //nothing
    }

    /**
     * View mode skips this call, so the add button gets no listener there and no rows can be
     * added.
     */
    @Override
    public final void prepareElementsForModeNew (){
        setListener() ;
    }

    /**
     * The listener is attached before setFields, but setFields adds rows through addFilter
     * directly and does not depend on it.
     */
    @Override
    public void prepareElementsForModeEdit() {
        setListener() ;
        setFields() ;
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    @Override
    public void savePanel() {
        ModulePropertyHandler model = getModel();
        model.setProperty("POP3MessageDelete", deleteButton.isSelected());
        // Stored as false no matter what the hidden ignoreSeen checkbox shows.
        model.setProperty("IgnoreSeen", false);
        saveFilter(model);
    }

    /**
     * A row is saved only when both its header name and its search text are non-empty. For
     * example, three rows where one has a blank text field give an "InputFilter" list with two
     * entries. Each entry is a StringProperty named after the header, with the text as its value
     * and the condition item as its "condition" attribute.
     */
    void saveFilter(ModulePropertyHandler model){
        ListProperty filterProps = new ListProperty("InputFilter");
        int size = conditionsGroup.getComponentCount();
        for(int i = 0; i < size; i++){
            Component c = conditionsGroup.getComponent(i);
            // The relation row is a plain JPanel and is passed over by this test.
            if(c instanceof FilterRow){
                FilterRow filterRow = (FilterRow) c;

                if(StringUtil.isSet((String)filterRow.getAttributes().getSelectedItem()) &&
                        StringUtil.isSet(filterRow.getNeedle().getText())){

                    IBISProperty filterProp = new StringProperty((String)filterRow.getAttributes().getSelectedItem(),
                            filterRow.getNeedle().getText());

                    filterProp.setAttribute("condition", (String)filterRow.getConditions().getSelectedItem());
                    filterProps.addProperty(filterProp);
                }
            }
        }

        model.setProperty(filterProps);
        model.setProperty("FilterRelation", (String)relation.getSelectedItem());

        //remove the old filters
        model.removeProperty("POP3FilterHeader");
        // Removing the legacy keys after the list is written means a later setFields takes the
        // "InputFilter" branch instead of rebuilding the old single row.
        model.removeProperty("POP3FilterCondition");
        model.removeProperty("POP3FilterString");

        model.removeProperty("IMAPFilterHeader");
        model.removeProperty("IMAPFilterCondition");
        model.removeProperty("IMAPFilterString");
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    protected void setFields() {
        ModulePropertyHandler model = getModel();

        deleteButton.setSelected(model.getBoolProperty("POP3MessageDelete"));

        // The legacy POP3 keys take precedence: when both string and header are set, exactly one
        // row is built from them, and the relation combo keeps its current item.
        if(StringUtil.isSet( model.getProperty("POP3FilterString"))
                &&  StringUtil.isSet( model.getProperty("POP3FilterHeader"))){
            //set the old filter controls

            FilterRow filterRow = addFilter();
            filterRow.getAttributes().setSelectedItem(model.getProperty("POP3FilterHeader"));
            // A missing legacy condition is given as "", which matches neither condition item.
            filterRow.getConditions().setSelectedItem(model.getProperty("POP3FilterCondition", ""));
            filterRow.getNeedle().setText(model.getProperty("POP3FilterString"));
        } else if (model.containsProperty("InputFilter")){
            IBISProperty prop = model.get("InputFilter");
            // If "InputFilter" holds any other property type, no rows are added, but the relation
            // is still restored below.
            if(prop instanceof ListProperty){
                ListProperty mapProperty = (ListProperty) prop;

                IBISProperty[] filters = mapProperty.getPropertyArray();
                int size = filters.length;
                for (int i = 0; i < size; i++) {
                    FilterRow filterRow = addFilter();
                    filterRow.getAttributes().setSelectedItem(filters[i].getName());
                    filterRow.getConditions().setSelectedItem(filters[i].getAttribute("condition"));
                    filterRow.getNeedle().setText(filters[i].getStringValue());
                }
            }

            // Falls back to "AND" when no relation was saved.
            relation.setSelectedItem(model.getProperty("FilterRelation", "AND"));
        }
    }

    protected JComponent createDeletePane() {
        JPanel panel = new DialogGroupPanel(getLangString("POP3ConnectorDialogMessageDelete"));
        panel.setLayout(new BorderLayout());

        // withName gives the component a fixed name; the filter components use the same pattern.
        deleteButton = IBISComponentFactory.createCheckBox(getLangString("POP3ConnectorDialogMessageDeleteButton")).withName("DeleteMessage");

        panel.add(deleteButton , BorderLayout.NORTH);
        return panel;
    }

    protected JComponent createFilterPane() {
        JPanel panel = new DialogGroupPanel(getLangString("POP3ConnectorDialogMessageFilter"));
        panel.setLayout(new BorderLayout());

        ignoreSeen = IBISComponentFactory.createCheckBox(getLangString("POP3ConnectorDialogMessageIgnoreSeen")).withName("IgnoreSeenMessage");
        // Selected so the hidden control shows the ignore-seen state, although savePanel writes
        // false instead.
        ignoreSeen.setSelected(true);
        ignoreSeen.setVisible(false);

        // The relation row is added first, so it stays above all filter rows that addFilter
        // appends.
        conditionsGroup = new JPanel(new RowLayout());
        JPanel relationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        relationPanel.add(new JLabel(getLangString("POP3ConnectorDialogMessageFilterRelation")));
        relation = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"AND", "OR"}).withName("Relation");
        relation.setRenderer(new RelationCellRenderer());
        relationPanel.add(relation);

        conditionsGroup.add(relationPanel);

        JPanel addPanel = new JPanel(new BorderLayout());
        addCondition = IBISComponentFactory.createButton(getLangString("POP3ConnectorInputFilterAdd")).withName("AddCondition");
        addPanel.add(addCondition, BorderLayout.WEST);

        panel.add(ignoreSeen , BorderLayout.NORTH);
        panel.add(conditionsGroup , BorderLayout.CENTER);
        panel.add(addPanel, BorderLayout.SOUTH);

        return panel;
    }

    private void setListener()
    {

        addCondition.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                addFilter();
            }
        });

    }

    /**
     * Returns the new, empty row so setFields can fill it. Revalidating the whole panel makes the
     * layout and scroll area pick up the extra row.
     */
    protected FilterRow addFilter(){
        FilterRow filterRow = new FilterRow();

        conditionsGroup.add(filterRow);
        revalidate();

        return filterRow;
    }

    /**
     * Shows localized text for the stored "AND"/"OR" values; every value other than "OR" is shown
     * as AND.
     */
    private final class RelationCellRenderer extends DefaultListCellRenderer {
        /**
         * {@inheritDoc}
         */
      @Override
      public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
              final boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

          if ("OR".equals(value)) {
              setText(getLangString("POP3ConnectorDialogMessageFilterRelationOR"));
          } else {
              setText(getLangString("POP3ConnectorDialogMessageFilterRelationAND"));
          }

		  // Protocol IMAP(S), OutputStyle DIR and dontMarkMailAsRead true:
		  // the message must not be deleted, so uncheck and grey out the checkbox.
		  String validateDontMarkReadFlag = getModel().getProperty("dontMarkMailAsRead");
		  String mailProtocol = getModel().getProperty("EmailProtocol");
		  // This runs each time a relation cell is drawn, so the checkbox follows the model
		  // whenever the combo repaints. The value must equal "IMAP" or "IMAPS" exactly, while the
		  // flag is compared ignoring case. When the condition no longer holds, the checkbox is
		  // enabled again but its selection is not restored.
		  if ((null != mailProtocol) && (mailProtocol.equals("IMAP") || mailProtocol.equals("IMAPS")) && "DIR".equals(getModel().getProperty("OutputStyle")) && ((null != validateDontMarkReadFlag) && (validateDontMarkReadFlag.equalsIgnoreCase("true")))) { 
		    deleteButton.setSelected(false);
		    deleteButton.setEnabled(false);
		  } else {
		    deleteButton.setEnabled(true);
		  }
		  
          return this;
      }
    }

    /**
     * Maps the two condition keys to localized text; any other value keeps the text set by the
     * default renderer.
     */
    private final class ConditionCellRenderer extends DefaultListCellRenderer {
        /**
         * {@inheritDoc}
         */
      @Override
      public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
              final boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

          if ("filterContains".equals(value)) {
              setText(getLangString("POP3ConnectorDialogMessageFilterCondition1"));
          } else if ("filterContainsNot".equals(value)) {
              setText(getLangString("POP3ConnectorDialogMessageFilterCondition2"));
          }

          return this;
      }
    }

    /**
     * One filter condition: header name, condition, search text, and a button that removes the
     * row.
     */
    protected final class FilterRow extends IBISJPanel {
        private final IBISJComboBox attributes;
        private final IBISJComboBox conditions;
        private final IBISJTextField needle;

        /**
         * Constructor.
         */
        public FilterRow() {
            // Only the text field stretches to fill the row width; the other three cells keep
            // their own size.
            setLayout(new ListLayout(ListLayout.FIX, ListLayout.FIX, ListLayout.FILL, ListLayout.FIX));

            attributes = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"Subject", "From", "To", "Message-ID"}).withName("Attributes");
            // Editable so any header name can be typed, not only the four listed ones.
            attributes.setEditable(true);
            add(attributes);

            conditions = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("Conditions");
            conditions.addItem("filterContains");
            conditions.addItem("filterContainsNot");
            conditions.setRenderer(new ConditionCellRenderer());
            add(conditions);

            needle = IBISComponentFactory.createTextField().withName("Needle");
            add(needle);

            IBISImageButton removeButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16).withName("DeleteFilterRow");
            removeButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes only this row from conditionsGroup. Its values are dropped at the
                    // next save, because saveFilter rebuilds the list from the rows that remain.
                    conditionsGroup.remove(FilterRow.this);
                    // The outer panel is revalidated, not the row itself, since the row has just
                    // left the layout.
                    POP3ConnectorMessagePanel.this.revalidate();
                }
            });
            add(removeButton);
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

		@Override
		public String getComponentName() {
			return "FilterRow";
		}

    }    

	@Override
	public String getComponentName() {
		return "POP3ConnectorMessageSettings";
	}
}
