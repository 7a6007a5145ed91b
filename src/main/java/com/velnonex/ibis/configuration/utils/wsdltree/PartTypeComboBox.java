/*
 * A combo box for picking the schema type or element of a WSDL message part, with items chosen by
 * the binding style. For an rpc binding it lists the XSD types of the WSDL definition. Otherwise
 * it lists the XSD elements, plus a placeholder QName for a new element when no element with the
 * default name exists yet. The shared renderer shows every item as prefix:localName, using the
 * definition's namespace map. When the placeholder is selected, getSelectedPartType turns it into
 * a real top-level element once, adds that element to the default schema and swaps it into the
 * list.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdQName;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.xml.namespace.QName;

import org.dom4j.Element;

public class PartTypeComboBox extends JComboBox {
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(PartTypeComboBox.class); 
			
	private final WSDLDefinition wsdlDefinition;
	/**
	 * Name proposed for a new element in document style; when null, no placeholder is offered and
	 * nothing is preselected in the element list.
	 */
	private final QName elementTypeDefaultName;
	/**
	 * Set in the constructor from the binding style; true only when the style is exactly "rpc",
	 * which switches the items from elements to types.
	 */
	private boolean rpcMode;

	/**
	 * Element created lazily for the placeholder and kept, so repeated calls to
	 * getSelectedPartType return the same element instead of adding another one to the schema.
	 */
	private XsdElementTopLevel newElementType = null;	// = XsdElement as Schema childs

	public PartTypeComboBox(final WSDLDefinition wsdlDefinition, Binding binding, QName elementTypeDefaultName) {
		this.wsdlDefinition = wsdlDefinition;
		this.elementTypeDefaultName = elementTypeDefaultName;
		this.rpcMode = "rpc".equals(DefinitionUtil.getBindingStyle(binding));
		
		// Each item is turned into display text before delegating, so the default renderer always
		// receives a string; an item of any other class shows as empty text with no icon.
		super.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("unchecked") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Map<String,String> namespaces = wsdlDefinition.getDefinition().getNamespaces();

				String text = "";
				Icon icon = null;
				if (value instanceof XsdType) {
					icon = VariableDefinitionsTable.TYPE_ICON;
					text = getQNameString(((XsdType)value).getQName(), namespaces);
				} else if (value instanceof XsdElement) {
					icon = VariableDefinitionsTable.ELEMENT_ICON;
					text = getQNameString(((XsdElement)value).getQName(), namespaces);
				} else if (value != null && value.equals(elementTypeDefaultName)) {
					icon = VariableDefinitionsTable.ELEMENT_ICON;
					text = getQNameString((QName)value, namespaces) + " (" + BasePanel.getLangString("WSDLTree.MessagePartDialog.NewElement") + ")";
				} else if (value instanceof QName) {
					text = getQNameString((QName)value, namespaces);
				}

				// The superclass call sets the icon itself, so our icon must be applied afterwards
				// or it would be lost.
				super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				setIcon(icon);

				return this;
			}
		});

		if (this.rpcMode) {
			for (XsdType type : getTypeComboBoxItems()) {
				addItem(type);
			}
			// Calls the superclass directly, bypassing the QName lookup in the override; since the
			// box is not editable, the selection changes only if an equal type is among the items.
			super.setSelectedItem(XsdHelper.getBuildInType("string"));	// default selected for rpc style
		} else {
			// Preselect the first item matching the default name, either the placeholder itself or
			// an existing element with that qualified name; only one of them can be present, since
			// the placeholder is added only when no such element exists.
			Object itemToSelect = null; 
			for (Object obj : getElementComboBoxItems()) {
				addItem(obj);
				
				if(elementTypeDefaultName != null && itemToSelect == null) {
					if( ((obj instanceof QName) && elementTypeDefaultName.equals(obj)) ||
						((obj instanceof XsdElement) && elementTypeDefaultName.equals(((XsdElement)obj).getQName().getQName())) ) {
						itemToSelect = obj;
					}
				}
				
			}
			if(itemToSelect != null) {
				super.setSelectedItem(itemToSelect);
			}
		}
	}

	/**
	 * Returns prefix:localName for the first prefix, in map iteration order, whose non-empty URI
	 * equals the name's URI, and otherwise the name's own string form.
	 */
	private static String getQNameString(XsdQName xsdQName, Map<String,String> namespaces) {
		for (String prefix : namespaces.keySet()) {
			String uri = namespaces.get(prefix);
			if (StringUtil.isSet(uri) && uri.equals(xsdQName.getURI())) {
				return prefix + ":" + xsdQName.getLocalName();
			}
		}

		return xsdQName.toString();
	}

	/**
	 * Same lookup for a javax QName, falling back to XmlUtil's formatting when no prefix matches.
	 */
	private static String getQNameString(QName qName, Map<String,String> namespaces) {
		for (String prefix : namespaces.keySet()) {
			String uri = namespaces.get(prefix);
			if (StringUtil.isSet(uri) && uri.equals(qName.getNamespaceURI())) {
				return prefix + ":" + qName.getLocalPart();
			}
		}

		return XmlUtil.getQNameString(qName);
	}

	/**
	 * Proposed element name in the target namespace: the operation name for input, and the name
	 * plus "Response" for output, e.g. operation getOrder gives getOrder or getOrderResponse.
	 */
	public static QName getElementTypeDefaultName(WSDLDefinition wsdlDefinition, BindingOperation bindingOperation, boolean forBindingOutput) {
		if (forBindingOutput) {
			return new QName(wsdlDefinition.getTargetNamespace(), bindingOperation.getName() + "Response");
		}
		return new QName(wsdlDefinition.getTargetNamespace(), bindingOperation.getName());
	}

	/**
	 * Fault counterpart: the fault's own name in the target namespace.
	 */
	public static QName getElementTypeDefaultName(WSDLDefinition wsdlDefinition, BindingFault bindingFault) {
		return new QName(wsdlDefinition.getTargetNamespace(), bindingFault.getName());
	}

	/**
	 * @return List with XsdType or sublasses as elements
	 */
	private List<XsdType> getTypeComboBoxItems() {
		// If the schema types cannot be read, the error is logged and the list stays empty, so the
		// combo box is still built, just without items.
		List<XsdType> xsdTypes = null;
		try {
			xsdTypes = new ArrayList<XsdType>(this.wsdlDefinition.getXsdTypes().values());
		} catch (XsdException e) {
			Tracer.error("Error getting schema types defined in WSDL", e);
			xsdTypes = new ArrayList<XsdType>();
		}
		// Sorts case-insensitively by prefix, then by local name; e.g. xsd:Date comes before
		// xsd:int, and any tns item comes after all xsd items.
		Collections.sort(xsdTypes, new Comparator<XsdType>() {
			public int compare(XsdType o1, XsdType o2) {
				// first order by namespace prefix, then by name
				int prefixCompareResult = String.CASE_INSENSITIVE_ORDER.compare(o1.getQName().getPrefix(), o2.getQName().getPrefix());
				return (	prefixCompareResult == 0) ?
						String.CASE_INSENSITIVE_ORDER.compare(o1.getQName().getLocalName(), o2.getQName().getLocalName()) :
							prefixCompareResult;
			}
		});
		return xsdTypes;
	}

	/**
	 * @return List with Objects (XsdElement or QName) as elements
	 */
	private List<Object> getElementComboBoxItems() {
		List<Object> items = new ArrayList<Object>();

		List<XsdElement> xsdElements = null;
		try {
			// Same fallback as for types: a read failure leaves only the placeholder, if there is
			// one.
			xsdElements = new ArrayList<XsdElement>(this.wsdlDefinition.getXsdElements().values());
		} catch (XsdException e) {
			Tracer.error("Error getting schema elements defined in WSDL", e);
			xsdElements = new ArrayList<XsdElement>();
		}
		Collections.sort(xsdElements, new Comparator<XsdElement>() {
			public int compare(XsdElement o1, XsdElement o2) {
				// first order by namespace prefix, then by name
				int prefixCompareResult = String.CASE_INSENSITIVE_ORDER.compare(o1.getQName().getPrefix(), o2.getQName().getPrefix());
				return (	prefixCompareResult == 0) ?
						String.CASE_INSENSITIVE_ORDER.compare(o1.getQName().getLocalName(), o2.getQName().getLocalName()) :
							prefixCompareResult;
			}
		});

		// Records whether an element already has the default name, so the placeholder is offered
		// only when selecting it would create a new element.
		boolean defaultElementExists = false;
		for (XsdElement element : xsdElements) {
			items.add(element);
			if (this.elementTypeDefaultName != null && this.elementTypeDefaultName.equals(element.getQName().getQName())) {
				defaultElementExists = true;
			}
		}

		if (defaultElementExists == false && this.elementTypeDefaultName != null) {
			// The placeholder goes first, ahead of the sorted elements.
			items.add(0, this.elementTypeDefaultName);
		}

		return items;
	}

	/**
	 * 
	 * @return null if nothing valid is selected, SchemaType- or Element-Bits as valid types,
	 * 		   null if user must specify a type name first, can not select anything in the combo box currently 
	 */
	// Returns null if selected element does not describe anything valid or if neither a type or an element is defined and thus is
	// not selectable by the combo box.
	public XsdBit getSelectedPartType() {
		// Existing types and elements are returned as they are.
		if (super.getSelectedItem() instanceof XsdBit) {
			return (XsdBit)super.getSelectedItem();
		} else {
			// Only the placeholder in document style leads to creating an element; in rpc mode, or
			// with any other selection, the result is null.
			if (super.getSelectedItem() != null && super.getSelectedItem().equals(this.elementTypeDefaultName) && this.rpcMode == false) {
				// document style wants elements for message parts
				if (this.newElementType != null) {
					return this.newElementType;
				}
				// The element is created in the default schema with the placeholder's local name
				// and type anyType, then registered among the schema's defined bits.
				XsdDocument xsdDocument = this.wsdlDefinition.getDefaultSchema().getSchema();
				Element xmlDefinition = XsdXmlHelper.createElement(xsdDocument, this.elementTypeDefaultName.getLocalPart());
				newElementType = XsdHelper.createElementTopLevel(xmlDefinition, xsdDocument);
				newElementType.setType(XsdHelper.getBuildInType("anyType"));	// set type to anyType
				
				xsdDocument.getDefinedBits().addElement(newElementType);
				
				// Replaces the placeholder at the same index with the new element and reselects
				// it, so the list no longer offers the bare QName.
				int i = super.getSelectedIndex();
				super.removeItemAt(i);
				super.insertItemAt(newElementType, i);
				super.setSelectedIndex(i);
				return newElementType;
			}
		}

		return null;
	}

	@Override
	/**
	 * Set selected item by qname, e.g. used to set element default type 
	 */
	public void setSelectedItem(Object anObject) {
		if (anObject instanceof QName) {
			super.setSelectedItem(anObject);	// selection stays unchanged if the name is not in the list
			if(super.getSelectedItem() == anObject) {
				// the selected item could be set, i.e. the name was found
				return;
			}
			// look for an item of type XsdBit (SchemaType or Element) with a matching qualified name
			for (int i = 0; i < getItemCount(); i++) {
				// Compares the QName against the qualified name of each type or element item.
				if ( (getItemAt(i) instanceof XsdBit) && anObject.equals(((XsdBit)getItemAt(i)).getQName().getQName() ) ) {
					super.setSelectedIndex(i);
					return;
				}
			}
			setEditable(true);
			super.setSelectedItem(anObject);
			setEditable(false);
		}
		// Objects other than QName go straight to the superclass.
		super.setSelectedItem(anObject);
	}
}
