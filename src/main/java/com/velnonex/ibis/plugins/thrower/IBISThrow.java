/*
 * Builds a workflow fault from the step's configuration and always ends by throwing it, so the
 * step never completes normally. The step's own settings are read from propertyMessages[0] and the
 * workflow variables from propertyMessages[1]. FaultName is required. When FaultVariable is set,
 * the fault text comes from that variable; otherwise it comes from FaultText. Nothing is written
 * to the output streams.
 */
package com.velnonex.ibis.plugins.thrower;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ThrowVelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;

/**
 * Throws a workflow fault with the configured fault name. The fault text is
 * taken from a variable or from the configured fixed text.
 * 
 */
public class IBISThrow implements I_IBISPluginInterface {

	/** Tracer for Debug/Error output */
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISThrow.class);

	/**
	 * Always ends by throwing a {@link ThrowVelnonexException}.
	 */
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("execute(...)");
		}
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler(
				propertyMessages[0]);
		IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(
				propertyMessages[1]);
		// A missing FaultName stops the step with a configuration error before any text is
		// resolved; only null is rejected here, so an empty name passes.
		String errorName = propertyHandler.getProperty("FaultName");
		if (errorName == null) {
			throw new VelnonexException("WFMissingThrowConfig");
		}

		String errorText;

		String faultVariable = propertyHandler.getProperty("FaultVariable");
		String faultText = propertyHandler.getProperty("FaultText");
		// A set FaultVariable takes precedence, and FaultText is then ignored entirely, even when
		// it also holds a value.
		if (StringUtil.isSet(faultVariable)) {
			IBISProperty faultVariableProperty = systemPropertyHandler
					.get(faultVariable);
			// An absent variable and a variable with a null value are both reported as the
			// uninitialized-variable fault, with the variable name carried in the nested
			// exception.
			if (faultVariableProperty == null
					|| faultVariableProperty.valueIsNull()) {
				throw new VelnonexException(
						ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(),
						new VelnonexException("Throw.FaultVariableUnitialized",
								faultVariable));
			} else if (faultVariableProperty.getType()
					.equals(Document.class)) {
				// An XML document variable is serialized, so the fault text holds the whole
				// document as markup.
				Document faultVarDoc = (Document) faultVariableProperty.getValue();
				errorText = XmlUtil.serialize(faultVarDoc);
			} else if (faultVariableProperty.getType().equals(
					PasswordProperty.class)
					&& ServerConfiguration
							.isRestrictedPasswordPropertyAccess()) {
				// if switch on is-restricted-password-property-access is true
				// the value of password property
				// must not be read -> throw exception
				throw new VelnonexException(
						"Throw.FaultVariableMustNotBeOfPasswordType",
						faultVariable);

			} else {
				// Any other type falls back to its string form.
				errorText = faultVariableProperty
						.getStringValue();
			}
		} else {
			// An unset FaultText gives a null fault text, so the thrown fault carries only its
			// name.
			if (StringUtil.isSet(faultText)) {
				errorText = faultText;
			} else {
				errorText = null;
			}
		}

		// throw wf fault exception
		throw new ThrowVelnonexException(errorName, errorText);

	}

}
