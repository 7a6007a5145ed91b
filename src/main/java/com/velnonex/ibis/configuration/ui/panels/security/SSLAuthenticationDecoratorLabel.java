package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;

import java.awt.Color;
import java.security.KeyStoreException;

import org.apache.commons.lang3.StringUtils;

/**
 * Label which decorate SSL Authentication components like KeyStore or TrustStore, etc
 */
public class SSLAuthenticationDecoratorLabel extends IBISJLabel {

	/**
	 * Logger
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(SSLAuthenticationDecoratorLabel.class);

	/**
	 * Default Constructor
	 */
	public SSLAuthenticationDecoratorLabel() {
		// NOP
	}

	/**
	 *
	 * @param aComponentName
	 *            Name of the component
	 */
	public SSLAuthenticationDecoratorLabel(final String aComponentName) {
		super(aComponentName);
	}

	/**
	 * Tries to decorate the validity of the provided keyStore
	 *
	 * @param keyStoreObject
	 *            KeyStore object
	 */
	public void decorateByKeyStoreValidity(final Object keyStoreObject) {
		this.decorateByKeyStoreValidity(keyStoreObject, "");
	}

	/**
	 * Tries to decorate the validity of the provided keyStore
	 *
	 * @param keyStoreObject
	 *            KeyStore object
	 * @param aTypePrefix
	 *            Prefix of the type of the keyStore
	 */
	public void decorateByKeyStoreValidity(final Object keyStoreObject, final String aTypePrefix) {

		if (TRACER.isInfoEnabled()) {
			TRACER.info("Update validity output");
		}

		try {
			KeyStoreDate validityDate = null;
			// A null keyStore skips validation, so the date stays null and the label shows only
			// the prefix.
			if (keyStoreObject != null) {
				final SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keyStoreObject);
				validityDate = validator.getValidityDate();
			}

			this.decorateKeyStoreValidityDate(validityDate, aTypePrefix);

			// no validation possible if the keyStore is not set.
		} catch (final VelnonexException | KeyStoreException ex) {
			// On a validator or key store error the label keeps its previous text and the error is
			// shown to the user.
			TRACER.debug("decorateByKeyStoreValidity", ex);
			IBISMessage.getInstance().showError(this, ex);
		}
	}

	public void decorateKeyStoreValidityDate(final KeyStoreDate aValidityDate) {
		this.decorateKeyStoreValidityDate(aValidityDate, "");
	}

	/**
	 * Decorates the label with the keyStore validation date
	 *
	 * @param aValidityDate
	 *            Validity date
	 * @param aTypePrefix
	 *            Prefix of the type of the keyStore
	 */
	public void decorateKeyStoreValidityDate(final KeyStoreDate aValidityDate, final String aTypePrefix) {

		// Reset first so a label reused after an expired store does not stay red when the new date
		// is null or valid.
		this.setForeground(Color.BLACK);
		if (aValidityDate != null) {
			// Clears the expiry tooltip left by an earlier expired date.
			this.setToolTipText(null);
			if (aValidityDate.isExpired()) {
				this.setForeground(Color.red);
				this.setToolTipText(BasePanel.getLangString("ValidityExpired"));
			} else {
				this.setForeground(Color.BLACK);
			}

			this.setText(getLabelText(aValidityDate, aTypePrefix));
		} else {
			// Without a date only the prefix is shown, so an empty prefix leaves the label blank.
			this.setText(aTypePrefix);
		}
	}

	private static String getLabelText(final KeyStoreDate aValidityDate, final String aTypePrefix) {

		// Prefix and date are joined by one space; a null or empty prefix yields only the display
		// string.
		if (StringUtils.isNotEmpty(aTypePrefix)) {
			return aTypePrefix + " " + aValidityDate.getDisplayString();
		}

		return aValidityDate.getDisplayString();
	}

	@Override
	public String getComponentName() {
		return "SSLAuthentication";
	}

}
