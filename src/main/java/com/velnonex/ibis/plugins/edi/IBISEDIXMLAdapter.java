/*
 * Converts one EDI input stream to XML, choosing how by the "data.standard" property: "EDIFACT"
 * and "X12" go to their own processing helpers, and any other value drives an EDIXMLHandler
 * directly with rule, enveloper and schema streams taken from the property messages. execute
 * checks the streams, reads settings from property message 0 and seeds output properties from
 * property message 1, then runs the conversion and closes the output. If the handler's context
 * holds a CONTRL handler, it stores the CONTRL message in a reject or acknowledged variable before
 * saving the output properties. The same two variable names are declared to the module
 * configuration, and the rule repository path property is reported and rewritten for repository
 * reference tracking.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the conversion of EDI formats to an XML representation
 */
public class IBISEDIXMLAdapter implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider,
		I_IBIS_RepositoryReferenceInModuleFinder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISEDIXMLAdapter.class);

	/**
	 * Defaults to ISO-8859-1 and is replaced by execute when a "characterEncoding" property is
	 * present. Because it is instance state, a replaced value stays in place for later execute
	 * calls on the same instance that omit the property.
	 */
	private String myCharacterEncoding = "ISO-8859-1";

	public IBISEDIXMLAdapter() {
  }

	@SuppressWarnings("unchecked")
  @Override
	public void execute(InputStream[] inputMessage, InputStream[] propertyMessage,
			OutputStream[] outputMessage, OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("execute()");
		// Runs before any stream is read, so a missing input, property or output stream fails with
		// its own error key instead of a later NullPointerException.
		checkMissingInputMessage(inputMessage, propertyMessage, outputMessage);
		try {
			IBISPropertyHandler pHandler = new IBISPropertyHandler(propertyMessage[0]);
			IBISPluginPropertyHandler outputPropertyHandler =
			        new IBISPluginPropertyHandler(propertyMessage[1]);
			// Only a non-null property overrides the encoding; the value is passed to whichever
			// processing path processMessage picks.
			if (pHandler.getProperty("characterEncoding") != null)
				myCharacterEncoding = pHandler.getProperty("characterEncoding");
			EDIXMLHandler handler = processMessage(
			        inputMessage, propertyMessage, outputMessage, pHandler, outputPropertyHandler);

			// The output is flushed and closed here rather than in processMessage, so every
			// processing path ends with a closed output before the CONTRL variables are written.
			outputMessage[0].flush();
			outputMessage[0].close();

			// Exactly one of the two variables is set. An interchange the CONTRL handler marks as
			// rejected fills "edifact.contrl.reject", and any other outcome fills
			// "edifact.contrl.acknowledged", both with the same generated CONTRL message.
			if (handler.getContext().isSetCONTRLHandler()) {
			  String contrlMessage = handler.getContext().getCONTRLHandler().getEDIFACTCONTRLMessage();
        boolean rejected = handler.getContext().getCONTRLHandler().getControlInterchange().isInterchangeRejected();

        if (rejected) {
          outputPropertyHandler.setProperty("edifact.contrl.reject", contrlMessage);
        } else {
          outputPropertyHandler.setProperty("edifact.contrl.acknowledged", contrlMessage);
        }
			}

			// Output properties go to index 1 of propertyOutputMessages; index 0 is not written
			// here.
			outputPropertyHandler.save(propertyOutputMessages[1]);
		}
		catch (VelnonexException iex) {
			Tracer.error("execute()", iex);
			throw iex;
		}
		catch (Exception ex) {
			Tracer.error("execute(): EDIXML Adapter error:" + ex.getMessage(), ex);
			throw new VelnonexException("InternalPluginError", ex, "EDIXML Adapter");
		}
		catch (Throwable ex) {
			if (ex instanceof OutOfMemoryError)
				throw new VelnonexException("OutOfMemoryError");
			else if (ex.getMessage() != null)
				throw new VelnonexException("IErrorIncludingMessage", ex.getMessage());
			else
				throw new VelnonexException("IErrorIncludingMessage", ex.toString());
		}
	}

	/**
	 * The checks run in a fixed order and the first failure wins. For example, two non-null input
	 * streams with valid property and output streams give OnlyOneInputMessageSupported, while
	 * extra output or property streams are accepted.
	 */
	private void checkMissingInputMessage(InputStream[] inputMessage,
	        InputStream[] propertyMessage, OutputStream[] outputMessage) throws VelnonexException {
		if ((inputMessage == null) || (inputMessage.length == 0) || (inputMessage[0] == null))
			throw new VelnonexException("MissingInputMessage");
		else if ((propertyMessage == null) || (propertyMessage.length == 0)
		        || (propertyMessage[0] == null))
			throw new VelnonexException("MissingPropertyMessage");
		else if ((outputMessage == null) || (outputMessage.length == 0) || (outputMessage[0] == null))
			throw new VelnonexException("MissingOutputMessage");
		else if (inputMessage.length != 1) {
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
	}

	@SuppressWarnings("unchecked")
  private EDIXMLHandler processMessage(InputStream[] inputMessage, InputStream[] propertyMessage,
			OutputStream[] outputMessage, IBISPropertyHandler pHandler,
			IBISPluginPropertyHandler outputPropertyHandler) throws Exception {

		EDIXMLHandler handler;

		// The comparison is case-sensitive, so "edifact" or "x12" falls through to the generic
		// handler path.
		String dataStandard = pHandler.getProperty("data.standard");
		if ((dataStandard != null) && (dataStandard.equals("EDIFACT"))) {
			// EDIFACT
			EDIFactProcessingHelper adapter =
			        new EDIFactProcessingHelper(myCharacterEncoding, pHandler);
			handler =
			        adapter.processEDIFACTMessages(inputMessage[0], propertyMessage, outputMessage[0],
			                outputPropertyHandler, pHandler);
		}
		else if ((dataStandard != null) && (dataStandard.equals("X12"))) {
			// X12
			X12ProcessingHelper adapter = new X12ProcessingHelper(myCharacterEncoding, pHandler);
			handler =
			        adapter.processX12Messages(inputMessage[0], propertyMessage, outputMessage[0], outputPropertyHandler,
			                pHandler);
		}
		else {
			// single rule (2), rule enveloper (3) and XML schema (4) come as property messages
			ByteArrayOutputStream ruleBaos = null;
			// On this path propertyMessage needs at least five entries; a shorter array throws
			// ArrayIndexOutOfBoundsException, which execute wraps as InternalPluginError. The rule
			// at index 2 is buffered before the handler is created, and when it is null ruleBaos
			// stays null.
			if (propertyMessage[2] != null)
				ruleBaos = EDIXMLHandler.storePropertyMessage(
					propertyMessage[2]);
			handler = EDIXMLHandler.getEDIXMLHandler(inputMessage[0], outputMessage, myCharacterEncoding);
			EDIXMLHandler.setRulesAndProperties(pHandler, outputPropertyHandler, handler, ruleBaos, null);
			if (propertyMessage[3] != null)
				handler.setRuleEnveloperStream(propertyMessage[3]);
			if (propertyMessage[4] != null)
				handler.setXMLSchemaStream(propertyMessage[4]);
			// handle() runs only after the rules, properties and optional enveloper and schema
			// streams are attached.
			handler.handle();
		}

		// The handler is returned so execute can read the CONTRL state from its context after
		// conversion.
		return handler;
	}

	/**
	 * Returns both CONTRL variable names unconditionally, whereas getModuleVariables declares them
	 * only when the module has CONTRL generation enabled.
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<String>();

		varNames.add("edifact.contrl.reject");
		varNames.add("edifact.contrl.acknowledged");

		return varNames;
	}

	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
	  EDIModel ediModel = new EDIModel(moduleProperties);

	  if (!ediModel.isGenerateCONTRL()) {
	    return Collections.emptyList();
	  }

	  List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();

	  varDefs.add(new IBISModuleVariableInfo("edifact.contrl.reject"));
	  varDefs.add(new IBISModuleVariableInfo("edifact.contrl.acknowledged"));

	  return varDefs;
	}

  @Override
  public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
    // The only reference this module holds is a repository path, so references are reported for
    // every filter except UUID-based ones.
    return !filter.isUUIDFilter();
  }

  @Override
  public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler moduleProperties,
      ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {
    EDIModel model = new EDIModel(moduleProperties);

    String repositoryPath = model.getEDIRuleRepositoryPath();
    // An unset rule repository path yields an empty mutable list; a set one yields a single
    // UNSPECIFIED reference at the module's location.
    if (StringUtil.isSet(repositoryPath)) {
      RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(
          RepositoryReferenceInfo.Type.UNSPECIFIED, moduleLocationInfo);
      result.setRepositoryObjectPath(repositoryPath);

      List<RepositoryReferenceInModuleInfo> resultList = new ArrayList<RepositoryReferenceInModuleInfo>();
      resultList.add(result);
      return resultList;
    }

    return new ArrayList<RepositoryReferenceInModuleInfo>();
  }

  @Override
  public boolean migrateReferencesInModuleProperties(IBISPropertyHandler moduleProperties,
      Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
    // Only path changes are considered; changedUUIDsMap is never read.
    if (changedPathsMap.isEmpty()) {
      return false;
    }

    EDIModel model = new EDIModel(moduleProperties);

    String locationURI = model.getEDIRuleRepositoryPath();
    if (StringUtil.isSet(locationURI)) {
      String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(locationURI,
          changedPathsMap);
      // A null replacement means the stored path was not affected, and the method returns false;
      // true signals that the rule repository path property was rewritten.
      if (newLocationURI != null) {
        model.setEDIRuleRepositoryPath(newLocationURI);

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("migrateReferencesInModuleProperties(): " +
              "migrated references inside rule repository path property");
        }

        return true;
      }
    }

    return false;
  }
}
