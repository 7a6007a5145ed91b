/*
 * Runs the JSON and XML conversion as a plugin step. execute reads its settings from the first
 * property stream into a JSONAdapterModel, asks JSONConverterFactory for the matching converter,
 * and streams the first input into the first output. The module variable methods declare the
 * single adapterEncoding variable as an XSD string.
 */
package com.velnonex.ibis.plugins.json;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.json.impl.JSONConverter;
import com.velnonex.ibis.plugins.json.impl.JSONConverterFactory;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for transforming JSON to XML and XML to JSON.
 *
 */
public class JSONAdapter implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {
	/**
	 * Tracer for Logging
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(JSONAdapter.class);
	/**
	 * Name of the module variable holding the adapter encoding
	 */
	private static final String OPTION_ADAPTER_ENCODING = "adapterEncoding";

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		long executionStartingTime = System.currentTimeMillis();
		// Only index 0 of the input, property and output arrays is used; try-with-resources closes
		// both streams when conversion ends or fails.
		try (InputStream inputMessage = inputMessages[0]; OutputStream outputMessage = outputMessages[0]) {
			JSONAdapterModel model = new JSONAdapterModel(new IBISPluginPropertyHandler(propertyMessages[0]));
			JSONConverter converter = new JSONConverterFactory(model).getConverter();
			converter.convert(inputMessage, outputMessage);
		} catch (IOException | InvalidXmlInputException | InvalidJsonInputException e) {
			throw new VelnonexException("InternalPluginError", e, "JSON Adapter");
		}

		// Timing is logged only on success, since a failure throws before reaching here.
		if (TRACER.isDebugEnabled()) {
			String message = String.format("Execution of request finished in %d ms.",
					System.currentTimeMillis() - executionStartingTime);
			TRACER.debug(message);
		}
	}

	@Override
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<>();
		varNames.add(OPTION_ADAPTER_ENCODING);
		return varNames;
	}

	/**
	 * The list does not depend on moduleProperties and names the same single variable as
	 * getModuleVariableNames.
	 */
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<>();
		varDefs.add(new IBISModuleVariableInfo(OPTION_ADAPTER_ENCODING, XsdConstants.QNAME_XSD_STRING));
		return varDefs;
	}

}
