/*
 * Converts one XML input stream to EDI with an XMLEDIHandler. execute checks the streams,
 * configures the handler from property message 0, and attaches one or more rule streams plus
 * optional enveloper (index 3) and schema (index 4) streams. It then runs the handler, closes the
 * output, and saves output properties to propertyOutputMessages[1]. With auto-detection enabled,
 * the used rule name and a rules XML are also recorded in those output properties. Reference
 * reporting and migration act on the EDI model's rule repository path property.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IBISXMLEDIAdapter implements I_IBISPluginInterface, I_IBIS_RepositoryReferenceInModuleFinder {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISXMLEDIAdapter.class);

	public IBISXMLEDIAdapter() {
	}

	@Override
	public void execute(InputStream[] inputMessage, InputStream[] propertyMessage,
			OutputStream[] outputMessage, OutputStream[] propertyOutputMessages) throws VelnonexException {

		TRACER.log("IBISXMLEDIAdapter.execute");
		// Same check order as the EDI-to-XML adapter: input, property, output, then exactly one
		// input stream.
		if ((inputMessage == null) || (inputMessage.length == 0) || (inputMessage[0] == null))
			throw new VelnonexException("MissingInputMessage");
		else if ((propertyMessage == null) || (propertyMessage.length == 0) || (propertyMessage[0] == null))
			throw new VelnonexException("MissingPropertyMessage");
		else if ((outputMessage == null) || (outputMessage.length == 0) || (outputMessage[0] == null))
			throw new VelnonexException("MissingOutputMessage");
		else if (inputMessage.length != 1) {
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
		else {
			try {
				// The handler gets the whole output array, but only outputMessage[0] is flushed
				// and closed here.
				XMLEDIHandler handler = new XMLEDIHandler(inputMessage[0], outputMessage);
				IBISPropertyHandler pHandler = new IBISPropertyHandler(propertyMessage[0]);
				IBISPluginPropertyHandler outputPropertyHandler =
				        new IBISPluginPropertyHandler(propertyMessage[1]);
				handler.setPropertiesHandler(pHandler);
				handler.setRulePath(pHandler.getProperty("rulePath"));

				String tags;
        // Only "true" after trimming, ignoring case, switches on the "id" tag attribute. For
        // example, " TRUE " enables it and "yes" does not.
        if (((tags = pHandler.getProperty("shortXMLOutputTags")) != null)
                && (tags.trim().equalsIgnoreCase("true"))) {
          handler.setXmlTagAttribute("id");
        }

				Map rules = null;
				String ruleName = "";
				IBISProperty mProp = pHandler.get("data.rule.map");
				// If "data.rule.map" is absent or not a MapProperty, the single-rule branch below
				// is used.
				if (mProp instanceof MapProperty) {
					// map values are indexes into the property messages
					rules = ((MapProperty) mProp).toMap();
					// The first key in the map's iteration order becomes the reported rule name.
					// An empty map throws NoSuchElementException, which is wrapped as
					// InternalPluginError.
					ruleName = rules.keySet().stream().iterator().next().toString(); // get first
					for (Object key : rules.keySet()) {
						// Each map value must parse as an integer index into propertyMessage. For
						// example, {"orders":"2","invoice":"5"} maps orders to propertyMessage[2]
						// and invoice to propertyMessage[5]. A non-numeric or out-of-range value
						// fails and is wrapped as InternalPluginError. The same map is rewritten
						// in place, so it holds streams instead of indexes afterwards.
						int index = Integer.parseInt((String)rules.get(key));
						rules.put(key, propertyMessage[index]);
					}
					handler.setRuleStream(rules);
				}
				else {
					rules = new HashMap();
					// The rule file name is read from the handler's model after its properties are
					// set, and the rule stream is always taken from index 2.
					String name = handler.getModel().getRuleFileName();
					rules.put(name, propertyMessage[2]);
					handler.setRuleStream(rules);
					ruleName = name;
				}
				if (propertyMessage[3] != null)
					handler.setRuleEnveloperStream(propertyMessage[3]);
				if (propertyMessage[4] != null)
					handler.setXMLSchemaStream(propertyMessage[4]);
				handler.handle();

				outputMessage[0].flush();
				outputMessage[0].close();
				// Auto-detection is off unless the property is set; when on, the rule name from
				// above and a rules XML built from the handler's rule stream map are stored as
				// output variables.
				if (pHandler.getBoolProperty("use.autodetect", false)){
					EDIUtils.setUsedRuleNameVariable(outputPropertyHandler, ruleName);
					EDIUtils.setUsedRuleNamesInVariableXml(outputPropertyHandler, EDIUtils.createRulesXml(handler.getRuleStreamMap(), pHandler));					
				}
				outputPropertyHandler.save(propertyOutputMessages[1]);
			}
			catch (VelnonexException iex) {
				TRACER.log(iex);
				throw iex;
			}
			catch (NullPointerException ex) {
				TRACER.error("IBISXMLEDIAdapter execute() Null pointer :\n", ex);
				throw new VelnonexException("InternalErrorXMLEDIAdapter");
			}
			catch (Exception ex) {
				TRACER.log("XMLEDI Adapter error:" + ex.getMessage());
				throw new VelnonexException("InternalPluginError", ex, "XMLEDI Adapter");
			}
			catch (Throwable t) {
				if (t instanceof OutOfMemoryError)
					throw new VelnonexException("OutOfMemoryError");
				else if (t.getMessage() != null)
					throw new VelnonexException("IErrorIncludingMessage", t.getMessage());
				else
					throw new VelnonexException("IErrorIncludingMessage", t.toString());
			}
		}

	}

  @Override
  public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
    // References are reported for every filter except UUID-based ones, because the module holds
    // only a repository path.
    return !filter.isUUIDFilter();
  }

  @Override
  public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler moduleProperties,
      ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {
    EDIModel model = new EDIModel(moduleProperties);

    String repositoryPath = model.getEDIRuleRepositoryPath();
    // An unset path yields an empty mutable list; otherwise one UNSPECIFIED reference carries the
    // path.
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
    // Only path changes matter; changedUUIDsMap is never read.
    if (changedPathsMap.isEmpty()) {
      return false;
    }

    EDIModel model = new EDIModel(moduleProperties);

    String locationURI = model.getEDIRuleRepositoryPath();
    if (StringUtil.isSet(locationURI)) {
      String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(locationURI,
          changedPathsMap);
      // A null replacement leaves the path untouched and returns false; true means the rule
      // repository path was rewritten.
      if (newLocationURI != null) {
        model.setEDIRuleRepositoryPath(newLocationURI);

        if (TRACER.isDebugEnabled()) {
          TRACER.debug("migrateReferencesInModuleProperties(): " +
              "migrated references inside rule repository path property");
        }

        return true;
      }
    }

    return false;
  }
}
