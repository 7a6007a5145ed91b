package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * An abstract class for string properties containing data that
 * is to be protected from unauthorized views (especially passwords!)
 * which will be stored in encrypted form.  
 * 
 */
public abstract class AbstractEncryptedStringProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Marks element text as already ciphertext. Every serialization writes it as "true".
	 */
	private static final String ATTR_NAME_ENCRYPTED = "encrypted";
	
	/**
	 * An object that is used to store an encrypted data. Since
	 * the value of an IBISProperty can be accessed directly from the supperclass
	 * IBISProperty, it is necessary to ensure, that the returned object
	 * cannot be directly assigned to a String variable.
	 */
	public static class Base64Data implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public final String data;
		
		/**
		 * @param data an Base 64 string representation of the encrypted data
		 */
		public Base64Data(String data) {
			this.data = data;
		}
		
		public String getData() {
			return data;
		}
		
		@Override
		public int hashCode() {
			return super.hashCode();
		}
		
		/**
		 * Two different ciphertexts count as equal when they decipher to the same plaintext.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final Base64Data other = (Base64Data) obj;
			String currentData = PropertyHelper.decipherPassword(this.data);
			String compareValue = PropertyHelper.decipherPassword(other.getData());
			return currentData.equals(compareValue); 
		}
	}

	protected String encryptData(String plainTextString) {
		return PropertyHelper.cipherPassword(plainTextString);
	}

	protected String decryptData(String encryptedString) {
	   return PropertyHelper.decipherPassword(encryptedString);
	}
	
	/**
	 * Returns the internal encrypted value of this property.
	 * 
	 * @return a Base64 String representation of the encrypted data 
	 */
	public String getEncryptedStringValue() {
      // This cast holds because setValue stores every accepted value as Base64Data.
      return ((Base64Data) getValue()).data;
	}
	
	/**
	 * Gets the value of this property as a displayable string - in this case the asterisk pattern 
	 */
	@Override
	public String getDisplayValue() {
		return "******";
	}

	@Override
	public void setValue(Object value) {
	   // Null is wrapped too, so getValue never returns null and the casts below do not fail on
	   // it.
	   if(value == null) {
	      super.setValue(new Base64Data(null));
	   }
	   else if(value instanceof Base64Data) {
	      super.setValue(value);
	   }
	   else if(value instanceof String) {
	      // Plain strings are encrypted on the way in. A Base64Data is stored as is, so callers
	      // that already hold ciphertext must wrap it.
	      super.setValue(new Base64Data( encryptData((String) value)));
	   }
	   else if(value instanceof Element) {
	      setValueFromElement((Element) value);
	   }
	   else {
	      throw new IllegalArgumentException();
	   }
	}

	@Override
	public void setValueFromElement(Element propertyElement) {
		// Only the exact text "true" counts. With the attribute missing, the text is taken as
		// plaintext and encrypted on storage.
		boolean isEncrypted = Boolean.TRUE.toString().equals(propertyElement.attributeValue(ATTR_NAME_ENCRYPTED));
		if(isEncrypted) {
			super.setValue(new Base64Data(propertyElement.getText()));
		}
		else {
		   setValue(propertyElement.getText());
		}
		// Generic attributes are applied after the value has been set.
		this.setAttributesFromElement(propertyElement);
	}

	@Override
	public void readValue(XMLStreamReader xmlStreamReader)
			throws XMLStreamException {
		this.validateReaderPositionForReadValue(xmlStreamReader);
		this.readAttributeValues(xmlStreamReader);
		// The attribute must be read before readElementText, which moves the reader past the start
		// element where attributes are available.
		boolean isEncrypted = Boolean.TRUE.toString().equals(xmlStreamReader.getAttributeValue(null, ATTR_NAME_ENCRYPTED));
		String elementText = StAXUtils.readElementText(xmlStreamReader);
		if(isEncrypted) {
			super.setValue(new Base64Data(elementText));
		}
		else {
		   setValue(elementText);
		}
	}

	@Override
	protected void addSerializationElementAttributes(
			Element serializedPropertyElement) {
		super.addSerializationElementAttributes(serializedPropertyElement);
		// Stored content is always ciphertext (see getStringForSerializationElementContent), so
		// the flag is always true.
		serializedPropertyElement.addAttribute(ATTR_NAME_ENCRYPTED, Boolean.TRUE.toString());
	}

	@Override
	protected void writeSerializationElementAttributes(
			XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		super.writeSerializationElementAttributes(xmlStreamWriter);
		xmlStreamWriter.writeAttribute(ATTR_NAME_ENCRYPTED, Boolean.TRUE.toString());
	}

	@Override
	protected boolean isPropertySpecificAttribute(String attributeName) {
		// Reserves the flag so that it is not taken as a generic attribute.
		return ATTR_NAME_ENCRYPTED.equals(attributeName);
	}

	@Override
	protected String getStringForSerializationElementContent() {
	   return ((Base64Data) getValue()).data;
	}

	@Override
	public String getStringValue() {
		// Decrypts again on every call. The plaintext is never cached.
		return decryptData(((Base64Data) getValue()).data);
	}

	@Override
	public String getStringValueForTrace() {
		return getDisplayValue();
	}
	
	@Override
	public String toString() {
	  // Uses the display mask, so the plaintext never appears in toString output.
	  return new StringBuilder().append("\n Property:").append(getName()).
	             append(" Class:").append(this.getClass().getName()).
	             append(" Hash:").append(this.hashCode()).
	             append(" Type:").append(this.getType()).
	             append(" Deprecated:").append(this.isDeprecated()).
	             append(" New:").append(this.isNew()).
	             append(" RawDisplayName:").append(getRawDisplayName()).
	             append("\n Value:").append(getDisplayValue()).
	             toString();
	}
}
