package com.velnonex.ibis.plugins;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;

import java.util.List;

/**
 * Keymanager Plugin Interface - which can be provided for the Plugins
 */
public abstract interface I_IBIS_KeymanagerInterface {
	
	/**
	 * the Keymanager calls this method to retrive the contained keys
	 * 
	 * @param propertyHandler - the properties of the module
	 * 
	 * @return a List of Keys, which the Keymanager should know about 
	 */
	public abstract List<Key> getActiveKeys(IBISPluginPropertyHandler propertyHandler);
	
	/**
	 * Describes one key or certificate that a plugin exposes to the Keymanager, by the names of
	 * the properties holding it.
	 */
	public class Key {
		public String keyStorePropteryName = null;
		public String keyPasswordPropteryName = null;
		public String keyAliasPropertyName = null;
		public String keyTarget = null;
		public String keyDescriptionKey = null;
		
		/**
		 * The store property name is joined with the alias name by "/", e.g. "store" and "alias"
		 * give "store/alias".
		 */
		public Key(String keyStorePropteryName, String keyPasswordPropteryName,
				String keyAliasPropertyName, String keyTarget) {
			this.keyStorePropteryName = keyStorePropteryName + "/" + keyAliasPropertyName;
			this.keyPasswordPropteryName = keyPasswordPropteryName;
			this.keyAliasPropertyName = keyAliasPropertyName;
			this.keyTarget = keyTarget;
		}
		
		// The Certificate Constructor
		public Key(String certificateOrTruststorePropteryName, String keyTarget) {
			this.keyStorePropteryName = certificateOrTruststorePropteryName;
			this.keyTarget = keyTarget;
		}
		
		/**
		 * No alias is given, so the store property name is kept unchanged.
		 */
		public Key(String keyStorePropteryName, String keyPasswordPropteryName,
				String keyTarget) {
			this.keyStorePropteryName = keyStorePropteryName;
			this.keyPasswordPropteryName = keyPasswordPropteryName;
			this.keyTarget = keyTarget;
			}
		
		/**
		 * @param keyDescriptionKey the keyDescriptionKey to set
		 */
		public void setKeyDescriptionKey(String keyDescriptionKey) {
			this.keyDescriptionKey = keyDescriptionKey;
		}
	}

}
