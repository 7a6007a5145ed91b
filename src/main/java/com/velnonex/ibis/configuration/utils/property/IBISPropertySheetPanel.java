/*
 * Provides a Swing property sheet built on the l2fprod PropertySheet interface: a toolbar of
 * toggle buttons on top, the property table in the centre and an HTML description pane at the
 * bottom. Most data calls (set, add, remove, sort, read and write) go straight to the table's
 * IBISPropertySheetTableModel. A selection listener moves between tables and fills the description
 * pane from the selected row. When featureModifyEnabled is set, a right-click popup and the
 * Delete, Insert and Ctrl+C keys open add, rename, copy and delete actions, each built through an
 * overridable factory method; their dialogs check names against the model before the action edits
 * it. The constructor must call buildUI before setTable, because setTable uses the scroll pane and
 * listener that buildUI creates.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.editor.MapPropertyEditor;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;
import com.l2fprod.common.propertysheet.PropertyRendererRegistry;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;
import com.l2fprod.common.swing.IconPool;
import com.l2fprod.common.swing.LookAndFeelTweaks;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements PropertySheet by delegation: the panel keeps no property list of its own, so
 * getProperties returns whatever the model holds at that moment.
 */
public class IBISPropertySheetPanel extends IBISJPanel implements
		PropertySheet {

	/**
	 * Taken from the table passed to the constructor and never replaced; setTable changes only the
	 * view, so a table given later shows its own model while the panel's calls keep going to this
	 * one.
	 */
	private final IBISPropertySheetTableModel model;

	private IBISPropertySheetTable table;

	private JScrollPane tableScroll;

	/**
	 * A single instance created in buildUI, which setTable attaches to the new table's selection
	 * model so the description pane follows the table being shown.
	 */
	private ListSelectionListener selectionListener;

	/** Panel for the header above the property table */
	private JPanel actionPanel;
	/** Toggle the sorting of the property table */
	private JToggleButton sortButton;

	/** Toggle the categorization of properties in the table */
	private JToggleButton asCategoryButton;

	/** Toggle the display of a description panel at the bottom of the properties table*/
	private JToggleButton descriptionButton;

	/** Description panel at the bottom of the properties table, which is only visible if the description button is pressed*/
	private JEditorPane descriptionPanel;
	/**
	 * Wraps descriptionPanel; this pane, not the editor, is what setDescriptionVisible shows or
	 * hides.
	 */
	private JScrollPane descriptionScrollPane;
	/**
	 * Package-visible switch, false until setFeatureModifyEnabled is called; the key listener and
	 * the popup menu constructor both read it on each event, so a change applies from the next key
	 * press or right-click.
	 */
	boolean featureModifyEnabled;

	/**
	 * Type keys offered in the add dialog; each one is passed to PropertyFactory.createProperty
	 * and also used as a language key by the list renderer for its label.
	 */
	public static final String[] DEFAULT_SUPPORTEDTYPES = { "String",
		"Text", "Integer", "Double", "Date", "TimePeriod", "Cost",
		"Boolean", "ExternalDocument", "KeyStore", "X509" };

	/**
	 * Shorter list returned instead of supportedTypes whenever the static
	 * MapPropertyEditor.isInitializedFromJsch flag is set.
	 */
	public static final String[] DEFAULT_JSCH_SUPPORTEDTYPES = { "Text",
		"Integer", "Boolean" };

	/**
	 * Public and replaceable per panel; it is read each time an add dialog builds its type list,
	 * so a new array applies to the next dialog opened.
	 */
	public String[] supportedTypes = DEFAULT_SUPPORTEDTYPES;

	public IBISPropertySheetPanel() {
		// The default table is an anonymous subclass only so it reports its own component name;
		// its model becomes this panel's model.
		this(new IBISPropertySheetTable() {

			// we must override this method to get the right component name
			@Override
			public String getComponentName() {
				return "DefaultProperties";
			}
		});
	}

	public IBISPropertySheetPanel(final IBISPropertySheetTable table) {
		// The cast means any table passed in must use an IBISPropertySheetTableModel, otherwise a
		// ClassCastException is thrown here.
		this.model = (IBISPropertySheetTableModel) table.getModel();
		// Must run before setTable, which needs tableScroll and selectionListener to exist
		// already.
		buildUI();
		setTable(table);
	}

	public void setTable(IBISPropertySheetTable table) {
		if (table == null)
			throw new IllegalArgumentException("table must not be null");

		// The listener is attached to the new table first and only afterwards detached from the
		// old one, which this.table still refers to at that point.
		table.getSelectionModel()
		.addListSelectionListener(selectionListener);
		tableScroll.getViewport().setView(table);
		// Giving the viewport the table's background keeps the area below the last row from
		// showing a different colour.
		tableScroll.getViewport()
		.setBackground(table.getBackground());
		if (this.table != null)
			this.table.getSelectionModel()
			.removeListSelectionListener(selectionListener);

		this.table = table;
		// Mouse and key listeners are added after the field is set, because the add methods reach
		// the table through getTable.
		addTableMouseListener();
		addTableKeyListener();
	}

	protected void addTableKeyListener() {

		// The same listener is registered on the table, the panel and the scroll pane, so the
		// shortcuts work whichever of the three has focus.
		PropertySheetKeyListener keyListener = new PropertySheetKeyListener();
		getTable().addKeyListener(keyListener);
		this.addKeyListener(keyListener);
		this.getScrollPane().addKeyListener(keyListener);

	}

	protected void addTableMouseListener() {
		PropertySheetMouseListener mouseListener = new PropertySheetMouseListener();
		getTable().addMouseListener(mouseListener);
		this.addMouseListener(mouseListener);
		// Registering on the scroll pane as well lets a right-click on the empty area below the
		// rows still open the popup.
		this.getScrollPane().addMouseListener(mouseListener);

	}

	public JPanel getToolbarPanel() {
		return actionPanel;
	}
	public JToggleButton getSortButton(){
		return sortButton;
	}

	public IBISPropertySheetTable getTable() {
		return table;
	}

	public JScrollPane getScrollPane() {
		return tableScroll;
	}

	public void setFeatureModifyEnabled(boolean enabled){
		this.featureModifyEnabled = enabled;
	}
	public void setToolBarVisible(boolean b){
		actionPanel.setVisible(b);
		// revalidate is needed so the layout hands the freed or reclaimed height to the table.
		revalidate();
	}
	public void setHeaderSortingEnabled(boolean enabled) {
		table.setHeaderSortingEnabled(enabled);
	}

	public void setMode(int mode) {
		// The model is changed directly rather than through the button's action, so setting the
		// button afterwards only keeps its pressed state in step with code-driven changes.
		model.setMode(mode);
		// mode 1 shows the properties grouped by category
		this.asCategoryButton.setSelected(mode == 1);
	}

	public void setProperties(Property[] properties) {
		model.setProperties(properties);
	}

	public Property[] getProperties() {
		return model.getProperties();
	}

	public IBISProperty[] getIBISProperties() {
		Property[] props = getProperties();
		// Filters rather than casts, so properties of other types, such as
		// PropertyDescriptorAdapter entries, are left out; an empty array results if none match.
		ArrayList<IBISProperty> ibisProps = new ArrayList<IBISProperty>(
				props.length);
		for (Property prop : props) {
			if (prop instanceof IBISProperty) {
				ibisProps.add((IBISProperty) prop);
			}
		}
		return ibisProps.toArray(new IBISProperty[ibisProps.size()]);
	}

	public MapProperty toMapProperty() {
		MapProperty map = new MapProperty();
		Property[] props = getProperties();
		// Unlike getIBISProperties this casts every property, so a sheet holding any other
		// Property type throws ClassCastException.
		for (Property prop : props) {
			map.setProperty((IBISProperty) prop);
		}
		return map;
	}

	public void addProperty(Property property) {
		model.addProperty(property);
	}

	public void addProperty(int index, Property property) {
		model.addProperty(index, property);
	}

	public void removeProperty(Property property) {
		model.removeProperty(property);
	}

	public int getPropertyCount() {
		return model.getPropertyCount();
	}

	public Iterator propertyIterator() {
		return model.propertyIterator();
	}

	public void setBeanInfo(BeanInfo beanInfo) {
		// Each bean descriptor is wrapped in a PropertyDescriptorAdapter by the overload below,
		// replacing whatever properties the model held.
		setProperties(beanInfo.getPropertyDescriptors());
	}

	public void setProperties(PropertyDescriptor[] descriptors) {
		Property[] properties = new Property[descriptors.length];
		for (int i = 0, c = descriptors.length; i < c; i++) {
			properties[i] = new PropertyDescriptorAdapter(descriptors[i]);
		}
		model.setProperties(properties);
	}

	// helpers
	// //////////////////////////////////////////////////////////////////////////

	public void readFromObject(Object data) {
		// Each property pulls its own value from data in model order; the repaint makes the table
		// show the new values.
		Property[] properties = model.getProperties();
		for (Property property : properties) {
			property.readFromObject(data);
		}
		repaint();
	}

	public void writeToObject(Object data) {
		// The reverse of readFromObject: every property pushes its current value into data, and no
		// repaint follows because the sheet itself does not change.
		Property[] properties = getProperties();
		for (Property property : properties) {
			property.writeToObject(data);
		}
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		model.addPropertyChangeListener(listener);
	}

	public void removePropertySheetChangeListener(
			PropertyChangeListener listener) {
		model.removePropertyChangeListener(listener);
	}

	public final void setEditorRegistry(PropertyEditorRegistry registry) {
		// These registry accessors act on the current table, so after setTable they apply only to
		// the new one.
		table.setEditorRegistry(registry);

	}

	public final PropertyEditorRegistry getEditorRegistry() {
		return table.getEditorRegistry();
	}

	public final void setRendererRegistry(PropertyRendererRegistry registry) {
		table.setRendererRegistry(registry);
	}

	public final PropertyRendererRegistry getRendererRegistry() {
		return table.getRendererRegistry();
	}

	public void setSortingCategories(boolean value) {
		model.setSortingCategories(value);
	}

	public boolean isSortingCategories() {
		return model.isSortingCategories();
	}

	public void setSortingProperties(boolean value) {
		model.setSortingProperties(value);
	}

	public boolean isSortingProperties() {
		return model.isSortingProperties();
	}

	public void setCategorySortingComparator(Comparator comp) {
		model.setCategorySortingComparator(comp);
	}

	public void setPropertySortingComparator(Comparator comp) {
		model.setPropertySortingComparator(comp);
	}

	// showing/hiding
	// //////////////////////////////////////////////////////////////////////////
	public void setDescriptionVisible(boolean b) {
		// Hiding the scroll pane removes the whole bottom region; selecting the button keeps it in
		// step when this is called from code, as buildUI does.
		descriptionScrollPane.setVisible(b);
		descriptionButton.setSelected(b);
		revalidate();
	}
	public void setSortingFeatureVisible(boolean b){
		// These only show or hide toolbar buttons; the sorting, mode and description state stays
		// as it is.
		this.sortButton.setVisible(b);
	}
	public void setCategorySortingFeatureVisible(boolean b){
		this.asCategoryButton.setVisible(b);
	}
	public void setDescriptionFeatureVisible(boolean b){
		this.descriptionButton.setVisible(b);
	}
	// UI
	// / ///////////////////////////////////////////////////////////////////////

	private void buildUI() {
		// LookAndFeelTweaks gives the panel a BorderLayout, which the NORTH, CENTER and SOUTH
		// regions below rely on.
		LookAndFeelTweaks.setBorderLayout(this);
		LookAndFeelTweaks.setBorder(this);

		// buttons
		actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		actionPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		add(BorderLayout.NORTH, actionPanel);

		sortButton = new JToggleButton(new ToggleSortingAction());
		sortButton.setUI(new BlueishButtonUI());
		// The button shows only the action's icon; setText(null) drops the action's name and the
		// tooltip carries the label instead.
		sortButton.setText(null);
		sortButton.setToolTipText(BasePanel
				.getLangString("PropertySheetPanelToolTipSort"));
		actionPanel.add(sortButton);

		asCategoryButton = new JToggleButton(new ToggleModeAction());
		asCategoryButton.setUI(new BlueishButtonUI());
		asCategoryButton.setText(null);
		asCategoryButton
		.setToolTipText(BasePanel
				.getLangString("PropertySheetPanelToolTipCategory"));
		actionPanel.add(asCategoryButton);

		descriptionButton = new JToggleButton(
				new ToggleDescriptionAction());
		descriptionButton.setUI(new BlueishButtonUI());
		descriptionButton.setText(null);
		descriptionButton
		.setToolTipText(BasePanel
				.getLangString("PropertySheetPanelToolTipInfo"));
		actionPanel.add(descriptionButton);

		// table
		tableScroll = new JScrollPane();
		// The scroll pane starts empty; setTable later puts the table into its viewport.
		add(BorderLayout.CENTER, tableScroll);

		// info panel
		descriptionPanel = new JEditorPane("text/html", "<html>");
		descriptionPanel.setBorder(BorderFactory.createEmptyBorder());
		// The pane starts with an empty html document and is read-only; SelectionListener replaces
		// its text on each selection change.
		descriptionPanel.setEditable(false);
		descriptionPanel.setBackground(UIManager
				.getColor("Panel.background"));
		// Both the editor and its scroll pane get a preferred height of 125, so BorderLayout gives
		// the description region a fixed strip.
		descriptionPanel.setPreferredSize(new Dimension(50, 125));
		LookAndFeelTweaks.htmlize(descriptionPanel);
		// Created here rather than in setTable, so the same instance can be detached from one
		// table and attached to another.
		selectionListener = new SelectionListener();

		// scrollpane
		descriptionScrollPane = new JScrollPane(descriptionPanel);
		descriptionScrollPane.setBorder(LookAndFeelTweaks
				.addMargin(BorderFactory
						.createLineBorder(UIManager
								.getColor("controlDkShadow"))));
		descriptionScrollPane.getViewport().setBackground(
				descriptionPanel.getBackground());
		descriptionScrollPane.setPreferredSize(new Dimension(50, 125));
		add(BorderLayout.SOUTH, descriptionScrollPane);

		// The panel starts with the description hidden and the toolbar shown; routing through
		// these setters also syncs the description button.
		setDescriptionVisible(false);
		setToolBarVisible(true);
	}

	@Override
	public String getComponentName() {
		return "IBISPropertySheet";
	}

	/**
	 * Rebuilds the description pane from the selected row; the bounds check covers no selection
	 * (row -1) and an index past the row count, both of which clear the pane.
	 */
	public class SelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {

			int row = table.getSelectedRow();
			if (row >= 0 && table.getRowCount() > row) {
				PropertySheetTableModel.Item item = model
				.getPropertySheetElement(row);
				// Items can be category rows or properties; only properties have a name and
				// description to show, so category rows clear the pane.
				if (item.isProperty()) {
					Property prop = item.getProperty();
					// The cast assumes every property in the model is an IBISProperty.
					IBISProperty bp = (IBISProperty) prop;
					String name = bp.getName();
					// With the i18n name renderer the display name is passed through
					// translateText; with any other renderer the raw name is used.
					if (table.getPropertyNameRenderer() instanceof I18nPropertyNameRenderer) {
						name = translateText(bp.getDisplayName());
					}
					// For example a property named timeout with short description Seconds gives
					// <html><b>timeout</b><br>Seconds; a null name or description becomes an empty
					// string.
					descriptionPanel
					.setText("<html><b>"
							+ (name == null ? "" : name)
							+ "</b><br>"
							+ (bp.getShortDescription() == null ? ""
									: translateText(bp
											.getShortDescription())));
				} else {
					descriptionPanel.setText("<html>");
				}
			} else {
				descriptionPanel.setText("<html>");
			}
			// Moving the caret to 0 scrolls the pane back to the top of the new text.
			descriptionPanel.setCaretPosition(0);
		}

	}

	/**
	 * Hook for subclasses to translate the texts shown in the description
	 * panel. Returns the value unchanged by default.
	 */
	protected String translateText(String value) {
		return value;
	}

	/**
	 * perform runs after the button has already changed state, so it reads isSelected to decide
	 * which mode to set.
	 */
	class ToggleModeAction extends AbstractToolsetAction {

		public ToggleModeAction() {
			super(
					"toggle",
					IconPool
					.shared()
					.get(
							PropertySheet.class
							.getResource("icons/category.gif")));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			// 1 groups by category, 0 shows a flat list
			if (asCategoryButton.isSelected()) {
				model.setMode(1);
			} else {
				model.setMode(0);
			}
		}

	}

	class ToggleSortingAction extends AbstractToolsetAction {

		public ToggleSortingAction() {
			super(
					"toggleSorting",
					IconPool
					.shared()
					.get(
							PropertySheet.class
							.getResource("icons/sort.gif")));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			// One button drives both category and property sorting, so from the toolbar they are
			// always switched on or off together.
			setSortingCategories(sortButton.isSelected());
			setSortingProperties(sortButton.isSelected());
		}
	}

	class ToggleDescriptionAction extends AbstractToolsetAction {

		public ToggleDescriptionAction() {
			super(
					"toggleDescription",
					IconPool
					.shared()
					.get(
							PropertySheet.class
							.getResource("icons/description.gif")));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			// Reads the toggled state and goes through setDescriptionVisible so the pane and the
			// button stay matched.
			setDescriptionVisible(descriptionButton.isSelected());
		}
	}

	protected class PropertySheetMouseListener extends MouseAdapter{
		@Override
		public void mouseReleased(MouseEvent e) {
			// show the popup menu
			if (SwingUtilities.isRightMouseButton(e)) {
				// The row under the pointer is selected first, so the popup built next sees that
				// row as the selected property when it enables or disables items.
				int row = getTable().rowAtPoint(e.getPoint());
				getTable().getSelectionModel().setSelectionInterval(row,
						row);
				// A fresh menu is built on each right-click, so item enablement reflects the
				// current selection and featureModifyEnabled.
				JPopupMenu popup = getPopupMenu();
				// The menu constructor here adds items only when featureModifyEnabled is set; this
				// check keeps an empty menu from showing.
				if (popup.getComponentCount() > 0) {
					popup.show((Component) e.getSource(), e.getX(), e
							.getY());
				}
			}
		}
	}


	protected class PropertySheetKeyListener extends KeyAdapter{
		@Override
		public void keyPressed(KeyEvent e) {
			// All shortcuts are ignored unless modification is enabled.
			if (featureModifyEnabled) {
				IBISProperty selectedProperty = getTable()
				.getSelectedProperty();
				// Delete needs an editable selected property, Insert needs no selection, and copy
				// needs a selection with exactly Ctrl held, so Ctrl+Shift+C does nothing.
				if ((e.getKeyCode() == KeyEvent.VK_DELETE)
						&& selectedProperty != null
						&& selectedProperty.isEditable()) {
					// A new action is created per key press through the overridable getter, so
					// subclass actions are used for keys as well as for the popup.
					getDeleteAction().actionPerformed(null);
				} else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
					getAddAction().actionPerformed(null);
				} else if (selectedProperty != null && e.getKeyCode() == KeyEvent.VK_C
						&& e.getModifiers() == KeyEvent.CTRL_MASK) {
					getCopyAction().actionPerformed(null);
				}
			}
		}
	}

	/**
	 * creates the popup menu. returns a DefaultPropertySheetPopupMenu by
	 * default
	 */
	protected JPopupMenu getPopupMenu() {
		return new DefaultPropertySheetPopupMenu();
	}

	protected class DefaultPropertySheetPopupMenu extends ISPopupMenu {

		public DefaultPropertySheetPopupMenu() {
			if (featureModifyEnabled) {
				IBISProperty property = getTable()
				.getSelectedProperty();

				// Add is always enabled; rename and delete need an editable selected property,
				// while copy needs only a selection.
				addActionMenuItem(getAddAction());

				addActionMenuItem(getRenameAction(),
						property != null && property.isEditable());
				addSeparator();

				addActionMenuItem(getCopyAction(), property != null);
				// Subclasses can add further items here, between the copy item and the separator
				// before delete.
				appendOtherContextMenuItems();

				addSeparator();
				addActionMenuItem(getDeleteAction(), property != null
						&& property.isEditable());
			}
		}

		protected void appendOtherContextMenuItems() {
			// nothing to do here
		}

	}

	/**
	 * creates the action for deleting a property. returns a
	 * DefaultDeletePropertyAction by default
	 */
	protected AbstractAction getDeleteAction() {
		return new DefaultDeletePropertyAction();
	}

	/**
	 * Each constructor sets the Delete key as accelerator, matching the key
	 * PropertySheetKeyListener handles.
	 */
	public class DefaultDeletePropertyAction extends AbstractToolsetAction {

		public DefaultDeletePropertyAction() {
			super(
					BasePanel
					.getLangString("PropertySheetPanelDeleteProperty"));
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_DELETE, 0));
		}
		public DefaultDeletePropertyAction(String label, Icon icon) {

			super(label, icon);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_DELETE, 0));
		}
		public DefaultDeletePropertyAction(Icon icon) {
			super(
					BasePanel
					.getLangString("PropertySheetPanelDeleteProperty"),
					icon);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_DELETE, 0));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			// Nothing happens without a selection; any answer other than yes returns before the
			// model is touched, and the question is filled with the selected property's name.
			if (getTable().getSelectedProperty() != null) {
				if (IBISMessage.getInstance().showQuestion(
						IBISPropertySheetPanel.this,
						BasePanel.getLangString(
								"PropertySheetPanelDeleteDialogQuestion",
								new String[] { getTable().getSelectedProperty()
								.getName() }),
		JOptionPane.YES_NO_OPTION)
		!= JOptionPane.YES_OPTION)
		return;
			((IBISPropertySheetTableModel) getTable()
					.getModel())
					.removeProperty(getTable()
							.getSelectedProperty());
			}
		}
	}

	/**
	 * creates the action for renaming a property. returns a
	 * DefaultRenamePropertyAction by default
	 */
	protected AbstractAction getRenameAction() {
		return new DefaultRenamePropertyAction();

	}

	protected class DefaultRenamePropertyAction extends
	AbstractToolsetAction {

		public DefaultRenamePropertyAction() {
			super(
					BasePanel
					.getLangString("PropertySheetPanelRenameProperty"));
		}

		public void perform(ActionEvent e) throws VelnonexException {

			IBISProperty property = getTable().getSelectedProperty();

			// Renaming builds a copy under the new name, marks it new, removes the original and
			// adds the copy, rather than changing the name in place.
			DefaultRenamePropertyDialog dialogDefault = getRenameDialog();
			dialogDefault.setPropertyName(property.getName());
			dialogDefault.pack();
			dialogDefault.pack();
			dialogDefault.setLocationRelativeTo(dialogDefault
					.getOwner());
			// The code reads isCanceled right after setVisible, so it relies on the dialog
			// blocking until it is closed.
			dialogDefault.setVisible(true);

			if (dialogDefault.isCanceled()) {
				return;
			}

			// The entered name has already been trimmed by getPropertyName; the original is
			// removed before the copy is added.
			IBISProperty prop = property
			.copy(dialogDefault.getPropertyName());
			prop.setNew(true);
			((IBISPropertySheetTableModel) getTable().getModel())
			.removeProperty(property);
			((IBISPropertySheetTableModel) getTable().getModel())
			.addProperty(prop);

		}
	}

	protected DefaultRenamePropertyDialog getRenameDialog() {
		return new DefaultRenamePropertyDialog();
	}

	protected class DefaultRenamePropertyDialog extends AbstractDialog {

		protected JTextField myPropertyName;

		public DefaultRenamePropertyDialog() {
			super(IBISPropertySheetPanel.this);
			buildDialog();
		}

		protected String getDialogTitle() {
			return getLangString("PropertySheetPanelRenameDialogTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("PropertySheetPanelCopyDialogInfo");
		}

		public void setPropertyName(String name) {
			myPropertyName.setText(name);
		}

		public String getPropertyName() {
			return myPropertyName.getText().trim();
		}

		protected JComponent getFirstFocusComponent() {
			return myPropertyName;
		}

		/**
		 * Validation uses the trimmed name: an empty name or one the model already contains
		 * returns showError's result instead of true.
		 */
		protected boolean validateDialog() {

			if (getPropertyName().isEmpty())
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameEmpty");

			if (((IBISPropertySheetTableModel) getTable().getModel())
					.containsProperty(getPropertyName()))
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameExists");
			return true;
		}

		@Override
		protected JComponent createInputPane() {

			// Thirty columns sets the text field's preferred width, which pack then sizes the
			// dialog around.
			myPropertyName = new JTextField(30);

			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);
			panel.addAsRow(
					"PropertySheetPanelAddDialogName",
					myPropertyName);
			return panel;
		}

		@Override
		public String getComponentName() {
			return "RenameDefaultProperty";
		}
	}

	protected AbstractAction getCopyAction() {
		return new DefaultCopyPropertyAction();
	}

	protected class DefaultCopyPropertyAction extends
	AbstractToolsetAction {

		public DefaultCopyPropertyAction() {
			super(
					BasePanel
					.getLangString("PropertySheetPanelCopyProperty"));
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			// Same flow as rename, except the original stays and the copy is only added, so both
			// names exist afterwards.
			IBISProperty property = getTable().getSelectedProperty();

			DefaultCopyPropertyDialog dialogDefault = getCopyDialog();
			dialogDefault.setPropertyName(property.getName());
			dialogDefault.pack();
			dialogDefault.pack();
			dialogDefault.setLocationRelativeTo(dialogDefault
					.getOwner());
			dialogDefault.setVisible(true);

			if (dialogDefault.isCanceled()) {
				return;
			}

			IBISProperty prop = property
			.copy(dialogDefault.getPropertyName());
			prop.setNew(true);
			((IBISPropertySheetTableModel) getTable().getModel())
			.addProperty(prop);

		}
	}

	protected DefaultCopyPropertyDialog getCopyDialog() {
		return new DefaultCopyPropertyDialog();
	}

	/**
	 * Mirrors the rename dialog: the trimmed name is rejected when empty or already in the model.
	 */
	protected class DefaultCopyPropertyDialog extends AbstractDialog {

		protected JTextField myPropertyName;

		public DefaultCopyPropertyDialog() {
			super(IBISPropertySheetPanel.this);
			buildDialog();
		}

		protected String getDialogTitle() {
			return getLangString("PropertySheetPanelCopyDialogTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("PropertySheetPanelCopyDialogInfo");
		}

		public void setPropertyName(String name) {
			myPropertyName.setText(name);
		}

		public String getPropertyName() {
			return myPropertyName.getText().trim();
		}

		protected JComponent getFirstFocusComponent() {
			return myPropertyName;
		}

		protected boolean validateDialog() {

			if (getPropertyName().isEmpty()) {
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameEmpty");
			}

			if (((IBISPropertySheetTableModel) getTable()
					.getModel()).containsProperty(getPropertyName())) {
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameExists");
			}
			return true;
		}

		@Override
		protected JComponent createInputPane() {

			myPropertyName = new JTextField(30);

			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);
			panel.addAsRow(
					"PropertySheetPanelAddDialogName",
					myPropertyName);
			return panel;
		}

		@Override
		public String getComponentName() {
			return "CopyDefaultProperty";
		}
	}

	/**
	 * creates the action for adding a property.
	 * returns a DefaultAddPropertyAction by default
	 */
	protected AbstractAction getAddAction() {
		return new DefaultAddPropertyAction();
	}

	protected class DefaultAddPropertyAction extends
	AbstractToolsetAction {

		public DefaultAddPropertyAction() {
			super(
					BasePanel
					.getLangString("PropertySheetPanelAddProperty"));
			// Each constructor sets Insert as accelerator, matching the key
			// PropertySheetKeyListener handles.
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT, 0));
		}

		public DefaultAddPropertyAction(Icon icon) {
			super(
					BasePanel
					.getLangString("PropertySheetPanelAddProperty"),
					icon);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT, 0));
		}

		public DefaultAddPropertyAction(String label, Icon icon) {
			super(label, icon);
			putValue("AcceleratorKey", KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT, 0));
		}

		public void perform(ActionEvent e) throws VelnonexException {
			DefaultAddPropertyDialog dialogDefault = getAddDialog();
			dialogDefault.pack();
			dialogDefault.setLocationRelativeTo(dialogDefault
					.getOwner());
			// The dialog is packed and placed, then given a fixed 400 by 350 size that replaces
			// the packed size.
			dialogDefault.setSize(400, 350);
			dialogDefault.setVisible(true);

			if (dialogDefault.isCanceled()) {
				return;
			}

			IBISProperty prop = PropertyFactory
			.createProperty(dialogDefault
					.getPropertyType());
			prop.setName(dialogDefault.getPropertyName());
			// Metadata is reset after naming, and the property is marked new, as the copy and
			// rename actions do with their copies.
			MetadataManagerHelper.resetMetadataValue(prop);
			prop.setNew(true);
			// In Jsch mode a property whose category contains Text is replaced by a
			// StringListProperty carrying only the entered name; the prepared prop is then not
			// added.
			if (MapPropertyEditor.isInitializedFromJsch
					&& prop.getCategory().contains("Text")) {
				((IBISPropertySheetTableModel) getTable().getModel())
				.addProperty(new StringListProperty(
						dialogDefault.getPropertyName()));
			} else {
				((IBISPropertySheetTableModel) getTable().getModel())
				.addProperty(prop);
			}
		}
	}

	protected DefaultAddPropertyDialog getAddDialog() {
		return new DefaultAddPropertyDialog();
	}

	protected class DefaultAddPropertyDialog extends AbstractDialog {

		protected JTextField myPropertyName;
		protected JList myPropertyType;

		public DefaultAddPropertyDialog() {
			super(IBISPropertySheetPanel.this);
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertySheetPanelAddDialogTitle");
		}

		protected String getDialogDescription() {
			return getLangString("PropertySheetPanelAddDialogInfo");
		}

		public String getPropertyType() {
			return (String) myPropertyType.getSelectedValue();
		}

		public String getPropertyName() {
			return myPropertyName.getText().trim();
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return myPropertyName;
		}

		@Override
		protected boolean validateDialog() {

			if (getPropertyName().isEmpty())
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameEmpty");

			if (((IBISPropertySheetTableModel) getTable().getModel())
					.containsProperty(getPropertyName()))
				return showError(myPropertyName,
				"PropertySheetPanelAddDialogErrorNameExists");

			return true;
		}

		@Override
		protected JComponent createInputPane() {

			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			GridBagConstraints gbc = new GridBagConstraints();

			JLabel propertyNameLabel = new JLabel(
					BasePanel
					.getLangString("PropertySheetPanelAddDialogName"));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets.bottom = 5;
			gbc.insets.right = 5;
			panel.add(propertyNameLabel, gbc);

			myPropertyName = new JTextField();
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets.bottom = 5;
			gbc.insets.right = 0;
			panel.add(myPropertyName, gbc);

			JLabel propertyTypeLabel = new JLabel(
					BasePanel
					.getLangString("PropertySheetPanelAddDialogType"));
			propertyTypeLabel.setAlignmentY(Component.TOP_ALIGNMENT);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 5;
			panel.add(propertyTypeLabel, gbc);

			// List entries are the raw type keys; MyListCellRenderer shows a translated label
			// while getPropertyType returns the key itself.
			myPropertyType = new JList(getSupportedPropertyTypes());
			myPropertyType.setVisibleRowCount(8);
			myPropertyType
			.setCellRenderer(new MyListCellRenderer());
			// The selected property's type is preselected, mapped back from its class through
			// PropertyFactory; without a selection the first type is chosen.
			if (getTable().getSelectedProperty() != null) {
				myPropertyType.setSelectedValue(PropertyFactory
						.getInstance().getTypeForClass(
								getTable()
								.getSelectedProperty()
								.getClass()), true);
			} else {
				myPropertyType.setSelectedIndex(0);
			}
			myPropertyType
			.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.weightx = 1.0;
			// Only the type-list row takes extra height, so resizing the dialog grows the list.
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 0;
			panel.add(ScrollPaneFactory.createScrollPane(myPropertyType),
					gbc);

			return panel;
		}

		protected String[] getSupportedPropertyTypes() {
			// The flag is static and shared by every panel, so while it is set the per-panel
			// supportedTypes is ignored.
			if (MapPropertyEditor.isInitializedFromJsch) {
				return DEFAULT_JSCH_SUPPORTEDTYPES;
			} else {
				return supportedTypes;
			}
		}

		private class MyListCellRenderer extends DefaultListCellRenderer {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The super call applies the selection colours; the text is then replaced by the
				// language string looked up with the type key, so Integer is shown as its
				// translation.
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				this.setText(DefaultAddPropertyDialog.this
						.getLangString((String) value));
				return this;
			}
		}

		@Override
		public String getComponentName() {
			return "AddDefaultProperty";
		}

	}



}
