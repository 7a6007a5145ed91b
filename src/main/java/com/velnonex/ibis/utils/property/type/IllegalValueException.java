package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Defines an {@link IllegalArgumentException} that provides information about the context of
 * violation.
 */
public class IllegalValueException extends IllegalArgumentException {

	/**
	 * Default version UID.
	 */
	private static final long serialVersionUID = 1L;


  /**
   * Creates the exception with the property name, the class name and the short value string containing in the detail message.
   * @param newValue  the value that causes the error
   * @param prop  the property where the error occurs
   */
  public IllegalValueException(Object newValue, IBISProperty prop)
  {
    // No specific message, so the detail ends after the value.
    super(createDetailMessage(newValue, prop, null));
  }
  
	/**
	 * Creates the exception with the property name, the property class name and a specific message included in the detail message.
	 * @param newValue  the value that causes the error
   * @param prop  the property where the error occurs
	 * @param errorMessage  the specific error message to be included
	 */
	public IllegalValueException (Object newValue, IBISProperty prop, String errorMessage) {
		super (createDetailMessage (newValue, prop, errorMessage));
  }
	
  /**
   * Creates the exception with the property name, the property class name and the message provided by the cause in the detail message.
   * @param newValue  the value that causes the error
   * @param prop  the property where the error occurs
   * @param cause  an exception that caused this exception
   */
  public IllegalValueException (Object newValue, IBISProperty prop, Throwable cause) {
    // cause must not be null, since its message becomes part of the detail.
    super (createDetailMessage (newValue, prop, cause.getMessage()), cause);
  }

	/**
	 * Creates a meaning full detail message with the property name, the class name and an optional specific detail message.
	 * @param newValue  the value that causes the error
	 * @param prop  the property where the error occurs
   * @param errorMessage  an optional specific detail message - otherwise null
   * @return the detail message
   */
  private static String createDetailMessage(Object newValue, IBISProperty prop, 
      String errorMessage) {
    // prop must not be null. For example, a property "port" of class IntegerProperty gives
    // "Illegal value for Property 'port' (Type: IntegerProperty): " followed by the value. The
    // message part is appended only when StringUtil.isSet accepts it.
    return "Illegal value for Property '" + prop.getName() + "' (Type: " + prop.getClass().getSimpleName() + "): " 
        + StringUtil.getStringValueForTrace(newValue)
        + (StringUtil.isSet(errorMessage) ? "; message: " + errorMessage : "");
	}
}
