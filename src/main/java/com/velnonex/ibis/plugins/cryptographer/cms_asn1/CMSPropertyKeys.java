/*
 * Property names read by the CMS handler: two mode flags, then the encoded certificate and
 * algorithm name for encryption, and the encoded keystore, alias and password for decryption.
 */
package com.velnonex.ibis.plugins.cryptographer.cms_asn1;

/**
 * CMS Cryptographer property keys
 */
class CMSPropertyKeys {

	static final String CMS_ENCRYPT = "CMS.Encrypt";
	static final String CMS_ENCRYPT_CERTIFICATE = "CMS.Encrypt.X509";
	static final String CMS_ENCRYPT_ALGORITHM = "CMS.Encrypt.Algorithm";
	
	static final String CMS_DECRYPT = "CMS.Decrypt";
	static final String CMS_DECRYPT_KEYSTORE = "CMS.Decrypt.Keystore";
	static final String CMS_DECRYPT_KEYSTORE_ALIAS = "CMS.Decrypt.Alias";
	static final String CMS_DECRYPT_KEYSTORE_PASSWORD = "CMS.Decrypt.Password";
	
	private CMSPropertyKeys() {
		
	}
}
