package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * 
 * Model for storing and retrieving CORS related data.
 *
 *
 */
public class CORSSettingsModel implements Serializable {

	/**
	 * All settings live in this handler under the cors.* keys below; getters fall back to defaults
	 * when a key is unset.
	 */
	private IBISPropertyHandler fPropertyHandler;

	public static final String PROPERTY_KEY_REST_CORS_ALLOW_ORIGINS = "cors.origins";

	public static final String PROPERTY_KEY_REST_CORS_ALLOW_METHODS = "cors.methods";
	
	public static final String PROPERTY_KEY_REST_CORS_ALLOW_HEADERS = "cors.headers";

	public static final String PROPERTY_KEY_REST_CORS_ALLOW_CREDENTIALS = "cors.credentials";
	
	public static final String PROPERTY_KEY_REST_CORS_ALLOW_MAXAGE = "cors.maxage";
	
	/**
	 * Max age in seconds used when cors.maxage is unset; the panel's spinner also starts at 600.
	 */
	public static final int PROPERTY_KEY_REST_CORS_DEFAULT_ALLOW_MAXAGE = 600;

	/**
	 * Starts with a new empty handler; CORSSettingsPanel.savePanel uses this constructor.
	 */
	CORSSettingsModel() {
		fPropertyHandler = new IBISPropertyHandler();
	}

	public CORSSettingsModel(IBISPropertyHandler pHandler) {
		fPropertyHandler = pHandler;
	}

	public IBISPropertyHandler getPropertyHandler() {
		return fPropertyHandler;
	}

	public void setPropertyHandler(IBISPropertyHandler pHandler) {
		this.fPropertyHandler = pHandler;
	}
	
    /**
     * returns the CORS allowed Origins from internal properties handler
     */
	public String[] getCORSAllowedOrigins() {
		IBISProperty pro = getPropertyHandler().get(PROPERTY_KEY_REST_CORS_ALLOW_ORIGINS);
		return getStringListPropertyValue(pro);
	}

    /**
     * returns the CORS allowed Methods from internal properties handler
     */
	public String[] getCORSAllowedMethods() {
		IBISProperty pro = getPropertyHandler().get(PROPERTY_KEY_REST_CORS_ALLOW_METHODS);
		return getStringListPropertyValue(pro);
	}
	
    /**
     * returns the CORS allowed Headers from internal properties handler
     */
	public String[] getCORSAllowedHeaders() {
		IBISProperty pro = getPropertyHandler().get(PROPERTY_KEY_REST_CORS_ALLOW_HEADERS);
		return getStringListPropertyValue(pro);
	}

    /**
     * returns the CORS allowed Credentials from internal properties handler
     */
	public boolean getCORSAllowCredentials() {
		// Unset means false.
		return getPropertyHandler().getBoolProperty(PROPERTY_KEY_REST_CORS_ALLOW_CREDENTIALS, false);
	}
	
    /**
     * returns the CORS allowed MaxAge from internal properties handler
     */
	public int getCORSAllowedMaxAge() {
		return getPropertyHandler().getIntProperty(PROPERTY_KEY_REST_CORS_ALLOW_MAXAGE, PROPERTY_KEY_REST_CORS_DEFAULT_ALLOW_MAXAGE);
	}
	
    /**
     * sets the CORS allowed origins to internal properties handler
     */
	public void setCORSAllowedOrigins(String[] allowedOrigins) {
		setStringListPropertyValue(PROPERTY_KEY_REST_CORS_ALLOW_ORIGINS, allowedOrigins);
	}
	
    /**
     * sets the CORS allowed methods to internal properties handler
     */
	public void setCORSAllowedMethods(String[] allowedMethods) {
		setStringListPropertyValue(PROPERTY_KEY_REST_CORS_ALLOW_METHODS, allowedMethods);
	}
	
    /**
     * sets the CORS allowed headers to internal properties handler
     */
	public void setCORSAllowedHeaders(String[] allowedHeaders) {
		setStringListPropertyValue(PROPERTY_KEY_REST_CORS_ALLOW_HEADERS, allowedHeaders);
	}
	
    /**
     * sets the CORS allowed credentials to internal properties handler
     */
	public void setCORSAllowCredentials(Boolean allowCredentials) {
		// A null allowCredentials throws NullPointerException on unboxing.
		getPropertyHandler().setProperty(PROPERTY_KEY_REST_CORS_ALLOW_CREDENTIALS, allowCredentials.booleanValue());
	}
	
    /**
     * sets the CORS allowed max age to internal properties handler
     */
	public void setCORSAllowedMaxAge(int maxAge) {
		getPropertyHandler().setProperty(PROPERTY_KEY_REST_CORS_ALLOW_MAXAGE, maxAge);
	}
	
	@Override
	public String toString() {
		// Only toString checks for a null handler; the getters and setters would throw
		// NullPointerException.
		if (getPropertyHandler() != null) {
	        return getPropertyHandler().toString();
	    } else {
	        return super.toString();
	    }
	}

	/**
	 * creates a copy of this model with its own property handler.
	 * 
	 * @return {@link CORSSettingsModel}
	 */
	public CORSSettingsModel getCORSSettingsModel() {
		// The copy has its own handler, so editing it leaves this model unchanged. Unset keys are
		// written out explicitly: empty lists, false and 600.
		CORSSettingsModel fCORSSettingsModel = new CORSSettingsModel(new IBISPropertyHandler());
		fCORSSettingsModel.setCORSAllowedOrigins(getCORSAllowedOrigins());
		fCORSSettingsModel.setCORSAllowedMethods(getCORSAllowedMethods());
		fCORSSettingsModel.setCORSAllowedHeaders(getCORSAllowedHeaders());
		fCORSSettingsModel.setCORSAllowCredentials(getCORSAllowCredentials());
		fCORSSettingsModel.setCORSAllowedMaxAge(getCORSAllowedMaxAge());
		
		return fCORSSettingsModel;
	}

	/**
	 * copies the CORS related settings of the given model into this model.
	 * 
	 * @param corsSettingsModel
	 */
	public void setCORSSettings(CORSSettingsModel corsSettingsModel) {
		// All five keys are overwritten; lists the source lacks become empty lists here rather
		// than staying unset.
		setCORSAllowedOrigins(corsSettingsModel.getCORSAllowedOrigins());
		setCORSAllowedMethods(corsSettingsModel.getCORSAllowedMethods());
		setCORSAllowedHeaders(corsSettingsModel.getCORSAllowedHeaders());
		setCORSAllowCredentials(corsSettingsModel.getCORSAllowCredentials());
		setCORSAllowedMaxAge(corsSettingsModel.getCORSAllowedMaxAge());
	}

	private String[] getStringListPropertyValue(IBISProperty pro) {
		// A missing key or a property of another type yields an empty array, never null.
		if (pro instanceof StringListProperty) {
			StringListProperty strListPro = (StringListProperty) pro;
			return strListPro.getValue().toArray(new String[] {});
		}
		return new String[] {};
	}

	private void setStringListPropertyValue(String key, String[] values) {
		StringListProperty allowedOriginsProperty = new StringListProperty(key,
				Objects.requireNonNullElseGet(values, () -> new String[] {}));
		getPropertyHandler().setProperty(allowedOriginsProperty);
	}

}
