package com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;

import javax.xml.namespace.QName;

/**
 *
 * Default implementation of the {@link Property} interface.
 *
 */
public class PropertyImpl 
	implements Property {

	private static final long serialVersionUID = 1L;
	private QName elementType;
	
	/**
	 * The type and element stay null until set, whether or not the property counts as undefined.
	 */
	private QName name = null;
	private QName type = null;
	private QName element = null;
	/**
	 * A Boolean, so null means the required attribute was never given.
	 */
	private Boolean required;
	
	/** can be set to <code>false</code>, if the property is constructed by type or element */
	protected boolean isUndefined = true;
	
	/**
	 * @return the property name
	 */
	@Override
	public QName getQName() {
		return this.name;
	}

	/**
	 * @param name the qName of the property to set
	 */
	@Override
	public void setQName(final QName name) {
		this.name = name;
	}

	/**
	 * @return true, if no type or element is defined
	 */
	@Override
	public boolean isUndefined() {
		return this.isUndefined;
	}
	
	/**
	 * @param isUndefined set to false, if type or element is defined 
	 */
	@Override
	public void setUndefined(final boolean isUndefined) {
		// setType and setElement do not touch this flag; whoever sets a type or element has to
		// clear it here.
		this.isUndefined = isUndefined;
	}

	/**
	 * Could be <code>null</code>, even if property is defined.
	 * @return the type of this property or <code>null</code> if not set
	 */
	@Override
	public QName getType() {
		return this.type;
	}

	@Override
	public void setType(final QName type) {
		this.type = type;
	}

	/**
	 * Could be <code>null</code>, even if property is defined.
	 * @return the element of this property or <code>null</code> if not set
	 */
	@Override
	public QName getElement() {
		return this.element;
	}

	@Override
	public void setElement(final QName element) {
		this.element = element;
	}
	
	@Override
	public QName getElementType() {
		return this.elementType;
	}

	@Override
	public void setElementType(final QName elementType) {
		this.elementType = elementType;
	}

	/**
	 * Value of the {@code required} attribute of this property.
	 */
	public Boolean getRequired() {
		return this.required;
	}

	public void setRequired(final Boolean required) {
		this.required = required;
	}
	
	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer();
		strBuf.append("Property (" + this.elementType + "):");
		// Only fields that are set are printed; the undefined marker shows whenever the flag is
		// true, even if a type or element is present.
		if (this.name != null ){
			strBuf.append("\nname=" + this.name);
		}
		if (this.type != null) {
			strBuf.append("\ntype=" + this.type);
		}
		if (this.element != null) {
			strBuf.append("\nelement=" + this.element);
		}
		if (this.isUndefined) {
			strBuf.append("\nIS UNDEFINED!");
		}
		return strBuf.toString();
	}
}
