/*
 * Builds and caches Swing edit panels for the attributes of an XSD bit, and writes each edit back
 * into the bit's XML definition. showForm picks the name of a schema-schema complex type for the
 * bit and gets a panel from getPanelForSchemaElement, which generates it from a dom4j form
 * description. showForm then fills each attribute field and attaches listeners and validation
 * patterns. AttributesChangeListener passes clicks, key releases and combo actions to setResults,
 * which sets or removes the attribute and fires a change event on the bit's schema. showForm must
 * set actualBit before any listener runs, and doChange blocks combo action events while the fields
 * are being filled.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.form.ComponentFactory;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XsdDynamicDialog {
	
	static IBISTracer Tracer = IBISTracer.getTracer(XsdDynamicDialog.class);

	/**
	 * Schema-for-schemas document; its named complex types supply the attribute list for each kind
	 * of bit being edited.
	 */
	private final static com.velnonex.ibis.configuration.utils.xsd.XsdDocument __schemaSchema = com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper.getSchemaSchemaDocument();
	
	/**
	 * Template form with one scrollable panel named 'dialog'; each new panel works on a copy of
	 * its root element, so this class never changes the template.
	 */
	private final Document form;
	private Form formBuilder = new Form();
	/**
	 * Panels are cached under elementType plus '|' plus the node's external flag, e.g.
	 * 'localElement|true'. Each panel is built once and reused for every later bit of the same
	 * kind.
	 */
	private HashMap<String, JPanel> panels = new HashMap<String, JPanel>();
	private XsdTree mainTree;
	private XsdTree typesTree;
	/**
	 * Bit currently shown; setResults, the fire methods and the radio-button listeners all act on
	 * it, so each showForm call retargets every cached panel's listeners.
	 */
	private XsdBit actualBit;
	/**
	 * False while showForm fills the fields, so that combo action events caused by setContent are
	 * not written back as user edits.
	 */
	private boolean doChange = false;
	
	public XsdDynamicDialog(XsdTree mainTree, XsdTree typesTree) {
		this.mainTree = mainTree;
		this.typesTree = typesTree;
		this.form = XmlUtil.parseTextAsDocument("<Form><Request><Panel scrollable='true' border='3' name='dialog' start='true'/></Request></Form>");
	}

	public JPanel getPanelForSchemaElement(String elementType, XsdTreeNode treeNode, XsdBit element, List<XsdAttribute> attributes) {
		// Internal nodes and external nodes get separate panels, because panels for external nodes
		// are disabled as a whole.
		String panelName = elementType+"|"+treeNode.isExternal();
		JPanel panel = panels.get(panelName);
		if(panel == null) {
			Document work = DocumentHelper.createDocument(this.form.getRootElement().createCopy());
			Element panelElement = work.getRootElement().element("Request").element("Panel");
			Element group = panelElement.addElement("Group");
			group.addAttribute("orientation", "table");
			// Each attribute becomes a table row with a label named '<name>Label' and a field
			// named by the attribute's QName; showForm later finds both by these names through
			// getComponent.
			for(XsdBit child : attributes) {
				XsdAttribute attribute = (XsdAttribute)child;
				XsdType type = attribute.getType();
				Element row = group.addElement("Row");
				Element label = row.addElement("Column").addElement("Label");
				label.addAttribute("label", child.getName()+": ");
				label.addAttribute("name", child.getName()+"Label");
				label.addAttribute("valign", "center");
				label.addAttribute("tooltip", attribute.getDocumentation());
				Element elementColumn = row.addElement("Column");
				elementColumn.addAttribute("width", "fill");
				Element formElement = addFormElement(elementColumn, type);
				formElement.addAttribute("name", child.getQName().toString());
				addFacets(formElement, type);
			}
			// For types, the rows of the 'derivation' panel in XsdEditDialog.xml are moved into
			// the same table; the restriction, extension and base components are then looked up by
			// name below.
			if(XsdHelper.isType(element)) {
				Document document = XmlUtilUI.getDocumentUI(XsdDynamicDialog.class.getResourceAsStream("XsdEditDialog.xml"));
				Element additional = (Element)document.selectSingleNode("//Panel[@name='derivation']");
				List<Element> rows = additional.element("Group").elements();
				for(Element row : rows) {
					// detach removes the row from the loaded document before it is appended to
					// this group.
					group.elements().add((Element)row.detach());
				}
			}
			panel = new JPanel();
			panels.put(panelName, panel);

			// Creates the Swing components inside panel from the work description; every
			// getComponent lookup below depends on the names set above.
			formBuilder.showForm(panel, work);

			if(XsdHelper.isType(element)) {
				JRadioButton typeRestriction = (JRadioButton) getComponent(panel, "restriction");
				if(typeRestriction != null) {
					typeRestriction.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// actualBit is read when the button is clicked, so the listener acts
							// on the bit shown at that moment, not on the bit the panel was built
							// for. A click on an already active restriction does nothing.
							if(((XsdComplexType)actualBit).getDerivation().getCategory() == XsdBit.RESTRICTION) {
								return;
							}
							XsdContent content = ((XsdComplexType)actualBit).getContent();
							XsdDerivation derivation = content.switchDerivationType();
							// The base's children are copied into the new restriction only if the
							// user answers yes; the structure change event fires either way.
							if(IBISMessage.getInstance().showQuestion("Sollen alle Inhalte der Basis zur Restriktion kopiert werden?") == JOptionPane.YES_OPTION){
								((XsdRestriction)derivation).copyChildsOfBase();
							}
							XsdDynamicDialog.this.fireStructureChange();
						}
					});
				}
				JRadioButton typeExtension = (JRadioButton) getComponent(panel, "extension");
				if(typeExtension != null) {
					typeExtension.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Same as the restriction button, but with no question, because
							// switching to extension copies nothing.
							if(((XsdComplexType)actualBit).getDerivation().getCategory() == XsdBit.EXTENSION) {
								return;
							}
							((XsdComplexType)actualBit).getContent().switchDerivationType();
							XsdDynamicDialog.this.fireStructureChange();
						}
					});
				}
				JTextComponent baseField = (JTextComponent)getComponent(panel, "base");
				if(baseField != null) {
					baseField.setDropMode(DropMode.INSERT);
				}
			}
			// type and ref are read-only drop targets. Each carries a DependencyValidation that
			// empties the other field once it holds at least one character, so filling type clears
			// ref and the reverse.
			JTextComponent typeField = (JTextComponent)getComponent(panel, "type");
			JTextComponent refField = (JTextComponent)getComponent(panel, "ref");
			if(typeField != null) {
				typeField.setEditable(false);
				typeField.setDropMode(DropMode.INSERT);
				DependencyValidation typeDependencyValidation = new DependencyValidation(typeField, ".{1,}", refField, "");
				typeField.putClientProperty("DependencyValidation", typeDependencyValidation);
			}
			if(refField != null) {
				refField.setEditable(false);
				refField.setDropMode(DropMode.INSERT);
				DependencyValidation refDependencyValidation = new DependencyValidation(refField, ".{1,}", typeField, "");
				refField.putClientProperty("DependencyValidation", refDependencyValidation);
			}
			JTextComponent nameField = (JTextComponent)getComponent(panel, "name");
			if(nameField != null) {
				nameField.setEditable(false);
			}
			// Every component of a panel for an external node is disabled, and because the panel
			// is cached this is done only once.
			if(treeNode.isExternal()) {
				ComponentUtils.setEnableComponents(panel, false);
			}
		}
		return panel;
	}
	
	/**
	 * Attributes whose type is named 'boolean' get a CheckBox and all others a TextField;
	 * addFacets may then rename the TextField element to ComboBox.
	 */
	private Element addFormElement(Element parent, XsdType type) {
		Element formElement;
		if("boolean".equals(type.getName())) {
			formElement = parent.addElement("CheckBox");
		} else {
			formElement = parent.addElement("TextField");
		}
		formElement.addAttribute("border", "1 0 1 2");
		return formElement;
	}
	
	
	/**
	 * Turns the field into a ComboBox when the type has enumeration facets. For a union simple
	 * type, the enumerations of every member restriction are gathered and the combo is editable.
	 * For any other type only its own enumerations count, and the combo is fixed with an empty
	 * first Item marked selected: enumerations a and b give the items '', 'a', 'b'.
	 */
	private void addFacets(Element element, XsdType type) {
		List<XsdFacet> enumFacets = new ArrayList<XsdFacet>();
		boolean editable;
		
		// category 4: simple type
		if((type.getCategory() == XsdBit.SIMPLE_TYPE)&&(((XsdSimpleType)type).getUnionMemberTypes()!=null)){
			List<XsdType> unionMemberTypes = ((XsdSimpleType) type).getUnionMemberTypes();
			for (XsdType unionMemberType : unionMemberTypes) {
				XsdRestriction restriction = unionMemberType.getRestriction();
				
				if(restriction != null) {
					enumFacets.addAll(restriction.getEnumerations());
				}
			}
			editable=true;
		}
		else
		{
		
		XsdRestriction restriction = type.getRestriction();
		if(restriction != null) {
			enumFacets.addAll(restriction.getEnumerations());
		}
		editable=false;
		}
		
		// With no enumerations the element stays as addFormElement built it.
		if(enumFacets.size() > 0) {
			element.setName("ComboBox");
			element.addAttribute("editable" , Boolean.toString(editable));
			if(!editable){
			element.addElement("Item").addAttribute("selected", "true");
			}
			for(XsdFacet facet : enumFacets) {
				String value = facet.getValue();
				element.addElement("Item").addText(value);
			}
		}
	}

	public JPanel showForm(XsdTreeNode treeNode, XsdBit bit) {
		// A null bit returns a fresh empty panel and leaves actualBit and doChange as they were.
		if(bit == null) {
			return new JPanel();
		}
		doChange = false;
		actualBit = bit;
		JPanel panel;
		String elementType;
		// categories: 1 = element, 5 = complex type
		if(bit.getCategory() == XsdBit.ELEMENT_NODE && bit.getParent() == null) {
			elementType = "topLevelElement";
		} else if(bit.getCategory() == XsdBit.ELEMENT_NODE && bit.getParent() != null) {
			elementType = "localElement";
		} else if(bit.getCategory() == XsdBit.COMPLEX_TYPE && bit.getParent() == null) {
			elementType = "topLevelComplexType";
		} else if(bit.getCategory() == XsdBit.COMPLEX_TYPE && bit.getParent() != null) {
			elementType = "localComplexType";
		} else {
			// Any other bit uses the local name of its XML element, e.g. 'sequence' for an
			// xs:sequence element. That name must match a complex type in the schema schema.
			elementType = bit.getXmlDefinition().getName();
		}
		
		XsdComplexType complexType = (XsdComplexType)__schemaSchema.getNamedBit(elementType, 5);
		List<XsdAttribute> list = complexType.getAttributes();
		panel = getPanelForSchemaElement(elementType, treeNode, bit, list);
				
		// For complex types the derivation buttons are disabled when the base is anyType or the
		// node is external. Their selection mirrors the current derivation, and the base field
		// shows the base QName.
		if(bit.getCategory() == XsdBit.COMPLEX_TYPE) {
			JTextComponent typeBaseField = (JTextComponent)getComponent(panel, "base");
			JRadioButton typeRestriction = (JRadioButton) getComponent(panel, "restriction");
			JRadioButton typeExtension = (JRadioButton) getComponent(panel, "extension");
			
			XsdComplexType ct = ((XsdComplexType)actualBit);
			XsdDerivation d = ct.getDerivation();
			boolean isAnyType = "anyType".equals(d.getBase().getName());
			// derivation categories: 14 = restriction, 13 = extension
			if(typeRestriction != null) {
				typeRestriction.setEnabled(!isAnyType && !treeNode.isExternal());
				typeRestriction.setSelected(d.getCategory() == XsdBit.RESTRICTION);
			}
			if(typeExtension != null) {
				typeExtension.setEnabled(!isAnyType && !treeNode.isExternal());
				typeExtension.setSelected(d.getCategory() == XsdBit.EXTENSION);
			}
			if(typeBaseField != null) {
				typeBaseField.setText(d.getBase().getQName().toString());
			}			
		} else if(bit.getCategory() == XsdBit.SIMPLE_TYPE) {
				// The restriction, extension and base components are used here without null
				// checks, so they must exist, as they do on type panels. The base field is empty
				// when the simple type has no restriction.
				JTextComponent typeBaseField = (JTextComponent)getComponent(panel, "base");
				getComponent(panel, "restriction").setVisible(false);
				getComponent(panel, "extension").setVisible(false);
				XsdSimpleType stb = ((XsdSimpleType)actualBit);
				XsdRestriction stbRestriction = stb.getRestriction();
				typeBaseField.setText(stbRestriction != null ? stbRestriction.getBase().getQName().toString() : "");
		}		
			
		for(final XsdBit child : list) {
			final XsdAttribute attribute = (XsdAttribute)child;
			JComponent c = getComponent(panel, attribute.getQName().toString());
			if(c != null) {
				JLabel label = (JLabel)getComponent(panel,child.getName()+"Label");
				String value = actualBit.getXmlDefinition().attributeValue(attribute.getName());
				if(elementType.equals("topLevelElement")
						&& (attribute.getName().equals("minOccurs") || attribute.getName().equals("maxOccurs"))) {
					// attributes minOccurs & maxOccurs are disabled for top-level elements
					if(label != null) {
						label.setForeground(Colors.textFieldDisabledColor);
					}
					c.setEnabled(false);
				}
				// Fill order: the stored value, then the schema default, then the fixed value
				// (which also disables the field), else empty. For example, an absent maxOccurs
				// with default '1' shows '1'.
				if(StringUtil.isSet(value)) {
					setContent(c, value);
				} else if(StringUtil.isSet(attribute.getDefault())) {
					setContent(c, attribute.getDefault());
				} else if(StringUtil.isSet(attribute.getFixed())) {
					setContent(c, attribute.getFixed());
					c.setEnabled(false);
				} else {
					setContent(c, "");
				}
				// The DefaultsListener client property ensures listeners are attached only once
				// per component, because panels and their components are reused across calls.
				AttributesChangeListener listener = (AttributesChangeListener)c.getClientProperty("DefaultsListener");
				if(listener == null) {
					listener = new AttributesChangeListener();
					// For an editable combo the action listener stays on the combo, but the mouse
					// and key listeners go to its editor component. That editor takes the combo's
					// name and gets the XsdAttribute below, so setResults can write the right
					// attribute.
					if(c instanceof JComboBox) {
						((JComboBox)c).addActionListener(listener);
						if(((JComboBox)c).isEditable()){
							if(c.getClientProperty("XsdAttribute")==null){
								c.putClientProperty("XsdAttribute", attribute);
							}
							
							String name=c.getName();
							
							
							c = (JComponent)((JComboBox)c).getEditor().getEditorComponent();
							c.setName(name);
						}
					}
					c.addMouseListener(listener);
					c.addKeyListener(listener);
					c.putClientProperty("DefaultsListener", listener);
				}
				// The attribute is stored only if none is set yet, so a reused field keeps the
				// XsdAttribute from the first bit shown in this panel.
				if(c.getClientProperty("XsdAttribute")==null){
					c.putClientProperty("XsdAttribute", attribute);
				}
				
				// Restrictions supply their facets as patterns; members without a restriction are
				// collected as plain types, and numeric ones contribute digits and minus signs.
				List<XsdRestriction> restrictions = new ArrayList<XsdRestriction>();
				List<XsdType> types = new ArrayList<XsdType>();
				XsdType type = attribute.getType();
				if((type.getCategory() == XsdBit.SIMPLE_TYPE)&&(((XsdSimpleType)type).getUnionMemberTypes()!=null)){
					List<XsdType> unionMemberTypes = ((XsdSimpleType) type).getUnionMemberTypes();
					for (XsdType unionType : unionMemberTypes){
						XsdRestriction unionTypeRestriction = unionType.getRestriction();
						if(unionTypeRestriction != null) {
							restrictions.add(unionTypeRestriction);
						} else {
							types.add(unionType);
						}
					}
					
				}
				else
				{
				XsdRestriction restriction = type.getRestriction();
				if(restriction != null) {
					restrictions.add(restriction);
				} else {
					types.add(type);
				}
				}
				// Example: one restriction with facet pattern P plus one numeric plain type gives
				// '(P)|([0-9\-]*)'. A single non-numeric plain type gives '()', which is not
				// stored.
				String pattern = "";
				if(restrictions.size() > 0) {
					pattern += "(";
					for(int i=0;i<restrictions.size(); i++) {
						pattern += restrictions.get(i).getAllFacetsAsPattern();
						if(i+1<restrictions.size()) {
							pattern += "|";
						}
					}
					pattern += ")";
				}
				if(types.size()>0) {
					pattern += pattern.length()>0?"|(":"(";
					for(int i=0;i<types.size();i++) {
						XsdType t = types.get(i);
						if(t.isNumeric()) {
							pattern += "[0-9\\-]*";
						}
						if(i+1<types.size()) {
							pattern += "|";
						}
					}
					pattern += ")";
				}
				// The stored pattern is what checkValue matches against the whole content; it also
				// serves as the tooltip.
				if(StringUtil.isSet(pattern) && !"()".equals(pattern)) {
					c.putClientProperty("Pattern", pattern);
					c.setToolTipText(pattern);
				}
			}
		}
		// Combo action handling is turned on again only after every field has been filled.
		doChange = true;
		return panel;
	}
	
	/**
	 * Validates and writes back edits of one field. A key release marks the field's validity and
	 * then always writes the value. A click writes, but a toggle button that fails validation is
	 * flipped back first. Combo actions write only while doChange is true.
	 */
	class AttributesChangeListener extends MouseAdapter implements KeyListener, ActionListener {

		/**
		 * Passes when the content fully matches the stored Pattern (if there is one) and, for the
		 * component named 'name', is an NCName.
		 */
		private boolean checkValue(JComponent component) {
			Object pattern = component.getClientProperty("Pattern");
			if(pattern != null) {
				String value = getContent(component);
					if(!value.matches((String)pattern)) {
						return false;
					}	
			}
			
			if("name".equals(component.getName())) {
				String value = getContent(component);
				return XmlUtil.isNCName(value);
			}
			return true;
		}
		
		/**
		 * On failure the field gets a red 2-pixel border; the original border is saved under
		 * 'Border' only the first time, so repeated failures keep the real original. On success
		 * that border is restored and any DependencyValidation runs.
		 */
		public void checkField(JComponent component) {
			Border originalBorder = (Border)component.getClientProperty("Border");
			if(!checkValue(component)) {
				if(originalBorder == null) {
					component.putClientProperty("Border", component.getBorder());
					component.setBorder(BorderFactory.createLineBorder(Color.red,2));
				}
			}
			else {
				if(originalBorder != null) {
					component.putClientProperty("Border", null);
					component.setBorder(originalBorder);
				}
				DependencyValidation dependencyValidation = (DependencyValidation) component.getClientProperty("DependencyValidation");
				if(dependencyValidation != null) {
					dependencyValidation.validate();
				}
			}
		}
			
		@Override
		public void mouseClicked(MouseEvent e) {
			
			if(e.getSource() instanceof JToggleButton) {
				if(!checkValue((JComponent)e.getSource())) {
					((JToggleButton) e.getSource()).setSelected(!(((JToggleButton) e.getSource()).isSelected()));
				}
			}
			setResults((JComponent) e.getSource());	
		}

		@Override
		public void keyTyped(KeyEvent e) {};
		@Override
		public void keyPressed(KeyEvent e) {};
		@Override
		public void keyReleased(KeyEvent e) {	
			checkField((JComponent) e.getSource());
			setResults((JComponent) e.getSource());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {		
			if(doChange) {
				setResults((JComponent) e.getSource());
			}
		}
		

	}
	
	/**
	 * When the watched component's content fully matches the regex, the dependent component's
	 * content is set to dependentValue. The type and ref fields use it to clear each other.
	 */
	class DependencyValidation {
		
		private JComponent component;
		private JComponent dependentComponent;
		private String dependentValue;
		private Pattern validationRegExPattern;
		
		public DependencyValidation(JComponent component, String validationRegEx, JComponent dependentComponent, String dependentValue) {
			this.component = component;
			this.validationRegExPattern = Pattern.compile(validationRegEx);
			this.dependentComponent = dependentComponent;
			this.dependentValue = dependentValue;
		}
		
		public void validate() {
			String content = getContent(this.component);
			if(this.validationRegExPattern.matcher(content).matches()) {
				setContent(this.dependentComponent, this.dependentValue);
			}
		}
	}
	
	/**
	 * Depth-first search by component name through nested containers; returns the first match or
	 * null, cast to JComponent.
	 */
	private JComponent getComponent(Container container, String name) {
		for(Component component : container.getComponents()) {
			if(name.equals(component.getName())) {
				return (JComponent)component;
			} else {
				if(component instanceof Container) {
					JComponent c = getComponent((Container)component, name);
					if(c!=null) return c;
				}
			}
		}
		return null;
	}
	
	private String getContent(JComponent c) {
			return ComponentFactory.getContent(c);
	}
	
	private void setContent(JComponent c, String content) {
			ComponentFactory.setContent(c, content);
	}
	
	/**
	 * Writes the field's value to actualBit's XML definition under the field's name. The attribute
	 * is removed instead when the value is empty, when the field has no XsdAttribute, or when the
	 * value equals the default or fixed value. For example, with default '1', typing '1' removes
	 * minOccurs and typing '2' sets minOccurs='2'.
	 */
	private void setResults(JComponent c) {
		String name = c.getName();
		String value = getContent(c);
		Element xmlDefinition = actualBit.getXmlDefinition();
		XsdAttribute attribute = (XsdAttribute)c.getClientProperty("XsdAttribute");
		if(StringUtil.isSet(value)) {
			if(attribute==null || value.equals(attribute.getDefault()) || value.equals(attribute.getFixed())) {			
				XmlUtil.removeAttribute(xmlDefinition, name);
			} else {
				xmlDefinition.addAttribute(name, value);
			}
		} else {
			XmlUtil.removeAttribute(xmlDefinition, name);
		}
		this.fireChange();
	}
	
	private void fireChange() {
		// CHANGED marks an attribute edit on actualBit; derivation switches use CHANGED_STRUCTURE
		// below instead.
		actualBit.getSchema().fireEvent(new XsdEvent(actualBit, XsdEvent.ACTION.CHANGED));
	}
	
	private void fireStructureChange() {
		actualBit.getSchema().fireEvent(new XsdEvent(actualBit, XsdEvent.ACTION.CHANGED_STRUCTURE));
	}
	
}
