package com.velnonex.ibis.plugins.zugferd.validator;

/**
 * An object with the results of the validation of a ZUGFeRD-Invoice XML-document.
 */
public class ZUGFeRDInvoiceValidationResult {
	
	/** True if validation succeeded and the ZUGFeRD-Invoice was valid. False otherwise. */
	private boolean valid;
	/** The error message . Null if the document is valid. */
	private String errorMessage;
	
	/**
	 * Private so that instances come only from the two factories, which set valid and errorMessage
	 * together.
	 */
	private ZUGFeRDInvoiceValidationResult() {
	}
	
	/**
	 * The error message stays null for a valid result.
	 */
	public static ZUGFeRDInvoiceValidationResult createValidResult() {
		final ZUGFeRDInvoiceValidationResult instance = new ZUGFeRDInvoiceValidationResult();
		instance.setValid(true);
		return instance;
	}
	
	/**
	 * The message is stored as given, so an invalid result carries null if the caller passes null.
	 */
	public static ZUGFeRDInvoiceValidationResult createInvalidResult(String errorMessage) {
		final ZUGFeRDInvoiceValidationResult instance = new ZUGFeRDInvoiceValidationResult();
		instance.setValid(false);
		instance.setErrorMessage(errorMessage);
		return instance;
	}

	/**
	 * Returns <code>true</code> if validation succeeded and the ZUGFeRD-Invoice was valid. False otherwise.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Set to <code>true</code> if validation succeeded and the ZUGFeRD-Invoice was valid. False otherwise.
	 */
	private void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns the error message, <code>null</code> if the document is valid.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the error message.
	 */
	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
