/*
 * Stores a string in encrypted form through the inherited encrypted-string property, delegating
 * encryption and decryption to one shared CipherDecipherService with one AES key held in a static
 * field. The instance hooks encryptData and decryptData call the public static cipherPassword and
 * decipherPassword, so code holding no instance can convert values with the same key.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherService;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MaskedStringProperty extends AbstractEncryptedStringProperty{
	
	/**
	 * Assigned once by the static initializer, before any instance or static helper can run, and
	 * shared by all of them.
	 */
	private static volatile SecretKey AES_KEY;
	
	private static final CipherDecipherService CIPHER_DECIPHER_SERVICE = new CipherDecipherService();
	
	/**
	 * IBISProperty which handles password fields.
	 * 
	 */
	public MaskedStringProperty(){
		setType(MaskedStringProperty.class);
		setCategory("MaskedString");
	}
	
	
	/**
	 * 
	 * @param propertyName {@link String} the property key.
	 */
	public MaskedStringProperty(String propertyName) {
		this();
		setName(propertyName);
	}
	
	/**
	 * 
	 * @param propertyName {@link String} the property key.
	 * @param propertyValue {@link String} the property value (may be null).
	 */
	public MaskedStringProperty(String propertyName, String propertyValue) {
		this(propertyName);
		
		if (propertyValue != null) {
			// A null argument is skipped, so the value stays unset and no encryption runs.
			this.setValue(propertyValue);
		}
	}
	
	
	static{
		// placeholder key data
		final byte[] aesKeyData = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		AES_KEY = new SecretKeySpec(aesKeyData,"AES");
	}

	@Override
	protected String decryptData(String encryptedString) {
		return decipherPassword(encryptedString);
	}


	@Override
	protected String encryptData(String plainTextString) {
		return cipherPassword(plainTextString);
	}
	
	
	public static String decipherPassword(String base64String){
		// The third argument is passed as null; the key is the same one cipherPassword uses.
		return CIPHER_DECIPHER_SERVICE.decipherPassword(base64String, AES_KEY,null);
	}
	
	public static String cipherPassword(String passwordString){
		return CIPHER_DECIPHER_SERVICE.cipherPassword(passwordString, AES_KEY);
	}
	
}
