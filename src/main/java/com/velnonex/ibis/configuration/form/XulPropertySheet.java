/*
 * Shows and edits the attributes of one selected XUL element in a categorized property sheet,
 * driven by a component-description document. showValues finds the element's description and
 * gathers its global, specific, conditional and ajax attribute descriptions. It wraps each one in
 * a property, registers a matching editor (combo box, checkbox, rights, jump, visible or ajax
 * help) and hands the whole set to the sheet. Help predicates are a separate XML document loaded
 * from and saved back to the property handler, so setProperties must run before showValues and
 * saveHelpPredicates. Every editor registered for one element is unregistered at the next
 * showValues call.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.l2fprod.common.beans.editor.BooleanAsCheckBoxPropertyEditor;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.PropertySheetTable;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XulPropertySheet extends JPanel {

	private final PropertySheetPanel sheet;
	/**
	 * Source of all attribute descriptions, queried with the wd: prefix under
	 * /wd:XulComponentDescription and through its root's ConditionalAttributes and AjaxAttributes
	 * children.
	 */
	private final transient Document componentsDescription;
	/**
	 * Held by the ajax help properties and updated when a name or path attribute changes; after
	 * setProperties it is never null, since an empty document is used when the stored text is
	 * missing or does not parse.
	 */
	private transient Document helpPredicates;
	private final XmlTreeModel xmlTreeModel;

	private final ISPopupMenu popupMenu = new ISPopupMenu();

	private final JLabel titel;
	private IBISPropertyHandler properties;
	/**
	 * Every property given an editor through this class, so that the next showValues can
	 * unregister all of them from the sheet's editor registry.
	 */
	private final List<Property> registeredProperties = new ArrayList<>();

	public XulPropertySheet(Document componentsDescription, XmlTreeModel xmlTreeModel) {

		setBorder(BorderFactory.createEmptyBorder());

		this.xmlTreeModel = xmlTreeModel;

		this.titel = new JLabel();
		this.titel.setFont(this.titel.getFont().deriveFont(Font.BOLD));
		this.titel.setHorizontalAlignment(SwingConstants.CENTER);
		this.titel.setBackground(Color.white);
		this.titel.setOpaque(true);
		this.titel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));

		this.componentsDescription = componentsDescription;

		this.sheet = new PropertySheetPanel();
		this.sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
		this.sheet.setRestoreToggleStates(true);

		this.sheet.setToolBarVisible(false);
		// Commits a cell edit still in progress when the table loses focus, instead of leaving it
		// pending.
		this.sheet.getTable().putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		setLayout(new BorderLayout());
		add(this.titel, BorderLayout.NORTH);
		add(this.sheet, BorderLayout.CENTER);

		// Menu action that clears the selected row's property by setting its value to null; with
		// no selected row it does nothing.
		this.popupMenu.add(new AbstractAction(BasePanel.getLangString("XulPropertySetDefault")) {
			public void actionPerformed(ActionEvent e) {
				int selectedRow = XulPropertySheet.this.sheet.getTable().getSelectedRow();
				if (selectedRow < 0) {
					return;
				}
				// Column 0 of a property sheet row holds the table model item, from which the
				// property is read.
				PropertySheetTableModel.Item item = (PropertySheetTableModel.Item)XulPropertySheet.this.sheet.getTable().getValueAt(
						selectedRow,
						0);
				Property xulProperty = item.getProperty();
				if (xulProperty != null) {
					xulProperty.setValue(null);
				}
			}
		});

		this.sheet.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					int row = XulPropertySheet.this.sheet.getTable().rowAtPoint(e.getPoint());
					// Selects the clicked row before the menu opens, so the menu action applies to
					// that row and not to an earlier selection; a click on no row selects none.
					XulPropertySheet.this.sheet.getTable().clearSelection();
					XulPropertySheet.this.sheet.getTable().getSelectionModel().setSelectionInterval(row, row);

					// The event point is in table coordinates and is converted because the menu is
					// shown relative to this panel.
					Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), XulPropertySheet.this);
					XulPropertySheet.this.popupMenu.show(XulPropertySheet.this, p.x, p.y);
				}
			}
		});

	}

	public void setProperties (IBISPropertyHandler properties) {
		this.properties = properties;
		// Reset first, so a missing or unparsable value falls through to the empty document below
		// instead of keeping the predicates from earlier properties.
		this.helpPredicates = null;
		String helpPredicatesProperty = this.properties.getProperty("HelpPredicates");
		if (helpPredicatesProperty != null && XmlUtil.isXml(helpPredicatesProperty)) {
			try {
				// A parse failure is ignored, which leaves helpPredicates null so the empty
				// document replaces it.
				this.helpPredicates = XmlUtil.parseTextAsDocumentThrowing(helpPredicatesProperty);
			} catch (VelnonexException ex) {
			}
		}
		if (this.helpPredicates == null) {
			this.helpPredicates = DocumentHelper.createDocument();
		}
	}

	public PropertySheetPanel getSheet() {
		return this.sheet;
	}

	public void showValues(Element xulElement) {

		// Combo editors are cached per property name only for the element being shown; clearing
		// stops an editor built with another element's values from being reused.
		comboBoxesMap.clear();

		// Drops the editors of the previously shown element before new ones are registered.
		for (Property property : registeredProperties) {
			sheet.getEditorRegistry().unregisterEditor(property);
		}

		// Without a matching description, the method returns and the title and sheet keep their
		// previous content.
		Element description = getAvailableElementDescription(xulElement);
		if (description == null)
			return;

		// skipNonSpecific="true" limits the sheet to the element's own Attributes, dropping the
		// global, conditional and ajax entries.
		boolean skipNonSpecific = description.attributeValue("skipNonSpecific", "false").equals("true");

		this.titel.setText(xulElement.getName());

		List<Element> global = getGlobalAttributes(description);
		List<Element> specific = getElementAttributes(description);
		List<Element> conditional = getConditionalAttributes();
		List<Element> ajax = getAjaxAttributes();

		// One list collects all categories in this order: global (Misc), specific, conditional,
		// then ajax (also Misc); the sheet groups the rows by the category each property carries.
		List<Property> globalProperties = new ArrayList<Property>(global.size() + specific.size());
		if (!skipNonSpecific) {
			addAttributesToUI(xulElement, global, BasePanel.getLangString("XulMisc"), globalProperties); //$NON-NLS-1$
		}
		addAttributesToUI(xulElement, specific, BasePanel.getLangString("XulSpecific"), globalProperties); //$NON-NLS-1$
		if (!skipNonSpecific) {
			addAttributesToUI(xulElement, conditional, BasePanel.getLangString("XulConditional"), globalProperties); //$NON-NLS-1$
		}
		if (!skipNonSpecific) {
			addAjaxAttributesToUI(xulElement, ajax, BasePanel.getLangString("XulMisc"), globalProperties); //$NON-NLS-1$
		}


		sheet.setProperties(globalProperties.toArray(new Property[0]));
	}

	private void addAjaxAttributesToUI(Element xulElement, List<Element> attributeDescriptions, String category, List<Property> properties) {
		for (Element attributeDescription : attributeDescriptions) {
			// Each ajax attribute shares the helpPredicates document and always gets the ajax help
			// editor.
			Property property = new XulAjaxHelpProperty(sheet, attributeDescription, xulElement, category, helpPredicates);
			registerEditor(property, XulAjaxHelpEditor.class);
			properties.add(property);
		}
	}

	private void registerEditor(Property property, Class<?> editor) {
		this.sheet.getEditorRegistry().registerEditor(property, editor);
		this.registeredProperties.add(property);
	}

	/**
	 * Writes the predicates as serialized XML under HelpPredicates in the handler given to
	 * setProperties, or removes that key when no document is held.
	 */
	public void saveHelpPredicates() {
		if (this.helpPredicates != null) {
			properties.setProperty("HelpPredicates", XmlUtil.serialize(helpPredicates));
		} else {
			properties.removeProperty("HelpPredicates");
		}
	}

	private void addAttributesToUI(Element xulElement, List<Element> attributeDescriptions, String category, List<Property> properties) {
		for (Element attributeDescription : attributeDescriptions) {
			boolean useAttribute = true;
			// condition is a pattern matched against the element being shown; an attribute whose
			// condition fails gets no row at all.
			String condition = attributeDescription.attributeValue("condition");
			if (condition != null) {
				useAttribute = xulElement.matches(condition);
			}
			if (useAttribute) {
				Property property = new XulProperty(this.sheet, attributeDescription, this.xmlTreeModel, xulElement, category);
				// Editor sources are applied in this order: listed child values, the declared
				// type, then an XPath fill; each one that applies registers an editor for the
				// property.
				registerComboBoxEditorWithValues(attributeDescription, property);
				registerEditorBasedOnType(attributeDescription, property);
				fillAndRegisterComboBoxEditor(xulElement, attributeDescription, property);
				properties.add(property);
				// Renaming an element through its name or path attribute also renames the matching
				// entries in helpPredicates, using the old and new values from the change event.
				if (property.getName().equals("name") || property.getName().equals("path")) {
					property.addPropertyChangeListener(evt -> {
						XulAjaxHelp.changePredicatesElementNames(helpPredicates, (String)evt.getOldValue(), (String)evt.getNewValue());
					});
				}
			}
		}
	}

	private void registerComboBoxEditorWithValues(Element attributeDescription, Property property) {
		// Each child element of the description is one allowed value, and an empty string is
		// appended so the value can be left blank; children with the texts left and right give
		// {"left", "right", ""}.
		List<Element> list = attributeDescription.elements();
		int size = list.size();
		if (size > 0) {
			String values[] = new String[size + 1];
			int i;
			for (i = 0; i < size; i++) {
				values[i] = list.get(i).getText();
			}
			values[i] = "";
			registerComboBoxEditor(attributeDescription, values, property);
		}
	}

	private void registerEditorBasedOnType(Element attributeDescription, Property property) {
		String type = attributeDescription.attributeValue("type");
		if (type != null) {
			switch (type) {
				case "java.lang.Boolean":
					// The visible attribute has its own editor and every other Boolean gets a
					// checkbox; types not listed here get no type-based editor.
					if (property.getName().equals("visible")) {
						registerEditor(property, XulVisibleEditor.class);
					} else {
						registerEditor(property, BooleanAsCheckBoxPropertyEditor.class);
					}
					break;
				case "com.velnonex.ibis.configuration.form.XulRightsList":
					registerEditor(property, XulRightsEditor.class);
					break;
				case "com.velnonex.ibis.configuration.form.XulJump":
					registerEditor(property, XulJumpEditor.class);
					break;
			}
		}
	}

	private void fillAndRegisterComboBoxEditor(Element xulElement, Element attributeDescription, Property property) {
		// fill is an XPath evaluated against the whole document holding the element, and the text
		// of each match becomes one choice, with no blank entry added; no match gives an empty
		// choice list.
		String fill = attributeDescription.attributeValue("fill");
		if (fill != null) {
			List<org.dom4j.Node> found = xulElement.getDocument().selectNodes(fill);
			String values[] = new String[found.size()];
			for (int i = 0; i < found.size(); i++) {
				values[i] = found.get(i).getText();
			}
			registerComboBoxEditor(attributeDescription, values, property);
		}
	}

	/**
	 * Combo editors keyed by property name, cleared at the start of each showValues.
	 */
	private final transient Map<String, ComboBoxPropertyEditor> comboBoxesMap = new HashMap<>();

	private void registerComboBoxEditor(Element attributeDescription, String values[], Property property) {
		// The first call for a name creates the editor and fixes its editable flag and values; a
		// later call for the same name in the same showValues reuses that editor and ignores its
		// own values.
		ComboBoxPropertyEditor comboBoxEditor = comboBoxesMap.get(property.getName());
		if (comboBoxEditor == null) {
			ComboBoxPropertyEditor editor = new PatchedComboBoxPropertyEditor(property);
			// editable="true" in the description lets the user type a value that is not among the
			// choices.
			if ("true".equals(attributeDescription.attributeValue("editable"))) {
				((JComboBox<?>)editor.getCustomEditor()).setEditable(true);
			}
			editor.getCustomEditor().setFont(editor.getCustomEditor().getFont().deriveFont(Font.PLAIN));
			editor.setAvailableValues(values);
			((JComponent)editor.getCustomEditor()).setBorder(BorderFactory.createEmptyBorder());
			comboBoxEditor = editor;
			comboBoxesMap.put(property.getName(), editor);
		}
		sheet.getEditorRegistry().registerEditor(property, comboBoxEditor);
		this.registeredProperties.add(property);
	}

	/**
	 * Combo box editor that keeps typed text: Enter moves focus on, focus passing to the table
	 * stores the typed text in the property, and gaining focus shows the current value.
	 */
	private class PatchedComboBoxPropertyEditor extends ComboBoxPropertyEditor {
		public PatchedComboBoxPropertyEditor (Property property) {
			((JComboBox<?>)editor).getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Enter is consumed after moving focus, so the combo box does not act on it as
					// well.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						transferFocus();
						e.consume();
					}
				}
			});
			((JComboBox<?>)editor).getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Only focus moving to the property table commits the typed text; focus moving
					// anywhere else leaves the property unchanged.
					if (e.getOppositeComponent() instanceof PropertySheetTable) {
						JTextField editorField = (JTextField) e.getSource();
						String enteredText = editorField.getText();
						property.setValue(enteredText);
					}
				}
				@Override
				public void focusGained(FocusEvent e) {
					// A null value shows nothing new; a value found in the model is set as the
					// selected item, and any other value, such as free text, is written straight
					// into the text field.
					if (property.getValue() == null) {
						return;
					}
					if (((DefaultComboBoxModel<?>)((JComboBox<?>)editor).getModel()).getIndexOf(property.getValue()) != -1) {
						((JComboBox<?>)editor).getEditor().setItem(property.getValue());
					} else {
						((JTextField)((JComboBox<?>)editor).getEditor().getEditorComponent()).setText((String)property.getValue());
					}
				}
			});
		}
	}

	private List<Element> getGlobalAttributes(Element description) {
		// An empty SkipGlobals element drops every global attribute; one with children drops only
		// the globals it names, so <SkipGlobals><width/></SkipGlobals> removes the global width
		// description.
		Element skipGlobals = description.element("SkipGlobals");
		if (skipGlobals != null && skipGlobals.elements().isEmpty()) {
			return new ArrayList<Element>();
		}

		Element globals = (Element) this.componentsDescription.selectSingleNode("/wd:XulComponentDescription/wd:GlobalAttributes"); //$NON-NLS-1$
		// Works on a copy, so detaching skipped globals does not change the shared description
		// document.
		globals = globals.createCopy();

		if (skipGlobals != null) {
			for (Object e : skipGlobals.elements()) {
				Element global = globals.element(((Element)e).getName());
				if (global != null) {
					global.detach();
				}
			}
		}
		return globals.elements();
	}

	private List<Element> getElementAttributes(Element description) {
		Element attributes = description.element("Attributes");
		if (attributes != null) {
			return attributes.elements();
		}
		return new ArrayList<Element>();
	}

	private List<Element> getConditionalAttributes() {
		return this.componentsDescription.getRootElement().element("ConditionalAttributes").elements(); //$NON-NLS-1$
	}

	private List<Element> getAjaxAttributes() {
		return this.componentsDescription.getRootElement().element("AjaxAttributes").elements();
	}

	private Element getAvailableElementDescription(Element element) {
		// Descriptions are matched by element name, and the first one whose condition matches the
		// element, or that has no condition, is returned; document order decides between
		// candidates, and the result is null when none fits.
		List<Node> list =
				this.componentsDescription.selectNodes(
						"/wd:XulComponentDescription/wd:Descriptions/"+element.getName()); //$NON-NLS-1$

		for (Iterator<Node> iter = list.iterator(); iter.hasNext();) {
			Element child = (Element)iter.next();
			String condition = child.attributeValue("condition"); //$NON-NLS-1$
			if (condition != null) {
				if (element.matches(condition)) {
					return child;
				}
			} else {
				return child;
			}
		}
		return null;
	}

}
